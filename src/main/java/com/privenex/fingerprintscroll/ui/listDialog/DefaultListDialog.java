/*
 * A ListDialog of Entry items whose contents come from an EntryFactory, held weakly, that builds
 * the root entries during the background load and the icons through the adapter. In simple mode,
 * tapping an entry that has children swaps the adapter contents for those children and shows the
 * back button, while tapping a leaf notifies the item-selection listeners and dismisses. Back,
 * from the title button or the back key, climbs one level using the current parent entry and the
 * saved root list. In multiple mode, rows toggle their Entry's selected flag and OK hands every
 * selected entry to the listeners.
 */
package com.privenex.fingerprintscroll.ui.listDialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.privenex.fingerprintscroll.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class DefaultListDialog extends ListDialog<Entry> {
    static public String TAG = DefaultListDialog.class.getSimpleName();


    static String KEY_ARG_FACTORY = "factory";

    /**
     * The mode starts at SIMPLE (0). It is read in onCreateDialog and buildAdapter, so changing it
     * after they run changes neither the buttons nor the row mode.
     */
    static public int SELECTION_MODE_SIMPLE = 0;
    static public int SELECTION_MODE_MULTIPLE = 1;

    private DefaultListAdapter mAdapter = null;
    private int mSelectionMode;
    /**
     * -1 lets DefaultListAdapter use its default row layout.
     */
    private int mCustomLayoutId = -1;

    /**
     * Held weakly, so the dialog does not keep the factory alive; if it is collected, loadItems
     * yields an empty list and no icons load.
     */
    private WeakReference<EntryFactory> mEntryFactoryPtr;
    private WeakArrayList<ItemSelectionListener> mItemSelectionListeners;
    private WeakArrayList<ActivityListener> mActivityListeners;


    /**
     * onItemSelected receives a leaf tapped in simple mode; onItemsSelected receives the OK
     * selection in multiple mode.
     */
    public interface ItemSelectionListener {
        abstract public void onItemSelected(Entry item);

        abstract public void onItemsSelected(List<Entry> items);
    }


    public interface EntryFactory {
        abstract public List<Entry> buildEntries();

        abstract public Drawable buildIcon(Entry item);

        abstract public Drawable buildEndIcon(Entry item);

    }


    public interface ActivityListener {
        abstract public void onActivityResult(int requestCode, int resultCode, Intent data);

    }

    /**
     * Needed for fragment re-creation; the listener lists start empty here too.
     */
    public DefaultListDialog() {
        mItemSelectionListeners = new WeakArrayList<>();
        mActivityListeners = new WeakArrayList<>();
    }

    public DefaultListDialog(String title, EntryFactory factory, int customLayoutId) {
        super(title);
        mCustomLayoutId = customLayoutId;
        mEntryFactoryPtr = new WeakReference<>(factory);
        mItemSelectionListeners = new WeakArrayList<>();
        mActivityListeners = new WeakArrayList<>();

        // Turns off ListDialog's dismiss-after-click so this class decides when to close: on a
        // leaf in simple mode, or through the dialog buttons.
        setDismissOnSelection(false);
        setShowBackButton(false);
    }

    public DefaultListDialog(String title, EntryFactory factory) {
        this(title, factory, -1);
    }


    /**
     * Also pushes the new reference into an existing adapter so later icon loads use it; entries
     * already loaded are not rebuilt.
     */
    public void setEntryFactory(EntryFactory factory) {
        mEntryFactoryPtr = new WeakReference<>(factory);
        if (mAdapter != null) {
            mAdapter.setEntryFactory(mEntryFactoryPtr);
        }
    }


    public void setSelectionMode(int mode) {
        mSelectionMode = mode;
    }

    public int getSelectionMode() {
        return mSelectionMode;
    }


    /**
     * Returning true consumes the back key, keeping the dialog open; false lets the default close
     * happen.
     */
    protected boolean onBackPressed() {
        boolean ret = onBackButtonClicked();
        LogHelper.log("onBackPressed : " + ret);
        return ret;
    }

    @Override
    protected void onItemsSelected(List<Entry> items) {
        notifyItemSelectionListeners(items);
        dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme returns 0 unless setTheme was called, in which case the builder resolves the
        // activity's default alert dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        builder.setCustomTitle(createTitleView());
        builder.setView(createView());



        // Any mode value other than the two constants gets no buttons at all.
        if (mSelectionMode == SELECTION_MODE_SIMPLE) {
            builder.setNegativeButton(R.string.tafDialog_close, null);
        } else if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            builder.setNegativeButton(R.string.tafDialog_cancel, null);
            builder.setPositiveButton(R.string.tafDialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty selection notifies no one, but the dialog still closes
                            // because AlertDialog buttons dismiss by default.
                            List<Entry> items = mAdapter.getSelectedEntries();
                            if (items.size() > 0)
                                onItemsSelected(items);
                        }
                    });
        }

        mDialog = builder.create();

        // Back first navigates up one level on its release; it only falls through to the
        // default close when already at the root.
        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return onBackPressed();
                }
                return false;
            }
        });

        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LogHelper.log(TAG, "onDismiss");
        // The root list is rebuilt by the next loadItems.
        mRootEntries = null;

        super.onDismiss(dialog);

        mDialog = null;
    }

    /**
     * Entry whose children are currently shown, or null at the root level.
     */
    private Entry mCurrentParentEntry;
    /**
     * Result of the last loadItems, used to restore the root level when back leaves the top child
     * level.
     */
    private List<Entry> mRootEntries;


    @Override
    protected boolean onBackButtonClicked() {
        boolean ret = false;
        // Example: root, then A, then child B of A. Back from B shows A's title and children. Back
        // again finds A's parent null, restores the dialog title and root list, and hides the back
        // button. A third back returns false.
        if (mCurrentParentEntry != null) {
            Entry parent = mCurrentParentEntry.getParent();
            mAdapter.clear();

            if (parent != null) {
                setDisplayedTitle(parent.getTitle());
                mAdapter.setData(parent.getRootEntries());
            } else {
                setDisplayedTitle(getTitle());
                setShowBackButton(false);

                mAdapter.setData(mRootEntries);
            }

            mCurrentParentEntry = parent;
            ret = true;
            mAdapter.notifyDataSetChanged();
        }


        return ret;
    }


    @Override
    protected ArrayAdapter buildAdapter() {
        mAdapter = new DefaultListAdapter(getActivity(), mCustomLayoutId);
        mAdapter.setEntryFactory(mEntryFactoryPtr);


        if (getSelectionMode() == SELECTION_MODE_MULTIPLE)
            mAdapter.setMode(DefaultListAdapter.MODE_SELECTION);
        else if (getSelectionMode() == SELECTION_MODE_SIMPLE)
            mAdapter.setMode(DefaultListAdapter.MODE_DISPLAY);

        return mAdapter;
    }

    @Override
    protected List loadItems() {
        LogHelper.log(TAG, "loadItems");
        List<Entry> items = new ArrayList<>();
        if (mEntryFactoryPtr != null) {
            EntryFactory factory = mEntryFactoryPtr.get();
            if (factory != null)
                items = factory.buildEntries();
        }
        mRootEntries = items;
        return items;
    }


    @Override
    protected void onItemSelected(Entry item) {

        if (mSelectionMode == SELECTION_MODE_SIMPLE) {
            // A list entry can have sub entries
            if (item.hasEntries()) {
                setShowBackButton(true);
                mAdapter.clear();
                mAdapter.setData(item.getRootEntries());
                mAdapter.notifyDataSetChanged();

                mCurrentParentEntry = item;
                setDisplayedTitle(item.getTitle());
            } else {
                notifyItemSelectionListeners(item);
                dismiss();
            }
        }
    }


    @Override
    protected void onRowClicked(int pos, View row, Entry item) {
        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            item.setSelected(!item.getSelected());
            CheckBox selectBtn = (CheckBox) row.findViewById(R.id.cb_selected);
            selectBtn.setChecked(item.getSelected());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        notifyOnActivityResultListeners(requestCode, resultCode, data);
    }

    public void addItemSelectionListener(ItemSelectionListener listener) {
        mItemSelectionListeners.addUnique(listener);
    }

    public void removeItemSelectionListener(ItemSelectionListener listener) {
        mItemSelectionListeners.remove(listener);
    }

    /**
     * Listeners are called in list order on the calling thread; the overload below does the same
     * for a list of entries.
     */
    public void notifyItemSelectionListeners(Entry item) {
        for (ItemSelectionListener listener : mItemSelectionListeners) {
            listener.onItemSelected(item);
        }
    }

    public void notifyItemSelectionListeners(List<Entry> items) {
        for (ItemSelectionListener listener : mItemSelectionListeners) {
            listener.onItemsSelected(items);
        }
    }

    public void addActivityListener(ActivityListener listener) {
        mActivityListeners.addUnique(listener);
    }

    public void removeActivityListener(ActivityListener listener) {
        mActivityListeners.remove(listener);
    }

    /**
     * Hands every activity result that reaches this fragment to each registered ActivityListener
     * after the default handling.
     */
    public void notifyOnActivityResultListeners(int requestCode, int resultCode, Intent data) {
        for (ActivityListener listener : mActivityListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
