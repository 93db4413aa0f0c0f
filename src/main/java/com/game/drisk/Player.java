/*
 * Holds one participant's state: a fixed id that indexes the colour and shape tables, a human or
 * AI type, a hand of cards and a per-turn conquest flag. Cards come in through addCard,
 * addCardsFrom or restoreCards. They leave through redeemCards, which picks a set in the same
 * priority order that getTypeRedeemable reports. The hand turns into a delimited string with
 * getCardMap and back into cards with restoreCards. After destroy the hand is gone, so no card
 * method may be called again.
 */
package com.game.drisk;

import android.graphics.Color;
import android.util.Log;

import com.game.drisk.ai.AI;

import java.util.ArrayList;

public class Player {

    public static final int PLAYER_IN = 0;
    public static final int PLAYER_OUT = 1;
    public static final int PLAYER_AI = 2;
    public static final int PLAYER_AI2 = 3;
    /**
     * Used as an id, not a type: isNoPlayer and the constructor compare it against id.
     */
    public static final int PLAYER_NOPLAYER = 6;

    /**
     * Indexed by id, so getColor works for ids 0 to 9; COLORS2 holds a darker companion for each
     * entry at the same index.
     */
    public static final int[] COLORS = { Color.RED, Color.BLUE, Color.rgb(0, 192, 0), Color.YELLOW,
                                         Color.rgb(0, 246, 255), Color.rgb(127, 0, 177), Color.rgb(170, 170, 170),
                                         Color.rgb(255, 136, 0), Color.rgb(255, 0, 221),
                                         Color.rgb(187, 255, 0) };

    public static final int[] COLORS2 = { Color.rgb(128, 0, 0), Color.rgb(0, 0, 128),
                    Color.rgb(0, 96, 0), Color.rgb(128, 128, 0), Color.rgb(0, 124, 128),
                    Color.rgb(63, 0, 88), Color.rgb(85, 85, 85), Color.rgb(128, 68, 0),
                    Color.rgb(128, 0, 110), Color.rgb(94, 128, 0) };

    /**
     * Indexed by id like COLORS but has only seven entries, so getShapeIndex needs an id from 0 to
     * 6.
     */
    public static final int[] SHAPES = { 6, 5, 4, 1, 2, 3, 0 };

    private static final String CARD_MAP_DELIM = ":";

    private ArrayList<Card> cards;
    private final int id;
    private boolean conqueredTerritory;
    private int playerType;
    private boolean aiType1;
    private final int randomAiStyle;

    public Player(int id, int playerType) {
        aiType1 = true;
        // PLAYER_AI2 is folded into PLAYER_AI with aiType1 cleared, so isAI is true for both and
        // isAIType1 tells them apart.
        if (playerType == PLAYER_AI2) {
            playerType = PLAYER_AI;
            aiType1 = false;
        }

        this.id = id;
        this.playerType = playerType;
        this.cards = new ArrayList<Card>();
        this.conqueredTerritory = false;
        // Picks a random style index below AI.THRESHOLD_MODIFIERS.length; only the placeholder id
        // gets the fixed balanced style, and it draws no random number.
        randomAiStyle = id != PLAYER_NOPLAYER ? Game.getRandom().nextInt(AI.THRESHOLD_MODIFIERS.length) : SettingsManager.AI_STYLE_BALANCED;
    }

    /**
     * Has the same outcome as constructing the player with PLAYER_AI2.
     */
    public void convertToAI() {
        playerType = Player.PLAYER_AI;
        aiType1 = false;
    }

    public boolean isAIType1() {
        return aiType1;
    }

    public int aiStyle() {
        return randomAiStyle;
    }

