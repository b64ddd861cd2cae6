/*
 * Each of the five overridden callbacks calls DeviceAdminManager.i with the application context
 * and passes the original context and intent to the same-named method on the result; the receiver
 * holds no state of its own.
 */
package com.privenex.taflib.services.deviceAdmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The device admin receiver; hands each event to DeviceAdminManager. Its policies are in
 * res/xml/device_admin.xml.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        // The handler still gets the receiver's own context, alongside the application context
        // given to i.
        DeviceAdminManager.i(context.getApplicationContext()).onEnabled(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        DeviceAdminManager.i(context.getApplicationContext()).onDisabled(context, intent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        DeviceAdminManager.i(context.getApplicationContext()).onPasswordChanged(context, intent);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        DeviceAdminManager.i(context.getApplicationContext()).onPasswordFailed(context, intent);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        DeviceAdminManager.i(context.getApplicationContext()).onPasswordSucceeded(context, intent);
    }
}
