/*
 * Wraps a BillingProcessor around one product to unlock a pro state. The constructor starts
 * billing initialization. onBillingInitialized then marks the object ready and compares the
 * store's owned purchases with getSavedProState, recreating the activity when they differ.
 * upgrade() launches the purchase flow. onProductPurchased, or an already-owned onBillingError,
 * records the pro state through updateProState and shows a message that leads to recreating the
 * activity. Subclasses supply persistence by overriding getSavedProState and updateProState, and
 * callers must forward activity results through handleActivityResult and call release when done.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.privenex.taflib.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class UpgraderBase  implements BillingProcessor.IBillingHandler{
    static String TAG = UpgraderBase.class.getSimpleName();


    /**
     * Held weakly so the billing helper does not keep a destroyed activity alive; every use checks
     * get() for null.
     */
    WeakReference<Activity> mActivityPtr;
    String mProductId;
    BillingProcessor mBilling;
    /**
     * Application context, used where no live activity is needed: the store-availability check and
     * string lookups.
     */
    Context mContext;
    /**
     * Set by onBillingInitialized and cleared by release; isReady also requires the processor's
     * own initialized flag.
     */
    boolean mInitialized = false;
    boolean mPurchaseStarted = false;
    /**
     * When false, upgrade() does nothing and onBillingInitialized skips the purchase sync, though
     * it still marks the object initialized.
     */
    boolean mEnabled = true;

    public UpgraderBase(Activity activity, String key, String productId){
        mActivityPtr  = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mProductId = productId;
        mBilling = new BillingProcessor(activity, key, this);
        mBilling.initialize();
    }

    public void release(){
        mBilling.release();
        mInitialized = false;
    }

    public boolean handleActivityResult (int requestCode, int resultCode, Intent data){
        return  mBilling.handleActivityResult(requestCode, resultCode,data);
    }

    public boolean isReady(){
        return (mInitialized && mBilling.isInitialized());
    }


    public void upgrade() {
        if (!mEnabled) {
            return;
        }

        if ( !BillingProcessor.isIabServiceAvailable(mContext) ) {
            alert(R.string.pro_appstoreNeededMessage);
            return;
        }

        if (isReady()) {
            Activity activity = mActivityPtr.get();
            // Only a successful launch marks the purchase as started; a collected activity or a
            // refused launch leaves the flag unchanged.
            if (activity != null && mBilling.purchase(activity, mProductId)) {
                mPurchaseStarted = true;
            }
        }
    }

    public void setEnabled(boolean option){
        mEnabled = option;
    }

    /**
     * By default this reports not pro and updateProState ignores its value; subclasses override
     * both to persist the state.
     */
    protected boolean getSavedProState(){
        return false;
    }

    protected void updateProState(boolean pro){
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        LogHelper.log(TAG,"onProductPurchased " + productId);

        // When getSavedProState already reports pro, the purchase is not recorded again and no
        // alert or restart happens.
        if (mProductId.equals(productId) && getSavedProState() == false){
            updateProState(true);
            alertAndRestart(R.string.pro_upgradeMessage);
        }


        mPurchaseStarted = false;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        LogHelper.log(TAG,"onPurchaseHistoryRestored ");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        LogHelper.log(TAG,"onBillingError " + errorCode);
        // 7: item already owned
        if ( errorCode == 7 && mBilling.loadOwnedPurchasesFromGoogle() && mBilling.isPurchased(mProductId) ){
            updateProState(true);
            alertAndRestart(R.string.pro_upgradeAgainMessage);
        }
    }

    @Override
    public void onBillingInitialized() {
        LogHelper.log(TAG,"onBillingInitialized ");
        mInitialized = true;

        if (!mEnabled){
            return;
        }

        // The comparison runs both ways: a purchase the store no longer lists also resets the
        // saved state to false. The activity is recreated in either case.
        if( mBilling.loadOwnedPurchasesFromGoogle() ) {
            LogHelper.log(TAG,"loadOwnedPurchasesFromGoogle success ");
            boolean updatedProState = mBilling.isPurchased(mProductId);
            if (updatedProState != getSavedProState()){
                updateProState(updatedProState);
                restartActivity();
            }

        }else{
            LogHelper.log(TAG,"loadOwnedPurchasesFromGoogle failure ");

        }
    }

    boolean isProductOwned(String productId){
        if (isReady()){
            // Returns false until ready, and also when the list is null.
            List<String> owned = mBilling.listOwnedProducts();
            if ( owned != null && owned.contains(productId) ){
                return true;
            }
        }
        return false;
    }

    private void alert(int msgResId,int error){
        Activity activity = mActivityPtr.get();
        if (activity != null) {
            String msg = ResHelper.getResString(mContext,msgResId);
            MsgHelper.alert(activity, msg +" ["+error+"]");
        }
    }

    private void alert(int msgResId){
        Activity activity = mActivityPtr.get();
        if (activity != null) {
            String msg = ResHelper.getResString(mContext, msgResId);
            MsgHelper.alert(activity, msg);
        }
    }

    private void alertAndRestart(int msgResId) {
        Activity activity = mActivityPtr.get();
        if (activity != null) {
            String msg = ResHelper.getResString(mContext, msgResId);
            // restartActivity is handed to the message helper as a callback rather than called
            // here, so recreation waits on that helper.
            MsgHelper.alert(activity, msg, new Runnable() {
                @Override
                public void run() {
                    restartActivity();
                }
            });
        }
    }

    /**
     * Activity.recreate() rebuilds the activity with the updated state; nothing happens if the
     * activity has been collected.
     */
    protected void restartActivity(){
        Activity activity = mActivityPtr.get();
        if (activity != null) {
            activity.recreate();
        }
    }

}
