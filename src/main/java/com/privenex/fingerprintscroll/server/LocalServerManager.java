/*
 * Adds nothing to ServerManager; it only forwards the context to its constructor.
 */
package com.privenex.fingerprintscroll.server;

import android.content.Context;

public class LocalServerManager extends ServerManager {

    public LocalServerManager(Context context){
        super(context);
    }
}
