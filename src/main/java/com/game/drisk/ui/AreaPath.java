/*
 * Builds a closed polygon Path from an Area's vertices and pairs it with its owning Territory. It
 * keeps separate normal and replay highlight flags. isHighlighted reads whichever flag matches
 * whether a replay is active.
 */
package com.game.drisk.ui;

import android.graphics.Path;
import android.graphics.Point;

import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Area;
import com.game.drisk.maps.Territory;

public class AreaPath extends Path {

	private final Area area;
	private final Territory owner;
	private boolean highlighted;
	private boolean replayHighlighted;

	public AreaPath(Area area, Territory owner) {
		super();
		
		this.area = area;
		this.owner = owner;
		this.highlighted = false;
		this.replayHighlighted = false;
		buildPath();
	}
	
	public Point getFirst() {
		return this.area.getVerts()[0];
	}
	
	public void buildPath() {
		// Clearing first lets buildPath be called again without adding a second outline to the old
		// one.
		this.reset();
		// At least one vertex is needed, as element 0 is read unchecked.
		Point[] areaVerts = this.area.getVerts();
		setLastPoint(areaVerts[0].x, areaVerts[0].y);
		// The loop starts at index 0, repeating the starting point as a zero-length first segment
		// before close joins the last vertex back.
		for (int i = 0; i < areaVerts.length; i++) {
			lineTo(areaVerts[i].x, areaVerts[i].y);
		}
		close();
	}
	
	public int getColor() {
		return this.area.getColor();
	}
	
	public int getColor2() {
		return this.area.getColor2();
	}

	public Territory getOwner() {
		return owner;
	}

	public Area getArea() {
		return area;
	}
	
	public boolean isHighlighted() {
		return GameActivity.isReplayActive() ? replayHighlighted : highlighted;
	}
	
	public void setHighlighted(boolean pHighlighted) {
		this.highlighted = pHighlighted;
	}
	
	public void setReplayHighlighted(boolean pReplayHighlighted) {
		this.replayHighlighted = pReplayHighlighted;
	}
}
