/*
 * Holds a volatile base URL, so its writes are seen by other threads, and a flag.
 */
package com.ralderel.cafedroid.web;

public class WebViewJavascript
{
    private volatile String baseUrl;

    void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    boolean justOnLoad;


}
