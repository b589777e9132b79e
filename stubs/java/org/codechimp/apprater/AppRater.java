// Small replacement for AppRater (org.codechimp.apprater, in the form returning its AlertDialog),
// written from this app's callers.
package org.codechimp.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched {@link #LAUNCHES_UNTIL_PROMPT} times
 * over at least {@link #DAYS_UNTIL_PROMPT} days, counted in SharedPreferences. "Rate" opens the
 * app's store page, "Later" starts the count again, "No, thanks" never asks again (nor does
 * rating).
 */
public final class AppRater {

    static final int DAYS_UNTIL_PROMPT = 3;
    static final int LAUNCHES_UNTIL_PROMPT = 7;

    static final String PREFS_NAME = "apprater";
    static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    static final String KEY_LAUNCH_COUNT = "launch_count";
    static final String KEY_FIRST_LAUNCH = "date_firstlaunch";

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private AppRater() {
    }

    /**
     * Counts this launch and, when it is time, shows the rate dialog on the given activity.
     *
     * @return the dialog shown, or null when none is due
     */
    public static AlertDialog app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return null;
        }
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        long now = System.currentTimeMillis();
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        if (launchCount < LAUNCHES_UNTIL_PROMPT || now - firstLaunch < DAYS_UNTIL_PROMPT * DAY_MS) {
            return null;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        return showRateDialog(context, prefs);
    }

    private static AlertDialog showRateDialog(final Context context, final SharedPreferences prefs) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate " + appName);
        builder.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!");
        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                openStorePage(context);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putLong(KEY_LAUNCH_COUNT, 0)
                        .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                dialog.dismiss();
            }
        });
        return builder.show();
    }

    /**
     * The store app's page of this app, or its web page where no store app is installed.
     */
    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (!(context instanceof Activity)) {
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
                // No browser either: nothing to open.
            }
        }
    }
}
