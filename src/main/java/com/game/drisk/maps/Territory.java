/*
 * Holds one territory's game state (owner, troops, pending troop change, capital flag, custom
 * colors) next to a replay copy of its owner and troops, plus its geometry: center, padded bounds
 * and areas. Board-facing getters switch to the replay values while GameActivity reports a replay
 * is active. Mutators that take a record argument add an Event to the current replay turn unless
 * the value is unchanged. Adjacency and continent border paths come from comparing this
 * territory's areas with another's.
 */
package com.game.drisk.maps;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.replay.Event;

import java.util.ArrayList;

public class Territory implements Comparable<Territory>
{
	private Rect bounds;
	private boolean capital = false;
	public final int id;
	public final int index;
	private Continent continent;
	private int troops;
	private int replayTroops; // Replay only; negative marks a capital
	private int troopsIn; // Pending troop change, applied by commitTroops
	private Player owner;
	private Player replayOwner;
	private int customColor1;
	private int customColor2;
	
	private Point center;
	private Area[] areas;
	
	// Defaults, used internally
	private static final int TERRITORY_BOUNDS_PAD = 16;
	
	/**
	 * Custom colors of -1 mean none is set; center, areas and bounds stay null until their setters
	 * run, and the geometry methods need them.
	 */
	public Territory (int id, int index, Continent continent)
	{
		this.id = id;
		this.index = index;
		this.continent = continent;
		troopsIn = 0;
		customColor1 = -1;
		customColor2 = -1;
	}
	
	public int getId ()
	{
		return id;
	}
	
	public void setCapital (boolean b)
	{
		capital = b;
	}
	
	/**
	 * In replay, a capital is encoded as negative replayTroops.
	 */
	public boolean isCapital (boolean forBoard)
	{
		if (forBoard && GameActivity.isReplayActive ()) {
			return (replayTroops < 0);
		} else
			return capital;
	}
	
	public void setReplayTroops (int troops)
	{
		replayTroops = troops;
	}
	
	public void setReplayOwner (Player player)
	{
		replayOwner = player;
	}
	
	public Continent getContinent ()
	{
		return continent;
	}
	
	/**
	 * Returns the magnitude, so replayTroops of -4 shows 4 troops on a capital.
	 */
	public int getTroops (boolean forBoard)
	{
		if (forBoard && GameActivity.isReplayActive ())
		{
			if (replayTroops < 0)
				return replayTroops * -1;
			else
				return replayTroops;
		} else
			return troops;
	}
	
	/**
	 * If record is 0, no event is added; if it is 1, the event flag is true; any other nonzero
	 * value gives false. An unchanged amount forces record to 0.
	 */
	public void setTroops (int amount, int record)
	{
		if (troops == amount)
			record = 0;
		
		troops = amount;
		
		if (record != 0)
			Game.getReplay ().getCurrentTurn ().addEvent (
				new Event (Event.TYPE_CHANGE_TROOPS, index, troops, record == 1));
	}
	
	public void addTroopsIn (int amount)
	{
		troopsIn += amount;
	}
	
	/**
	 * Reports 0 during replay, while getTroopsOut and getTroopsApplied still use the raw value.
	 */
	public int getTroopsIn()
	{
		return GameActivity.isReplayActive () ? 0 : troopsIn;
	}
	
	public int getTroopsOut() {
		return troopsIn * -1;
	}
	
	public int getTroopsApplied() {
		return troops + troopsIn;
	}
	
	public void clearTroopsIn()
	{
		troopsIn = 0;
	}
	
	/**
	 * Applies and clears the pending change with a floor of 1: troops 3 with troopsIn -5 gives -2,
	 * which is raised to 1, and the event is recorded because 1 differs from 3.
	 */
	public void commitTroops (int record)
	{
		int oldTroops = troops;
		troops += troopsIn;
		troopsIn = 0;
		if (troops < 1)
			troops = 1;
		
		if (troops == oldTroops)
			record = 0;
		
		if (record != 0)
			Game.getReplay ().getCurrentTurn ().addEvent (new Event (Event.TYPE_CHANGE_TROOPS, index, troops, record == 1));
	}
	
	/**
	 * Same record rule as setTroops, with the event carrying the new owner's id.
	 */
	public void setOwner (Player player, int record)
	{
		if (player == owner)
			record = 0;
		
		owner = player;
		
		if (record != 0)
			Game.getReplay ().getCurrentTurn ().addEvent (new Event (Event.TYPE_CHANGE_OWNER, index, owner.getId (), record == 1));
	}
	
	public Point getCenter ()
	{
		return center;
	}
	
	public void setCenter (Point center)
	{
		this.center = center;
	}
	
	public void loadCenterInto (Point save)
	{
		loadCenterInto (save, 1f);
	}
	
	/**
	 * Truncates after scaling: center (101,55) with multiply 0.5 gives (50,27).
	 */
	public void loadCenterInto (Point save, float multiply)
	{
		save.x = (int) (center.x * multiply);
		save.y = (int) (center.y * multiply);
	}
	
