package com.obnozo.wanasa.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnozo.wanasa.AppTestBase;
import com.obnozo.wanasa.R;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.AppPreferences;

/**
 * Helpers of the account and session tests: messages, started screens, the app's dialogs, the
 * way to Settings and the reset PIN the backend prints.
 */
public abstract class AccountTestBase extends AppTestBase {

    protected static AppPreferences prefs() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static int mark() {
        return infoMessages().size();
    }

    /** Waits for the message among those sent after the mark. */
    protected static void expectInfo(int mark, String msg) {
        waitUntil("message '" + msg + "' (got " + infoMessages() + ")", () -> {
            List<String> all = infoMessages();
            return all.subList(Math.min(mark, all.size()), all.size()).contains(msg);
        });
    }

    /** True when the activity started one of the class since the last look. */
    protected static boolean started(Activity from, Class<?> cls) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
        return false;
    }

    /** Waits for the fragment shown under the tag. */
    protected static Fragment fragment(FragmentActivity activity, String tag) {
        Fragment[] f = new Fragment[1];
        waitUntil("fragment " + tag, () -> {
            f[0] = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f[0] != null && f[0].isAdded() && f[0].getView() != null;
        });
        return f[0];
    }

    /** Answers the app's MessageActionDialog with its confirm or cancel label. */
    protected static void answerDialog(FragmentActivity activity, boolean confirm) {
        Fragment dialog = fragment(activity, "message_action_dialog");
        dialog.getView().findViewById(confirm ? R.id.tvDiagConfirm : R.id.tvDiagCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the language list (0 English, 1 Arabic). */
    protected static void pickLanguage(ListView list, int position) {
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main screen -> profile tab -> Settings. */
    protected static SettingsActivity openSettings(MainActivity main) {
        click(main, R.id.rlProfileTab);
        waitUntil("profile tab", () -> {
            View v = main.findViewById(R.id.tvSettings);
            return v != null && v.isShown();
        });
        click(main, R.id.tvSettings);
        return next(main, SettingsActivity.class);
    }

    /** The reset PIN the backend printed on its console for the address. */
    protected static String resetPin(String email) {
        Pattern p = Pattern.compile("\\[password reset\\] PIN for " + Pattern.quote(email) + ": (\\d+)");
        String[] pin = new String[1];
        waitUntil("reset PIN in the backend log", () -> {
            try {
                Matcher m = p.matcher(serverLog());
                while (m.find()) pin[0] = m.group(1);
            } catch (Exception e) {
                return false;
            }
            return pin[0] != null;
        });
        assertNotNull(pin[0]);
        return pin[0];
    }
}
