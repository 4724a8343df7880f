/*
 * Builds an AlertDialog from plain strings or string resource IDs and shows it later on the thread
 * behind the given Handler. Each show call returns a CancelableDialog proxy at once, before the
 * real dialog exists. The proxy records any cancel or dismiss request made early and applies it
 * once the posted task hands over the shown dialog. All proxy state is guarded by one lock,
 * because callers and the Handler thread may touch it at the same time.
 */
package com.ralderel.cafedroid.util.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

public class SimpleAlert
{
    private static final String TAG = SimpleAlert.class.getSimpleName();

    private final Context context;
    private final Handler handler;
    private final boolean cancelable;
    private final int icon;

    /**
     * Package-private constructor that also sets cancelability and the icon resource, where 0
     * means no icon.
     */
    SimpleAlert(Activity activity, Handler handler, boolean cancelable, int icon)
    {
        this.context = activity;
        this.handler = handler;
        this.cancelable = cancelable;
        this.icon = icon;
    }

    public SimpleAlert(Activity activity, Handler handler)
    {
        // Defaults to a dialog that cannot be cancelled (for example by the back key) and has no
        // icon.
        this(activity, handler, false, 0);
    }

    public DialogInterface show(String title, String msg, String positive, DialogInterface.OnClickListener positiveClick, DialogInterface.OnCancelListener cancelClick)
    {
        // Passes null as the negative label, so the full overload adds only the positive button.
        return show(title, msg, positive, positiveClick, null, null, cancelClick);
    }

    public DialogInterface show(String title, String msg, String positive, DialogInterface.OnClickListener positiveClick, String negative, DialogInterface.OnClickListener negativeClick, DialogInterface.OnCancelListener cancelClick)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Created here and captured by the posted Runnable, so the caller can cancel or dismiss it
        // even before the dialog is created.
        final CancelableDialog cd = new CancelableDialog();

        builder.setMessage(msg).setTitle(title)
                .setCancelable(cancelable)
                .setPositiveButton(positive, positiveClick)
                .setOnCancelListener(cancelClick);

        // 0 is used to mean no icon, so the builder keeps its default.
        if (icon != 0)
        {
            builder.setIcon(icon);
        }

        // negativeClick is used only when a label is given, so a listener passed with a null label
        // is dropped.
        if (negative != null)
        {
            builder.setNegativeButton(negative, negativeClick);
        }

        // Creation and display run later on the Handler's thread, so this method returns before
        // the dialog is on screen.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // The dialog is handed over only after show(), so a pending cancel or dismiss
                    // acts on a dialog that is already showing.
                    cd.setDialog(dialog);
                } catch (Exception ex)
                {
                    // If creating or showing throws, the proxy never gets a dialog, and later
                    // cancel or dismiss calls only set its flags.
                    onShowException(ex);
                }
            }
        });
        return cd;
    }

    public DialogInterface show(int titleId, int msgId, int positiveId, DialogInterface.OnClickListener positiveClick, DialogInterface.OnCancelListener cancelClick)
    {
        // Resources are resolved on the calling thread before anything is posted.
        String title = context.getString(titleId);
        String msg = context.getString(msgId);
        String positive = context.getString(positiveId);
        return show(title, msg, positive, positiveClick, cancelClick);
    }

    public DialogInterface show(int titleId, int msgId, int positiveId)
    {
        return show(titleId, msgId, positiveId, null, null);
    }

    /**
     * Overridable hook for failures while showing; by default it only logs.
     */
    protected void onShowException(Exception ex)
    {
        Log.e(TAG, "can't show dialog", ex);
    }

    private class CancelableDialog implements DialogInterface
    {
        private final Object lock = new Object();

        /**
         * These flags remember requests that arrive while dialog is still null.
         */
        private boolean canceled = false;
        private boolean dismissed = false;

        private DialogInterface dialog = null;

        void setDialog(DialogInterface dialog)
        {
            synchronized (lock)
            {
                this.dialog = dialog;

                // If both were requested before the dialog arrived, cancel wins and dismiss is not
                // also called.
                if (canceled)
                {
                    this.dialog.cancel();
                } else if (dismissed)
                {
                    this.dialog.dismiss();
                }

            }
        }

        @Override
        public void cancel()
        {
            synchronized (lock)
            {
                canceled = true;
                // Before setDialog runs, only the flag is recorded and setDialog replays it.
                if (dialog != null)
                {
                    dialog.cancel();
                }
            }
        }

        @Override
        public void dismiss()
        {
            synchronized (lock)
            {
                dismissed = true;
                if (dialog != null)
                {
                    dialog.dismiss();
                }
            }
        }
    }
}
