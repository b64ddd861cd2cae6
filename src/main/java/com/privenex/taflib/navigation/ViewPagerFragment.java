/*
 * Hosts a ViewPager whose pages are declared by subclasses. onCreate prepares the listener list.
 * onCreateView inflates fragment_main_pager, hands an empty map to the loadPages hook, binds a
 * TabsPagerAdapter built on the child fragment manager, registers itself for page changes and then
 * calls the onPostSetup hook. Each page selection is forwarded to the registered PagerListeners.
 * The pager setters and getPageCount use fields set in onCreateView, and addListener uses the list
 * made in onCreate, so each needs that step to have run first.
 */
package com.privenex.taflib.navigation;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.taflib.R;
import com.privenex.taflib.types.IndexedHashMap;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.taflib.ui.custom.CustomFragment;

public class ViewPagerFragment extends CustomFragment implements ViewPager.OnPageChangeListener{
    public static String TAG=ViewPagerFragment.class.getSimpleName();

    private ViewPager mTabsPager;
    private TabsPagerAdapter mTabsAdapter;
    private WeakArrayList<PagerListener> mPagerListeners;

    public interface PagerListener {
        void onPageSelected(int position);
    }

    public ViewPagerFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init(){
        mPagerListeners = new WeakArrayList<PagerListener>();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_main_pager, container, false);
        initView(v);
        return v;
    }

    private void initView(View v){

        setupTabs(v);
    }

    /**
     * Works only after onCreateView; before that the pager field is null.
     */
    public void setOffscreenPageLimit(int limit) {
        mTabsPager.setOffscreenPageLimit(limit);
    }

    public void enableSaveState(boolean option) {
        mTabsAdapter.enableSaveState(option);
    }

    public void setCurrentItem(int item){
        mTabsPager.setCurrentItem(item);
    }

    public void addListener(PagerListener listener) {
        mPagerListeners.addUnique(listener);
    }

    public void removeListener(PagerListener listener) {
        mPagerListeners.remove(listener);
    }

    /**
     * Calls each registered listener with the selected position; onPageSelected routes the pager's
     * events here.
     */
    public void notifyOnPageSelectedListeners(int pos) {
        for (PagerListener l:mPagerListeners) {
            l.onPageSelected(pos);
        }
    }

    /**
     * Hook called during onCreateView with an empty map that becomes the adapter's data, as tab
     * title to fragment class name; the default adds nothing, so the pager shows zero pages.
     */
    protected void loadPages(IndexedHashMap<String,String> pages){}

    /**
     * Runs after the adapter and pager are bound, so setCurrentItem, setOffscreenPageLimit and
     * getPageCount can be used from it.
     */
    protected void onPostSetup(){
    }

    @Override
    public String getClassTag() {
        return TAG;
    }

    @Override
    protected boolean allowTracingCycles() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        System.gc();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        notifyOnPageSelectedListeners(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    protected void addPage(String title, String className) {
    }

    protected int getPageCount() {
        return mTabsAdapter.getCount();
    }

    private void setupTabs(View v) {
        IndexedHashMap<String,String> pages = new IndexedHashMap();
        loadPages(pages);

        mTabsAdapter = new TabsPagerAdapter(getChildFragmentManager(), pages);
        mTabsPager = (ViewPager) v.findViewById(R.id.pager);
        mTabsPager.setAdapter(mTabsAdapter);
        mTabsPager.setOnPageChangeListener(this);

        onPostSetup();
    }

}
