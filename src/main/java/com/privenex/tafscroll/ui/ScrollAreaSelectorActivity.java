/*
 * Hosts a full-screen AreaSelectorView and hands the point it picks to a caller's ResultReceiver.
 * The receiver and the starting screen point come from intent extras. The selector's callbacks go
 * through sendResult, which sends the position with RESULT_OK, or null with RESULT_CANCELED, under
 * EXTRA_POSITION and then finishes the activity.
 */
package com.privenex.tafscroll.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Window;
import android.view.WindowManager;

import com.privenex.scrolllib.R;
import com.privenex.taflib.helpers.LogHelper;

public class ScrollAreaSelectorActivity  extends Activity {
	public static String TAG = ScrollAreaSelectorActivity.class.getSimpleName();
    public static final String EXTRA_RECEIVER = "extraReceiver";


	AreaSelectorView mAreaSelector;
	ResultReceiver mReceiver;
    public static String EXTRA_POSITION="extraPosition";
	Point mPosition;
    Handler mUiHandler;
    private Context mContext;
	@Override
	protected void onCreate(Bundle icicle) {
		LogHelper.log( TAG, "onCreate");
		// The window feature and fullscreen flags are set before setContentView, which
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);


		mContext = getApplicationContext();
		super.onCreate(icicle);
		setContentView(R.layout.activity_area_selector);
		mUiHandler = new Handler();
		init();
	}


	void init(){
		// Without an EXTRA_POSITION extra the marker starts at screen point (0, 0).
		mPosition = new Point(0,0);
        mAreaSelector = (AreaSelectorView) findViewById(R.id.area_selector);

		Intent intent = getIntent();
		if(intent!=null ){
			if(intent.hasExtra(EXTRA_RECEIVER) )
				mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);

			if(intent.hasExtra(EXTRA_POSITION) )
				mPosition = intent.getParcelableExtra(EXTRA_POSITION);
		}

		// A confirmed point is copied and sent as a result, while a back-key cancel sends null.
		mAreaSelector.start(mPosition.x, mPosition.y, new AreaSelectorView.PositionListener(){
			@Override
			public void onPositionChanged(Point position) {
				sendResult(new Point(position.x, position.y));
			}

			@Override
			public void onCancel() {
				sendResult(null);
			}
		});
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogHelper.log(TAG, "onDestroy");
		super.onDestroy();
        // end hides the selector and drops its listener, so no callback fires after destruction.
        mAreaSelector.end();
	}

	public void sendResult(Point pos){
        if( mReceiver != null ) {

            final Bundle app_data = new Bundle();
            app_data.putParcelable(EXTRA_POSITION, pos);

            // The result code depends only on whether a point is present.
            final int result = (pos!= null)?Activity.RESULT_OK:Activity.RESULT_CANCELED;
            // The send is posted to the handler, so it runs after finish has been called below.
            mUiHandler.post(new Runnable() {
                public void run() {
                    mReceiver.send(result, app_data);
                }
            });
        }
        else{
            LogHelper.logx(new Exception("mReceiver is null"));
        }
        finish();

	}
}
