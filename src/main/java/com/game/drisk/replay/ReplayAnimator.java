/*
 * Runs replay playback on a background thread, stepping the replay and handing each event to the
 * replay bar until the replay ends or is stopped.
 */
package com.game.drisk.replay;

import android.util.Log;

import com.game.drisk.SettingsManager;
import com.game.drisk.ui2.ReplayBar;

public class ReplayAnimator {
	private final Replay mReplay;
	private final ReplayBar mReplayBar;
	private Updater mUpdater;
	private Thread mThread;
	
	public ReplayAnimator(Replay replay, ReplayBar replayBar){
		mReplay = replay;
		mReplayBar = replayBar;
	}
	
	public boolean isRunning(){
		return mUpdater.isAlive();
	}
	
	public void start(){
		// Stopping first ends any earlier updater, so only the newest thread steps the shared
		// replay.
		stop();
		mUpdater = new Updater();
		mThread = new Thread(mUpdater);
		
		mThread.start();
		Log.v("drisk-r", "replay start() " + mUpdater);
	}
	
	public void stop(){
		Log.v("drisk-r", "replay stop() : " + mUpdater);
		if(mUpdater != null){
			mThread.interrupt();
			mUpdater.kill();
		}
	}
	
	private class Updater implements Runnable{
		private boolean mAlive;
		
		@Override
		public void run() {
			Log.v("drisk-r", "replay Updater running");
			mAlive = true;
			
			while(mReplay.isActive() && mAlive) {
				Event event = mReplay.stepForward();
				mReplayBar.updateReplay(event);
				// A null event marks a turn boundary. It and pause-flagged events hold for 300 ms
				// in fast-forward or 1000 ms otherwise, and then highlights are cleared.
				if(event == null || event.getStepPause()){
					try {
						Thread.sleep(SettingsManager.fastForwardReplay() ? 300 : 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					mReplayBar.clearHighlights();
				}
			}
			mAlive = false;
			Log.v("drisk-r", "replay Updater done");
		}
		
		public boolean isAlive(){
			return mAlive;
		}
		
		public void kill(){
			mAlive = false;
		}
	}
}
