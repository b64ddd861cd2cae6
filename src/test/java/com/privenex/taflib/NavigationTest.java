/*
 * Tests taflib navigation: a DrawerManager wired into a hand-built DrawerLayout with a toolbar, a
 * ViewPagerFragment subclass loading two pages, and DrawerAdapter row layouts and colours. JUnit
 * creates a new instance per test, so each test gets its own AppCompatActivity and an empty
 * mClicks, which collects the positions the drawer and pager listeners report.
 */
package com.privenex.taflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.fingerprintscroll.Singletons;
import com.privenex.taflib.navigation.ViewPagerFragment;
import com.privenex.taflib.navigation.drawer.DrawerAdapter;
import com.privenex.taflib.navigation.drawer.DrawerEntryItem;
import com.privenex.taflib.navigation.drawer.DrawerItem;
import com.privenex.taflib.navigation.drawer.DrawerManager;
import com.privenex.taflib.navigation.drawer.DrawerSectionItem;
import com.privenex.taflib.types.IndexedHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Empty fragments told apart only by their type in the assertions.
     */
    public static class PageA extends Fragment {
    }

    public static class PageB extends Fragment {
    }

    /**
     * Pages are keyed by title and map to fragment class names in insertion order, so "Two" is
     * page 1 and shows PageB.
     */
    public static class Tabs extends ViewPagerFragment {
        @Override
        protected void loadPages(IndexedHashMap<String, String> pages) {
            pages.put("One", PageA.class.getName());
            pages.put("Two", PageB.class.getName());
        }
    }

    private final AppCompatActivity mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<Integer> mClicks = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    @Test
    public void drawerClickSwapsInTheProvidedFragment() {
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(mActivity);
        root.addView(toolbar);
        DrawerLayout drawer = new DrawerLayout(mActivity);
        // A generated id lets DrawerManager look the drawer up by id in the content view.
        drawer.setId(View.generateViewId());
        FrameLayout content = new FrameLayout(mActivity);
        // The manager swaps fragments into the view with this id, which is where the test looks
        // for PageB.
        content.setId(R.id.content_frame);
        drawer.addView(content, new DrawerLayout.LayoutParams(-1, -1));
        ListView list = new ListView(mActivity);
        list.setId(R.id.drawerList);
        // START gravity at 300 px wide makes the list the drawer pane, while the frame added first
        // is the main content.
        drawer.addView(list, new DrawerLayout.LayoutParams(300, -1, Gravity.START));
        // Height 0 with weight 1 lets the drawer fill the space left under the toolbar.
        root.addView(drawer, new LinearLayout.LayoutParams(-1, 0, 1f));
        mActivity.setContentView(root);
        mActivity.setSupportActionBar(toolbar);

        DrawerManager manager = new DrawerManager(mActivity, R.id.drawerList, drawer.getId());
        manager.setEntryItemLayout(android.R.layout.simple_list_item_1);
        manager.setSectionItemLayout(android.R.layout.simple_list_item_1);
        manager.addSectionItem("Pages");
        manager.addEntryItem("A", 0);
        manager.addEntryItem("B", 0);
        // With the section header at position 0, A sits at 1 and B at 2; the provider returns
        // PageA only for 1, so clicking B yields PageB.
        manager.setFragmentProvider(position -> position == 1 ? new PageA() : new PageB());
        DrawerManager.DrawerListener listener = mClicks::add;
        manager.addListener(listener);
        manager.setup();
        // Position 0 is the section row and entries follow from 1, so position 2 is "B".
        assertEquals("Pages", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("B", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());

        // Clicks position 2 with id 2; the listener gets 2 and the fragment swap runs on the idle
        // after it.
        list.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(2), mClicks);
        assertEquals(2, manager.getSelectedItem());
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PageB);
    }

    @Test
    public void tabsShowTheLoadedPages() {
        Tabs tabs = new Tabs();
        // commitNow attaches the fragment synchronously, so its view exists before the listener is
        // added and the looper idled.
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
        ViewPagerFragment.PagerListener listener = mClicks::add;
        tabs.addListener(listener);
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) tabs.getView();
        assertEquals("Two", pager.getAdapter().getPageTitle(1));
        // Selecting page 1 reports 1 to the listener and makes the pager add PageB as a child
        // fragment.
        tabs.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(1), mClicks);
        assertTrue(tabs.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PageB));
    }

    @Test
    public void drawerRowsTakeTheirOwnLayoutAndTheSelectedColor() {
        List<DrawerItem> items = Arrays.asList(new DrawerSectionItem("Pages"), new DrawerEntryItem("A"), new DrawerEntryItem("B"));
        // Entries use the first layout and sections the second, which is why the section row has a
        // text2 view while entry rows are plain TextViews.
        DrawerAdapter adapter = new DrawerAdapter(mActivity, android.R.layout.simple_list_item_1,
                android.R.layout.simple_list_item_2, items);
        adapter.setNormalColor(Color.GRAY);
        adapter.setmSelectedColor(Color.RED);
        // Only position 2 takes the selected colour; position 1 keeps the normal one.
        adapter.setSelectedItem(2);
        ListView list = new ListView(mActivity);

        View section = adapter.getView(0, null, list);
        assertEquals("Pages", ((TextView) section.findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(section.findViewById(android.R.id.text2));
        assertEquals(Color.GRAY, ((TextView) adapter.getView(1, null, list)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) adapter.getView(2, null, list)).getCurrentTextColor());
    }
}
