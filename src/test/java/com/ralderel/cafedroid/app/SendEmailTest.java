/*
 * Drives SendEmailBuilder through its fluent setters and checks the intent that send() starts,
 * read from the shadow activity's record of started activities. That intent is a chooser titled as
 * set, wrapping a mail intent. The mail intent's action, type and extras follow what was set.
 * Unset recipient lists are left out entirely.
 */
package com.ralderel.cafedroid.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welmeria.retweet.StandInRunner;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StandInRunner.class)
public class SendEmailTest
{
    @Test
    public void sendStartsAChooserOverTheMailIntent()
    {
        // A bare activity set up by Robolectric gives the builder a context whose started intents
        // the shadow records in order.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the file URIs built from these paths are compared below, as Uri.fromFile builds
        // them.
        final File log = new File("/tmp/a.log");
        final File shot = new File("/tmp/b.png");

        new SendEmailBuilder(activity).setChooserTitle("Send with").addTo("dev@example.com")
                .addCc("cc@example.com").setSubject("Feedback").setBody("Hello")
                .addAttach(log).addAttach(shot).build().send();
        // getNextStartedActivity hands back the oldest recorded start, so the second send below is
        // read by a second call.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Two attachments give ACTION_SEND_MULTIPLE with the URIs as a list in EXTRA_STREAM, and
        // with no setType call the type is message/rfc822.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"dev@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"cc@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        // With no addBcc call, EXTRA_BCC is absent rather than empty.
        assertFalse(mail.hasExtra(Intent.EXTRA_BCC));
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of(Uri.fromFile(log), Uri.fromFile(shot)),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Second case: one attachment, an explicit type, and only a Bcc recipient.
        new SendEmailBuilder(activity).setType("text/plain").addBcc("b@example.com")
                .addAttach(log).build().send();
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With a single attachment the action is plain ACTION_SEND and EXTRA_STREAM holds one Uri,
        // not a list.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertFalse(mail.hasExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
