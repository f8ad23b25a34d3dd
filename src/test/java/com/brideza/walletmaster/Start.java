/*
 * Runs the app from its launcher intent under Robolectric and follows each screen it starts in
 * turn. For every screen it prints the visible non-empty texts and saves a PNG of the window under
 * target/. The loop stops when a screen starts no further activity. Native graphics mode makes the
 * drawing produce real pixels, so the screenshots show the screens as drawn.
 */
package com.brideza.walletmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: Robolectric plays Android's part. It opens the app from its manifest's
 * launcher intent (through WalletMasterApplication), follows each screen the app opens next, prints
 * what each shows and saves a screenshot of it under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ScreenTestBase {

    @Test
    public void openTheApp() throws Exception {
        System.out.println("Backend replacement on " + backend.baseUrl());
        // The launch intent comes from the manifest's launcher entry, so the chain starts wherever
        // the app really starts.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        while (intent != null) {
            // launch() sets the activity up and settles its requests, so what gets printed is the
            // loaded screen.
            Activity screen = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            String name = screen.getClass().getSimpleName();
            System.out.println("== " + name);
            print(screen.getWindow().getDecorView(), "  ");
            save(screen.getWindow().getDecorView(), new File("target", "start-" + name + ".png"));
            // This takes the next intent the screen started. A screen that starts nothing returns
            // null and ends the loop.
            intent = shadowOf(screen).getNextStartedActivity();
        }
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree of a hidden or gone view, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static void save(View root, File file) throws Exception {
        DisplayMetrics display = root.getResources().getDisplayMetrics();
        // The decor view is measured and laid out to the display size, so the view and the bitmap
        // it is drawn into match exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot: " + file + ")");
    }
}
