/*
 * Names the paging-size strings stored in preferences and maps them to Eventor.PagingMode.
 */
package com.privenex.fingerprintscroll.prefs;

import com.privenex.tafscroll.eventor.Eventor;

public class PagingSizeValues {

    public static String QUARTER = "quarter";
    public static String HALF = "half";
    public static String PAGE = "page";
    public static String THREE_QUARTER = "threeQuarter";


    /**
     * Compares with equals, so a null size throws NullPointerException, and any string that
     * matches none of the checks, "page" included, falls through to PAGE.
     */
    static public Eventor.PagingMode unwrap(String size){
        return size.equals(QUARTER) ? Eventor.PagingMode.QUARTER :
                size.equals(HALF)?  Eventor.PagingMode.HALF :
                        size.equals(THREE_QUARTER)?  Eventor.PagingMode.THREE_QUARTER :
                                Eventor.PagingMode.PAGE;
    }
}
