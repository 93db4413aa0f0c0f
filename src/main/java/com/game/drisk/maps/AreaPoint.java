/*
 * A Point that also records whether the position is mountain terrain, fixed at construction.
 */
package com.game.drisk.maps;

import android.graphics.Point;

public class AreaPoint extends Point {
    private boolean mountain;

    public AreaPoint(int x, int y, boolean mountain) {
        super(x, y);
        this.mountain = mountain;
    }

    public boolean isMountain() {
        return this.mountain;
    }
}
