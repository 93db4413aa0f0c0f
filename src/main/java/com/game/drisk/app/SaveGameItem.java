/*
 * Pairs a loaded save with its file. The list row shows the file name without its save extension,
 * followed by the map.
 */
package com.game.drisk.app;

import com.game.drisk.SaveGame;

import java.io.File;

public class SaveGameItem {
	private final SaveGame saveGame;
	private final File saveFile;

	public SaveGameItem(SaveGame saveGame, File saveFile) {
		this.saveGame = saveGame;
		this.saveFile = saveFile;
	}

	public String getName() {
		String name = saveFile.getName();
		// The file name must end with SAVE_FILE_EXT, because this strips that many characters from
		// the end.
		return name.substring(0, name.length() - GameActivity.SAVE_FILE_EXT.length());
	}

	public File getSaveFile() {
		return saveFile;
	}

	// shown in the save list row
	@Override
	public String toString() {
		return getName() + " (" + saveGame.getMap() + ")";
	}
}
