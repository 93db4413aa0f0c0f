/*
 * Shows a turn timer as text: callers store the last update time, turn length and active flag with
 * setValues, then call update to render it. A zero turn length shows the first label, an active
 * turn shows a countdown of seconds left, and an inactive turn shows the label matching its turn
 * length. The format string and both label arrays load once and are shared by every instance.
 */
package com.game.drisk.multi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.game.drisk.R;

public class ListViewTimer extends TextView {

	/**
	 * Parallel to timerLabels, so a turn length found at index i displays label i.
	 */
	private static String[] timerValues;
	private static String[] timerLabels;
	private static String timerFormat;
	private int turnTime;
	private int updated;
	private boolean active;
	
	/**
	 * The constructor used by the inflater.
	 */
	public ListViewTimer(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (timerFormat == null) {
			timerFormat = context.getResources().getString(R.string.turn_timer_display_simple);
			timerValues = context.getResources().getStringArray(R.array.turn_values);
			timerLabels = context.getResources().getStringArray(R.array.turn_labels);
		}
	}
	
	public void setValues(int updated, int turnTime, boolean active) {
		this.updated = updated;
		this.turnTime = turnTime;
		this.active = active;
	}
	
	public void update() {
		if (turnTime == 0) {
			setText(timerLabels[0]);
		} else if (active) {
			setText(getFormatted(getTimeLeft()));
		} else {
			// If the turn length is not listed, the previous text stays.
			int result = MultiUtil.linearSearch(timerValues, turnTime + "");
			if (result != -1) {
				String turnText = timerLabels[result];
				setText(turnText);
			}
		}
	}
	
	/**
	 * Gets a string with seconds left into a formatted string
	 * 
	 * @param timeLeft
	 * @return the time left in a formatted string
	 */
	private static String getFormatted(int timeLeft) {
		// For 3725 seconds this gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05"; with
		// zero hours the hours prefix is dropped.
		int hours = timeLeft / (60 * 60);
		int minutes = (timeLeft % (60 * 60)) / 60;
		int seconds = timeLeft % 60;
		return String.format(timerFormat, new StringBuilder().append(doHours(hours)).append(doMinutes(minutes)).append(doSeconds(seconds)).toString());
	}

	private static String doHours(int hours) {
		return hours == 0 ? "" : hours + ":";
	}	
	
	private static String doMinutes(int minutes) {
		return (minutes < 10 ? "0" : "") + minutes + ":";
	}	
	
	private static String doSeconds(int seconds) {
		return (seconds < 10 ? "0" : "") + seconds;
	}

	/**
	 * Calculates the seconds left in the turn, never below zero
	 */
	private int getTimeLeft() {
		int timeLeft = updated + turnTime - MultiUtil.now();
		if (timeLeft < 0) {
			timeLeft = 0;
		}
		return timeLeft;
	}
}
