/*
 * Checks ApiHelper's KitKat test at the 18/19 boundary and that binding a SwitchPreference reports
 * its stored boolean at once. SDK_INT is overwritten by reflection during a test, so its real
 * value is captured when the test instance is built and written back in tearDown along with
 * clearing Singletons.
 */
package com.privenex.taflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.Singletons;
import com.privenex.taflib.helpers.ApiHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The library's helpers: API levels and preference binding. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Captured when JUnit creates the instance, before any test has changed the field.
     */
    private final int mSdk = Build.VERSION.SDK_INT;

    @After
    public void tearDown() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdk);
        Singletons.clear();
    }

    @Test
    public void kitkatStartsAtApiLevel19() {
        // Level 18 must report false and level 19 true, so 19 is the first level counted as
        // KitKat.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        assertFalse(ApiHelper.isFromKitkat());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        assertTrue(ApiHelper.isFromKitkat());
    }

    @Test
    public void switchPreferenceIsBoundWithItsStoredBoolean() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() stores the value before returning, so the binding below reads false rather than
        // a default.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("switch", false).commit();
        SwitchPreference pref = new SwitchPreference(context);
        pref.setKey("switch");
        List<Object> values = new ArrayList<>();

        App.settings().bindPreferenceToChangeListener(pref, (p, value) -> values.add(value));

        // Binding fires the listener exactly once, immediately, with the stored Boolean false
        // itself rather than its text.
        assertEquals(Collections.singletonList(false), values);
    }
}
