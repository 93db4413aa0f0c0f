/*
 * Records a game as turn snapshots and plays them back, using one index for the turn being
 * recorded or shown. ReplayAnimator drives playback on its own thread through stepForward, which
 * pulls each turn's events in order and moves on once a turn is complete. The action methods jump,
 * rewind or cancel by moving that index.
 */
package com.game.drisk.replay;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.SettingsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Replay {
	private final ArrayList<Turn> mTurns;
	private ReplayAnimator mAnimator;
	/**
	 * Index into mTurns. It is -1 until a turn is added or the index is set, and equals the list
	 * size once playback is past the end, which isActive reads as finished.
	 */
	private int mPlaybackCurrent;
	
	public Replay(){
		mPlaybackCurrent = -1; //Marks this replay as not loaded
		mTurns = new ArrayList<Turn>();
	}
	
	public void clearOld(){
		// The current turn is taken before the list is cleared, so it survives as the only entry
		// at index 0.
		Turn current = getCurrentTurn();
		mTurns.clear();
		mPlaybackCurrent = 0;
		mTurns.add(current);
	}
	public void onPause(){
		if(mAnimator != null)
			mAnimator.stop();
	}
	
	public void setPlaybackCurrent(int current){
		mPlaybackCurrent = current;
	}
	
	public void setAnimator(ReplayAnimator animator){
		mAnimator = animator;
	}
	public ReplayAnimator getAnimator(){
		return mAnimator;
	}
	
	public ArrayList<Turn> getTurns(){
		return mTurns;
	}
	
	public void addTurn(Game game){
		mTurns.add(new Turn(game));
		// Starting from -1, the first call sets the index to 0, so while recording the index
		// tracks the newest turn.
		mPlaybackCurrent++;
	}
	public Turn getCurrentTurn(){
		// An index equal to the size, as after actionCancel, falls back to the last turn: with 3
		// turns, index 3 reads turn 2.
		int turn = mPlaybackCurrent == mTurns.size() && mTurns.size() > 0 ? mPlaybackCurrent - 1 : mPlaybackCurrent;
		return mTurns.get(turn);
	}
	
	public static boolean recordWithdrawn(){
		return SettingsManager.multiDropBehavior() == SettingsManager.DROP_AI_TAKEOVER || SettingsManager.multiDropBehavior() == SettingsManager.DROP_SKIP;
	}
	
	public int getMaxTurnCount(){
		return mTurns.get(mTurns.size() - 1).turnCount;
	}
	public int getMinTurnCount(){
		return mTurns.get(0).turnCount;
	}
	public Turn getTurn(int count){
		for(Turn t : mTurns){
			if(t.turnCount == count)
				return t;
		}
		return null;
	}
	
	public void writeReplay(DataOutputStream dos) throws IOException {
		// The last turn is left out of both the count and the loop, so a list of 4 turns writes 3.
		dos.writeInt(mTurns.size() - 1);
		for(int i = 0; i < mTurns.size() - 1; i++){
			Log.v("drisk-r", "writeTurn : " + String.valueOf(mTurns.get(i)));
			mTurns.get(i).writeTurn(dos);
		}
	}
	
	public void readReplay(DataInputStream dis) throws IOException{
		int turns = dis.readInt();
		
		for(int i = 0; i < turns; i++){
			mTurns.add(Turn.createFromStream(dis));
		}
	}
	
	public boolean isReady(){
		return mTurns.size() != 0 && mPlaybackCurrent > -1;
	}
	
	public boolean isActive(){
		return mPlaybackCurrent < mTurns.size();
	}
	
	public boolean actionCancel() {
		mPlaybackCurrent = mTurns.size();
		return true;
	}
	public boolean actionForward() {
		if(mPlaybackCurrent < mTurns.size()){
			getCurrentTurn().end();
			mPlaybackCurrent++;
		}
		return true;
	}
	public boolean actionBack() {
		if(mPlaybackCurrent > 0)
			mPlaybackCurrent--;
		getCurrentTurn().reset(); //stepForward for this turn starts from the beginning of the events list
		return true;
	}
	public void actionPlay() {
		Log.v("drisk-r", "start replay " + mPlaybackCurrent);
		mAnimator.start();
	}
	public void actionPause(){
		mAnimator.stop();
	}
	public void actionRestart() {
		for(Turn t : mTurns)
			t.reset();
		mPlaybackCurrent = 0;
		actionPlay();
	}
	
	public Event stepForward(){
		Event event = null;
		// A complete turn yields null and advances instead, which the animator treats as a pause
		// point.
		if(getCurrentTurn().isComplete()){
			actionForward();
		} else {
			event = getCurrentTurn().stepForward();
		}
		return event;
	}
	
	@Override
	public String toString(){
		return "Replay ["+ mPlaybackCurrent + " of " + mTurns.size() + " turns]"; 
	}
}
