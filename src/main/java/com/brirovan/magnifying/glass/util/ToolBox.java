/*
 * Static UI helper whose one method shows a titled alert with an OK button that runs a caller's
 * action.
 */
package com.brirovan.magnifying.glass.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class ToolBox {

    /** Shows an error with an OK button that runs onOk. */
    public static void showErrorMessage(Activity activity, String title, String message, final Runnable onOk) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onOk must not be null; it runs on the UI thread after OK is pressed, and
                        // the dialog closes as positive buttons do.
                        onOk.run();
                    }
                })
                .show();
    }
}
