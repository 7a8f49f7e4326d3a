/*
 * Builds and shows a two-button dialog on every show() call; only the positive button acts,
 * opening getAppUrl() with an ACTION_VIEW intent, while the later button just closes the dialog.
 */
package com.garlano.ituner.analytics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;

/**
 * The "rate this app" dialog. Rating opens the app's page in the store (the manifest's app URL).
 */
public class CustomRater {

    /**
     * Used both to build the dialog and to start the intent, so it must be a context that can host
     * a dialog.
     */
    private final Context mContext;

    public CustomRater(Context context) {
        mContext = context;
    }

    public void show() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.rater_title)
                .setMessage(R.string.rater_message)
                .setPositiveButton(R.string.rater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VersionManager.getInstance().getAppUrl())));
                    }
                })
                .setNegativeButton(R.string.rater_later, null)
                .show();
    }
}
