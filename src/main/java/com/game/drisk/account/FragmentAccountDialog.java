/*
 * Shows login, register and optional Google sign-in tabs inside an AlertDialog, with the dialog's
 * buttons acting on whichever tab is selected. The code needs calls in this order: configureDialog
 * first, since onTabChanged and overrideListeners read mDialog; initTabHost before onOkay or
 * onActivityResult, which read mTabHost. initTabHost creates the tab fragments through the child
 * fragment manager. The positive button and activity results go to the current tab's
 * FragmentAccount. Cancel, including the back key, finishes the hosting activity. The positive
 * button's label follows the selected tab.
 */
package com.game.drisk.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.game.drisk.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class FragmentAccountDialog extends Fragment {
	
	/**
	 * Each tab id is also the tag of that tab's child fragment, so the current tab tag finds the
	 * fragment in onOkay and onActivityResult.
	 */
	private static final String TAB_ID_LOGIN = "tab_login";
	private static final String TAB_ID_REGISTER = "tab_register";
	private static final String TAB_ID_GOOGLE = "tab_google";
			
	private DialogInterface.OnClickListener mNegativeListener;
	private DialogInterface.OnClickListener mPositiveListener;
	private AlertDialog mDialog;
	
	private FragmentTabHost mTabHost;
	
	private View mView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set up custom listeners
		mPositiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOkay();
			}
		};
		mNegativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancel();
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// The inflated view is reused across calls. On reuse it is first removed from its old
		// parent, because a view attached to one parent cannot be added to another.
		if (mView == null) {
			mView = inflater.inflate(
				R.layout.account_dialog_tabs, parent, false);
		} else {
			((ViewGroup)mView.getParent()).removeView(mView);
		}
		return mView; 
	}
	
	public void initTabHost(FragmentTabHost tabHost) {
		mTabHost = tabHost;
		// setup must run before any addTab. Tab fragments are placed in R.id.tabFrameLayout.
		mTabHost.setup(mTabHost.getContext(), getChildFragmentManager(), R.id.tabFrameLayout);
		
		String indicator = getResources().getString(R.string.dialog_login);
		mTabHost.addTab(
			mTabHost.newTabSpec(TAB_ID_LOGIN).setIndicator(indicator),
				FragmentAccountLogin.class, null);
		
		indicator = getResources().getString(R.string.dialog_register);
		mTabHost.addTab(
			mTabHost.newTabSpec(TAB_ID_REGISTER).setIndicator(indicator),
				FragmentAccountRegister.class, null);
		
		// Zero is the success result, so the Google tab is added only when Play services are
		// usable. Otherwise the host has two tabs.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == 0) {
			indicator = getResources().getString(R.string.dialog_google);
			mTabHost.addTab(
				mTabHost.newTabSpec(TAB_ID_GOOGLE).setIndicator(indicator),
					FragmentAccountGoogle.class, null);
		}
		
		// update the positive button when tab changes
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				FragmentAccountDialog.this.onTabChanged(tabId);
			}
		});
		Log.v("drisk-a", "tab icon = " + mTabHost.getTabWidget().findViewById(R.id.icon));
	}
	
	protected void onTabChanged(String tabId) {
		String positiveString = null;
		// Only the register tab changes the label. Login, Google and any other tab all show the
		// login text.
		if (tabId.equals(TAB_ID_REGISTER)) {
			positiveString = getResources().getString(R.string.dialog_register);
		} else { // default to login
			positiveString = getResources().getString(R.string.dialog_login);
		}
		// Needs mDialog from configureDialog and a dialog whose buttons have been created.
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(positiveString);
	}
	
	// pass actions down to the current selected tab fragment
	protected void onOkay() {
		Log.v("drisk-m", "FragmentLogin.onOkay");
		// The current tab tag picks the visible child fragment. The cast requires every tab
		// fragment to be a FragmentAccount.
		FragmentAccount fragment = (FragmentAccount) getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
		fragment.onOkay();
	}
	
	// close the hosting activity
	protected void onCancel() {
		Log.v("drisk-m", "FragmentLogin.onCancel");
		getActivity().finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("drisk-m", "FragmentAccountDialog.onActivityResult [" + requestCode + " = " + resultCode + "]");
		// Results reach this fragment and are passed to the selected tab, so a tab that started an
		// activity must still be selected when its result arrives.
		FragmentAccount fragment = (FragmentAccount) getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
		fragment.onActivityResult(requestCode, resultCode, data);
	}
	
	public void configureDialog(AlertDialog dialog) {
		mDialog = dialog;
		// Title and icon are set only on API level 11 and above.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mDialog.setTitle(R.string.app_name);
			mDialog.setIcon(R.drawable.dialog_icon_drisk);
		}
		
		// set labels and default actions now
    	mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel), mNegativeListener);
        // The positive button starts with the login label, matching the first tab added in
        // initTabHost.
        mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_login), mPositiveListener);
	}
	
	/**
	 * Overrides the default AlertDialog button responses. This must be done whenever
	 * a dialog is shown so that auto-hide does not apply.
	 */
	public void overrideListeners(AlertDialog dialog) {
		// Replacing the buttons' View click listeners bypasses AlertDialog's handler, which would
		// dismiss the dialog, so the dialog stays open after a click. The buttons exist only once
		// the dialog is shown.
		mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNegativeListener.onClick(mDialog, AlertDialog.BUTTON_NEGATIVE);
			}
		});
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPositiveListener.onClick(mDialog, AlertDialog.BUTTON_POSITIVE);
			}
		});
		// Back or an outside touch takes the same path as the negative button, which finishes the
		// activity.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mNegativeListener.onClick(mDialog, AlertDialog.BUTTON_NEGATIVE);
			}
		});
	}
}
