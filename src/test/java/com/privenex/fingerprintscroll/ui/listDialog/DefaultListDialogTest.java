/*
 * Tests how DefaultListDialog moves through nested entries and how it behaves after being made the
 * way the framework makes fragments. A factory builds the tree A > B > C. Two item clicks descend
 * to B, and each back press then climbs one level, closing the dialog only once it is already at
 * the top. A second test builds the dialog by reflection and checks that an activity result still
 * reaches a listener.
 */
package com.privenex.fingerprintscroll.ui.listDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.Singletons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultListDialogTest {
    private final AppCompatActivity mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    /**
     * Builds one root entry "A" holding "B", which holds "C", so a single row is shown at each
     * level; icons are null throughout.
     */
    static class Factory implements DefaultListDialog.EntryFactory {
        @Override
        public List<Entry> buildEntries() {
            Entry a = new Entry("a", "A");
            Entry b = new Entry("b", "B");
            b.addEntry(new Entry("c", "C"));
            a.addEntry(b);
            List<Entry> entries = new ArrayList<>();
            entries.add(a);
            return entries;
        }

        @Override
        public Drawable buildIcon(Entry item) {
            return null;
        }

        @Override
        public Drawable buildEndIcon(Entry item) {
            return null;
        }
    }

    @Test
    public void backGoesUpOneLevelPerPress() {
        // Any AsyncTask work runs inline on the calling thread, so anything the dialog loads that
        // way is ready before the item clicks below arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Factory factory = new Factory();
        DefaultListDialog dialog = new DefaultListDialog("Top", factory);
        dialog.show(mActivity.getFragmentManager(), "list");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getDialog().findViewById(R.id.lv_list);
        // The first click opens A, whose only row is B; the second click at row 0 opens B, so the
        // title reads "B".
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        TextView title = dialog.getDialog().findViewById(R.id.tv_title);
        assertEquals("B", title.getText().toString());

        back(dialog);
        assertEquals("A", title.getText().toString());
        // Two presses climb from B to A and then to the top, titled "Top"; the dialog must still
        // be showing there, and only a third press closes it.
        back(dialog);
        assertEquals("Top", title.getText().toString());
        assertTrue(dialog.isShowing());
        back(dialog);
        assertFalse(dialog.isShowing());
    }

    /**
     * Sends a whole press, down then up, because a Dialog acts on back when the key is released;
     * the idle lets any posted dismissal run.
     */
    private static void back(DefaultListDialog dialog) {
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recreatedDialogPassesActivityResultsOn() {
        // Fragment.instantiate uses the no-argument constructor, as the framework does when it
        // recreates a fragment, so this dialog has no title or factory.
        DefaultListDialog dialog = (DefaultListDialog) Fragment.instantiate(mActivity, DefaultListDialog.class.getName());
        // A one-slot array lets the lambda record the request code it receives.
        int[] codes = new int[1];
        dialog.addActivityListener((requestCode, resultCode, data) -> codes[0] = requestCode);
        dialog.onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(5, codes[0]);
    }
}
