/*
 * Keeps per-game counters for up to six players, five counters each, indexed by player id and a
 * Protocol stat key. Game events feed it through onReinforce, onAttacked and onConquer. These
 * update the counters and, in single-player games, also raise the lifetime totals kept by
 * SettingsManager. The counters survive activity recreation through onSaveInstanceState and
 * onCreate, and sendStats writes them to a stream in sparse form. wipe resets them for reuse.
 */
package com.game.drisk;

import android.os.Bundle;
import android.util.Log;

import com.game.drisk.maps.Territory;
import com.game.drisk.multi.Protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class StatsTracker {

    private static final String STATS_KEY_PLAYER0 = "game_stats_player0";
    private static final String STATS_KEY_PLAYER1 = "game_stats_player1";
    private static final String STATS_KEY_PLAYER2 = "game_stats_player2";
    private static final String STATS_KEY_PLAYER3 = "game_stats_player3";
    private static final String STATS_KEY_PLAYER4 = "game_stats_player4";
    private static final String STATS_KEY_PLAYER5 = "game_stats_player5";

    private final boolean multiplayer;
    /**
     * Holds stats[player][key]. Player ids must be 0 to 5 and keys 0 to 4, so the placeholder id 6
     * has no row, which is why the attack and conquer handlers skip it.
     */
    private int[][] stats;

    public StatsTracker(boolean multiplayer) {
        this.multiplayer = multiplayer;
        stats = new int[6][5];
    }

    public void wipe() {
        for (int i = 0; i < stats.length; i++) {
            Arrays.fill(stats[i], 0);
        }
    }

    public void setStat(Player player, int key, int value) {
        setStat(player.getId(), key, value);
    }

    public void setStat(int player, int key, int value) {
        stats[player][key] = value;
    }

    public void addToStat(Player player, int key, int amount) {
        addToStat(player.getId(), key, amount);
    }

    /**
     * Adds through getStat and setStat, so a negative amount lowers the counter.
     */
    public void addToStat(int player, int key, int amount) {
        setStat(player, key, getStat(player, key) + amount);
    }

    public int getStat(Player player, int key) {
        return getStat(player.getId(), key);
    }

    public int getStat(int player, int key) {
        return stats[player][key];
    }

    /**
     * Returns the live row, not a copy; writes to it change the tracker and any bundle saved
     * later.
     */
    public int[] getPlayerStats(int player) {
        return stats[player];
    }

    /**
     * Uses the same non-zero test as sendStats, so the count written there matches the number of
     * triples that follow.
     */
    public int getNonZeroCount() {
        int count = 0;
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < stats[i].length; j++) {
                if (stats[i][j] != 0) {
                    count++;
                }
            }
        }

        return count;
    }

    public void onReinforce(Territory t, int troopsMove) {
        onReinforce(t.getOwner(false), troopsMove);
    }

    /**
     * Unlike the attack and conquer handlers, this one does not skip the placeholder player, so it
     * must be given a real player.
     */
    public void onReinforce(Player player, int troopsMove) {
        addToStat(player, Protocol.STAT_B_TROOP_RECRUIT, troopsMove);
        if (!multiplayer) {
            SettingsManager.incrementLocalStat(player.isAI() ? "ai_troops_recruited" :
                                                                "player_troops_recruited",
                                                troopsMove);
        }
    }

    /**
     * Losses are the difference between the troops the territories hold when this runs and the
     * passed attack and defend values, with one attacker troop excluded. An attacker holding 6
     * with attack 3 loses 2, and a defender holding 4 with defend 1 loses 3. Each side's kills are
     * the other side's losses.
     */
    public void onAttacked(Territory attacker, Territory defender, int attack, int defend) {
        int attackLoss = (attacker.getTroops(false) - 1) - attack;
        int defendLoss = defender.getTroops(false) - defend;

        addToStat(attacker.getOwner(false), Protocol.STAT_B_TROOP_LOSE, attackLoss);
        addToStat(attacker.getOwner(false), Protocol.STAT_B_TROOP_KILL, defendLoss);

        if (!multiplayer) {
            SettingsManager.incrementLocalStat(attacker.getOwner(false).isAI() ? "ai_troops_lost" :
                                                                                    "player_troops_lost",
                                                                                attackLoss);
            SettingsManager.incrementLocalStat(attacker.getOwner(false).isAI() ? "ai_troops_killed" :
                                                                            "player_troops_killed",
                                                                          defendLoss);
        }

        // For unowned territory only the attacker is counted, because the placeholder id has no
        // row.
        if (defender.getOwner(false).getId() != Player.PLAYER_NOPLAYER) {
            addToStat(defender.getOwner(false), Protocol.STAT_B_TROOP_LOSE, defendLoss);
            addToStat(defender.getOwner(false), Protocol.STAT_B_TROOP_KILL, attackLoss);

            if (!multiplayer) {
                SettingsManager.incrementLocalStat(defender.getOwner(false).isAI() ? "ai_troops_lost" :
                                                                                        "player_troops_lost",
                                                                                    defendLoss);
                SettingsManager.incrementLocalStat(defender.getOwner(false).isAI() ? "ai_troops_killed" :
                                                                                "player_troops_killed",
                                                                              attackLoss);
            }
        }
    }

    /**
     * The winner always gains a conquest; the loser records a loss only if it is a real player.
     */
    public void onConquer(Player winner, Player loser) {
        addToStat(winner, Protocol.STAT_B_TERRITORY_CONQUER, 1);
        if (!multiplayer) {
            SettingsManager.incrementLocalStat(winner.isAI() ? "ai_territory_conquered" :
                                                                "player_territory_conquered",
                                                1);
        }

        if (loser.getId() != Player.PLAYER_NOPLAYER) {
            addToStat(loser, Protocol.STAT_B_TERRITORY_LOSE, 1);
            if (!multiplayer) {
                SettingsManager.incrementLocalStat(loser.isAI() ? "ai_territory_lost" :
                    "player_territory_lost", 1);
            }
        }
    }

    /**
     * Writes a count, then one (player, key, value) int triple for each non-zero cell in row
     * order. With only stats[1][2] = 5 it writes 1, 1, 2, 5.
     */
    public void sendStats(DataOutputStream dos) throws IOException {
        dos.writeInt(getNonZeroCount());
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < stats[i].length; j++) {
                if (stats[i][j] != 0) {
                    dos.writeInt(i);
                    dos.writeInt(j);
                    dos.writeInt(stats[i][j]);
                }
            }
        }
    }

    /**
     * Restores only when player 0's key exists, and each row is replaced by the bundle's array
     * rather than copied into.
     */
    public void onCreate(Bundle instance) {
        if (instance != null && instance.containsKey(STATS_KEY_PLAYER0)) {
            stats[0] = instance.getIntArray(STATS_KEY_PLAYER0);
            stats[1] = instance.getIntArray(STATS_KEY_PLAYER1);
            stats[2] = instance.getIntArray(STATS_KEY_PLAYER2);
            stats[3] = instance.getIntArray(STATS_KEY_PLAYER3);
            stats[4] = instance.getIntArray(STATS_KEY_PLAYER4);
            stats[5] = instance.getIntArray(STATS_KEY_PLAYER5);
        }
    }

    /**
     * Writes all six rows under the fixed keys that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle instance) {
        Log.v("drisk", toString());
        instance.putIntArray(STATS_KEY_PLAYER0, stats[0]);
        instance.putIntArray(STATS_KEY_PLAYER1, stats[1]);
        instance.putIntArray(STATS_KEY_PLAYER2, stats[2]);
        instance.putIntArray(STATS_KEY_PLAYER3, stats[3]);
        instance.putIntArray(STATS_KEY_PLAYER4, stats[4]);
        instance.putIntArray(STATS_KEY_PLAYER5, stats[5]);
    }

    @Override
    public String toString() {
        // Shows only player 0's row.
        return "Stats[p0: " + Arrays.toString(stats[0]) + "]";
    }

}
