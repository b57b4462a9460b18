package com.brirofen.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
        assertSame(activity.fragmentConvert, ((ViewPagerAdapter) pager.getAdapter()).getItem(0));
        assertTrue(activity.fragmentConvert.isResumed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(1, prefs().getInt("settings_rating", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void drawerHidesTheBannerAndBackClosesItFirst() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        activity.onBackPressed();
        for (int frame = 0; frame < 60; frame++) {
            // The drawer slides shut as it is drawn, frame by frame.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}
