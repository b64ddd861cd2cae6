/*
 * Wraps the Android device policy service around one admin component built from
 * MyDeviceAdminReceiver, and is reached as a process-wide instance through i(). Callers start the
 * system's admin-activation screen with enableDeviceAdmin, then pass the resulting activity result
 * back through onActivityResult. That method turns it into onEnableResult calls on every
 * registered Listener. The onEnabled and onPasswordXxx methods fan events out to the same
 * listeners in the same way, and password-length calls go straight to the policy manager for the
 * admin component.
 */
package com.privenex.taflib.services.deviceAdmin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

public class DeviceAdminManager
{

	public static String TAG = DeviceAdminManager.class.getSimpleName();
	private static DeviceAdminManager sInstance = null;

	/**
	 * Creates the instance on the first call and keeps that call's Context; contexts passed on
	 * later calls are ignored. Being synchronized, two threads racing on the first call still
	 * share one instance.
	 */
	public static synchronized DeviceAdminManager i(Context ctx) {
	    if ( sInstance == null ) {
	    	sInstance = new DeviceAdminManager(ctx) ;
	    }
	    return sInstance ;
	}
	
    Context mContext;
    DevicePolicyManager mDevicePolicyManager;
    /**
     * Identifies this app's admin receiver; each policy call and the activation intent name this
     * component.
     */
    ComponentName mDeviceAdminReceiver;
    /**
     * Listeners that receive the enable result and the forwarded admin events, in the order they
     * were added.
     */
    WeakArrayList<Listener> mListeners;
    
    public DeviceAdminManager(Context ctx)
    {
        mContext = ctx;
        mDevicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminReceiver = new ComponentName(ctx, MyDeviceAdminReceiver.class);
        mListeners = new WeakArrayList<Listener>();
    }
    
    
    public DevicePolicyManager getPolicyManager(){
    	return mDevicePolicyManager;
    }
    
    public boolean isDeviceAdminEnabled(){
    	return mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
    }

    
    /**
     * Request code that onActivityResult matches to recognise the answer from the activation
     * screen.
     */
    static final  int REQUEST_ENABLE = 50;
    /**
     * Both overloads open the same system screen; the host must route its onActivityResult to this
     * class for listeners to learn the outcome.
     */
    public void enableDeviceAdmin(Activity activity)
    {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
        activity.startActivityForResult(intent, REQUEST_ENABLE);
    }
    
    public void enableDeviceAdmin(Fragment fragement)
    {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
        fragement.startActivityForResult(intent, REQUEST_ENABLE);
    }
    
    public void disableDeviceAdmin()
    {
        LogHelper.log(TAG, "disableDeviceAdmin");
        // Removal is only requested while the admin is active.
        if ( isDeviceAdminEnabled() ){
        	mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
        }
        
    }

    
    /**
     * Any failure, such as the admin not being active, is logged and swallowed, so callers get no
     * signal that the minimum length was not applied.
     */
    public void setMinPasswordLength(int length)
    {
        try {
    	    mDevicePolicyManager.setPasswordMinimumLength(mDeviceAdminReceiver, length);
        } catch(Exception ex){
        	LogHelper.logx(ex);
        }
    }

    
    public int getMinPasswordLength()
    {
    	// Stays 0 when the query throws, so a failure looks the same as having no minimum length.
    	int length = 0;
        try {
    	    length = mDevicePolicyManager.getPasswordMinimumLength(mDeviceAdminReceiver);
        } catch(Exception ex){
        	LogHelper.logx(ex);
        }
        return length;
    }
    
    
    /**
     * Returns false for any other request code so the caller can go on handling it. Example:
     * request 50 with RESULT_CANCELED returns true and sends onEnableResult(false) to each
     * listener.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	boolean processed = true;
        LogHelper.log(TAG, "onActivityResult");
        if ( requestCode == REQUEST_ENABLE){
        	if (resultCode == Activity.RESULT_OK ){
                LogHelper.log(TAG, "REQUEST_ENABLE");
        	}
        	
            for(Listener l : mListeners){
                l.onEnableResult(resultCode == Activity.RESULT_OK);
            }
        } else {
        	processed = false;
        }
        
        return processed;
    	
    }
    
    
    /**
     * The intent argument is not used here; only the context reaches listeners.
     */
    public void onEnabled(Context context, Intent intent)
    {
        for(Listener l : mListeners){
            l.onEnabled(context);
        }
    }
    
    
    public void onDisabled(Context context, Intent intent)
    {
        for(Listener l : mListeners){
            l.onDisabled(context);
        }
    }
    
    
    public void onPasswordChanged(Context context, Intent intent)
    {
        for(Listener l : mListeners){
            l.onPasswordChanged(context);
        }
    }
    
    
    public void onPasswordFailed(Context context, Intent intent)
    {
        for(Listener l : mListeners){
            l.onPasswordFailed(context);
        }
    }
    
    
    public void onPasswordSucceeded(Context context, Intent intent)
    {
        for(Listener l : mListeners){
            l.onPasswordSucceeded(context);
        }
    }

    
    public void addListener(Listener l){
        mListeners.add(l);
    }
    
    public void removeListener(Listener l){
        mListeners.remove(l);
    }
    
    /**
     * A base class with empty bodies, so a subclass overrides only the callbacks it needs.
     */
    public static class Listener
    {
        public void onEnableResult(Boolean enabled) {}

        public void onEnabled(Context context) {}
        public void onDisabled(Context context) {}
        public void onPasswordChanged(Context context) {}
        public void onPasswordFailed(Context context) {}
        public void onPasswordSucceeded(Context context) {}
    }

    
}
