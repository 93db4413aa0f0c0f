/*
 * Handles friendships on the client: it reads accepted friends from the content provider, shows a
 * single or multiple pick dialog, and sends profile requests (list, add by name, add by ID,
 * remove, block) through LoaderProfile. A FrienshipRequestListener receives the ProfileRequest in
 * setResponse, and its onSuccess relies on that call having come first. onSuccess parses the
 * response text with parseFriendships, computes sort orders against the signed-in account and
 * writes the result to DatabaseAdapter. Every success and failure path clears the activity's
 * dialog. The pick dialog's reload button fetches the list again and reopens the dialog from the
 * database.
 */
package com.game.drisk.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.multi.ConnectionListener;
import com.game.drisk.multi.LoaderProfile;
import com.game.drisk.multi.ProfileRequest;
import com.game.drisk.multi.Protocol;

import java.util.ArrayList;

public class FriendshipUtils {
	
	public interface FriendSelectListener {
		public void friendsSelected(Friendship[] friend);
	}

	/**
	 * Base listener for profile requests. It keeps the response handed to setResponse so onSuccess
	 * can parse it, and after an add, remove or block it exposes the friend name taken from our
	 * own row.
	 */
	public abstract static class FrienshipRequestListener implements ConnectionListener {

		/**
		 * Stays null until an add-by-ID, remove or block success finds a row whose user side is
		 * ours.
		 */
		private String mFriendName = null;
		
		private ProfileRequest mResponse;
		
		private final OnlineActivity mOnlineActivity;
		
		public FrienshipRequestListener(OnlineActivity onlineActivity) {
			mOnlineActivity = onlineActivity;
		}
		
		@Override
		public void onSuccess(int code) {
			Log.v("drisk-m", "FrienshipRequestListener onSuccess: " + code);
			// A full list response goes to setFriends. Single-change responses instead go to
			// cacheSyncFriend, which gets our row and their row.
			if(code == Protocol.PROFILE_REQUEST_LIST_FRIENDS) {
				Friendship[] friends = parseFriendships(mResponse.getData());
				calculateSortOrder(friends, mOnlineActivity.getAccount().getID());
				DatabaseAdapter.getInstance().setFriends(friends);
			} else if(code == Protocol.PROFILE_REQUEST_ADD_FRIEND_BY_ID || code == Protocol.PROFILE_REQUEST_REMOVE_FRIEND || code == Protocol.PROFILE_REQUEST_BLOCK_FRIEND) {
				Friendship[] friends = parseFriendships(mResponse.getData());
				calculateSortOrder(friends, mOnlineActivity.getAccount().getID());
				
				Friendship ours = null;
				Friendship theirs = null;
				
				// With one row, the row is ours if its user side is our account and theirs
				// otherwise. With two rows, the first is taken as ours and the second as theirs
				// without checking IDs. Any other count leaves both null.
				if(friends.length == 1) {
					if(friends[0].getUserID() == mOnlineActivity.getAccount().getID()) {
						ours = friends[0];
					}
					if(ours == null) {
						theirs = friends[0];
					}
				} else if (friends.length == 2) {
					ours = friends[0];
					theirs = friends[1];
				}
				mFriendName = (ours!=null?ours.getFriendName():null);
				DatabaseAdapter.getInstance().cacheSyncFriend(mOnlineActivity.getAccount().getID(), mResponse.getUserID(), ours, theirs);
			}
			// Runs for every success code, including codes that match neither branch.
			mOnlineActivity.clearDialog();
		}

		@Override
		public void onFail(int code) {
			Log.v("drisk-m", "FrienshipRequestListener onFail: " + code);
			// The failure code is formatted into the error text.
			OnlineActivity.showDriskAlert(mOnlineActivity, mOnlineActivity.getResources().getString(R.string.account_request_error, code), null);
			mOnlineActivity.clearDialog();
			
		}

