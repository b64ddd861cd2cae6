/*
 * Hosts a single settings or About fragment, chosen by an integer extra, and serves as the
 * IClientController those fragments reach through getActivity(). onCreate applies the saved
 * language and the theme before setContentView, applies the stored pro state, and creates the
 * Upgrader. It then either sets up the toolbar and loads the fragment, or finishes if no valid id
 * was passed. The Upgrader gets first chance at every activity result and is released in
 * onDestroy.
 */
package com.privenex.fingerprintscroll.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.logic.IClientController;
import com.privenex.fingerprintscroll.prefs.SettingsFragment;
import com.privenex.fingerprintscroll.pro.ProHelper;
import com.privenex.fingerprintscroll.pro.Upgrader;
import com.privenex.fingerprintscroll.utils.UiUtil;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;

public class FragmentWrapperActivity extends AppCompatActivity implements IClientController {
    public static String TAG = FragmentWrapperActivity.class.getSimpleName();

    public static String KEY_FRAGMENT = "keyFragment";

    /**
     * Values expected in the KEY_FRAGMENT extra. They are boxed Integers and are unboxed when
     * compared with the int id in loadFragment.
     */
    public static Integer FRAGMENT_SETTINGS = 1;
    public static Integer FRAGMENT_ABOUT = 2;

    private Context mContext;
    private Upgrader mUpgrader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        // Locale and theme must be applied before setContentView, so that the layout inflates with
        // the chosen language and theme.
        AppHelper.setLocale(mContext, App.settings().getLanguage());
        UiUtil.applyTheme(this);

        setContentView(R.layout.activity_fragment_wrapper);

        ProHelper.applyProState(App.settings().getIsAppUpgraded());
        // Created before the fragment id is checked, so it exists even when the activity finishes
        // at once, and onDestroy releases it in either case.
        mUpgrader = new Upgrader(this);

        Intent intent = getIntent();
        // A missing extra reads as 0, which fails the check and closes the activity immediately.
        int fragId = intent.getIntExtra(KEY_FRAGMENT, 0);
        if (fragId > 0) {
            setupActionbar();
            loadFragment(fragId);
        }
        else {
            finish();
        }

    }
    /**
     * Hosted fragments reach this through IClientController; AboutFragment calls upgrade() on it.
     */
    public Upgrader upgrader() {
        return mUpgrader;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");

        if (mUpgrader != null)
            mUpgrader.release();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        LogHelper.log(TAG, "onActivityResult");

        // The Upgrader consumes results it recognises by returning true. Only results it does not
        // claim go to the default handling.
        if (!mUpgrader.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupActionbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.app_name));


        // Makes the toolbar's up arrow behave like the back button, which closes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }


    private void loadFragment(int id){

        // Every positive id other than FRAGMENT_SETTINGS gets AboutFragment. For example, 2 and 3
        // both show the About screen.
        Fragment fragment = new AboutFragment();
        if(id == FRAGMENT_SETTINGS)
            fragment = new SettingsFragment();

        // Replaces whatever is in the content container, so only one fragment is hosted at a time.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, fragment).commit();
    }



}
