/*
 * Opens the app the way a tap on its launcher icon does, using the test Twitter server, and dumps
 * what it shows. start resolves the launch intent, builds MainActivity and drains the main looper.
 * It reports any dialog left showing, then builds and dumps the activity main started, if there is
 * one. show prints the view tree through print, lists each row of a ListView through texts, and
 * draws the decor view into a PNG under target. Native graphics mode lets the drawing produce real
 * pixels.
 */
package com.welmeria.retweet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start, not a test (mvn test leaves it out): the app as a tap on its icon opens it, with the
 * Twitter stand-in. It prints each screen (main, then the one in front) and writes their pictures
 * to target/start-*.png.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // The package manager resolves the launcher activity, as a tap on the icon would.
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the work the activity posted to the main thread, so the views reflect it before
        // they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        show("main", main);

        // The latest dialog may be null, and only one still showing is reported.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("dialog shown over it: " + shadowOf(dialog).getTitle());
        }

        // This is null when main started nothing, and then only main is shown.
        final Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null)
        {
            // The class named by the intent's component is loaded reflectively; asSubclass throws
            // if it is not an Activity.
            final Activity front = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show("front", front);
        }
    }

    private static void show(String name, Activity activity) throws Exception
    {
        System.out.println("===== " + name + ": " + activity.getClass().getName());
        System.out.println("title: " + activity.getTitle());
        final View root = activity.getWindow().getDecorView();
        print(root);

        // print skips ListViews, so a list with this standard id is reported here row by row.
        final ListView list = (ListView) root.findViewById(android.R.id.list);
        if (list != null && list.getAdapter() != null)
        {
            final ListAdapter adapter = list.getAdapter();
            System.out.println("list rows: " + adapter.getCount());
            for (int i = 0; i < adapter.getCount(); i++)
            {
                final StringBuilder row = new StringBuilder();
                // A null convertView makes the adapter inflate a fresh row for every position,
                // off-screen ones included.
                texts(adapter.getView(i, null, list), row);
                System.out.println("  row " + i + ":" + row);
            }
        }

        // A view that was never laid out has size 0, which createBitmap rejects, so each side is
        // raised to at least 1.
        final int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png"))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start-" + name + ".png (" + width + "x" + height + ")");
    }

    /**
     * One line a visible view that says something: texts, hints of empty fields and the words of
     * image buttons.
     */
    private static void print(View view)
    {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE || view instanceof ListView)
        {
            return;
        }
        // EditText is a TextView, so it must be tested before the plain TextView branch. An empty
        // field with the hint "Name" prints "field: (Name)".
        if (view instanceof EditText)
        {
            final EditText edit = (EditText) view;
            System.out.println("field: " + (edit.length() > 0 ? edit.getText() : "(" + edit.getHint() + ")"));
        }
        else if (view instanceof TextView && ((TextView) view).length() > 0)
        {
            System.out.println("text: " + ((TextView) view).getText());
        }
        else if (view instanceof ImageButton)
        {
            // ImageButton is not a TextView, so its content description is printed instead, or
            // "null" if it has none.
            System.out.println("button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void texts(View view, StringBuilder row)
    {
        // Unlike print, this still visits the children of a hidden group; visibility only decides
        // whether a view's own text is appended.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0)
        {
            row.append(' ').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
