/*
 * Snapshot of a game in progress that moves between an Android Bundle and a file in external
 * storage. populateBundle fills a Bundle from the live Game, and the constructor copies that
 * Bundle's keys into fields. toFile serialises the resulting object with Java serialization, and
 * fromFile reads it back so that loadBundle can put the same keys into a new Bundle. All four use
 * the same nine key names, so a key added in one place must be added in the other three.
 */
package com.game.drisk;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class SaveGame implements Serializable {
    /**
     * Kept fixed so files written earlier still deserialize; changing it, or renaming or retyping
     * fields, makes existing save files unreadable.
     */
    private static final long serialVersionUID = 4529543118538528438L;

    private String map_name;
    private int[] map_ownership;
    private int[] map_troops;
    private int[] map_players;
    private String[] map_cards;
    private int turn;
    private int stage;
    private int available_troops;
    private int card_set;

    /**
     * Missing int keys read as 0, and missing array or string keys read as null, as Bundle returns
     * them.
     */
    public SaveGame(Bundle instance) {
        map_name = instance.getString("map_name");
        map_ownership = instance.getIntArray("map_ownership");
        map_troops = instance.getIntArray("map_troops");
        map_players = instance.getIntArray("map_players");
        map_cards = instance.getStringArray("map_cards");
        turn = instance.getInt("turn");
        stage = instance.getInt("stage");
        available_troops = instance.getInt("available_troops");
        card_set = instance.getInt("card_set");
    }

    public void loadBundle(Bundle instance) {
        instance.putString("map_name", map_name);
        instance.putIntArray("map_ownership", map_ownership);
        instance.putIntArray("map_troops", map_troops);
        instance.putIntArray("map_players", map_players);
        instance.putStringArray("map_cards", map_cards);
        instance.putInt("turn", turn);
        instance.putInt("stage", stage);
        instance.putInt("available_troops", available_troops);
        instance.putInt("card_set", card_set);
    }

    /**
     * Troop counts are passed through the map's flipIfCapital before being stored, unlike the
     * other arrays, which are stored as the map returns them.
     */
    public static void populateBundle(Bundle instance, Game game, String mapFile, int[] playerMap) {
        instance.putString("map_name", mapFile);
        instance.putIntArray("map_ownership", game.getMap().getOwnershipMap());
        instance.putIntArray("map_troops", game.getMap().flipIfCapital(game.getMap().getTroopMap()));
        instance.putIntArray("map_players", playerMap);
        instance.putStringArray("map_cards", game.getMap().getCardMap());
        instance.putInt("turn", game.getTurn());
        instance.putInt("stage", game.getStage());
        instance.putInt("available_troops", game.getWorkingTroops());
        instance.putInt("card_set", game.getCardSet());
    }

    public static SaveGame fromFile(String absoluteFile) throws IOException, ClassNotFoundException {
        // Reading and writing both need external storage mounted; otherwise IOException is thrown
        // before the file is touched.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("media unavailable");
        }

        File saveFile = new File(absoluteFile);

        try (InputStream inStream = new FileInputStream(saveFile)) {
            ObjectInput input = new ObjectInputStream (new BufferedInputStream(inStream)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(SaveGame.class.getName()) && !name.equals(String.class.getName())
                            && !name.equals(int[].class.getName()) && !name.equals(String[].class.getName())) {
                        throw new InvalidClassException(name, "unexpected class in save file");
                    }
                    return super.resolveClass(desc);
                }
            };

            // The cast throws ClassCastException if the top object is one of the other allowed
            // types. The object stream is closed here, and the file stream again by the try block.
            SaveGame saveGame = (SaveGame) input.readObject();
            input.close();

            return saveGame;
        }
    }

    public static void toFile(String absoluteFile, Bundle saveBundle) throws IOException {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("media unavailable");
        }

        File saveFile = new File(absoluteFile);
        Log.v("drisk", saveFile.getPath() + " , " + saveFile.getName() + " , " + saveFile.getParent());
        Log.v("drisk", absoluteFile);

        // The return value is ignored; FileOutputStream creates or truncates the file either way.
        saveFile.createNewFile();

        SaveGame saveGame = new SaveGame(saveBundle);
        OutputStream outStream = new FileOutputStream(saveFile);

        // On a write failure the file stream is closed and the partial file deleted before
        // rethrowing, so no truncated save is left behind.
        try {
            ObjectOutput output = new ObjectOutputStream(new BufferedOutputStream(outStream));

            output.writeObject(saveGame);
            output.close();
        } catch (IOException e) {
            outStream.close();
            saveFile.delete();
            throw e;
        }
    }

    public String toString() {
        return "SaveGame[turn:" + turn + ", stage:" + stage + "]";
    }

    public int[] getPlayerMap() {
        return map_players;
    }

    public String getMap() {
        return map_name;
    }
}
