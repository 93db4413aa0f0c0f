/*
 * Stores a territory's outline as a ring of vertices, where the last vertex joins back to the
 * first. It tells whether two outlines share an edge and builds a drawable path along the vertices
 * they share. Vertex flags from isMountain stop mountain vertices from counting toward an edge.
 * setVerts must run before any vertex method, since they all read the array. scaleTo and offsetX
 * change the stored points in place.
 */
package com.game.drisk.maps;

import android.graphics.Path;
import android.graphics.Point;

public class Area {
    private Territory territory;
    /**
     * Read as a closed polygon: index i connects to (i + 1) % length.
     */
    private AreaPoint[] verts;

    public Area(Territory territory) {
        this.territory = territory;
    }

    public Territory getTerritory() {
        return this.territory;
    }

    public int getColor() {
        return this.territory.getColor();
    }

    public int getColor2() {
        return this.territory.getColor2();
    }

    public Point[] getVerts() {
        return this.verts;
    }

    public void setVerts(AreaPoint[] verts) {
        this.verts = verts;
    }

    /**
     * True only when some consecutive pair of this area's vertices, including the last-to-first
     * pair, are both non-mountain and both appear as non-mountain vertices of other. A single
     * shared corner is not enough.
     */
    public boolean borders(Area other) {
        boolean borders = false;
        int i = 0;
        while (true) {
            if (i >= this.verts.length) {
                break;
            } else if (!this.verts[i].isMountain() && other.hasVert(this.verts[i], false)) {
                int x = (i + 1) % this.verts.length;
                if (!this.verts[x].isMountain() && other.hasVert(this.verts[x], false)) {
                    borders = true;
                    break;
                }
            }
            i++;
        }
        return borders;
    }

    /**
     * With noMountain false, only this area's non-mountain vertices can match. With true, every
     * vertex can match. Matching uses Point.equals, so it compares coordinates.
     */
    public boolean hasVert(Point point, boolean noMountain) {
        boolean has = false;
        int i = 0;
        while (true) {
            if (i >= this.verts.length) {
                break;
            } else if ((!this.verts[i].isMountain() || noMountain) && point.equals(this.verts[i])) {
                has = true;
                break;
            } else {
                i++;
            }
        }
        return has;
    }

    public void scaleTo(float factor) {
        AreaPoint[] verts = this.verts;
        int length = verts.length;
        for (int i = 0; i < length; i++) {
            Point vert = verts[i];
            // The int cast truncates toward zero, so repeated scaling can drift by a pixel.
            vert.x = (int) (vert.x * factor);
            vert.y = (int) (vert.y * factor);
        }
    }

    public void offsetX(int x) {
        AreaPoint[] verts = this.verts;
        int length = verts.length;
        for (int i = 0; i < length; i++) {
            Point vert = verts[i];
            vert.x += x;
        }
    }

    /**
     * Runs to i == length so the first vertex is checked again and the edge from last to first can
     * be drawn. Example: with five vertices of which other has 3, 4 and 0, the path moves to v0,
     * moves to v3, lines to v4, then lines to v0.
     */
    public Path getBorderPath(Area other) {
        Path path = new Path();
        // -2 can never equal x - 1, so the first shared vertex always starts with moveTo.
        int last = -2;
        int i = 0;
        while (i <= this.verts.length) {
            int x = i % this.verts.length;
            if (other.hasVert(this.verts[x], true)) {
                if (last == x - 1 || last == this.verts.length - 1) {
                    path.lineTo(this.verts[x].x, this.verts[x].y);
                } else {
                    path.moveTo(this.verts[x].x, this.verts[x].y);
                }
                last = x;
            }
            i++;
        }
        // Returns null rather than an empty path.
        if (path.isEmpty()) {
            path = null;
        }
        return path;
    }

    public void destroy() {
        this.territory = null;
        this.verts = null;
    }
}
