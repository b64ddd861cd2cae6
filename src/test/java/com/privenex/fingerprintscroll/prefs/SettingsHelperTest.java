/*
 * Tests SettingsHelper as returned by App.settings() and backed by its real SharedPreferences
 * store. The checks cover four things: defaults are written on first run only, typed values
 * survive a rebuilt application, a registered PrefsListener is told the changed key, and export
 * and import carry only keys with a registered type. Each test starts from App.settings(), and
 * tearDown clears Singletons so the next test builds its own helper.
 */
package com.privenex.fingerprintscroll.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.Singletons;
import com.privenex.fingerprintscroll.server.ServerRig;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingsHelper through its real store (the Tray replacement over SharedPreferences). */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {
    @After
    public void tearDown() throws Exception {
        // Drops the instances held by Singletons, so values cached in one test do not reach the
        // next test's App.settings().
        Singletons.clear();
    }

    @Test
    public void defaultsWrittenOnFirstRunOnlyAndTypedValuesKept() throws Exception {
        SettingsHelper settings = App.settings();
        // First-time is already false on the first App.settings() call, so the first-run step has
        // run and written the defaults checked below.
        assertFalse(settings.getFirstTime());
        assertTrue(settings.contains(SettingsHelper.KEY_PREF_SCROLL_SPEED));
        // The fallback of 0 differs from the default of 33, so this only passes if the default was
        // actually stored.
        assertEquals(33, settings.getInt(SettingsHelper.KEY_PREF_SCROLL_SPEED, 0));
        assertEquals("en", settings.getString(SettingsHelper.KEY_PREF_LANGUAGE, null));
        assertEquals(ThemeValues.LIGHT, settings.getString(SettingsHelper.KEY_PREF_THEME, null));

        settings.setScrollSpeed(50);
        settings.setReverseScrollDirection(true);
        settings.setPagingSize("half");
        // Clearing the singletons and running the application's onCreate again acts like a fresh
        // process. The values read next must come from the store. The first-run defaults must also
        // not overwrite them, since first-time is false by now.
        Singletons.clear();
        RuntimeEnvironment.getApplication().onCreate();
        settings = App.settings();
        assertEquals(50, settings.getScrollSpeed());
        assertTrue(settings.getReverseScrollDirection());
        assertEquals("half", settings.getPagingSize());
    }

    @Test
    public void prefsListenerToldChangedKey() {
        final List<String> keys = new ArrayList<>();
        BasePrefsHelperMultiProcess.PrefsListener listener = new BasePrefsHelperMultiProcess.PrefsListener() {
            @Override
            public void onPrefChanged(String key) {
                keys.add(key);
            }
        };
        SettingsHelper settings = App.settings();
        // Lets pending work from building the helper finish before the listener is added.
        ServerRig.idle();
        settings.addPrefsListener(listener);
        settings.setPagingDelay(4);
        // Notifications arrive only after the loopers idle, so the listener is read after this
        // call. Only the last key is checked, because other keys may have been reported first.
        ServerRig.idle();
        assertEquals(SettingsHelper.KEY_PREF_PAGING_DELAY, keys.get(keys.size() - 1));
    }

    @Test
    public void importAndExportFollowRegisteredTypes() {
        SettingsHelper settings = App.settings();
        SharedPreferences shared = RuntimeEnvironment.getApplication()
                .getSharedPreferences("export", Context.MODE_PRIVATE);
        // The key is stored without a registered type, and the assertion below shows that export
        // leaves it out.
        settings.put("unregistered", "x");
        settings.exportPrefs(shared);
        assertEquals(33, shared.getInt(SettingsHelper.KEY_PREF_SCROLL_SPEED, 0));
        // The default passed here is true, so reading false proves the key was exported as a
        // boolean false.
        assertEquals(false, shared.getBoolean(SettingsHelper.KEY_PREF_ENABLE_PAGING, true));
        assertEquals("en", shared.getString(SettingsHelper.KEY_PREF_LANGUAGE, null));
        assertFalse(shared.contains("unregistered"));

        // commit() writes synchronously, so importPref sees these values at once.
        shared.edit().putInt(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT, 7)
                .putBoolean(SettingsHelper.KEY_PREF_INFINITE_PAGING, true)
                .putString("otherKey", "y").commit();
        settings.importPref(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT, shared);
        settings.importPref(SettingsHelper.KEY_PREF_INFINITE_PAGING, shared);
        // otherKey is present in the source but has no registered type, so importPref does not
        // copy it, as the last assertion shows.
        settings.importPref("otherKey", shared);
        assertEquals(7, settings.getScrollTimeout());
        assertTrue(settings.getInfinitePaging());
        assertFalse(settings.contains("otherKey"));
    }
}
