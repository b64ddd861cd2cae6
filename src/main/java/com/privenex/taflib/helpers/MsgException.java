/*
 * Checked exception that carries a message and a boolean flag, read back through ret(). The flag
 * is false unless the two-argument constructor sets it.
 */
package com.privenex.taflib.helpers;

import com.privenex.taflib.types.StrException;

public class MsgException extends Exception{
    boolean mRet = false;

    public MsgException(){

    }


    public MsgException(StrException e){
        super( e.userMsg() );
    }

    public MsgException(String msg){
        super(msg);

    }
    public MsgException(String msg, boolean ret){
        super(msg);
        mRet = ret;
    }

    public boolean ret(){
        return mRet;
    }

}
