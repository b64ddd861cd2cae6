/*
 * Holds the server's state flags as atomic booleans and mirrors each change into ServerState, with
 * global activation and started also persisted through ServerSavedState. Resumed, paused and
 * scrolling are derived: each requires the activated flag, so clearing activation hides pause and
 * scrolling without changing their stored values. Setting started, to either value, also clears
 * pause and activation. The flags travel through a Parcel as five bytes in a fixed order.
 */
package com.privenex.fingerprintscroll.server;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;

public class ServerFlags implements Parcelable{
    public static String TAG = ServerFlags.class.getSimpleName();

    public static final Parcelable.Creator<ServerFlags> CREATOR =
                new Parcelable.Creator<ServerFlags>() {
                    public ServerFlags[] newArray(int size) {
                        return new ServerFlags[size];
                    }

                    public ServerFlags createFromParcel(Parcel in) {
                        return new ServerFlags(in);
                    }
                };


    private AtomicBoolean mActivated;
    private AtomicBoolean mGlobalActivation;
    private AtomicBoolean mStarted;
    private AtomicBoolean mPaused;
    private AtomicBoolean mScrolling;


    public ServerFlags() {
        reset();
    }

    public ServerFlags(Parcel in){
        readFromParcel(in);
    }
    /**
     * Replaces all five flags with false without notifying ServerState or ServerSavedState.
     */
    public void reset() {
        mActivated = new AtomicBoolean(false);
        mStarted = new AtomicBoolean(false);
        mGlobalActivation = new AtomicBoolean(false);
        mPaused = new AtomicBoolean(false);
        mScrolling = new AtomicBoolean(false);
    }

    public boolean isScrolling() {
        // True only while resumed: a set scrolling flag reads as false when the server is paused
        // or not activated.
        return isResumed() && mScrolling.get();
    }

    public void setScrolling(boolean value) {
        mScrolling.set(value);
        ServerState.i().setScrolling(value);
    }

    public boolean isGlobalActivation() {
        return mGlobalActivation.get();
    }

    public void setGlobalActivation(boolean value) {
        mGlobalActivation.set(value);
        ServerState.i().setGlobalActivation(value);
        ServerSavedState.i().setGlobalActivation(value);
    }



    public boolean isActivated() {
        return mActivated.get();
    }

    public void setActivated(boolean value) {
        mActivated.set(value);
        // Deactivating also clears pause, so a later activation starts out resumed.
        if(!value)
            setPaused(false);

        ServerState.i().setActivated(value);

    }

    public boolean isStarted() {
        return mStarted.get();
    }

    public void setStarted(boolean value) {
        mStarted.set(value);
        // Both are cleared for true as well as false, so a fresh start is never active until it is
        // activated again.
        setPaused(false);
        setActivated(false);
        ServerState.i().setStarted(value);
        ServerSavedState.i().setStarted(value);
    }

    public boolean isResumed(){
        // For example, activated true and paused false is resumed; activated false is neither
        // resumed nor paused, whatever the pause flag holds.
        return isActivated() && !mPaused.get();
    }

    public boolean isPaused(){
        return isActivated() && mPaused.get();
    }

    public void setPaused(boolean value){
        mPaused.set(value);
        ServerState.i().setPaused(value);
    }



    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The byte order here must match readFromParcel: started, activated, global activation,
        // paused, scrolling.
        dest.writeByte((byte) (mStarted.get() ? 1 : 0));
        dest.writeByte((byte) (mActivated.get() ? 1 : 0));
        dest.writeByte((byte) (mGlobalActivation.get() ? 1 : 0));
        dest.writeByte((byte) (mPaused.get() ? 1 : 0));
        dest.writeByte((byte) (mScrolling.get() ? 1 : 0));
    }

    public void readFromParcel(Parcel source) {
        // Reading replaces the flags without notifying ServerState or ServerSavedState.
        mStarted  = new AtomicBoolean(source.readByte() != 0);
        mActivated = new AtomicBoolean(source.readByte() != 0);
        mGlobalActivation = new AtomicBoolean(source.readByte() != 0);
        mPaused = new AtomicBoolean(source.readByte() != 0);
        mScrolling = new AtomicBoolean(source.readByte() != 0);
    }

}
