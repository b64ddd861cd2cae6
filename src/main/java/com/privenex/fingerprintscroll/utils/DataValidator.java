/*
 * Checks that strings are non-blank and match Android's phone or email patterns.
 */
package com.privenex.fingerprintscroll.utils;

import android.util.Patterns;

public class DataValidator {
    public static boolean isSet( String val) {
        // Whitespace-only counts as unset, e.g. "  " gives false.
        return ( val != null && !val.trim().isEmpty() );
    }
    public static boolean isValidMobile(String phone) {
        if ( ! isSet(phone ))
            return false;

        return Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isValidMail(String email) {
        if ( ! isSet(email ))
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
