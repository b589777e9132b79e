/*
 * Finds the launcher activity the app's manifest declares, starts it through the shared start
 * helper and runs the main looper for three seconds so that startup work and backend answers reach
 * the screen. It then walks the window's view tree to print every visible text, and draws the same
 * tree into a bitmap that it saves as a PNG. Native graphics mode makes the drawing produce real
 * pixels.
 */
package com.obnozo.wanasa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device would: the launcher activity under Robolectric, against the server
 * replacement. Prints the texts on the screen and leaves a screenshot in target/screenshot.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent names the activity only as a class name, so the class is loaded by
        // name; asSubclass throws if it is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = start(cls, launch);
        settle(3000);
        View root = activity.getWindow().getDecorView();
        printTexts(root, "");
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out root still yields a
        // 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        // Creates target when it is absent, since FileOutputStream does not create parent
        // directories.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + ", screenshot: " + out.getAbsolutePath());
    }

    static void printTexts(View v, String indent) {
        // A hidden or gone view is skipped with its whole subtree, so only what a user could see
        // is printed; each level of depth adds one space of indent.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i), indent + " ");
    }
}
