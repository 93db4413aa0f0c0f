/*
 * Binds friendship rows from a cursor into list row views for the friends tab. setViewValue fills
 * the name and ID text views, reading the other party's columns depending on whether the row's
 * userID is the signed-in account. It hands the name view to checkForCategory, which sets the add,
 * delete and block buttons and a category header from sortOrder. The ID view also gets a
 * long-click on its row that opens a player card for the other party.
 */
package com.game.drisk.ui.tabs;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.account.Friendship;
import com.game.drisk.ui.PlayerCard;

public class ListFriendsBinder implements SimpleCursorAdapter.ViewBinder {
	private final TabFriends mFriendsTab;

	public ListFriendsBinder(TabFriends friendsTab) {
		mFriendsTab = friendsTab;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Comparing the row's userID with the signed-in account's ID picks which side of the
		// friendship is the other person: when the account is the userID side, the friend columns
		// describe them.
		final int selfID = mFriendsTab.getActivity().getAccount().getID();
		final int userID = cursor.getInt(cursor.getColumnIndex("userID"));
		boolean handled = true;
		if (view.getId() == R.id.list_friendship_name) {
			final String key = (userID == selfID ? "friendName" : "userName");
			TextView tView = (TextView) view;
			tView.setText(cursor.getString(cursor.getColumnIndex(key)));
			
			checkForCategory(view, cursor);
		} else if (view.getId() == R.id.list_friendship_id) {
			final int rowUserID = cursor.getInt(cursor.getColumnIndex(userID == selfID ? "friendID" : "userID"));
			TextView tView = (TextView) view;
			tView.setText("" + rowUserID);
			// The listener goes on the row two levels above the ID view, so a long press anywhere
			// in the row opens the card for the captured rowUserID.
			ViewGroup row = (ViewGroup) view.getParent().getParent();
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new PlayerCard(mFriendsTab.getActivity(), rowUserID).loadAndShow();
					return true;
				}
			});
		} else
			handled = false;
		// Returning false for any other view lets SimpleCursorAdapter bind that view its default
		// way.
		return handled;
	}
	
	private void checkForCategory(View view, Cursor cursor) {
		final LinearLayout row = (LinearLayout) view.getParent().getParent();
		final int thisSort = cursor.getInt(cursor.getColumnIndex("sortOrder"));
		
		View block = row.findViewById(R.id.friendBlock);
		View add = row.findViewById(R.id.friendAdd);
		View delete = row.findViewById(R.id.friendDelete);
		
		// Sort order doubles as the friendship type and indexes R.array.friendship_types
		switch (thisSort) {
			case Friendship.SORT_ORDER_INVITE:
				add.setVisibility(View.VISIBLE);
				delete.setVisibility(View.VISIBLE);
				block.setVisibility(View.VISIBLE);
				break;
				
			case Friendship.SORT_ORDER_FRIEND:
				add.setVisibility(View.GONE);
				delete.setVisibility(View.VISIBLE);
				block.setVisibility(View.VISIBLE);
				break;
				
			case Friendship.SORT_ORDER_SENT:
				add.setVisibility(View.GONE);
				delete.setVisibility(View.VISIBLE);
				block.setVisibility(View.VISIBLE);
				break;
				
			case Friendship.SORT_ORDER_BLOCKED:
				add.setVisibility(View.GONE);
				delete.setVisibility(View.VISIBLE);
				block.setVisibility(View.GONE);
				break;
		}
		
		// A header shows wherever sortOrder changes from the row before: with rows sorted A, A, B,
		// positions 0 and 2 get a header and position 1 does not.
		final boolean isCategory;
		if (cursor.getPosition() == 0) isCategory = true;
		else {
			// The cursor steps back to read the previous row and then forward again, so the
			// adapter finds it on the row being bound.
			cursor.moveToPrevious();
			final int previousSort = cursor.getInt(cursor.getColumnIndex("sortOrder"));
			isCategory = (thisSort != previousSort);
			cursor.moveToNext();
		}
		
		row.findViewById(R.id.titleCategory).setVisibility(isCategory ? View.VISIBLE : View.GONE);
		
		if (isCategory) {
			final TextView category = (TextView) row.findViewById(R.id.titleCategoryLabel);
			final String[] categories = row.getResources().getStringArray(R.array.friendship_types);
			category.setText(categories[thisSort]);
			category.setVisibility(View.VISIBLE);
		}
	}
}
