/*
 * Shows the signed-in account's email, account type and username, and handles logout, username
 * change, password change and the player card. The name and password prompts have their positive
 * buttons rewired so invalid input shows an alert while the prompt stays open. Valid input is sent
 * as a ProfileRequest through a LoaderProfile, with this tab as the ConnectionListener receiving
 * the result. The requested name waits in mNewUsername until onSuccess applies it to the account.
 */
package com.game.drisk.ui.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.game.drisk.R;
import com.game.drisk.account.Account;
import com.game.drisk.account.Encrypt;
import com.game.drisk.account.FragmentAccount;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.multi.ConnectionListener;
import com.game.drisk.multi.LoaderProfile;
import com.game.drisk.multi.ProfileRequest;
import com.game.drisk.multi.Protocol;
import com.game.drisk.ui.PlayerCard;

public class TabProfile extends TabContent implements ConnectionListener {
	private final OnlineListActivity mActivity;
	private FrameLayout mContentFrame;
	/**
	 * Set just before a rename request is sent and read back in onSuccess.
	 */
	private String mNewUsername;
	/**
	 * The open edit prompt; it is dismissed on success or when the name is unchanged, and stays
	 * open after failures so the user can retry.
	 */
	private AlertDialog mCurrentPrompt;
	
	public TabProfile(OnlineListActivity onlineListActivity) {
		mActivity = onlineListActivity;
		mContentFrame = new FrameLayout(mActivity);
		LayoutInflater inflater = (LayoutInflater)mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tab_profile, mContentFrame);
	}
	@Override
	public void fillView(FrameLayout frameLayout) {
		// The profile has no list, so the delete and list buttons are hidden.
		mActivity.findViewById(R.id.deleteButton).setVisibility(View.GONE);
		mActivity.findViewById(R.id.listButton).setVisibility(View.GONE);
		
		frameLayout.removeAllViews();
		frameLayout.addView(mContentFrame);
		
		populateFields();
	}
	
	private void populateFields() {
		Account user = mActivity.getAccount();
		
		setValue(R.id.emailValue, user.getEmail());

		String[] array = mActivity.getResources().getStringArray(R.array.account_type_labels);
		// Account mode is a 1-based index into the labels, so mode 1 reads array[0]; mode must be
		// at least 1 and within the array.
		setValue(R.id.accountValue, array[user.getMode() - 1]);
		setValue(R.id.nameValue, user.getUsername());

		// Google accounts have no password row.
		if (user.getMode() == Protocol.ACCOUNT_TYPE_GOOGLE) {
			mContentFrame.findViewById(R.id.passwordLabel).setVisibility(View.GONE);
			mContentFrame.findViewById(R.id.passwordValue).setVisibility(View.GONE);
		}
	}
	private void setValue(int viewID, String value) {
		TextView tv = (TextView)mContentFrame.findViewById(viewID);
		tv.setText(value);
	}
	@Override
	public void launchRefresh(View v) {}
	@Override
	public void launchSelect(View v) {}
	@Override
	public void doneLoading() {}
	@Override
	public void launchButton(View v){
		int id = v.getId();
		
        if(id == R.id.logoutButton){
        	OnlineActivity.showDriskConfirm(mActivity, R.string.dialog_logout, 
        			new DialogInterface.OnClickListener() {
	            
	            public void onClick(DialogInterface dialog, int whichButton) { 
	            	Log.v("drisk-m","logout");
	            	OnlineActivity.logout(mActivity);
	        		mActivity.finish();
	            }
        	});
        }
		else if(id == R.id.nameValue){
        	final EditText input = new EditText(mActivity);
        	input.setHint(R.string.dialog_username);
        	input.setText(mActivity.getAccount().getUsername());
        	// Caps typed input at 32 characters before it is validated.
        	input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        	mCurrentPrompt = OnlineActivity.prompt(mActivity, R.string.account_name_change, 
        			R.string.dialog_ok, input, null, null);
        	mCurrentPrompt.setCancelable(true);
        	// The new listener replaces the dialog's own click handling, which would dismiss it;
        	// this keeps it open on bad input. getButton returns null until the dialog is shown,
        	// so prompt must have shown it already.
        	mCurrentPrompt.getButton(AlertDialog.BUTTON_POSITIVE)
        		.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						doNameChange(input.getText().toString());
					}
        		});
        }
		else if(id == R.id.passwordValue){
        	final EditText input = new EditText(mActivity);
        	input.setHint(R.string.dialog_password);
        	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        	input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        	mCurrentPrompt = OnlineActivity.prompt(mActivity, R.string.account_password_change, 
        			R.string.dialog_ok, input, null, null);
        	mCurrentPrompt.setCancelable(true);
        	mCurrentPrompt.getButton(AlertDialog.BUTTON_POSITIVE)
	    		.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						doPasswordChange(input.getText().toString());
					}
		    		});
        }
		else if(id == R.id.playerCardValue){
			PlayerCard card = new PlayerCard(mActivity, mActivity.getAccount().getID());
			card.loadAndShow();
		}
    }
	
	private void doNameChange(String name) {
		Log.v("drisk-m","doNameChange: "+name);
		// An unchanged name just closes the prompt without a request.
		if(name.equals(mActivity.getAccount().getUsername())){
			mCurrentPrompt.dismiss();
			return;
		}
		
		int errorCode = FragmentAccount.isValidName(name);
        if (errorCode != FragmentAccount.INPUT_VALID) {
        	// Too short gets its own message; any other validation error is reported as invalid
        	// characters.
        	errorCode = (errorCode == FragmentAccount.INPUT_VALIDATE_SHORT) ?
        		R.string.account_username_short : R.string.account_input_characters;
            OnlineActivity.showDriskAlert(mActivity, errorCode, null);
        }
        else{
        	mActivity.dialogDrisk(R.string.account_request_sending);
        	mNewUsername = name;
        	ProfileRequest item = new ProfileRequest(mActivity.getAccount().getID(), 
					Protocol.PROFILE_REQUEST_CHANGE_USERNAME, name);
			LoaderProfile req = new LoaderProfile(mActivity)
				.setConnectionListener(this);
			req.load(item);
		}
	}
	private void doPasswordChange(String password) {
		Log.v("drisk-m","doPasswordChange");
		int errorCode = FragmentAccount.isValidPassword(password);
        if (errorCode != FragmentAccount.INPUT_VALID) {
        	errorCode = (errorCode == FragmentAccount.INPUT_VALIDATE_SHORT) ?
        			R.string.account_password_short : R.string.account_input_characters;
            OnlineActivity.showDriskAlert(mActivity, errorCode, null);
        } else{
			try {
				// The password is encrypted before sending; if encryption throws, an error with
				// the encrypt code is shown and nothing is sent.
				password = Encrypt.encrypt(password);
			} catch (Exception e) {
				OnlineActivity.showDriskAlert(mActivity, 
						mActivity.getResources().getString(R.string.account_request_error, 
								Protocol.ACCOUNT_ERROR_ENCRYPT), null);
		        e.printStackTrace();
		        return;
			}
        	mActivity.dialogDrisk(R.string.account_request_sending);
			ProfileRequest item = new ProfileRequest(mActivity.getAccount().getID(),
					Protocol.PROFILE_REQUEST_CHANGE_PASSWORD, password);
			LoaderProfile req = new LoaderProfile(mActivity)
				.setConnectionListener(this);
			req.load(item);
        }
	}
	@Override
	public void onSuccess(int type) {
		Log.v("drisk-m","Profile onSuccess: "+type);
		if(type == Protocol.PROFILE_REQUEST_CHANGE_USERNAME){
			mActivity.getAccount().setUsername(mNewUsername);
			setValue(R.id.nameValue, mNewUsername);
			mActivity.setAccount(mActivity.getAccount());
		}
		if(mCurrentPrompt != null){
			mCurrentPrompt.dismiss();
			mCurrentPrompt = null;
		}
		mActivity.clearDialog();
		Toast.makeText(mActivity, R.string.account_request_success, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onFail(int err) {
		Log.v("drisk-m","Profile onFail: "+err);
		String mess;
		// A taken name gets its own message; any other code is formatted into the generic request
		// error.
		if(err == Protocol.ACCOUNT_ERROR_NAME_USED)
			mess = mActivity.getString(R.string.account_username_used);
		else
			mess = mActivity.getString(R.string.account_request_error, err);		
    	OnlineActivity.showDriskAlert(mActivity, mess, null);
        mActivity.clearDialog();
	}
	@Override
	public void setResponse(Object response) {}
	@Override
	public void onFail(Exception e) {
		Log.v("drisk-m","Profile onFail exception: ");
		e.printStackTrace();
		OnlineActivity.showDriskAlert(mActivity, R.string.multi_server_error, null);
		mActivity.clearDialog();
	}
	
}
