/*
 * Holds one turn's snapshot (turn number, current player, per-territory owner and troop arrays)
 * together with the ordered events played during it. A cursor over the events lets playback step,
 * reset or skip to the end, and the turn writes and reads itself in a fixed binary layout.
 */
package com.game.drisk.replay;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Turn {
	public final short turnCount;
	public byte playerID;
	public final byte ownerMap[];
	public final short troopMap[];
	private final ArrayList<Event> mEvents;
	/**
	 * Count of events already played; it equals the event list size when the turn is complete.
	 */
	private int mCurrentEvent = 0;

	public Turn(Game game){
		this((short) game.getTurnCount(), 
			 (byte) game.getCurrentPlayer().getId(),
			 MultiUtil.arrayIntToByteCast(game.getMap().getOwnershipMap()),
			 MultiUtil.arrayIntToShortCast(game.getMap().flipIfCapital(game.getMap().getTroopMap())));
		Log.v("drisk-r", "new turn [" + game.getTurnCount() + "] = " + game.getCurrentPlayer());
	}
	
	public Turn(short turnCount, byte playerID, byte ownermap[], short troopmap[]){
		this.turnCount = turnCount;
		this.playerID = playerID;
		this.ownerMap = ownermap;
		this.troopMap = troopmap;
		
		mEvents = new ArrayList<Event>();
		Log.v("drisk-r", "create " + toString());
	}
	
	public void changePlayer(byte pid){
		playerID = pid;
	}
	
	public ArrayList<Event> getEvents(){
		return mEvents;
	}
	public void addEvent(Event event){
		mEvents.add(event);
	}
	
	/**
	 * Sets the last event to step pause.
	 */
	public void markPauseLast(){
		if(mEvents.size() != 0)
			mEvents.get(mEvents.size() - 1).setStepPause(true);
	}
	
	public void reset(){
		mCurrentEvent = 0;
	}
	/**
	 * Marks all events as complete - used for actionForward()
	 */
	public void end(){
		mCurrentEvent = mEvents.size();
	}
	
	public Event stepForward(){
		mCurrentEvent++;
		// Returns the event the cursor just moved past: from 0 it returns event 0 and leaves the
		// cursor at 1.
		return mCurrentEvent == 0 ? null : mEvents.get(mCurrentEvent - 1);
	}
	/**
	 * @return true if all events are complete
	 */
	public boolean isComplete(){
		return mCurrentEvent == mEvents.size();
	}
	public boolean hasPreviousEvent(){
		return mEvents.size() != 0 && mCurrentEvent > 0;
	}
	
	
	public void writeTurn(DataOutputStream dos) throws IOException {
		// Layout: short turn number, byte player, byte map length, owner bytes, troop array bytes,
		// short event count, then for each event a byte type, byte target, short argument and
		// pause flag.
		dos.writeShort(turnCount);
		dos.writeByte(playerID);
		dos.writeByte(ownerMap.length);
		dos.write(ownerMap);
		dos.write(MultiUtil.arrayShortToByte(troopMap));
		dos.writeShort(mEvents.size());
		for(Event event : mEvents){
			dos.writeByte(event.type);
			dos.writeByte(event.target);
			dos.writeShort(event.arg);
			dos.writeBoolean(event.getStepPause());
		}
	}
	
	public static Turn createFromStream(DataInputStream dis) throws IOException {
		short turnCount = dis.readShort();
		byte playerID = dis.readByte();
		// The length is read unsigned, so map sizes run from 0 to 255, and the troop array is
		// sized to match the owner array.
		int mapLength = dis.readUnsignedByte();
		
		byte[] ownermap = new byte[mapLength];
		dis.readFully(ownermap);
		
		short[] troopmap = GameState.readShortArray(dis, new short[mapLength]);
		
		Turn turn = new Turn(turnCount, playerID, ownermap, troopmap);
		turn.readEvents(dis);
		return turn;
	}
	
	private void readEvents(DataInputStream dis) throws IOException{
		int numEvents = dis.readShort();
		for(int i = 0; i < numEvents; i++)
			mEvents.add(new Event(dis.readByte(), dis.readUnsignedByte(), dis.readShort(), dis.readBoolean()));
	}
	
	@Override
	public String toString(){
		return "Replay Turn[" + turnCount + "] with " + mEvents.size() + " events"; 
	}
}
