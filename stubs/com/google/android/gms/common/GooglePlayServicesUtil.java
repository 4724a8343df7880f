/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the services are always installed
 * and up to date here, so the availability check answers SUCCESS; an error dialog is a plain
 * AlertDialog naming the code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Availability check of Google Play services and the dialogs that offer to fix a failed check.
 */
public class GooglePlayServicesUtil
{
    public static int isGooglePlayServicesAvailable(Context context)
    {
        // The stand-in services ship with the app, so they are always there and current.
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode)
    {
        // Every error gets the dialog below as its way out.
        return errorCode != ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    public static void showErrorDialogFragment(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener)
    {
        getErrorDialog(errorCode, activity, requestCode, cancelListener).show();
    }
}
