package com.game.drisk.maps;

import android.graphics.Path;
import android.graphics.Point;

public class Area {
    private Territory territory;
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

    public boolean borders(Area a2) {
        boolean borders = false;
        int i = 0;
        while (true) {
            if (i >= this.verts.length) {
                break;
            } else if (!this.verts[i].isMountain() && a2.hasVert(this.verts[i], false)) {
                int x = (i + 1) % this.verts.length;
                if (!this.verts[x].isMountain() && a2.hasVert(this.verts[x], false)) {
                    borders = true;
                    break;
                }
            }
            i++;
        }
        return borders;
    }

    public boolean hasVert(Point p2, boolean noMountain) {
        boolean has = false;
        int i = 0;
        while (true) {
            if (i >= this.verts.length) {
                break;
            } else if ((!this.verts[i].isMountain() || noMountain) && p2.equals(this.verts[i])) {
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
            Point p2 = verts[i];
            p2.x = (int) (p2.x * factor);
            p2.y = (int) (p2.y * factor);
        }
    }

    public void offsetX(int x) {
        AreaPoint[] verts = this.verts;
        int length = verts.length;
        for (int i = 0; i < length; i++) {
            Point p2 = verts[i];
            p2.x += x;
        }
    }

    public Path getBorderPath(Area a2) {
        Path p2 = new Path();
        int last = -2;
        int i = 0;
        while (i <= this.verts.length) {
            int x = i % this.verts.length;
            if (a2.hasVert(this.verts[x], true)) {
                if (last == x - 1 || last == this.verts.length - 1) {
                    p2.lineTo(this.verts[x].x, this.verts[x].y);
                } else {
                    p2.moveTo(this.verts[x].x, this.verts[x].y);
                }
                last = x;
            }
            i++;
        }
        if (p2.isEmpty()) {
            p2 = null;
        }
        return p2;
    }

    public void destroy() {
        this.territory = null;
        this.verts = null;
    }
}
