/*
 * Covers MainActivity's shell: its layout, the launch counter kept in settings_rating, the night
 * mode set from themePref, the drawer and the banner, the menu and drawer links, the rating prompt
 * and emptying the output folder. Preferences are written with commit before launch so that
 * onCreate reads them. assertView checks the next VIEW intent the activity started, and clickAlert
 * presses a button of the newest AlertDialog.
 */
package com.brirofen.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

public class MainActivityTest extends AppTestBase {
    @Test
    public void launchShowsTheMainScreenCountsAndSetsTheNightMode() {
        prefs().edit().putString("themePref", "light").commit();
        MainActivity activity = launch();
        assertSame(activity.findViewById(R.id.toolbar).getParent(), activity.findViewById(R.id.viewpager).getParent());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The convert fragment is the pager's first page and is already resumed once setup ends.
        assertSame(activity.fragmentConvert, ((ViewPagerAdapter) pager.getAdapter()).getItem(0));
        assertTrue(activity.fragmentConvert.isResumed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // A first launch takes the counter from its default of 0 to 1.
        assertEquals(1, prefs().getInt("settings_rating", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is process-wide, so it is reset here to keep later tests
        // unaffected.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void drawerHidesTheBannerAndBackClosesItFirst() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer at once, without animation.
        drawer.openDrawer(GravityCompat.START, false);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // Back closes the open drawer instead of finishing the activity.
        activity.onBackPressed();
        // Sixty frames of 16 ms give about one second of looper time, and computeScroll advances
        // the closing slide on each frame, since nothing draws the drawer.
        for (int frame = 0; frame < 60; frame++) {
            // The drawer slides shut as it is drawn, frame by frame.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // The banner comes back once the drawer is closed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aboutShowsItsDialogAndTheLinksOpenTheirAddresses() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_aboutApp);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.menu_convertOnline);
        assertView(activity, "https://www.converter-site.example");
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // items and paths pair up by index, and each item must start a VIEW intent for its own
        // path.
        int[] items = {R.id.nav_convert_audio, R.id.nav_convert_video, R.id.nav_convert_image, R.id.nav_moreapps};
        String[] paths = {"audio", "video", "image", "app"};
        for (int i = 0; i < items.length; i++) {
            // Fires the navigation listener just as a tap on the item would.
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertView(activity, "https://www.converter-site.example/" + paths[i] + "/");
        }
    }

    @Test
    public void rateAppReviewsInAppOrOpensTheReviewPage() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_rateApp);
        // The positive answer sets the counter to 100, which marks the rating as done.
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, prefs().getInt("settings_rating", 0));
        // Without the Play Store the in-app review fails, and the market page is opened instead.
        assertView(activity, "market://details?id=com.brirofen.mediaconverter");
        // The counter is set back to 3 to show that the drawer item opens the same prompt; the
        // neutral answer opens the review web page and again stores 100.
        prefs().edit().putInt("settings_rating", 3).commit();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rateapp, 0);
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(100, prefs().getInt("settings_rating", 0));
        assertView(activity, "https://www.review-site.example/review.php?app=MEDIA-CONVERTER");
    }

    @Test
    public void theTwelfthLaunchAsksForARatingOnce() {
        // With 11 stored, the next launch shows no prompt and the one after shows it, storing 100.
        prefs().edit().putInt("settings_rating", 11).commit();
        launch();
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        launch();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(100, prefs().getInt("settings_rating", 0));
        prompt.dismiss();
        launch();
        // The newest dialog is still the dismissed prompt, so the launch at 100 opened no new
        // dialog.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyOutputFolderDeletesItsFilesAfterOk() throws Exception {
        // file() creates the parent folders, so there is one file at the top and one in a
        // subfolder.
        File top = file("Download/Media/a.mp3"), nested = file("Download/Media/old/b.mp3");
        assertTrue(top.createNewFile() && nested.createNewFile());
        MainActivity activity = launch();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_emptyfolder, 0);
        // The negative answer deletes nothing.
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(top.exists() && nested.exists());
        navigation.getMenu().performIdentifierAction(R.id.nav_emptyfolder, 0);
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertFalse(top.exists() || nested.exists());
        assertTrue(nested.getParentFile().isDirectory());
    }

    private static void clickAlert(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs any work the button posted before the caller checks the results.
        idle();
    }

    private static void assertView(MainActivity activity, String address) {
        // getNextStartedActivity consumes the intent, so each call checks the next one in the
        // order they were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(address, intent.getDataString());
    }
}
