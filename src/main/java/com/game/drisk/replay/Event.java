/*
 * Immutable replay record of a type code, target and argument, with a mutable step-pause flag;
 * construction logs the event verbosely under the "drisk-r" tag.
 */
package com.game.drisk.replay;

import android.util.Log;

public class Event {

	public static final int TYPE_CHANGE_TROOPS = 0;
	public static final int TYPE_CHANGE_OWNER = 1;
	public static final int TYPE_ATTACK_WIN = 2;
	
	public static final int RECORD_MODE_NONE = 0;
	public static final int RECORD_MODE_SIMPLE = 1;
	/**
	 * Equals 2, a bit separate from SIMPLE's 1, so both can be set together as 3.
	 */
	public static final int RECORD_MODE_NOPAUSE = 1 << 1;
	
	public final int type;
	public final int target;
	public final int arg;
	/**
	 * Only mutable field, changed after construction through setStepPause.
	 */
	private boolean mStepPause;
	
	public Event(int type, int target, int arg, boolean stepPause){
		this.type = type;
		this.target = target;
		this.arg = arg;
		mStepPause = stepPause;
		
		Log.v("drisk-r", "create " + toString());
	}
	
	public void setStepPause(boolean stepPause){
		mStepPause = stepPause;
	}
	public boolean getStepPause(){
		return mStepPause;
	}
	
	public String toString(){
		return "Replay Event[" + type + ", " + target + ", " + arg + ", " + mStepPause + "]"; 
	}
}