	public Rect getBounds ()
	{
		return bounds;
	}
	
	/**
	 * Keeps the Rect it is given and pads it in place by 16 dip on every side, so a second call
	 * pads again.
	 */
	public void setBounds (Rect bounds)
	{
		this.bounds = bounds;
		this.bounds.left -= DipActivity.dip (TERRITORY_BOUNDS_PAD);
		this.bounds.top -= DipActivity.dip (TERRITORY_BOUNDS_PAD);
		this.bounds.right += DipActivity.dip (TERRITORY_BOUNDS_PAD);
		this.bounds.bottom += DipActivity.dip (TERRITORY_BOUNDS_PAD);
	}
	
	public void setCustomColors (int color1, int color2)
	{
		customColor1 = color1;
		customColor2 = color2;
	}
	
	public int getTrueColor ()
	{
		return getOwner (true).getColor ();
	}
	
	public int getTrueColor2 ()
	{
		return getOwner (true).getColor2 ();
	}
	
	public int getColor ()
	{
		// Priority: the replay owner's color, then the custom color, then the owner's color.
		return GameActivity.isReplayActive () ? replayOwner.getColor () : ((customColor1 != -1) ? customColor1 : getTrueColor ());
	}
	
	public int getColor2 ()
	{
		return GameActivity.isReplayActive () ? replayOwner.getColor2 () : ((customColor2 != -1) ? customColor2 : getTrueColor2 ());
	}
	
	public Player getOwner (boolean forBoard) {
		// Falls back to owner when no replay owner has been set.
		return forBoard && replayOwner != null && GameActivity.isReplayActive () ? replayOwner : owner;
	}
	
	public Area[] getAreas ()
	{
		return areas;
	}
	
	public void setAreas (Area[] areas)
	{
		this.areas = areas;
	}
	
	public boolean borders (Area other)
	{
		for (int i = 0; i < areas.length; i++)
			if (areas[i].borders (other))
				return true;
		return false;
	}
	
	/**
	 * True if any of t's areas borders any area of this territory.
	 */
	public boolean borders (Territory t)
	{
		for (int i = 0; i < areas.length; i++)
			if (t.borders (areas[i]))
				return true;
		return false;
	}
	
	public String tState ()
	{
		// Joins color, troops and troopsIn as decimal strings with no separator.
		return new String (getColor () + "" + troops + troopsIn);
	}
	
	@Override
	public String toString ()
	{
		return new String ("Territory[id: " + id
			+ ", owner: " + ((owner != null) ? owner.getId () : null) 
			+ ", troops: " + troops
			+ ((troopsIn > 0) ? ("+" + troopsIn) : "")
			+ ", cont: " + continent + " ]");
	}
	
	public boolean ownedBy (int player, boolean forBoard)
	{
		return getOwner (forBoard).getId () == player;
	}
	
	public boolean ownedBy (Player player, boolean forBoard)
	{
		return ownedBy (player.getId (), forBoard);
	}
	
	/**
	 * Float products are truncated back to int: 75 * 1.5 gives 112.
	 */
	public void scaleTo (float sizeScale)
	{
		center.x *= sizeScale;
		center.y *= sizeScale;
		for (Area a : areas)
			a.scaleTo (sizeScale);
		bounds.left *= sizeScale;
		bounds.top *= sizeScale;
		bounds.right *= sizeScale;
		bounds.bottom *= sizeScale;
	}
	
	public void offsetX (int offset)
	{
		center.x += offset;
		for (Area a : areas)
			a.offsetX (offset);
		bounds.offset (offset, 0);
	}
	
	public ArrayList<Path> getContinentPaths (Area other)
	{
		ArrayList<Path> paths = new ArrayList<Path>();
		
		for (int i = 0; i < areas.length; i++)
		{
			Path p = areas[i].getBorderPath (other);
			if (p != null)
				paths.add (p);
		}
		
		return paths;
	}
	
	/**
	 * For each of this territory's areas, gathers t2's border paths against that area.
	 */
	public Path[] getContinentPaths (Territory t2)
	{
		ArrayList<Path> paths = new ArrayList<Path>();
		
		for (int i = 0; i < areas.length; i++)
			paths.addAll (t2.getContinentPaths (areas[i]));
		
		return paths.toArray (new Path[paths.size ()]);
	}
	
	public boolean equals (Territory t)
	{
		return (t.id == id);
	}
	
	@Override
	public int compareTo (Territory t)
	{
		// Orders by descending id: this id 2 against t id 5 returns 1, so the higher id sorts
		// first.
		return (t.id == id) ? 0 : ((t.id > id) ? 1 : -1);
	}
	
	public void destroy ()
	{
		continent = null;
		owner = null;
		replayOwner = null;
		if (areas != null)
			for (Area a : areas)
				a.destroy ();
		areas = null;
	}
}