		@Override
		public void onFail(Exception e) {
			Log.v("drisk-m", "FrienshipRequestListener onFail");
			OnlineActivity.alertServerError(mOnlineActivity, null);
			e.printStackTrace();
			mOnlineActivity.clearDialog();
		}

		@Override
		public void setResponse(Object data) {

			mResponse = (ProfileRequest)data;
			Log.v("drisk-m", "FrienshipRequestListener setResponse: " + mResponse.getData());
			
		}

		public String getFriendName() {
			return mFriendName;
		}
	}
	
	/**
	 * Do the initial setup of friend selection
	 * @param onlineActivity the current context
	 * @param multiSelect allow selecting multiple friends
	 * @param listener receives the selected friends
	 */
	public static void doFriendSelect(final OnlineActivity onlineActivity, final boolean multiSelect, final FriendSelectListener listener) {
		// Reads only the local database, with no network request; the dialog is shown even when
		// the list is empty.
		Friendship[] friends =  getFriends(onlineActivity);
		
		showFriendSelectDialog(onlineActivity, friends, multiSelect, listener);
	}
	
	/**
	 * Get the accepted friends from database
	 * @param onlineActivity the current context
	 * @return friends of the current user, sorted by the other user's name
	 */
	public static Friendship[] getFriends(OnlineActivity onlineActivity) {
		// Selects rows whose stored sortOrder is the friend bucket and orders them by the other
		// user's name. The CASE expression picks friendName when our ID is on the user side and
		// userName otherwise. The account ID is concatenated straight into the SQL.
		Cursor c = onlineActivity.getContentResolver().query(Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "friendship"), new String[] {"*"}, "sortOrder=" + Friendship.SORT_ORDER_FRIEND, null, "sortOrder ASC, CASE WHEN userID="+onlineActivity.getAccount().getID() + " THEN friendName ELSE userName END");
		ArrayList<Friendship> list = new ArrayList<Friendship>();
		// Moving to -1 first makes the first moveToNext land on row 0 wherever the cursor started.
		for(c.moveToPosition(-1);c.moveToNext();) {
			list.add(new Friendship(c));
		}
		c.close();
		return list.toArray(new Friendship[list.size()]);
	}
	
	/**
	 * Create a friend selection array dialog.
	 * For using a single or multiple pick window.
	 * @param onlineActivity	the context
	 * @param friendship the friends to choose from
	 * @param multiSelect allow selecting multiple friends
	 * @param listener receives the selected friends
	 */
	private static void showFriendSelectDialog(final OnlineActivity onlineActivity, final Friendship[] friendship, final boolean multiSelect, final FriendSelectListener listener) {
		
        // names is built in parallel with friendship, so the item index which passed to each click
        // maps straight back to the same Friendship.
        final int userID = onlineActivity.getAccount().getID();
        //create names
        String[] names = new String[friendship.length];
        for(int i = 0;i < friendship.length;i++) {
        	names[i] = friendship[i].getOtherName(userID); 
        }

		// Collects the picks. In multi mode, unchecking removes the same instance that was added,
		// which the identity check at the start of equals matches.
		final ArrayList<Friendship> selected = new ArrayList<Friendship>();
        
        AlertDialog.Builder ad = new AlertDialog.Builder(onlineActivity);
        ad.setIcon(R.drawable.dialog_icon_drisk);
        ad.setTitle(R.string.friends);
        if(multiSelect) {
        	ad.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					
					Friendship picked = friendship[which];
					if(isChecked) {
						selected.add(picked);
					} else {
						selected.remove(picked);
					}
					
				}
        	});
        	
        	// OK hands over whatever is checked at that moment, which can be an empty array.
        	ad.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which) {
        			
        			listener.friendsSelected(selected.toArray(new Friendship[selected.size()]));
        			
        			dialog.dismiss();
        		}
        	});
        } else {
        	// In single mode a tap delivers a one-element array at once and closes the dialog, so
        	// there is no OK button.
        	ad.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which) {
        			
        			Friendship picked = friendship[which];
        			selected.add(picked);
        			listener.friendsSelected(selected.toArray(new Friendship[selected.size()]));
        			
        			dialog.dismiss();
        		}
        	});
        }
        
        //reload button here, as we can firstly load from server and continue with dialog
        ad.setNeutralButton(R.string.dialog_reload, null);
        
        // A null listener means Cancel just closes the dialog.
        ad.setNegativeButton(R.string.dialog_cancel, null);

        // An empty list shows a message in place of the items.
        if(friendship.length == 0) {
        	ad.setMessage(R.string.multi_no_friends);
        }
        
        final AlertDialog alert = ad.create();
        // The neutral button only exists once the dialog is shown, so its listener is set after
        // show(). Replacing the button's click listener keeps the dialog open while the reload
        // runs.
        alert.show();
        //on reload button click, execute code to reload
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onlineActivity.dialogDrisk(R.string.multi_loading_friends);
				// Only the success path is overridden. On failure the base listener shows an alert
				// and clears the loading dialog, and the pick dialog stays open.
				dialogReloadFriends(onlineActivity, new FrienshipRequestListener(onlineActivity) {

					@Override
					public void onSuccess(int code) {
						// super stores the fresh list and clears the loading dialog; then the old
						// pick dialog is closed and a new one is built from the updated database.
						super.onSuccess(code);
						//super should remove loading dialog
						alert.dismiss();
						doFriendSelect(onlineActivity, multiSelect, listener);
						onlineActivity.clearDialog();
					}

				});
			}
		});
        
	}
	/**
	 * Reload the friend list from the server
	 * @param onlineActivity the context
	 * @param listener create this listener and continue other processes from that
	 */
	static void dialogReloadFriends(final OnlineActivity onlineActivity, final FrienshipRequestListener listener)
	{

		reloadFriends(onlineActivity, listener);
		
	}

	public static void reloadFriends(final OnlineActivity onlineActivity, final FrienshipRequestListener listener)
	{

		// Listing friends needs no data, so the payload is empty.
		ProfileRequest pr = new ProfileRequest(onlineActivity.getAccount().getID(), Protocol.PROFILE_REQUEST_LIST_FRIENDS, "");
		
		LoaderProfile lp = new LoaderProfile(onlineActivity);
		lp.setConnectionListener(listener);
		lp.load(pr);
		
	}
	/**
	 *
	 * @param onlineActivity connection context
	 */
	public static void sendAddRequest(final OnlineActivity onlineActivity, String data, final FrienshipRequestListener listener) {

		// The name typed by the user is sent as the request data.
		ProfileRequest pr = new ProfileRequest(onlineActivity.getAccount().getID(), Protocol.PROFILE_REQUEST_ADD_FRIEND_BY_NAME, data);
		LoaderProfile lp = new LoaderProfile(onlineActivity);
		lp.setConnectionListener(listener);
		lp.load(pr);
	}
	/**
	 *
	 * @param onlineActivity connection context
	 */
	public static void sendFriendRequest(final OnlineActivity onlineActivity, int request, int friendID, final FrienshipRequestListener listener) {

		// request chooses the action, such as add by ID, remove or block; the friend ID is sent as
		// its decimal string.
		ProfileRequest pr = new ProfileRequest(onlineActivity.getAccount().getID(), request, "" + friendID);
		LoaderProfile lp = new LoaderProfile(onlineActivity);
		lp.setConnectionListener(listener);
		lp.load(pr);
	}
	
	/**
	 * Calculate the sort order of each given friendship
	 * @param friends the friend array that will be modified
	 * @param selfUserID the current user's ID
	 */
	public static void calculateSortOrder(Friendship[] friends, int selfUserID) {
		// Updates each entry in place; nothing is returned.
		for(Friendship f : friends) {
			f.calculateSortOrder(selfUserID);
		}
	}

	/**
	 * Parse friendships from the server
	 * @param friendList the list, in format "[id:nameLen:name:id:nameLen:name:status][...]"
	 */
	public static Friendship[] parseFriendships(String friendList) {

		// Returns an empty array for an empty string; malformed text throws from parseInt or
		// substring. Names are cut by their length prefix, so a name may itself contain ':'. Trace
		// of "[5:3:Ann:9:2:Bo:1]": the '[' is skipped to reach index 1, uid 5 moves to index 3,
		// length 3 moves to 5, "Ann" moves to 9, fid 9 moves to 11, length 2 moves to 13, "Bo"
		// moves to 16, and status 1 is read up to ']', which ends at 18, the string length.
		ArrayList<Friendship> list = new ArrayList<Friendship>();
		
		for(int i = 0;i < friendList.length();) {
		
			//read one friend
			i++;//skip uid start "["
			String str = readToNext(friendList, i, ':');
			// The +1 steps over the delimiter that readToNext stopped at.
			i+=str.length()+1;
			int uid = Integer.parseInt(str);
			
			str = readToNext(friendList, i, ':');
			i+=str.length()+1;
			int nlen = Integer.parseInt(str);
			
			String name = friendList.substring(i, i+nlen);
			// The +1 skips the ':' after the name.
			i+=name.length()+1;
			
			str = readToNext(friendList, i, ':');
			i+=str.length()+1;
			int fid = Integer.parseInt(str);
			str = readToNext(friendList, i, ':');
			i+=str.length()+1;
			nlen = Integer.parseInt(str);
			
			String fname = friendList.substring(i, i+nlen);
			i+=fname.length()+1;
			
			str = readToNext(friendList, i, ']');
			// Stepping past ']' puts i on the next record's '[', which the loop's next pass skips.
			i+=str.length()+1;
			int status = Integer.parseInt(str);
			
			Friendship newFriendship = new Friendship(uid, name, fid, fname, status);
			
			// Mirrored duplicates of a pair are dropped through Friendship.equals.
			if(!list.contains(newFriendship)) {
				list.add(newFriendship);
			}
		}
		
		return list.toArray(new Friendship[list.size()]);
		
	}
	
	/**
	 * Returns the characters from index up to the stop character, not including it. It returns the
	 * rest of the string if the stop character never appears, and an empty string if index is
	 * already on it.
	 */
	private static String readToNext(String str, int index, char charToStop) {
		StringBuffer sb = new StringBuffer();
		for(;index<str.length();index++) {

			char c = str.charAt(index);
			if(c == charToStop) {
				break;
			}
			sb.append(c);
			
		}
		return sb.toString();
	}
	
	/**
	 * Maps a request type to a toast text with the friend name filled in, which may be null.
	 * Add-by-name maps to the "missing" text, an existing-entry error has its own text, and any
	 * other type shows nothing.
	 */
	public static void toastAction(final OnlineActivity onlineActivity, final String friendName, int requestType) {
		
		//events that we can just toast
		int msg = -1;
		if(requestType == Protocol.PROFILE_REQUEST_ADD_FRIEND_BY_ID) {
			msg = R.string.friend_toast_added;
		} else if(requestType == Protocol.PROFILE_REQUEST_ADD_FRIEND_BY_NAME) {
			msg = R.string.friend_toast_missing;
		} else if(requestType == Protocol.PROFILE_REQUEST_REMOVE_FRIEND) {
			msg = R.string.friend_toast_deleted;
		} else if(requestType == Protocol.PROFILE_REQUEST_BLOCK_FRIEND) {
			msg = R.string.friend_toast_blocked;
		} else if(requestType == Protocol.PROFILE_ERROR_EXISTING) {
			msg = R.string.friend_toast_exists;
		}
		
		if(msg != -1) {
			Toast.makeText(onlineActivity, onlineActivity.getResources().getString(msg, friendName), Toast.LENGTH_SHORT).show();
		}
	}

	
}
