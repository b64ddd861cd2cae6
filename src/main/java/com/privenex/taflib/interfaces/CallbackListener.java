/*
 * Base class with empty completion callbacks; subclasses override the overload they use.
 */
package com.privenex.taflib.interfaces;

public class CallbackListener {
    public void onFinish(boolean result){}
    public void onFinish(boolean result, boolean timeouted,int error, Object data){};
}
