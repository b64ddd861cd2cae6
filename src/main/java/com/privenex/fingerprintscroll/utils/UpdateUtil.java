/*
 * Runs one-time settings migrations after a version change. Each step is chosen by the old version
 * code, and its failures are logged instead of being passed on.
 */
package com.privenex.fingerprintscroll.utils;

import android.graphics.Point;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Size;

public class UpdateUtil {


    public static void runUpdates( int oldVersion, int newVersion) {
        // Any install whose old version is below 10 gets update10.
        if (oldVersion < 10) {
            try {
                update10();
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
    }

    static void update10() {
        Size screenSize = DisplayHelper.getScreenSize(App.getContext());
        int sensorWidth = (int) App.getContext().getResources().getDimension(R.dimen.widget_virtualSensor_width);
        // Right-aligns the sensor with a gap of 10% of its width and centers it vertically, e.g.
        // screen width 1080 and sensor 100 give x = 1080 - 110 = 970.
        int sensorX = (int) (screenSize.width - (sensorWidth * 1.1f));
        App.settings().setVirtualSensorPos(new Point(sensorX, screenSize.height/2));
        App.settings().setMinimizeSensorAfterGesture(true);
        App.settings().setShowVirtualSensor(false);
    }
}
