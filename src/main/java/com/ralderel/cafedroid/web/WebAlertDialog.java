/*
 * Inflates a layout with a subtitle TextView and a WebView, loads the URL into the WebView, and
 * wraps the view in an AlertDialog with an OK button. It returns the dialog without showing it.
 */
package com.ralderel.cafedroid.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralderel.cafedroid.R;

public class WebAlertDialog

{
    public static AlertDialog create(Context context, CharSequence title, CharSequence subtitle, String url, int iconId, DialogInterface.OnClickListener listener)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.web_altert_dialog, null);
        TextView textView = (TextView)view.findViewById(R.id.web_alert_dialog_subtitle);
        WebView webView = (WebView)view.findViewById(R.id.web_alert_dialog_content);

        // The subtitle is made visible only when it is non-null and non-empty. Otherwise the
        // layout's own visibility for it is kept.
        if ( subtitle != null && subtitle.length() > 0 )
        {
            textView.setText(subtitle);
            textView.setVisibility(View.VISIBLE);
        }
        // Loading starts here, at creation, before the caller shows the dialog.
        webView.loadUrl(url);

        AlertDialog.Builder altertBuilder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener);

        // 0 means no icon.
        if ( iconId != 0 )
        {
            altertBuilder.setIcon(iconId);
        }

        return altertBuilder.create();
    }
}
