/*
 * Runs the update check in two stages: startCheck reads the text at update_url on a new thread,
 * then posts it to the UI thread, where apply parses it. apply passes every non-version pair to
 * the listener in line order before it decides on the dialog, so all OnAttributeSet calls come
 * before any dialog. The dialog appears only when the remote code is strictly greater than the
 * installed one, and each button reports its choice through OnDialogClick before anything else
 * happens.
 */
package com.brirovan.magnifying.glass.autoupdate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.brirovan.magnifying.glass.Magnifier;
import com.brirovan.magnifying.glass.R;

/**
 * Reads the update info, lines of key=value, from update_url off the main thread. A version_code
 * above the installed versionCode asks the user to update; every other pair goes to
 * OnAttributeSet. No reply, or no number in version_code, shows nothing.
 */
public class Checker {

    /**
     * Returns at once; the new thread keeps the activity and listener until its result has been
     * posted.
     */
    public void startCheck(final Activity activity, final AutoUpdateListener listener) {
        final String url = activity.getString(R.string.update_url);
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String content = Magnifier.getStringContent(url);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Parsing and the dialog run on the UI thread, so both listener callbacks
                        // arrive there too.
                        apply(activity, listener, content);
                    }
                });
            }
        }).start();
    }

    private void apply(final Activity activity, final AutoUpdateListener listener, String content) {
        // Stays -1 unless a version_code line parses, and -1 is below any installed versionCode of
        // zero or more, so no dialog follows.
        int versionCode = -1;
        // A line ending in "\r\n" keeps its "\r", which the trim below removes:
        // "version_code=12\r" gives "12".
        for (String line : content.split("\n")) {
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
            int eq = line.indexOf('=');
            // Blank lines and lines without '=' are skipped.
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // A later version_code line overrides an earlier one; one that fails to parse keeps
            // the previous value.
            if (key.equals("version_code")) {
                try {
                    versionCode = Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                }
            } else {
                // Duplicate keys are each reported, and "=x" gives an empty key.
                listener.OnAttributeSet(key, value);
            }
        }

        try {
            // Installed 12 against remote 12 returns here; remote 13 shows the dialog.
            if (versionCode <= activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode) {
                return;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setMessage(R.string.update_available)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener hears YES before the store page is opened.
                        listener.OnDialogClick(AutoUpdateListener.DialogButton.YES);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.OnDialogClick(AutoUpdateListener.DialogButton.NO);
                    }
                })
                .show();
    }
}
