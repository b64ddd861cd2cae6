/*
 * Opens the About screen through FragmentWrapperActivity and the help dialog through MainActivity
 * under Robolectric. It checks the intent each About button asks to start, the dialogs that two of
 * the buttons open, and that the help dialog shuts from its negative button. Dialogs shown through
 * the fragment manager only appear after the main looper is idled, so each such click is followed
 * by an idle before anything is looked up.
 */
package com.privenex.fingerprintscroll.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.MainActivity;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.Singletons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {
    @After
    public void tearDown() throws Exception {
        // Runs after every test so whatever Singletons holds is cleared before the next test
        // builds its own activity.
        Singletons.clear();
    }

    /**
     * Each call removes and returns the oldest intent the application was asked to start, so the
     * calls must pair one-to-one with the clicks above them or a test reads the intent of an
     * earlier button.
     */
    private static Intent next(Application app) {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aboutButtonsFireTheirIntentsAndUpgradeNeedsStore() {
        Application app = RuntimeEnvironment.getApplication();
        // The KEY_FRAGMENT extra picks which screen the wrapper activity hosts; here it is the
        // About screen.
        Intent intent = new Intent(app, FragmentWrapperActivity.class)
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_ABOUT);
        FragmentWrapperActivity activity = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        assertEquals("About", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Developed by Sample Developer", ((android.widget.TextView) activity.findViewById(R.id.developer)).getText().toString());

        activity.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), next(app).getDataString());
        activity.findViewById(R.id.contact_us).performClick();
        Intent mail = next(app);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + App.VENDOR_EMAIL, mail.getDataString());
        activity.findViewById(R.id.social_twitter).performClick();
        assertEquals("http://twitter.example/sampledev", next(app).getDataString());

        activity.findViewById(R.id.show_legal_notices).performClick();
        // Showing the legal notices commits a fragment transaction on the main looper, so the
        // "WebDialog" fragment can only be found after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment legal = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WebDialog");
        assertTrue(legal.getDialog().isShowing());

        // With no app store on the test device, the upgrade button only shows the store-needed
        // alert, which is why pro stays off afterwards.
        activity.findViewById(R.id.upgrade).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pro_appstoreNeededMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(App.isPro());
    }

    @Test
    public void helpOpensFromMenuAndCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        shadowOf(Looper.getMainLooper()).idle();
        HelpDialog help = (HelpDialog) activity.getFragmentManager().findFragmentByTag(HelpDialog.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) help.getDialog();
        assertTrue(dialog.isShowing());
        // Dismissing is posted as well, so the looper is idled again before the dialog's state is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
