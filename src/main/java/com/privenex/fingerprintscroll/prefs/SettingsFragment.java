/*
 * Shows the settings screen from the settings XML, backed by a named shared-preferences file that
 * App.settings() exports into first. Each stored edit reaches onSharedPreferenceChanged, which
 * imports that key back into App.settings() and then calls onPrefChanged to redraw the
 * preference's summary or color swatch. A language or theme change posts a sticky RestartAppEvent
 * and restarts the activity. The background color is chosen in a ColorPickerDialog, whose tag
 * sends the result back through onColorSelected.
 */
package com.privenex.fingerprintscroll.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.events.RestartAppEvent;
import com.privenex.fingerprintscroll.logic.IClientController;
import com.privenex.fingerprintscroll.permission.PermissionManager;
import com.privenex.fingerprintscroll.utils.ColorPickerDialog;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ruic.pref.ColorPreference;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener,
        ColorPickerDialog.OnColorSelectedListener {
    public static String TAG = SettingsFragment.class.getSimpleName();

    private Context mContext;
    private IClientController mController;
    private SharedPreferences mSharedPrefs;
    ColorPreference mWidgetBgPref;
    AppCompatDialog mRequestAccessibilityPermissionDialog;


    /**
     * Keys whose summary onPrefChanged refreshes through updatePreferenceSummary, filled in
     * onCreate before the first onPrefChanged call reads it.
     */
    private ArrayList<String> mAutoSummaryPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();
        AppHelper.setLocale(mContext, App.settings().getLanguage());

        // exportPrefs runs before setSharedPreferencesName and addPreferencesFromResource bind the
        // inflated preferences to this same file, so they show the values written here.
        mSharedPrefs = mContext.getSharedPreferences(SettingsHelper.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        App.settings().exportPrefs(mSharedPrefs);
        getPreferenceManager().setSharedPreferencesName(SettingsHelper.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.settings);

        // The host activity must implement IClientController, or this cast throws
        // ClassCastException.
        mController = (IClientController) getActivity();

        mWidgetBgPref = (ColorPreference) findPreference(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        mWidgetBgPref.setOnPreferenceClickListener(this);

        mAutoSummaryPrefs = new ArrayList<String>();

        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_LANGUAGE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_THEME);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SCROLL_SPEED);

        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_PAGING_SIZE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_PAGING_SPEED);

        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY);

        // Seeds the summaries once at creation, because the change listener is registered only
        // from onResume and does not fire for values already stored.
        for (String key : mAutoSummaryPrefs) {
            onPrefChanged(key);
        }

        // None of these keys is in mAutoSummaryPrefs, so onPrefChanged only logs them, except
        // paging delay and scroll timeout, whose summaries it builds by hand.
        onPrefChanged(SettingsHelper.KEY_PREF_AUTOSTART_SERVER_ONBOOT);

        onPrefChanged(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION);

        onPrefChanged(SettingsHelper.KEY_PREF_PAGING_DELAY);
        onPrefChanged(SettingsHelper.KEY_PREF_ENABLE_PAGING);
        onPrefChanged(SettingsHelper.KEY_PREF_INFINITE_PAGING);
        onPrefChanged(SettingsHelper.KEY_PREF_MINIMIZE_SENSOR_AFTER_GESTURE);
        onPrefChanged(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT);


        // Built once here, then hidden in onPause so it is not left showing over a paused screen,
        // and dismissed in onDestroy so its window does not outlive the activity.
        mRequestAccessibilityPermissionDialog = PermissionManager.createRequestAccessibilityPermissionDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so this fragment does not import
        // edits made while it is paused.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        if(mRequestAccessibilityPermissionDialog.isShowing()) {
            mRequestAccessibilityPermissionDialog.hide();
        }
    }

    @Override
    public void onDestroy() {
        mRequestAccessibilityPermissionDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    /**
     * Redraws one preference from App.settings(), so a caller must import the new value first.
     * Keys in mAutoSummaryPrefs get the generic summary, four keys get the extra handling below,
     * and any other key is only logged.
     */
    public void onPrefChanged(String key) {
        LogHelper.log("onPrefChanged : " + key);
        Preference p = findPreference(key);

        if (mAutoSummaryPrefs.contains(key)) {
            App.settings().updatePreferenceSummary(mContext, p, key);
        }

        if (key.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
            mWidgetBgPref.setColor(App.settings().getWidgetBackgroundColor());
        } else if (key.equals(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY)) {
            // Transparency is also in mAutoSummaryPrefs, so this summary replaces the generic one
            // set above, and because the value is a float, 15 shows as "15.0/100".
            p = findPreference(key);
            String summary = "/100";
            float value = App.settings().getWidgetTransparency();
            summary = value + summary;

            p.setSummary(summary);
        } else if (key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)) {
            // With a delay of 1, the summary is "1 " followed by the localized seconds unit in
            // parentheses.
            String unit = "(" + getResources().getString(R.string.unit_seconds) + ")";
            int value = App.settings().getPagingDelay();
            String summary = value + " " + unit;
            p.setSummary(summary);
        } else if (key.equals(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT)) {
            String unit = "(" + getResources().getString(R.string.unit_seconds) + ")";
            int value = App.settings().getScrollTimeout();
            String summary = value + " " + unit;
            p.setSummary(summary);
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // The dialog is shown with the preference key as its tag, which onColorSelected checks
        // before it stores the chosen color.
        if (key.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
            ColorPickerDialog cp = new ColorPickerDialog();
            cp.setOnColorSelectedListener(this);
            cp.setDefaultColor(App.settings().getWidgetBackgroundColor());
            cp.show(getFragmentManager(), SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        }

        // Returning false lets the preference's own click handling run as well.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogHelper.log("onSharedPreferenceChanged : " + key);
        // Imported before onPrefChanged so that the getters it reads return the new value.
        App.settings().importPref(key, sharedPreferences);

        if (key.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
            AppHelper.setLocale(mContext, App.settings().getLanguage());
            // Posted sticky so that a subscriber registering after the restart still receives it,
            // and the locale is set first so the restarted activity uses the new language.
            EventBus.getDefault().postSticky(new RestartAppEvent());
            AppHelper.restartClearActivityOutside(getActivity());
        } else if (key.equals(SettingsHelper.KEY_PREF_THEME)) {
            EventBus.getDefault().postSticky(new RestartAppEvent());
            AppHelper.restartClearActivityOutside(getActivity());
        }

        onPrefChanged(key);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be an AppCompatActivity.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(getResources().getString(R.string.uiSettings_windowTitle));

        ViewHelper.fixViewGroupRtl(mContext, getView());


    }


    @Override
    public void onColorSelected(String tag, int color) {
        if (tag.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
            App.settings().setWidgetBackgroundColor(color);
            // Redraws the swatch from the value just stored, without waiting for the
            // shared-preferences listener.
            onPrefChanged(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        }
    }
}