    /**
     * Halves the HSV value channel while keeping hue and saturation, which darkens the colour.
     */
    public static int calculateColor2(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] /= 2;
        return Color.HSVToColor(hsv);
    }

    public int numCards() {
        return cards.size();
    }

    /**
     * Returns the live list, so callers that modify it change this hand.
     */
    public ArrayList<Card> getCards() {
        return cards;
    }

    /**
     * Writes each card type followed by the delimiter, so types 2, 0, 0 give "2:0:0:" and an empty
     * hand gives an empty string.
     */
    public String getCardMap() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cards.size(); i++) {
            sb.append(cards.get(i).type);
            sb.append(CARD_MAP_DELIM);
        }

        return sb.toString();
    }

    public int getColor() {
        return COLORS[id];
    }

    public int getColor2() {
        return COLORS2[id];
    }

    public static int getColor(int id) {
        return COLORS[id];
    }

    public int getShapeIndex() {
        return SHAPES[id];
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return "Player[id:" + id + "]";
    }

    public void addCard(Card card) {
        cards.add(card);
    }

    /**
     * The loser's list is emptied after being appended, so each card ends up in exactly one hand.
     */
    public void addCardsFrom(Player loser) {
        cards.addAll(loser.getCards());
        loser.getCards().clear();
    }

    /**
     * Uses the same order as getTypeRedeemable: a mixed set first, then three of type 2, then 1,
     * then 0. Keep the two in step, or the set removed will differ from the set reported. Does
     * nothing when no set exists.
     */
    public void redeemCards() {
        Log.v("drisk", "--cards");

        if (hasOneEach()) {
            removeOneEach();
        } else if (hasSet(2)) {
            removeSet(2);
        } else if (hasSet(1)) {
            removeSet(1);
        } else if (hasSet(0)) {
            removeSet(0);
        }
    }

    /**
     * Removes the first card of each type, so at most three cards go. i is stepped back after a
     * removal because the next card shifts into slot i. With types 1,1,0,2,0 the hand keeps 1,0.
     * Types must be 0 to 2, or the remCount index throws.
     */
    public void removeOneEach() {
        Log.v("drisk", "removeOneEach");
        int[] remCount = { 0, 0, 0 };

        for (int i = 0; i < cards.size(); i++) {
            int type = cards.get(i).type;

            if (remCount[type] == 0) {
                Log.v("drisk", "removeOneEach type = " + type);
                cards.remove(i);
                remCount[type] = 1;
                i--;
            }
        }
    }

    /**
     * Removes up to three cards of the given type in list order. The break skips the i-- because
     * the loop ends there anyway. If fewer cards match, fewer are removed.
     */
    public void removeSet(int type) {
        Log.v("drisk", "remSet type = " + type);

        int remCount = 0;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).type == type) {
                remCount++;
                cards.remove(i);

                if (remCount == 3) {
                    break;
                }
                i--;
            }
        }
    }

    public boolean canRedeem() {
        return getTypeRedeemable() != Card.TYPE_NONE;
    }

    public int getTypeRedeemable() {
        int type = Card.TYPE_NONE;
        if (hasOneEach()) {
            type = Card.TYPE_ONEEACH;
        } else if (hasSet(2)) {
            type = 2;
        } else if (hasSet(1)) {
            type = 1;
        } else if (hasSet(0)) {
            type = 0;
        }

        return type;
    }

    /**
     * Counts every card by type, so any type outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public boolean hasOneEach() {
        int[] cardCounts = { 0, 0, 0 };

        for (int i = 0; i < cards.size(); i++) {
            cardCounts[cards.get(i).type]++;
        }

        return (cardCounts[0] > 0 && cardCounts[1] > 0 && cardCounts[2] > 0);
    }

    /**
     * True with three or more cards of the type.
     */
    public boolean hasSet(int type) {
        return getCardCount(type) > 2;
    }

    /**
     * A type of -1 counts the whole hand.
     */
    public int getCardCount(int type) {
        if (type == -1) {
            return cards.size();
        }

        int count = 0;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).type == type) {
                count++;
            }
        }

        return count;
    }

    public void setConqueredTerritory(boolean conqueredTerritory) {
        this.conqueredTerritory = conqueredTerritory;
    }

    public boolean hasConqueredTerritory() {
        return conqueredTerritory;
    }

    public void printCards() {
        ArrayList<Card> cards = getCards();
        for (int i = 0; i < cards.size(); i++) {
            Log.v("drisk", "card(" + id + ") -> " + cards.get(i).toString());
        }
    }

    /**
     * Reverses getCardMap. The local array shadows the cards field, hence this.cards for the list.
     * Empty pieces are skipped, so an empty map yields an empty hand. A non-numeric piece throws
     * NumberFormatException after the hand has already been cleared.
     */
    public void restoreCards(String cardMap) {
        cards.clear();

        String[] cards = cardMap.split(CARD_MAP_DELIM);
        for (int i = 0; i < cards.length; i++) {
            if (!cards[i].equals("")) {
                this.cards.add(new Card(Integer.parseInt(cards[i])));
            }
        }
    }

    public boolean isAI() {
        return playerType == PLAYER_AI;
    }

    /**
     * Leaves cards null, so any later card call throws NullPointerException.
     */
    public void destroy() {
        cards.clear();
        cards = null;
    }

    public boolean isNoPlayer() {
        return id == PLAYER_NOPLAYER;
    }
}
