/*
 * Represents an undirected connection between two territories, always kept with the smaller id
 * first so that either argument order gives the same link. Ordering, equality and hashing use only
 * that id pair, so links can be sorted or looked up without the territory objects. After
 * setParameters attaches the territories, calculateDistance caches the center distances from
 * DrawingUtil. wrappedX and wrappedY read those cached values. An optional control point is scaled
 * and shifted together with the map.
 */
package com.game.drisk.maps;

import android.graphics.Point;

import com.game.drisk.Player;
import com.game.drisk.ui.DrawingUtil;

public class Link implements Comparable<Link> {
    /**
     * Sentinel for xCtrl meaning the link has no control point; yCtrl is then ignored.
     */
    public static final int NO_CONTROL = Integer.MIN_VALUE;
    private int distanceX;
    private int distanceY;
    private int id1;
    private int id2;
    private int index;
    private Territory territory1;
    private Territory territory2;
    private boolean visible;
    private Point control;

    /**
     * Leaves the ids at 0 and the territories null until setParameters is called.
     */
    public Link() {
        this.visible = false;
    }

    public Link(int idA, int idB, int xCtrl, int yCtrl) {
        if (idA < idB) {
            this.id1 = idA;
            this.id2 = idB;
        } else {
            this.id1 = idB;
            this.id2 = idA;
        }
        if (xCtrl == NO_CONTROL) {
            this.control = null;
        } else {
            this.control = new Point(xCtrl, yCtrl);
        }
    }

    /**
     * Assumes a control point exists; check hasControl first, or this throws NullPointerException.
     * The int cast truncates.
     */
    public void scaleTo(float factor) {
        this.control.x = (int) (this.control.x * factor);
        this.control.y = (int) (this.control.y * factor);
    }

    public void offsetX(int x) {
        this.control.x += x;
    }

    public boolean hasControl() {
        return this.control != null;
    }

    public Point getControl() {
        return this.control;
    }

    @Override
    public int compareTo(Link l) {
        if (this.id1 >= l.id1) {
            return this.id1 > l.id1 ? 1 : this.id2 >= l.id2 ? this.id2 > l.id2 ? 1 : 0 : -1;
        }
        return -1;
    }

    /**
     * Needs both territories set through setParameters, and must be called again if their centers
     * change.
     */
    public void calculateDistance() {
        this.distanceX = DrawingUtil.distance(this.territory1.getCenter().x, this.territory2.getCenter().x);
        this.distanceY = DrawingUtil.distance(this.territory1.getCenter().y, this.territory2.getCenter().y);
    }

    /**
     * Accepts the ids in either order, because the stored pair is normalized.
     */
    public boolean equals(int idA, int idB) {
        return (this.id1 == idA && this.id2 == idB) || (this.id1 == idB && this.id2 == idA);
    }

    @Override
    public boolean equals(Object l) {
        return (l instanceof Link) && this.id1 == ((Link) l).id1 && this.id2 == ((Link) l).id2;
    }

    @Override
    public int hashCode() {
        // Example: ids 2 and 5 give 2*7123 + 5*5323 = 40861.
        return (this.id1 * 7123) + (this.id2 * 5323);
    }

    @Override
    public String toString() {
        return "Link[" + this.id1 + "," + this.id2 + "]";
    }

    public boolean wrappedX(int mapWidth) {
        return DrawingUtil.mapWrap(getDistanceX(), mapWidth);
    }

    public boolean wrappedY(int mapHeight) {
        return DrawingUtil.mapWrap(getDistanceY(), mapHeight);
    }

    public int getDistanceX() {
        return this.distanceX;
    }

    public int getDistanceY() {
        return this.distanceY;
    }

    public Territory getT1() {
        return this.territory1;
    }

    public Territory getT2() {
        return this.territory2;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public int getId1() {
        return this.id1;
    }

    public int getId2() {
        return this.id2;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Sorts the two territories by id, so territory1 always holds the smaller id and stays in step
     * with id1.
     */
    public void setParameters(Territory t1, Territory t2, boolean visible) {
        if (t1.id < t2.id) {
            setTerritories(t1, t2);
        } else {
            setTerritories(t2, t1);
        }
        this.visible = visible;
    }

    private void setTerritories(Territory t1, Territory t2) {
        this.id1 = t1.id;
        this.id2 = t2.id;
        this.territory1 = t1;
        this.territory2 = t2;
    }

    /**
     * Matches by reference; returns null when t is neither end.
     */
    public Territory getOther(Territory t) {
        return this.territory1 == t ? this.territory2 : this.territory2 == t ? this.territory1 : null;
    }

    public boolean hasTerritory(Territory t) {
        return this.territory1 == t || this.territory2 == t;
    }

    /**
     * Checks territory1 first; if the player owns both ends, territory1 is returned.
     */
    public Territory getOwn(Player p) {
        return this.territory1.ownedBy(p, false) ? this.territory1 : this.territory2.ownedBy(p, false) ? this.territory2 : null;
    }

    /**
     * Destroys both attached territories, not just the link's references to them.
     */
    public void destroy() {
        this.territory1.destroy();
        this.territory1 = null;
        this.territory2.destroy();
        this.territory2 = null;
    }
}
