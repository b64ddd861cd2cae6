package com.privenex.fingerprintscroll.perapp;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.fingerprintscroll.events.PerAppListChangeddEvent;
import com.privenex.fingerprintscroll.utils.UiUtil;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.PackageHelper;

import de.greenrobot.event.EventBus;

/**
 * The settings of one target app, edited in the "perAppPrefs" file and stored back into its row.
 */
public class PerAppSettingsActivity extends AppCompatActivity {
    public static String TAG = PerAppSettingsActivity.class.getSimpleName();

    public static String KEY_TARGET_APP = "keyTargetApp";
    private static String KEY_LIST_TYPE = "keyListType";

    private TargetAppEntity mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.setLocale(getApplicationContext(), App.settings().getLanguage());
        UiUtil.applyTheme(this);

        String pkg = getIntent().getStringExtra(KEY_TARGET_APP);
        mApp = pkg == null ? null : TargetAppDB.getOneByPackage(pkg);
        if (mApp == null) {
            finish();
            return;
        }
        // The preferences file holds this app's values before the screen reads them.
        PerAppSettingsHelper.i(this).loadSettings(mApp);

        setContentView(R.layout.activity_fragment_wrapper);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String label = PackageHelper.getAppLabel(this, pkg);
        getSupportActionBar().setTitle(label.isEmpty() ? pkg : label);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (savedInstanceState == null) {
            PerAppSettingsFragment fragment = new PerAppSettingsFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_LIST_TYPE, mApp.getListType());
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mApp != null) {
            PerAppSettingsHelper.i(this).storeSettings(mApp);
            TargetAppDB.update(mApp);
            EventBus.getDefault().postSticky(new PerAppListChangeddEvent());
        }
    }

    public static class PerAppSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName(PerAppSettingsHelper.SHARED_PREFERENCES_NAME);
            addPreferencesFromResource(R.xml.per_app_settings);

            // An app of the activation list can be switched on and off, one of the exception list
            // excluded; each shows only its own switch.
            boolean activation = getArguments().getInt(KEY_LIST_TYPE) == TargetAppEntity.LIST_TYPE_ACTIVATION;
            getPreferenceScreen().removePreference(findPreference(activation
                    ? PerAppSettingsHelper.KEY_PREF_EXCLUDED : PerAppSettingsHelper.KEY_PREF_ENABLED));
        }
    }
}
