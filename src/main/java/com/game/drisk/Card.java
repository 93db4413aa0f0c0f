/*
 * Holds a card's integer type and draws random types, returning TYPE_2 under the fixed card style
 * and otherwise a random basic type from the game's shared random source.
 */
package com.game.drisk;

/**
 * A single card
 *
 */
public class Card {
    public static final int TYPE_1 = 0;
    public static final int TYPE_2 = 1;
    public static final int TYPE_3 = 2;
    public static final int TYPE_ONEEACH = 3;
    public static final int TYPE_NONE = -1;
    
    public static final int[] CARDSET_VALUES = {4, 6, 8, 10};
    
    public final int type;
    
    public Card(int type){
        this.type = type;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("Card[");
        sb.append("type:").append(type);
        sb.append("]");
        return sb.toString();
    }

    public static int randomType(){
        if(SettingsManager.cardStyle() == SettingsManager.CARD_STYLE_FIXED){ // everythings TYPE_2
            return TYPE_2;
        }
        // nextInt(3) yields 0 to 2, which matches TYPE_1 to TYPE_3, so it never returns
        // TYPE_ONEEACH or TYPE_NONE.
        return Game.getRandom().nextInt(3);
    }


}
