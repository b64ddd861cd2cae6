/*
 * A ResultReceiver that fans each result out to the registered Receiver objects on the handler
 * given at construction. Adding and removing receivers is synchronized; onReceiveResult wraps the
 * dispatch in a runnable and posts it to that handler.
 */
package com.privenex.fingerprintscroll.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

public class ServerResultReceiver extends ResultReceiver {
    public static String TAG = ServerResultReceiver.class.getSimpleName();
    public String tag = "";
    private WeakArrayList<Receiver> mReceivers = new WeakArrayList<>();
    private Handler mHandler;

    public ServerResultReceiver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    public synchronized void addReceiver(Receiver receiver) {
        mReceivers.addUnique(receiver);
    }

    public synchronized void removeReceiver(Receiver receiver) {
        mReceivers.remove(receiver);
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        LogHelper.log(TAG, "onReceiveResult : "+resultCode);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                dispatchResult(resultCode, resultData);
            }
        };

        // The dispatch is queued behind any work already on the handler, so receivers get the
        // result on a later turn of its looper.
        mHandler.post(task);
    }

    private void dispatchResult(final int resultCode, final Bundle resultData) {
        // Each receiver in the list gets the same result code and bundle, in list order.
        for (Receiver receiver : mReceivers) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }


    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
