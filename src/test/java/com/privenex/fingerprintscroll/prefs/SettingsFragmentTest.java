/*
 * Tests the settings screen hosted by FragmentWrapperActivity. One test checks the default
 * summaries, then checks that a paging-size choice, a colour picked in ColorPickerDialog and a
 * theme change all reach App.settings(). The theme change also posts a sticky RestartAppEvent and
 * starts MainActivity. The other test picks a language, builds MainActivity from the restart
 * intent the settings screen starts, and checks its texts in German and then back in English.
 */
package com.privenex.fingerprintscroll.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.MainActivity;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.Singletons;
import com.privenex.fingerprintscroll.events.RestartAppEvent;
import com.privenex.fingerprintscroll.ui.FragmentWrapperActivity;
import com.privenex.fingerprintscroll.utils.ColorPickerDialog;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    /** The settings screen as the main screen's menu opens it. */
    private static FragmentWrapperActivity openSettings() {
        // The same extra the main menu sends, so the wrapper shows SettingsFragment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_SETTINGS);
        return Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
    }

    @Test
    public void changedValueColourAndThemeLandInSettings() {
        FragmentWrapperActivity activity = openSettings();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        // Expected defaults: Robolectric gives each test fresh preferences, and tearDown clears
        // the settings singleton.
        assertEquals("15.0/100", fragment.findPreference(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY).getSummary().toString());
        assertEquals("0 (seconds)", fragment.findPreference(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT).getSummary().toString());

        ListPreference pagingSize = (ListPreference) fragment.findPreference(SettingsHelper.KEY_PREF_PAGING_SIZE);
        // The preference and App.settings() must agree on the stored value before any change.
        assertEquals(App.settings().getPagingSize(), pagingSize.getValue());
        pagingSize.setValue("half");
        // Idling runs what the change posted before the stored value and the summary are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("half", App.settings().getPagingSize());
        // The summary shows the entry label of the chosen value, not the value itself.
        assertEquals("Half the window", pagingSize.getSummary().toString());

        Preference colour = fragment.findPreference(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        // Called directly rather than by a tap; it shows a ColorPickerDialog tagged with the
        // preference key, which is found below.
        fragment.onPreferenceClick(colour);
        shadowOf(Looper.getMainLooper()).idle();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getFragmentManager()
                .findFragmentByTag(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ((ColorPicker) dialog.findViewById(R.id.color_picker)).setColor(Color.RED);
        // The positive button commits the picker's colour; the idle lets the write finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, App.settings().getWidgetBackgroundColor());

        ((ListPreference) fragment.findPreference(SettingsHelper.KEY_PREF_THEME)).setValue(ThemeValues.DARK);
        assertEquals(ThemeValues.DARK, App.settings().getTheme());
        // removeStickyEvent returns the event it removes, so this both checks that the event was
        // posted and takes it off the bus.
        assertNotNull(EventBus.getDefault().removeStickyEvent(RestartAppEvent.class));
        // The theme change restarts the app by starting MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Chooses the language in the settings screen and returns the main screen it restarts. */
    private MainActivity chooseLanguage(String code) {
        FragmentWrapperActivity activity = openSettings();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        ((ListPreference) fragment.findPreference(SettingsHelper.KEY_PREF_LANGUAGE)).setValue(code);
        shadowOf(Looper.getMainLooper()).idle();
        // The restart intent is taken from the settings activity's queue and used as is, so the
        // new MainActivity gets its extras and flags.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }

    @Test
    public void germanShowsTheMainScreenInGermanAndEnglishBackInEnglish() {
        // Each call opens a new settings screen, so the second choice starts from settings that
        // already hold German.
        MainActivity main = chooseLanguage("de");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Einstellungen", toolbar.getMenu().findItem(R.id.action_settings).getTitle().toString());
        assertEquals("Server starten", ((TextView) main.findViewById(R.id.start_server)).getText().toString());
        assertEquals("Virtuellen Sensor zeigen", ((TextView) main.findViewById(R.id.show_virtual_sensor)).getText().toString());

        // Switching back checks that the locale change can be undone, not just applied once.
        main = chooseLanguage("en");
        toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getMenu().findItem(R.id.action_settings).getTitle().toString());
        assertEquals("Start the server", ((TextView) main.findViewById(R.id.start_server)).getText().toString());
    }
}
