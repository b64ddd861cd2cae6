/*
 * Lets a holder return a named fragment, in framework or support-library form.
 */
package com.privenex.taflib.interfaces;

import android.app.Fragment;

public interface FragmentContainer {
    public Fragment getFragment(String name);
    public android.support.v4.app.Fragment getFragmentSup(String name);
}
