/*
 * Checks what the play button does with the two text fields. A trusted field holding only
 * separators counts as empty: the field takes focus and no receiver is enabled. With names and a
 * hashtag given, play stores the names, enables the receivers, swaps play for stop and lists the
 * kept tweets once the round ends.
 */
package com.welmeria.retweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welmeria.retweet.download.ConnectivityChangeAlarmTimer;
import com.welmeria.retweet.download.DownloadBroadcastReceiver;
import com.ralderel.cafedroid.util.AlarmTimer;

import org.junit.Test;

public class PlayTest extends AppTestSupport
{
    @Test
    public void anEmptyFieldTakesTheFocusAndNothingStarts()
    {
        final MainActivity main = startMain();
        ((EditText) main.findViewById(R.id.editTrusted)).setText(" , ");
        ((EditText) main.findViewById(R.id.editHashtag)).setText("#android");

        main.findViewById(R.id.playerPlay).performClick();
        idle();

        assertTrue(main.findViewById(R.id.editTrusted).hasFocus());
        // The connectivity receiver stays disabled, so nothing starts a download later.
        assertFalse(AlarmTimer.isBootAlarmEnabled(main, ConnectivityChangeAlarmTimer.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.playerPlay).getVisibility());
    }

    @Test
    public void playKeepsAndListsTheTrustedTweetsWithAHashtag() throws Exception
    {
        signIn();
        final MainActivity main = startMain();
        ((EditText) main.findViewById(R.id.editTrusted)).setText("droid_news, CafeDev");
        ((EditText) main.findViewById(R.id.editHashtag)).setText(", #android");

        main.findViewById(R.id.playerPlay).performClick();
        idle();

        // The trusted names are stored as typed.
        assertEquals("droid_news, CafeDev", App.settings.getTrusted());
        assertTrue(AlarmTimer.isBootAlarmEnabled(main, DownloadBroadcastReceiver.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.playerStop).getVisibility());
        final TextView summary = (TextView) main.findViewById(R.id.summary);
        // Seven of the twelve downloaded tweets are listed; the leading comma in the hashtag field
        // does not stop the round.
        waitFor("the kept tweets", () -> rows(main) == 7 && summary.getText().toString().startsWith("dwn=12, svd=12"));
    }
}
