/*
 * Tests the per-app settings screen. open starts PerAppSettingsActivity for a package through
 * KEY_TARGET_APP and returns its controller so the test can move its lifecycle later. tap finds a
 * preference's position in the fragment's list and clicks that row. The test stores a row, stops a
 * MainActivity behind the screen and checks that the screen mirrors the row. It then ticks custom
 * settings and checks that stopping the screen stores the change and leaves a sticky event, which
 * the main screen takes when it resumes. An unknown package finishes the screen.
 */
package com.privenex.fingerprintscroll.perapp;

import static com.privenex.fingerprintscroll.main.MainFragmentTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.privenex.fingerprintscroll.MainActivity;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.Singletons;
import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.fingerprintscroll.events.PerAppListChangeddEvent;
import com.privenex.fingerprintscroll.server.ServerRig;

import de.greenrobot.event.EventBus;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PerAppSettingsActivityTest {
    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    public static ActivityController<PerAppSettingsActivity> open(String pkg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerAppSettingsActivity.class)
                .putExtra(PerAppSettingsActivity.KEY_TARGET_APP, pkg);
        // setup() brings the activity to resumed; the controller is kept for the later pause and
        // stop.
        ActivityController<PerAppSettingsActivity> controller = Robolectric.buildActivity(PerAppSettingsActivity.class, intent).setup();
        ServerRig.idle();
        return controller;
    }

    /** Taps the preference of the given key in the screen's list, as the user does. */
    public static void tap(PerAppSettingsActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        // A PreferenceFragment shows its preferences in the list with the platform id
        // android.R.id.list.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter items are the Preference objects, so identity finds the row; a key that
            // is not on the screen clicks nothing.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                // Goes through the list's item click, so the preference reacts as it would to a
                // real tap.
                shadowOf(list).performItemClick(i);
            }
        }
    }

    @Test
    public void changedValueIsStoredInTheRowAndTheMainListIsTold() throws Exception {
        install("com.example.alpha", "Alpha", false);
        TargetAppEntity entity = new TargetAppEntity("com.example.alpha", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        entity.setEnablePaging(true);
        TargetAppDB.add(entity);

        // the main screen, paused under the per-app screen
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();

        // Main is stopped before this screen opens, as it would be after the user navigates here
        // from the list.
        ActivityController<PerAppSettingsActivity> controller = open("com.example.alpha");
        PerAppSettingsActivity activity = controller.get();
        assertEquals("Alpha", activity.getSupportActionBar().getTitle());
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(((CheckBoxPreference) fragment.findPreference("prefEnablePaging")).isChecked());
        assertNull(fragment.findPreference("prefExcluded"));
        assertNull(fragment.findPreference("prefInvertDirection")); // the table keeps no direction

        // the user ticks "use custom settings"
        tap(activity, "prefUseCustomSettings");
        // The stored values are read only after pause and stop, the point by which the screen must
        // have written the row.
        controller.pause().stop();

        TargetAppEntity stored = TargetAppDB.getOneByPackage("com.example.alpha");
        assertTrue(stored.getUseCustomSettings());
        assertTrue(stored.getEnablePaging());
        assertNotNull(EventBus.getDefault().getStickyEvent(PerAppListChangeddEvent.class));
        main.restart().resume();
        assertNull(EventBus.getDefault().getStickyEvent(PerAppListChangeddEvent.class)); // taken by the main list

        // an unknown package closes the screen
        assertTrue(open("com.example.unknown").get().isFinishing());
    }
}
