/*
 * Base dialog fragment that shows a list loaded in the background, with a custom title bar holding
 * a back button. Subclasses supply the adapter, the items and the reactions to taps.
 * DefaultListDialog's onCreateDialog calls createTitleView and createView, which fill the title,
 * back button, list and spinner fields used later. onActivityCreated builds the adapter once,
 * onStart runs LoadListTask unless the list is already loaded, and the task fills the adapter and
 * attaches it on the UI thread; onStop cancels a running load so the next start reloads.
 */
package com.privenex.fingerprintscroll.ui.listDialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privenex.fingerprintscroll.R;
import com.privenex.taflib.ui.UnrestorableDialogFragment;

import java.lang.ref.WeakReference;
import java.util.List;

abstract public class ListDialog<T> extends UnrestorableDialogFragment {
    AppCompatDialog mDialog;

    TextView mTitleView;
    public static String TAG = ListDialog.class.getSimpleName();


    private ArrayAdapter<T> mListAdapter;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private LoadListTask<T> mLoadListTask;
    private boolean mListLoaded;
    private View mEmptyView;
    private boolean mShowBackButton;
    private ImageButton mBackButton;
    private boolean mDismissOnSelection;

    private int mTheme;
    private String mTitle;

    /**
     * Skips init, so dismiss-on-selection stays false for instances created this way.
     */
    public ListDialog()
    {

    } 

    public ListDialog(String title)
    {
        mTitle = title;
        init();
    }
    
    void init()
    {
        mDismissOnSelection = true;
        mShowBackButton = false;
        mTheme = 0; // use the default theme
    }
    
    public void setDismissOnSelection(boolean option)
    {
        mDismissOnSelection = option;  
    }
    
    /**
     * Before createTitleView runs, only the flag is stored; createTitleView applies it when it
     * builds the button.
     */
    public void setShowBackButton(boolean option)
    {
        mShowBackButton = option;
        if(mBackButton != null)
            mBackButton.setVisibility(option ? View.VISIBLE:View.GONE);
    } 
    
    public String getTitle()
    {
        return mTitle;
    }
    
    /**
     * Requires createTitleView to have run, since it creates mTitleView.
     */
    public void setDisplayedTitle(String title)
    {
        mTitleView.setText(title);
    }
    
    @Override
    public boolean isShowing()
    {
        return (getDialog() != null && getDialog().isShowing());
    }
    
    public void setTheme(int theme)
    {
        mTheme = theme;
    }

    @Override
    public int getTheme()
    {
        return mTheme;
    }
    
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        getDialog().setTitle(mTitle);

        // Built once per instance, so a later onActivityCreated keeps the same adapter and its
        // items.
        if(mListAdapter ==null)
        {
            mListAdapter = buildAdapter();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Until the load finishes, the spinner is the list's empty view; once loaded, the existing
        // adapter is simply attached to the list again.
        if(!mListLoaded)
        {
            mListView.setEmptyView(mProgressBar);
            mLoadListTask = new LoadListTask<T>(this);
            mLoadListTask.execute();
        }
        else
            mListView.setAdapter(mListAdapter);
    }

    @Override
    public void onStop()
    {
        // cancel(false) lets loadItems finish but skips onPostExecute; clearing mListLoaded makes
        // the next onStart load again.
        if(mLoadListTask != null)
        {
            mLoadListTask.cancel(false);
            mLoadListTask =null;
            mListLoaded = false;
        }
        
        super.onStop();
    }


    @Override
    public void onCancel(DialogInterface dialog)
    {
        onCanceled();
        super.onCancel(dialog);
    }
    
    protected void onCanceled()
    {

    }

    
    /**
     * Empties the adapter and marks the list unloaded; the reload happens at the next onStart.
     */
    public void invalidateData()
    {
        mListLoaded = false;
        mListAdapter.clear();
    }


    public View createTitleView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.bean_list_dialog_custom_title, null);

        mBackButton = (ImageButton) view.findViewById(R.id.ib_backButton);
        mTitleView = (TextView) view.findViewById(R.id.tv_title);
        mTitleView.setText(mTitle);

        if(mShowBackButton)
            mBackButton.setVisibility(View.VISIBLE);
        else
            mBackButton.setVisibility(View.GONE);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonClicked();
            }

        });

        return view;
    }

    public View createView()
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.bean_list_dialog, null);
        mListView = (ListView) view.findViewById(R.id.lv_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // onItemSelected runs before onRowClicked. The row view is found relative to the first
            // visible position: position 12 with position 10 at the top gives child 2.
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                T item = mListAdapter.getItem(pos);
                if(item != null) {
                    onItemSelected(item);
                    View row = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
                    onRowClicked(pos, row, item);
                }

                // Runs even when the adapter returned no item.
                if(mDismissOnSelection)
                    dismiss();
            }
        });
        
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_spinner);
        
        return view;
    }
    
    ArrayAdapter<T> getAdapter()
    {
        return mListAdapter;
    }
    
    protected boolean onBackButtonClicked()
    {
        return false;
    } 
    
    abstract protected ArrayAdapter<T> buildAdapter();
 
    abstract protected List<T> loadItems();
    
    abstract protected void onItemSelected(T item);
    abstract protected void onItemsSelected(List<T> items);

    abstract protected void onRowClicked(int pos, View row, T item);

    /**
     * Holds the dialog weakly; loadItems runs off the UI thread, while every adapter and view
     * change happens on the UI thread in onPostExecute.
     */
    private static class LoadListTask<T> extends AsyncTask<Void, Void, List<T> >
    {   
        WeakReference<ListDialog<T>> mOuterPtr; 
        
        public LoadListTask(ListDialog<T> outer)
        {
            mOuterPtr = new WeakReference<ListDialog<T>>(outer);
        }
       
        @Override
        protected void onPreExecute()
        {
            ListDialog<T> outer = mOuterPtr.get();
            outer.mProgressBar.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected List<T> doInBackground(Void... nothing)
        {
            List<T> list = null;

            ListDialog<T> outer = mOuterPtr.get();
            if(outer != null)
                list = outer.loadItems();
            
            return list;
        }
   
        @Override
        protected void onPostExecute(List<T> itemList)
        {
            ListDialog<T> outer = mOuterPtr.get();
            if(outer != null)
            {
                // Set even when itemList is null, so an empty result is not loaded again at the
                // next onStart.
                outer.mListLoaded = true;
                
                if(itemList != null)
                {
                    // Items are appended to whatever the adapter already holds; invalidateData is
                    // what clears it.
                    for(T item:itemList)
                        outer.mListAdapter.add(item);
                }
         
                outer.mProgressBar.setVisibility(View.GONE);
                outer.mListView.setEmptyView(outer.mEmptyView);
                outer.mListView.setAdapter(outer.mListAdapter);
                
                outer.mLoadListTask = null;
            }
        }
        
        @Override
        protected void onCancelled(List<T> result)
        {
            ListDialog<T> outer = mOuterPtr.get();
            // A load started after this one was cancelled owns the spinner and the task field.
            if(outer != null && (outer.mLoadListTask == null || outer.mLoadListTask == this))
            {
                outer.mProgressBar.setVisibility(View.GONE);
                outer.mLoadListTask = null;
            }
        }
    }        
}
