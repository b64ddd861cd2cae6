/*
 * Stores one activation row and counts the unclosed-resource reports in ShadowCloseGuard. It runs
 * each TargetAppDB reader once and checks that the count has not grown. tearDown resets the app
 * singletons.
 */
package com.privenex.fingerprintscroll.db;

import static org.junit.Assert.assertEquals;

import com.privenex.fingerprintscroll.Singletons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class TargetAppDBTest {
    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    /** Each read closes its cursor: no cursor window stays open after the reads (open CloseGuards). */
    @Test
    public void readsCloseTheirCursors() {
        TargetAppEntity app = new TargetAppEntity("com.example.reader", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        TargetAppDB.add(app);
        // Counted after add, so anything reported by the insert or by opening the database is not
        // charged to the reads.
        int open = ShadowCloseGuard.getErrors().size();

        // Results are ignored; only the guards the reads leave open matter.
        TargetAppDB.getOne(app.getId());
        TargetAppDB.getOneByPackage("com.example.reader");
        TargetAppDB.getEnabledApps();
        TargetAppDB.getDisabledApps();
        TargetAppDB.getExcludedApps();
        TargetAppDB.getIncludedApps();
        TargetAppDB.getByListType(TargetAppEntity.LIST_TYPE_ACTIVATION);
        TargetAppDB.getAll();

        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }
}
