/*
 * Builds an email intent from values copied out of a SendEmailBuilder and launches it through a
 * chooser. The constructor turns the builder's lists into arrays, buildIntent maps them onto
 * standard Intent extras, and send starts the chooser from the stored context.
 */
package com.ralderel.cafedroid.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class SendEmail extends IntentBuilder {

    /**
     * Zero-length arrays passed to toArray so the copies get the right element type.
     */
    static final String[] emptyString = new String[0];
    static final File[] emptyFile = new File[0];

    final Context context;
    final String chooserTitle;
    final String type;
    final String[] to;
    final String[] cc;
    final String[] bcc;
    final String subject;
    final String body;
    final File[] attach;

    SendEmail(SendEmailBuilder builder) {
        super(builder.context);
        this.chooserTitle = builder.chooserTitle;
        this.context = builder.context;
        this.type = builder.type;
        this.to = builder.to.toArray(emptyString);
        this.cc = builder.cc.toArray(emptyString);
        this.bcc = builder.bcc.toArray(emptyString);
        this.subject = builder.subject;
        this.body = builder.body;
        this.attach = builder.attach.toArray(emptyFile);
    }

    protected Intent buildIntent() {
        // More than one attachment needs ACTION_SEND_MULTIPLE with a URI list, so three files give
        // SEND_MULTIPLE while zero or one use ACTION_SEND.
        Intent em = new Intent((attach.length > 1) ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        em.setType(type);
        // Empty recipient arrays are left out of the intent.
        if ((to != null) && (to.length != 0))
            em.putExtra(Intent.EXTRA_EMAIL, to);
        if ((cc != null) && (cc.length != 0))
            em.putExtra(Intent.EXTRA_CC, cc);
        if ((bcc != null) && (bcc.length != 0))
            em.putExtra(Intent.EXTRA_BCC, bcc);

        em.putExtra(Intent.EXTRA_SUBJECT, subject);
        em.putExtra(Intent.EXTRA_TEXT, body);

        // With exactly one file EXTRA_STREAM holds a single Uri, and with none no stream extra is
        // added.
        if (attach.length > 1) {
            ArrayList<Uri> uris = new ArrayList<>();
            for(int i=0; i < attach.length; i++) {
                uris.add( Uri.fromFile(attach[i]) );
            }
            em.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else
            if (attach.length == 1)
                em.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attach[0]));

        return Intent.createChooser(em, chooserTitle);
    }

    public void send() {
        context.startActivity(buildIntent());
    }
}
