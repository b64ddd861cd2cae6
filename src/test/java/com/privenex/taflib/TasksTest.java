/*
 * Exercises the task tools of taflib under Robolectric: an ActionsRoller that runs actions in
 * order, the dialog that lists their result messages, a WorkerFragment that runs a task off the
 * main thread, and the result list adapter. Each test gets a fresh activity, and Singletons are
 * cleared afterwards. Work queued on the main thread runs only when a test calls idle(), so each
 * fragment transaction or dialog step is followed by idle() before the test looks for its outcome.
 */
package com.privenex.taflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.fingerprintscroll.Singletons;
import com.privenex.taflib.entities.ResultMessage;
import com.privenex.taflib.tools.rollingActions.AbstractAction;
import com.privenex.taflib.tools.rollingActions.ActionsRoller;
import com.privenex.taflib.tools.rollingActions.ActionsRollerListener;
import com.privenex.taflib.ui.components.resultMessagesDialog.ResultMessagesAdapter;
import com.privenex.taflib.ui.components.resultMessagesDialog.ResultMessagesDialog;
import com.privenex.taflib.utils.WorkerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own created,
     * started and resumed activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as fragment transactions from commit(),
        // which do not take effect right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reports its result from inside run(), so a roll of Steps finishes before startRolling()
     * returns. The messages "tag done" and "tag failed" are what the dialog check reads back, and
     * mRan records whether the roller reached this action.
     */
    static class Step extends AbstractAction {
        final boolean mSucceeds;
        boolean mRan;

        Step(String tag, boolean succeeds) {
            super(tag);
            mSucceeds = succeeds;
            setPositiveMessage(tag + " done");
            setNegativeMessage(tag + " failed");
        }

        @Override
        public void run() {
            mRan = true;
            sendResult(mSucceeds);
        }
    }

    @Test
    public void rollerStopsAtTheFirstFailureAndTheDialogListsTheResults() {
        ActionsRoller roller = new ActionsRoller();
        // The roller is a fragment, so it is attached to the activity and committed with idle()
        // before any actions are added.
        mActivity.getFragmentManager().beginTransaction().add(roller, ActionsRoller.TAG).commit();
        idle();
        Step last = new Step("c", true);
        roller.addAction(new Step("a", true));
        roller.addAction(new Step("b", false));
        roller.addAction(last);
        List<Float> progress = new ArrayList<>();
        // Records each progress value. With three actions, the test expects two reports, the
        // second being 2/3: a and b ran, then b's failure ended the roll before c.
        ActionsRollerListener listener = (p, action) -> progress.add(p);
        roller.addListener(listener);

        roller.startRolling();

        assertFalse(last.mRan);
        assertFalse(roller.isRolling());
        assertEquals(2, progress.size());
        assertEquals(2f / 3, progress.get(1), 0.001f);

        // The dialog is looked up by the tag "ResultMessagesDialog" only after idle(), because
        // showing it goes through a fragment transaction.
        new ResultMessagesDialog(mActivity, "Results", roller.getResultMessagesArray()).show();
        idle();
        DialogFragment shown = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("ResultMessagesDialog");
        ListView list = shown.getDialog().findViewById(R.id.lvResultMessages);
        // The two rows are the results of a and b. Row 1 is b's negative message, and no row
        // exists for c.
        assertEquals(2, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.tvMessage);
        assertEquals("b failed", row.getText().toString());
        // The positive button should dismiss the dialog, which leaves no fragment under that tag
        // once the looper has run.
        shown.getDialog().findViewById(R.id.taf_dialogPositive).performClick();
        idle();
        assertNull(mActivity.getFragmentManager().findFragmentByTag("ResultMessagesDialog"));
    }

    @Test
    public void workerRunsItsTaskInTheBackgroundAndReports() throws Exception {
        WorkerFragment worker = new WorkerFragment();
        Bundle params = new Bundle();
        params.putInt("n", 20);
        List<Integer> progress = new ArrayList<>();
        // A one-slot array lets the anonymous callback store the result that the test thread
        // reads.
        Bundle[] result = new Bundle[1];
        worker.setTitle("Working");
        // The task gets the worker and the start parameters. With n = 20 it reports progress 50
        // and returns twice = 40.
        worker.setTask((w, in) -> {
            w.updateProgress(50);
            Bundle out = new Bundle();
            out.putInt("twice", in.getInt("n") * 2);
            return out;
        });
        worker.setCallback(new WorkerFragment.Callback() {
            public void onProgress(int i) {
                progress.add(i);
            }

            public void onTaskFinished(Bundle r) {
                result[0] = r;
            }
        });

        assertTrue(worker.start(mActivity.getFragmentManager(), "work", params));
        idle();
        // The task runs on another thread. The test waits up to about two seconds, idling the main
        // looper after each 20 ms sleep so that anything posted there is delivered, and stops as
        // soon as a result arrives.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(20);
            idle();
        }

        assertEquals(40, result[0].getInt("twice"));
        assertEquals(50, (int) progress.get(0));
        assertFalse(worker.isRunning());
        // A finished worker is expected to have removed itself from the fragment manager.
        assertNull(mActivity.getFragmentManager().findFragmentByTag("work"));
    }

    /**
     * run() never reports a result, so the action stays in progress until the test calls finish().
     * This holds a roll part-way through.
     */
    static class Waiting extends Step {
        Waiting(String tag) {
            super(tag, true);
        }

        @Override
        public void run() {
            mRan = true;
        }

        void finish() {
            sendResult(true);
        }
    }

    @Test
    public void aSecondStartLeavesTheRollUnderWayGoingOn() {
        // This roller is never added to a fragment manager, yet the test expects it to roll.
        ActionsRoller roller = new ActionsRoller();
        Waiting first = new Waiting("a");
        Step second = new Step("b", true);
        roller.addAction(first);
        roller.addAction(second);

        roller.startRolling();
        // A second start while a is still pending must leave the roll alone. The checks below
        // confirm this: a's message comes first, and there are exactly two messages in all.
        roller.startRolling();
        assertTrue(roller.isRolling());
        // The result is reported synchronously, so the roller moves on to b, which completes at
        // once and ends the roll.
        first.finish();

        assertTrue(second.mRan);
        assertFalse(roller.isRolling());
        assertEquals("a done", roller.getResultMessagesArray()[0].getMessage());
        assertEquals(2, roller.getResultMessagesCount());
    }

    @Test
    public void aRecycledResultRowHidesTheDetailOpenedForItsLastItem() {
        ResultMessagesAdapter adapter = new ResultMessagesAdapter(mActivity, new ResultMessage[]{
                new ResultMessage(false, "a failed", "why"), new ResultMessage(true, "b done", null)});
        ListView list = new ListView(mActivity);
        View row = adapter.getView(0, null, list);
        // Clicking the info icon opens the detail text "why" of the first item.
        row.findViewById(R.id.ivMoreInfoIcon).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvMoreInfo).getVisibility());

        // Passing the same row as convertView reuses it for item b. B has no detail, so the detail
        // view must go back to GONE rather than stay open.
        assertEquals(View.GONE, adapter.getView(1, row, list).findViewById(R.id.tvMoreInfo).getVisibility());
    }
}
