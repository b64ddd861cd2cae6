/*
 * Dismisses a dialog only while it is showing. It skips the dialog when its base context is an
 * Activity that is finishing, and logs any exception, such as a context that is not a
 * ContextWrapper.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityHelper {
	
	public static void dismissDialog(Dialog dialog) {
		if (dialog!=null && dialog.isShowing()) {
	
			try {
				
				Context dialogContext = ((ContextWrapper)  dialog.getContext()).getBaseContext();
				if (dialogContext instanceof Activity) {
					boolean b = ((Activity) dialogContext).isFinishing(); 
					if (!b) 
						dialog.dismiss();
				}
				else dialog.dismiss();
	
			} catch (Exception e) {
				LogHelper.logx(e);
			}
		}
	}
}
