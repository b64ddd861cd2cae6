package com.privenex.taflib.interfaces;

/**
 * Contract of an activity hosting CustomFragments.
 */
public interface ICustomActivity {

    /**
     * True after the activity saved its state; fragment transactions must wait until then.
     */
    boolean isStateSaved();
}
