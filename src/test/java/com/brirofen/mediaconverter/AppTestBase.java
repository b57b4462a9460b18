package com.brirofen.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.media.MediaProvider;
import com.arthenica.ffmpegkit.FFmpegKit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Registers the storage stand-ins as a phone has its providers, and the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    static final String DOCUMENTS = "com.android.externalstorage.documents";

    @Before
    public void registerProviders() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Robolectric.setupContentProvider(ExternalStorageProvider.class, DOCUMENTS);
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most a minute. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** A file under external storage, its folder made. */
    static File file(String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** The documents provider's Uri for a file under external storage. */
    static String document(String path) {
        return DocumentsContract.buildDocumentUri(DOCUMENTS, path).toString();
    }

    /** Runs Debian's ffmpeg or ffprobe and returns what it printed. */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    /** Taps "Select files" and answers the chooser with these files, one as getData, several as ClipData. */
    static void choose(MainActivity activity, String... paths) {
        activity.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", android.net.Uri.parse(document(paths[0])));
        for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(android.net.Uri.parse(document(paths[i]))));
        if (paths.length == 1) result.setData(clip.getItemAt(0).getUri());
        else result.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, result);
        idle();
    }

    /** Chooses the item with this label in one of the convert page's spinners. */
    static void select(MainActivity activity, int spinnerId, String label) {
        android.widget.Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(label)) spinner.setSelection(i);
        }
        idle();
    }

    static void type(MainActivity activity, int editTextId, String text) {
        ((android.widget.EditText) activity.findViewById(editTextId)).setText(text);
    }

    /** Taps Convert and waits until the batch has been handed on and every ffmpeg run has ended. */
    static void convert(MainActivity activity) throws InterruptedException {
        ShadowToast.reset();
        activity.findViewById(R.id.button3).performClick();
        waitFor(() -> ShadowToast.showedToast("Check output files at folder " + activity.fragmentConvert.settingText1 + "."));
        waitForFfmpeg();
    }

    static void waitForFfmpeg() throws InterruptedException {
        List<?> sessions = ReflectionHelpers.getStaticField(FFmpegKit.class, "runningSessions");
        waitFor(sessions::isEmpty);
    }
}
