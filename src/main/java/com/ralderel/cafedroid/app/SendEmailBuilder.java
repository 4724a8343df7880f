/*
 * Gathers the parts of one e-mail in package-private fields that SendEmail reads once build()
 * hands it this builder. Setters replace a single value, while the add methods append to lists.
 * Every method returns this, so calls chain before build().
 */
package com.ralderel.cafedroid.app;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the parts of an e-mail for SendEmail, which reads these fields.
 */
public class SendEmailBuilder
{
    final Context context;
    String chooserTitle;
    // Offers only e-mail apps unless set otherwise.
    String type = "message/rfc822";
    /**
     * Addresses keep the order they were added in; nothing checks them or drops duplicates, so an
     * address added twice is listed twice.
     */
    final List<String> to = new ArrayList<String>();
    final List<String> cc = new ArrayList<String>();
    final List<String> bcc = new ArrayList<String>();
    /**
     * Subject and body stay null until set; unlike type, they have no default here.
     */
    String subject;
    String body;
    final List<File> attach = new ArrayList<File>();

    public SendEmailBuilder(Context context)
    {
        this.context = context;
    }

    public SendEmailBuilder setChooserTitle(String chooserTitle)
    {
        this.chooserTitle = chooserTitle;
        return this;
    }

    public SendEmailBuilder setType(String type)
    {
        this.type = type;
        return this;
    }

    public SendEmailBuilder addTo(String address)
    {
        to.add(address);
        return this;
    }

    public SendEmailBuilder addCc(String address)
    {
        cc.add(address);
        return this;
    }

    public SendEmailBuilder addBcc(String address)
    {
        bcc.add(address);
        return this;
    }

    public SendEmailBuilder setSubject(String subject)
    {
        this.subject = subject;
        return this;
    }

    public SendEmailBuilder setBody(String body)
    {
        this.body = body;
        return this;
    }

    public SendEmailBuilder addAttach(File file)
    {
        attach.add(file);
        return this;
    }

    /**
     * Each call makes a new SendEmail over this same builder, not a copy of its fields.
     */
    public SendEmail build()
    {
        return new SendEmail(this);
    }
}
