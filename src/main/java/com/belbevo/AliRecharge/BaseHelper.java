/*
 * Two static shortcuts for dialogs: one builds, shows and returns a progress dialog so the caller
 * can dismiss it later, and the other shows a single-button alert with an icon.
 */
package com.belbevo.AliRecharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.belbevo.Mobile2.R;

public class BaseHelper
{
    //=============================================================
    public static ProgressDialog showProgress(Context ctx, CharSequence title, CharSequence message,
                                              boolean indeterminate, boolean cancelable)
    {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    //=============================================================
    public static void showDialog(Activity ctx, String title, String message, int icon)
    {
        // A finishing activity is about to lose its window, so no alert is shown and the caller is
        // not told.
        if (ctx.isFinishing())
        {
            return;
        }

        new AlertDialog.Builder(ctx)
            .setIcon(icon)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.Ensure, null)
            .show();
    }
}
