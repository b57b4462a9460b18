/*
 * Drives the screens that MainActivity opens: settings, the output file list and the list editor.
 * Each follows the same path: trigger it from MainActivity, take the intent it started, build the
 * target activity with that intent through Robolectric, act on it, finish it, and feed the result
 * back with receiveResult.
 */
package com.brirofen.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * Needed because the settings screen uses the deprecated android.preference classes.
 */
@SuppressWarnings("deprecation")
public class ScreensTest extends AppTestBase {
    @Test
    public void settingsAreStoredAndReadBackAndANewThemeAsksForARestart() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        ((ListPreference) settings.findPreference("themePref")).setValue("dark");
        ((EditTextPreference) settings.findPreference("settings_text")).setText("/Download/Music/");
        ((ListPreference) settings.findPreference("settings_list")).setValue("2");
        // finish sets the result code, and receiveResult passes only that code back, with no data.
        settings.finish();
        shadowOf(activity).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
        assertEquals("New theme will take effect when the app is restarted.", ShadowToast.getTextOfLatestToast());
        // getPreference rereads the stored values: /Download/Music/ gives the subfolder Music, and
        // naming rule 2 appends an underscore and ten digits to the base name.
        activity.getPreference();
        assertEquals("dark", activity.themePref1);
        assertEquals("Music", activity.subFolder);
        assertTrue(activity.createFileName("clip").matches("clip_\\d{10}"));
    }

    @Test
    public void outputFilesListsTheOutputFolder() throws Exception {
        MainActivity activity = launch();
        // The folder may not exist yet, and the list is then empty.
        assertEquals(0, outputFiles(activity).getCount());
        // b.png is created before a.mp3, so the later order check shows sorting rather than
        // creation order.
        assertTrue(file("Download/Media/b.png").createNewFile() && file("Download/Media/a.mp3").createNewFile());
        ListView list = outputFiles(activity);
        assertEquals(2, list.getCount());
        assertEquals("a.mp3", list.getItemAtPosition(0));
        assertEquals("b.png", list.getItemAtPosition(1));
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_emptyfolder, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, outputFiles(activity).getCount());
    }

    private static ListView outputFiles(MainActivity activity) {
        // Each call builds a new OutputFileActivity, so the folder is read afresh.
        shadowOf(activity).clickMenuItem(R.id.menu_outputFiles);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(OutputFileActivity.class, intent).setup().get().findViewById(R.id.listView);
    }

    @Test
    public void editFilesMovesAndRemovesFilesOfTheList() {
        MainActivity activity = launch();
        choose(activity, "Music/a.wav", "Music/b.wav", "Music/c.wav");
        // Dragging 0 to 2 turns [a, b, c] into [b, c, a], and swiping position 1 removes c,
        // leaving [b, a].
        edit(activity, true, 1);
        assertEquals(Arrays.asList(document("Music/b.wav"), document("Music/a.wav")), activity.fragmentConvert.imagesUri);
        assertEquals("Source Files: 2 media files", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertTrue(activity.findViewById(R.id.button2).isEnabled());
        // Positions refer to the list as it stands after each swipe, so 0 and then 0 takes [b, a]
        // to [a] and then to [].
        edit(activity, false, 0, 0);
        assertEquals(Collections.emptyList(), activity.fragmentConvert.imagesUri);
        assertEquals("Source Files: No file chosen.", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        // With no files left, both buttons are disabled.
        assertFalse(activity.findViewById(R.id.button2).isEnabled() || activity.findViewById(R.id.button5).isEnabled());
    }

    /** Opens Edit files, drags the first item to the third place if asked, swipes away these positions, and leaves. */
    private static void edit(MainActivity activity, boolean drag, int... swipes) {
        activity.findViewById(R.id.button2).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ItemDragActivity edit = Robolectric.buildActivity(ItemDragActivity.class, request.intent).setup().get();
        RecyclerView list = edit.findViewById(R.id.recyclerView);
        if (drag) {
            // Calls the callback directly instead of simulating touches; touchCallback is
            // package-visible for this.
            edit.touchCallback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
            // The next findViewHolderForAdapterPosition only sees the new positions after the list
            // has laid out.
            nextFrame();
        }
        for (int position : swipes) {
            edit.touchCallback.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            nextFrame();
        }
        edit.finish();
        // The result intent carries the edited list under mListView back to MainActivity.
        shadowOf(activity).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    /** Lets the list lay out its changes, which it does on the next frame. */
    private static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
