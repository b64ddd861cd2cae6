/*
 * Shows the About screen inside a host activity that must implement IClientController. onCreate
 * grabs the application context and the controller. onCreateView inflates the layout, and initView
 * wires each button, social icon and label. onActivityCreated runs after the view exists: it sets
 * the action bar title and attaches the upgrade click, which the host's upgrader handles. The
 * contributions and legal-notice buttons open asset HTML pages in a WebDialog, but only while the
 * fragment is still attached to an activity.
 */
package com.privenex.fingerprintscroll.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.logic.IClientController;
import com.privenex.fingerprintscroll.pro.ProHelper;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.FeedbackHelper;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ui.windows.WebDialog;

public class AboutFragment extends Fragment {

	public static String TAG = AboutFragment.class.getSimpleName();

	private Context mContext;
    /**
     * Holds the host activity cast to IClientController. If the host does not implement that
     * interface, the cast in init throws ClassCastException.
     */
    private IClientController mController;

    /**
     * Assigned in initView during onCreateView and read in onActivityCreated. Fragment lifecycle
     * order guarantees onCreateView runs first, so the button is set by the time onActivityCreated
     * uses it.
     */
    Button mUpgradeBtn;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogHelper.log(TAG, "onCreate");
		// Uses the application context, so helpers and dialogs built from mContext do not hold a
		// reference to the activity.
		mContext = getActivity().getApplicationContext();

		init();
	}

	private void init(){
	    // Without this call, the host never calls onCreateOptionsMenu on this fragment.
	    setHasOptionsMenu(true);
        mController = (IClientController) getActivity();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getSupportActionBar is only non-null if the host installed one. FragmentWrapperActivity
        // does this in setupActionbar before it loads the fragment.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.uiAbout_windowTitle));

        ViewHelper.fixViewGroupRtl(mContext, getView());
        mUpgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mController.upgrader().upgrade();
            }
        });

    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_about, container, false);
		initView(view);
		return view;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Hides the host's main menu group first, so that only the About menu items appear.
		menu.setGroupVisible(R.id.main_menu_group, false);

		inflater.inflate(R.menu.menu_about, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int itemId = item.getItemId();



		return super.onOptionsItemSelected(item);
	}

	private void initView(View view){

		TextView appTitleView = (TextView) view.findViewById(R.id.app_title);

		Button rateBtn = (Button) view.findViewById(R.id.rate);
		Button sendEmailBtn = (Button) view.findViewById(R.id.contact_us);
		Button legalNoticesBtn = (Button) view.findViewById(R.id.show_legal_notices);
		TextView versionView = (TextView) view.findViewById(R.id.tv_version);

		ImageView facebookBtn = (ImageView) view.findViewById(R.id.social_facebook);
		ImageView gplusBtn = (ImageView) view.findViewById(R.id.social_gplus);
		ImageView twitterBtn = (ImageView) view.findViewById(R.id.social_twitter);
         mUpgradeBtn = (Button) view.findViewById(R.id.upgrade);

		TextView developerView = (TextView) view.findViewById(R.id.developer);
		Button contributionsBtn = (Button) view.findViewById(R.id.show_contributions);

        contributionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContributions();
            }
        });
		// Fills the developer name into the uiAbout_developedBy format string.
		developerView.setText(mContext.getResources().getString(R.string.uiAbout_developedBy,"Sample Developer"));

		// Prefixes the version name with "v"; a version name of 2.0 shows as v2.0.
		versionView.setText("v" + AppHelper.getVersionName(mContext));


		
		// Pro users have nothing to upgrade to, so the upgrade button is removed from the layout
		// entirely.
		if(App.isPro()) {
			mUpgradeBtn.setVisibility(View.GONE);
		}
		

		// Each social icon opens a fixed web address through IntentHelper.
		facebookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentHelper.openURL(mContext, "www.facebook.example/sampledev");
			}
		});
		gplusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentHelper.openURL(mContext, "plus.google.example/100000000000000000000");
			}
		});
		twitterBtn .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentHelper.openURL(mContext, "twitter.example/sampledev");
			}
		});

		
		rateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarketHelper.showProductPage(mContext);
			}
		});
		
		sendEmailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens an email composer addressed to App.VENDOR_EMAIL, using the app title from
				// ProHelper.
				FeedbackHelper.showSendEmailView(mContext, App.VENDOR_EMAIL, ProHelper.getAppTitle(mContext));
			}
		});

		legalNoticesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showLegalNotices();
			}
		});

		
		
	}

    /**
     * Loads the contributions.html asset into a WebDialog. If the fragment has already been
     * detached, getActivity() returns null and the dialog is silently not shown.
     */
    private void showContributions(){
        String title = ResHelper.getResString(mContext,R.string.uiAbout_action_contributions);
        String path = "contributions.html";

        WebDialog dialog = new WebDialog(mContext, title, path, WebDialog.SRC_TYPE_ASSET);

        Activity activity = getActivity();
        if(activity != null){
            dialog.show(activity.getFragmentManager());
        }
    }
    /**
     * Same flow as showContributions, using licenses.html and the legal-notices title.
     */
    private void showLegalNotices(){
        String title = ResHelper.getResString(mContext,R.string.uiAbout_action_legalNotices);
        String path = "licenses.html";

        WebDialog dialog = new WebDialog(mContext, title, path, WebDialog.SRC_TYPE_ASSET);

        Activity activity = getActivity();
        if(activity != null){
            dialog.show(activity.getFragmentManager());
        }
    }
	

}
