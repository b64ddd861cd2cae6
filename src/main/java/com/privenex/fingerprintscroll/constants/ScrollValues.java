/*
 * Declares four string constants naming scroll modes; interface fields are implicitly public
 * static final.
 */
package com.privenex.fingerprintscroll.constants;

public interface ScrollValues {


    String SMOOTH = "smooth";
    String SPEED_CONSTANT = "speedConstant";
    String SPEED_VARIABLE = "speedVariable";
    String RECYCLING = "recycling";
}
