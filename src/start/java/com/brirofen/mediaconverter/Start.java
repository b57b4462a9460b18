/*
 * Launches MainActivity under Robolectric and lets its queued main-thread work run. It then prints
 * the visible views as text lines and renders the window into a PNG file. The providers are
 * registered first, so the activity can reach the media and document authorities when it starts.
 */
package com.brirofen.mediaconverter;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README: mvn test -Dtest=Start): runs MainActivity under Robolectric, with the storage
 * stand-ins of stubs/ registered as a phone has its providers, prints what the first screen shows and
 * writes a screenshot of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Robolectric.setupContentProvider(ExternalStorageProvider.class, "com.android.externalstorage.documents");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks posted during setup, so the printout and image show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // NATIVE graphics mode makes draw produce real pixels; the size comes from the laid-out
        // decor view, and a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void print(View view) {
        // Both INVISIBLE and GONE views are skipped, together with all of their children.
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getClass().getSimpleName();
        // The order of the checks matters. Buttons and EditTexts are TextViews, so they print
        // their text, or their hint in brackets when the text is empty. Spinner is a ViewGroup, so
        // it must be tested before ViewGroup, or its children would print instead of its
        // selection.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(name + (view.isEnabled() ? "" : " (disabled)") + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof Spinner) {
            System.out.println(name + ": " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view.getId() != View.NO_ID) {
            System.out.println(name + ": " + view.getResources().getResourceEntryName(view.getId()));
        }
    }
}
