/*
 * A local player slot shown as a coloured label. Each tap advances the state, redraws the slot and
 * tells the activity. set must be called first, because onClick uses the activity and update
 * indexes the colour arrays by playerID.
 */
package com.game.drisk.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.game.drisk.Player;
import com.game.drisk.R;

// one local player slot; a tap cycles human, none, AI, AI2
public class PlayerSelectSingle extends TextView implements View.OnClickListener {
	private static final int STATES = 4;
	private LocalActivity activity;
	private int playerID;
	private int playerState;

	public PlayerSelectSingle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void set(LocalActivity activity, int playerID, int state) {
		this.activity = activity;
		this.playerID = playerID;
		this.playerState = state;
		update();
	}

	public int getPlayerID() {
		return playerID;
	}

	public int getPlayerState() {
		return playerState;
	}

	@Override
	public void onClick(View v) {
		// The state wraps after four values, so a tap on state 3 gives 0.
		playerState = (playerState + 1) % STATES;
		update();
		activity.playerMapChanged(this);
	}

	private void update() {
		// Any state other than in, out and AI2 keeps the AI icon and name. AI2 adds " 2" to that
		// name, and an out slot shows no text on the second colour set.
		int icon = R.drawable.mselect_player_ai;
		String text = getResources().getString(R.string.ai_name);
		if (playerState == Player.PLAYER_IN) {
			icon = R.drawable.mselect_player_troop;
			text = String.format(getResources().getString(R.string.player_generic), playerID + 1);
		} else if (playerState == Player.PLAYER_OUT) {
			icon = R.drawable.mselect_player_gone;
			text = "";
		} else if (playerState == Player.PLAYER_AI2) {
			text += " 2";
		}
		setBackgroundColor(playerState == Player.PLAYER_OUT ? Player.COLORS2[playerID] : Player.COLORS[playerID]);
		setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		setText(text);
	}
}
