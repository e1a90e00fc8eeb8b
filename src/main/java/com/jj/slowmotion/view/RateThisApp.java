/*
 * Shows a dialog asking for a store rating. Rate sets SaveActivity's static rateAppFlag and opens
 * the store page built from the package name; Later just closes the dialog and leaves the flag
 * alone.
 */
package com.jj.slowmotion.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jj.slowmotion.activity.SaveActivity;

/**
 * Asks the user to rate the app in the store.
 */
public class RateThisApp {

    public static void showRateDialog(final Context context, int theme) {
        // theme is passed straight to AlertDialog.Builder as the dialog's theme resource.
        new AlertDialog.Builder(context, theme)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rated once: SaveActivity stops asking.
                        SaveActivity.rateAppFlag = 1;
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
