/*
 * Starts MainActivity from a launcher intent under Robolectric and checks the toolbar's
 * free-edition title and its three menu items. It then clicks Settings and About and checks that
 * each opens FragmentWrapperActivity with the matching fragment extra. The teardown resets app
 * singletons so later tests start from fresh state.
 */
package com.privenex.fingerprintscroll;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.privenex.fingerprintscroll.ui.FragmentWrapperActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    @Test
    public void launcherStartShowsFreeTitleAndMenuThatOpensScreens() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs the activity through create, start, resume and visible, so the toolbar menu
        // exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Fingerprint Scroll Free", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertEquals(3, menu.size());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertEquals("About", menu.findItem(R.id.action_about).getTitle().toString());
        assertEquals("Help", menu.findItem(R.id.action_help).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity takes the intent off the queue, so the read after the About click
        // sees only that one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentWrapperActivity.class.getName(), started.getComponent().getClassName());
        // A missing extra reads as the default 0.
        assertEquals((int) FragmentWrapperActivity.FRAGMENT_SETTINGS, started.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT, 0));
        shadowOf(activity).clickMenuItem(R.id.action_about);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals((int) FragmentWrapperActivity.FRAGMENT_ABOUT, started.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT, 0));
    }
}
