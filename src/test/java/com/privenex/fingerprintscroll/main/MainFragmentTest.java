/*
 * Tests MainFragment's list of target apps in MainActivity. The public helpers form a flow that
 * other tests reuse. install registers fake launchable apps, launch starts the activity with
 * AsyncTasks run inline, openPicker clicks the add button and reads the picker's titles, pick
 * ticks titles and confirms, and rows lays out the RecyclerView and reads the row labels. The
 * tests cover storing and listing picked apps, the free limit of five apps, the pro switch, and
 * the routing of picks to the exception list under global activation.
 */
package com.privenex.fingerprintscroll.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.MainActivity;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.Singletons;
import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.fingerprintscroll.perapp.PerAppSettingsActivity;
import com.privenex.fingerprintscroll.server.ServerRig;
import com.privenex.fingerprintscroll.server.ServerState;
import com.privenex.fingerprintscroll.ui.listDialog.Entry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * install registers each app against this intent, and launch copies it and adds MainActivity
     * as its class.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    /** Installs a launchable app under the given label. */
    public static void install(String pkg, String label, boolean system) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // The system flag is what puts the app under the picker's system heading, as the first
        // test shows.
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        // The package becomes known to the shadow package manager, and the ResolveInfo below makes
        // it answer launcher queries with the activity pkg + ".Main", e.g. com.example.zeta.Main.
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(LAUNCHER, ri);
    }

    public static MainActivity launch() {
        // Must come before setup: every AsyncTask's background step then runs on the calling
        // thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent i = new Intent(LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        ServerRig.idle();
        return a;
    }

    static MainFragment fragment(MainActivity a) {
        return (MainFragment) a.getFragmentManager().findFragmentById(R.id.content);
    }

    static ListView picker(MainActivity a) {
        // Precondition: the picker is showing, else getDialog() is null; the field is read
        // straight from the fragment.
        return (ListView) fragment(a).mInstalledAppsDialog.getDialog().findViewById(R.id.lv_list);
    }

    /** Opens the picker, returns the titles it offers. */
    public static List<String> openPicker(MainActivity a) {
        a.findViewById(R.id.add).performClick();
        ServerRig.idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < picker(a).getAdapter().getCount(); i++) {
            // Headings are entries too, so the list holds category titles as well as app labels.
            titles.add(((Entry) picker(a).getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Ticks the given titles of the open picker and confirms. */
    public static void pick(MainActivity a, List<String> offered, String... titles) {
        for (String title : titles) {
            // offered must be the list openPicker returned, because its indices are adapter
            // positions; a title that was not offered gives -1.
            shadowOf(picker(a)).performItemClick(offered.indexOf(title));
        }
        ((AlertDialog) fragment(a).mInstalledAppsDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRig.idle();
    }

    static List<String> rows(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.list);
        // Without a measure and a layout the RecyclerView has no child views; only the rows that
        // fit in 2000 pixels are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    @Test
    public void pickedAppsAreStoredAndListed() {
        install("com.example.zeta", "Zeta", false);
        install("com.example.alpha", "Alpha", false);
        install("com.example.clock", "Clock", true);
        MainActivity a = launch();
        assertEquals(a.getString(R.string.app_name_free), a.getSupportActionBar().getTitle());

        List<String> offered = openPicker(a);
        // The app under test is also offered among the user apps, and Clock, flagged as system,
        // sits under the system heading.
        assertEquals(Arrays.asList(a.getString(R.string.uiApps_cat_user), "Alpha", a.getString(R.string.app_name), "Zeta",
                a.getString(R.string.uiApps_cat_system), "Clock"), offered);

        pick(a, offered, "Zeta", "Clock");

        assertEquals(2, TargetAppDB.getAll().size());
        assertTrue(TargetAppDB.exists(TargetAppEntity.LIST_TYPE_ACTIVATION, "com.example.zeta"));
        assertTrue(TargetAppDB.exists(TargetAppEntity.LIST_TYPE_ACTIVATION, "com.example.clock"));
        List<String> rows = rows(a);
        assertTrue(rows.toString(), rows.contains("Zeta") && rows.contains("Clock"));
        // Alpha was offered but not ticked, so it gets no row.
        assertFalse(rows.contains("Alpha"));
        // free: the global activation panel stays hidden up to 2 apps
        assertEquals(View.GONE, a.findViewById(R.id.global_activation_panel).getVisibility());

        // a tap on a row opens that app's settings
        RecyclerView list = a.findViewById(R.id.list);
        // rows() reads the children in order, so a label's index there is its child position.
        list.getChildAt(rows.indexOf("Clock")).performClick();
        Intent perApp = shadowOf(a).getNextStartedActivity();
        assertEquals(PerAppSettingsActivity.class.getName(), perApp.getComponent().getClassName());
        // The extra carries the package name, not the label.
        assertEquals("com.example.clock", perApp.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));

        // already added apps are left out of the picker
        assertFalse(openPicker(a).contains("Zeta"));
    }

    @Test
    public void sixthAppShowsProDialogAndStoresNothing() {
        // Five rows are written straight to the database before launch, so the list starts full.
        for (int i = 0; i < 5; i++) {
            TargetAppDB.add(new TargetAppEntity("com.example.app" + i, TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        }
        install("com.example.more", "More", false);
        MainActivity a = launch();
        pick(a, openPicker(a), "More");

        // The count stays at 5: the sixth pick is refused and nothing is written.
        assertEquals(5, TargetAppDB.getAll().size());
        // With five apps the panel shows, unlike the two-app case of the first test.
        assertEquals(View.VISIBLE, a.findViewById(R.id.global_activation_panel).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is formatted with the limit of 5.
        assertEquals(a.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg, 5),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void proShowsTheGlobalActivationSwitch() {
        // Set before launch so the activity sees the pro state when it builds its screen.
        App.settings().setIsAppUpgraded(true);
        // isShown also requires every ancestor to be visible and the view to be attached.
        assertTrue(launch().findViewById(R.id.global_activation).isShown());
    }

    @Test
    public void underGlobalActivationAppsGoToTheExceptionList() {
        ServerRig.enableStartConditions();
        ServerState.i().setStarted(true);
        ServerState.i().setActivated(true);
        // Set before launch, so the screen is built with global activation on.
        ServerState.i().setGlobalActivation(true);
        install("com.example.alpha", "Alpha", false);
        MainActivity a = launch();
        pick(a, openPicker(a), "Alpha");

        assertTrue(TargetAppDB.exists(TargetAppEntity.LIST_TYPE_EXCEPTION, "com.example.alpha"));
        assertFalse(TargetAppDB.exists(TargetAppEntity.LIST_TYPE_ACTIVATION, "com.example.alpha"));
    }
}
