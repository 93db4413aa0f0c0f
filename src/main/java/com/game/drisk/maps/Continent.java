/*
 * Groups territories under an id, name and bonus and answers ownership questions about them for a
 * Player. It reports troop totals, how many territories a player owns, whether a capital is
 * present and whether one owner holds every territory, plus the average of the territory centers.
 * Every query reads the territory array, so setTerritories must be called first; until then the
 * queries throw NullPointerException. destroy tears down each territory and drops the array, after
 * which the queries fail the same way.
 */
package com.game.drisk.maps;

import android.graphics.Point;

import com.game.drisk.Player;

public class Continent {
    private final int bonus;
    private final int id;
    private final String name;
    private Territory[] territories;

    public Continent(int id, String name, int bonus) {
        this.id = id;
        this.name = name;
        this.bonus = bonus;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getTerritoryCount() {
        return this.territories.length;
    }

    public Territory[] getTerritories() {
        return this.territories;
    }

    public void setTerritories(Territory[] territories) {
        this.territories = territories;
    }

    /**
     * Linear search by the territory's id field; returns null when no territory matches.
     */
    public Territory getTerritory(int id) {
        Territory found = null;
        Territory[] territories = this.territories;
        int length = territories.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            Territory t = territories[i];
            if (t.id != id) {
                i++;
            } else {
                found = t;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the first territory, in array order, whose owner is not this exact player object;
     * null if the player owns them all.
     */
    public Territory getNotOurTerritory(Player player) {
        Territory found = null;
        Territory[] territories = this.territories;
        int length = territories.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            Territory t = territories[i];
            if (t.getOwner(false) == player) {
                i++;
            } else {
                found = t;
                break;
            }
        }
        return found;
    }

    /**
     * Equality uses only the id, so two continents with the same id but different names are equal.
     */
    @Override
    public boolean equals(Object c) {
        return (c instanceof Continent) && this.id == ((Continent) c).getId();
    }

    @Override
    public String toString() {
        return "Continent[" + this.id + ", name:" + this.name + "]";
    }

    public int getBonus() {
        return this.bonus;
    }

    /**
     * With enemy false this sums the player's troops. With enemy true it sums every territory the
     * player does not own, including any with no owner.
     */
    public int troopCount(Player player, boolean enemy) {
        int count = 0;
        Territory[] territories = this.territories;
        int length = territories.length;
        for (int i = 0; i < length; i++) {
            Territory t = territories[i];
            if (t.ownedBy(player, false) == (!enemy)) {
                count += t.getTroops(false);
            }
        }
        return count;
    }

    public int controlCount(Player player) {
        int count = 0;
        Territory[] territories = this.territories;
        int length = territories.length;
        for (int i = 0; i < length; i++) {
            Territory t = territories[i];
            if (t.ownedBy(player, false)) {
                count++;
            }
        }
        return count;
    }

    /**
     * With a null player, any capital counts. Otherwise the capital must be owned by that player.
     */
    public boolean containsCapital(Player player) {
        boolean contains = false;
        Territory[] territories = this.territories;
        int length = territories.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            Territory t = territories[i];
            if (!t.isCapital(false) || (player != null && !t.ownedBy(player, false))) {
                i++;
            } else {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Takes the first territory's owner as the candidate. A null owner makes the result false
     * through the null check in the overload.
     */
    public boolean totalControl(boolean replay) {
        return totalControl(this.territories[0].getOwner(replay), replay);
    }

    /**
     * Ownership is compared by player id. The loop stops at the first territory the player does
     * not own. An empty territory array yields true.
     */
    public boolean totalControl(Player player, boolean replay) {
        boolean control = false;
        if (player != null) {
            int id = player.getId();
            int i = 0;
            while (true) {
                if (i >= this.territories.length) {
                    control = true;
                    break;
                } else if (!this.territories[i].ownedBy(id, replay)) {
                    control = false;
                    break;
                } else {
                    i++;
                }
            }
        }
        return control;
    }

    /**
     * Integer average of the territory centers, truncated. Example: centers (10, 20) and (15, 25)
     * give (12, 22). An empty array divides by zero and throws ArithmeticException.
     */
    public void loadCenter(Point p) {
        p.set(0, 0);
        Territory[] territories = this.territories;
        int length = territories.length;
        for (int i = 0; i < length; i++) {
            Territory t = territories[i];
            p.offset(t.getCenter().x, t.getCenter().y);
        }
        p.x /= this.territories.length;
        p.y /= this.territories.length;
    }

    /**
     * Destroys every territory before dropping the array.
     */
    public void destroy() {
        Territory[] territories = this.territories;
        int length = territories.length;
        for (int i = 0; i < length; i++) {
            Territory t = territories[i];
            t.destroy();
        }
        this.territories = null;
    }
}
