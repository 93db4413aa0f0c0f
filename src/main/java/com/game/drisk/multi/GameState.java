package com.game.drisk.multi;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Account;
import com.game.drisk.app.GameActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class GameState {
	/**
	 * Invitation status values
	 */
	public static final int GAME_INVITE_UNREAD = 0, GAME_INVITE_READ = 1;
	/**
	 * Sort categories based on the current user's state in the game
	 */
	public static final int GAME_SORT_TURN = 0, GAME_SORT_TURN_NO_LIMIT = 1,
			GAME_SORT_DEPLOY = 2, GAME_SORT_RUNNING = 3,
			GAME_SORT_RUNNING_NO_LIMIT = 4, GAME_SORT_DONE = 5;
	
	private int gameID, updated, serverUpdated, creatorID, sourceID,
			chatServerUpdated, gameSort;
	private short turnCount, cardSet;
	private String password, map;
	private byte turn, stage, numTerritories, mode, dropBehavior, randomStart,
			skipMax, initialDeployment, cardRedemption, combatResolution,
			fogOfWar, supplyLines;
	private int transTerrCurrent, transTerrTarget, transTerrLast,
			transAvailable, transWithheld;
	private int turnTime;
	private boolean hasConquered;
	private int[] players;
	private byte[] playerStatus, playerSkips, cards, ownerMap;
	private String[] playerNames;
	private short[] troopMap;
	private ArrayList<String> workingNames;
	
	private int driskID;
	private String sourceName;

	public GameState(int driskID) {
		this.driskID = driskID;
		this.updated = -1;
		this.sourceID = -1;
		this.gameSort = GAME_SORT_RUNNING;
	}

	public GameState(int driskID, int gameID) {
		this(driskID);
		this.gameID = gameID;
	}

	public void lobbyCreated(int gameID, int updated) {
		this.gameID = gameID;
		this.updated = updated;
	}

	public void setServerUpdated(int serverUpdated) {
		this.serverUpdated = serverUpdated;
	}

	public int getServerUpdated() {
		return serverUpdated;
	}

	public boolean gameExists() {
		return updated != -1;
	}

	public void newLobby(Account multiAccount, String map) {
		this.map = map;
		this.turn = Protocol.GAME_TURN_LOBBY;
		this.turnCount = 0;
		this.players = new int[6];
		this.playerNames = new String[1];

		Log.v("drisk-m", "new lobby account: " + multiAccount);

		this.creatorID = multiAccount.getID();
		Arrays.fill(players, Protocol.PLAYER_SLOT_OPEN);
		players[0] = multiAccount.getID();
		playerNames[0] = multiAccount.getUsername();
		fillWorkingNames();
		// No password for new lobby
		SettingsManager.clearLobbyPassword();
		grabLobbySettings();

		this.gameSort = GAME_SORT_RUNNING;
	}

	public void commitWorkingNames() {
		ArrayList<String> newNames = new ArrayList<String>(6);
		for (String name : workingNames) {
			if (name != null) newNames.add(name);
		}
		playerNames = newNames.toArray(new String[newNames.size()]);
	}

	private void fillWorkingNames() {
		workingNames = new ArrayList<String>(6);
		int nameIndex = 0;
		for (int i = 0; i < players.length; i++) {
			workingNames.add(MultiUtil.isUser(players[i]) ? playerNames[nameIndex++]
					: null);
		}
	}

	public void clearWorkingName(int slot) {
		workingNames.set(slot, null);
	}

	public void restoreWorkingName(int slot) {
		workingNames.set(slot, getLoadedPlayerName(slot));
	}

	public void setWorkingName(int slot, String displayName) {
		workingNames.set(slot, displayName);
	}

	public void moveWorkingName(int oldSlot, int newSlot) {
		String temp = workingNames.get(oldSlot);
		workingNames.set(oldSlot, null);
		workingNames.set(newSlot, temp);
	}

	public void grabLobbySettings() {
		password = SettingsManager.lobbyPassword();
		mode = (byte) SettingsManager.lobbyGameMode();
		turnTime = SettingsManager.lobbyTurnTime();
		dropBehavior = (byte) SettingsManager.lobbyDropBehavior();
		skipMax = (byte) SettingsManager.lobbySkipMax();
		initialDeployment = (byte) SettingsManager.lobbyDeploymentMethod();
		cardRedemption = (byte) SettingsManager.lobbyCardStyle();
		combatResolution = (byte) SettingsManager.lobbyCombatResolution();
		fogOfWar = (byte) (SettingsManager.lobbyFogOfWar() ? 1 : 0);
		supplyLines = (byte) (SettingsManager.lobbySupplyLines() ? 1 : 0);
		randomStart = (byte) (SettingsManager.lobbyRandomStart() ? 1 : 0);
	}

	public void readLobbyFromBundle(Bundle bundle) {
		this.turn = Protocol.GAME_TURN_LOBBY;
		this.turnCount = 0;

		this.gameID = bundle.getInt("_id");
		this.map = bundle.getString("map");
		this.creatorID = bundle.getInt("creatorID");
		this.players = bundle.getIntArray("players");
		this.playerNames = bundle.getStringArray("playerNames");

		fillWorkingNames();
	}

	public void saveLobbyToBundle(Bundle bundle) {
		bundle.putInt("_id", getGameID());
		bundle.putString("map", getMap());
		bundle.putInt("creatorID", getCreatorID());
		bundle.putIntArray("players", getPlayers());
		bundle.putStringArray("playerNames", getPlayerNames());
	}

	public void buildState(GameActivity gameActivity, int gameID) {
		Game game = gameActivity.getGame();

		this.gameID = gameID;

		this.map = SettingsManager.multiMapFile();

		this.turn = (byte) game.getTurn();
		this.turnCount = (short) game.getTurnCount();
		this.stage = (byte) game.getStage();
		this.cardSet = (short) game.getCardSet();
		this.numTerritories = (byte) game.getMap().getCountTerritories();
		this.players = game.flipMultiIfOut(gameActivity.getMultiMap(),
				gameActivity.getPlayerStatus());
		this.playerNames = gameActivity.getPlayerNames();
		this.playerStatus = gameActivity.getPlayerStatus();

		this.cards = buildCards(players, game.getMap().getPlayers());
		Log.v("drisk", "buildCards -> " + Arrays.toString(cards));
		this.ownerMap = MultiUtil.arrayIntToByteCast(game.getMap()
				.getOwnershipMap());
		this.troopMap = MultiUtil.arrayIntToShortCast(game.getMap()
				.flipIfCapital(game.getMap().getTroopMap()));

		// Settings
		this.mode = (byte) SettingsManager.multiGameMode();
		this.turnTime = SettingsManager.multiTurnTime();
	}

	public void updateSort() {
		gameSort = calculateSort(players, !isPassworded(), getTurn(), driskID,
				getTurnTime() == 0);
	}

	private int calculateSort(int[] players, boolean requireFull, int turn,
			int driskID, boolean noLimit) {
		// Deploy of current user
		if (turn == Protocol.GAME_TURN_LOBBY && MultiUtil.canDeploy(players, requireFull)
				&& ownedBy(driskID))
			return GAME_SORT_DEPLOY;
		// Dead current user or game done
		if (turn != Protocol.GAME_TURN_LOBBY
				&& (ListViewGame.isDead(driskID, players) || MultiUtil
						.isGameOver(players))) return GAME_SORT_DONE;
		// Current user turn
		if (turn != Protocol.GAME_TURN_LOBBY && MultiUtil.isTurn(players, turn, driskID))
			return noLimit ? GAME_SORT_TURN_NO_LIMIT : GAME_SORT_TURN;
		return noLimit ? GAME_SORT_RUNNING_NO_LIMIT : GAME_SORT_RUNNING;
	}

	public void sendState(DataOutputStream dos, int driskID) throws IOException {
		dos.writeInt(Protocol.TYPE_POST_GAME);
		ConnectionBase.sendVersion(dos);

		dos.writeInt(gameID);
		dos.writeInt(driskID);
		dos.writeByte(turn);
		dos.writeShort(turnCount);
		dos.writeByte(stage);
		dos.writeShort(cardSet);
		dos.writeByte(numTerritories);

		dos.write(MultiUtil.arrayIntToByte(players));
		dos.write(playerStatus);

		dos.write(cards);
		dos.write(ownerMap);
		dos.write(MultiUtil.arrayShortToByte(troopMap));
	}

	public void sendLobby(DataOutputStream dos) throws IOException {
		dos.writeInt(Protocol.TYPE_POST_LOBBY);
		ConnectionBase.sendVersion(dos);

		dos.writeInt(gameID);
		dos.writeInt(driskID);

		dos.write(MultiUtil.arrayIntToByte(players));

		sendSettings(dos);
	}

	public void sendSettings(DataOutputStream dos) throws IOException {
		MultiUtil.writeLine(dos, map);
		MultiUtil.writeLine(dos, password);
		dos.writeByte(mode);
		dos.writeInt(turnTime);
		dos.writeByte(dropBehavior);
		dos.writeByte(skipMax);
		dos.writeByte(initialDeployment);
		dos.writeByte(cardRedemption);
		dos.writeByte(combatResolution);
		dos.writeByte(fogOfWar);
		dos.writeByte(supplyLines);
		dos.writeByte(randomStart);
	}

	private byte[] buildCards(int[] players, Player[] gamePlayers) {
		// Initialize field
		Log.v("drisk", Arrays.toString(gamePlayers));
		byte cards[] = new byte[players.length * 3];

		// Cycle through mapping to gamePlayers
		int p = 0;
		for (int i = 0; i < players.length; i++) {
			if (Math.abs(players[i]) != Protocol.PLAYER_SLOT_AI
					&& !MultiUtil.isUser(players[i])) {
				// No player
				addToCards(cards, i, (byte) 0, (byte) 0, (byte) 0);
				continue;
			}

			addToCards(cards, i, (byte) gamePlayers[p].getCardCount(0),
					(byte) gamePlayers[p].getCardCount(1),
					(byte) gamePlayers[p].getCardCount(2));
			p++;
		}
		return cards;
	}

	private void addToCards(byte[] cards, int offset, byte cards1, byte cards2,
			byte cards3) {
		cards[offset * 3 + 0] = cards1;
		cards[offset * 3 + 1] = cards2;
		cards[offset * 3 + 2] = cards3;
	}

	public void readState(DataInputStream dis) throws IOException {
		gameID = dis.readInt();

		int updated = dis.readInt();
		int serverTime = dis.readInt();
		setServerUpdated(updated);
		// Adjust for skew
		this.updated = MultiUtil.updatedAdjust(updated, serverTime);

		chatServerUpdated = dis.readInt();

		readTurnState(dis);
		readArrays(dis);
		readSettings(dis);
		processTurn();

		updateSort();
	}

	public void readQuickState(DataInputStream dis) throws IOException {
		gameID = dis.readInt();

		Log.v("drisk-m", "readQuickState (" + gameID + ")");

		int updated = dis.readInt();
		int serverTime = dis.readInt();
		setServerUpdated(updated);
		// Adjust for skew
		this.updated = MultiUtil.updatedAdjust(updated, serverTime);

		chatServerUpdated = dis.readInt();

		turn = dis.readByte();
		turnCount = dis.readShort();
		stage = dis.readByte();
		readSettings(dis);
		readPlayers(dis);
		fillWorkingNames();
		processTurn();

		updateSort();
	}

	public void readNoGame(DataInputStream dis) throws IOException {
		gameID = dis.readInt();
	}

	private String[] readPlayerNames(DataInputStream dis) throws IOException {
		return dis.readLine().split("\u0000");
	}

	private void processTurn() throws IOException {
		if (turn == Protocol.GAME_TURN_COMPLETE) {
			// Game just finished
			turn = (byte) MultiUtil.getPlayerTurn(players,
					MultiUtil.getWinnerIndex(players));
		}
	}

	/** READ TURN/GAME STATE */

	private void readTurnState(DataInputStream dis) throws IOException {
		turn = dis.readByte();
		turnCount = dis.readShort();
		stage = dis.readByte();
		cardSet = dis.readShort();
	}

	private void readArrays(DataInputStream dis) throws IOException {
		numTerritories = dis.readByte();
		readPlayers(dis);

		cards = new byte[18];
		dis.readFully(cards);

		ownerMap = new byte[numTerritories];
		dis.readFully(ownerMap);

		troopMap = readShortArray(dis, new short[numTerritories]);
	}

	public void readSettings(DataInputStream dis) throws IOException {
		map = MultiUtil.readLine(dis);
		password = MultiUtil.readLine(dis);
		mode = dis.readByte();
		turnTime = dis.readInt();
		dropBehavior = dis.readByte();
		skipMax = dis.readByte();
		initialDeployment = dis.readByte();
		cardRedemption = dis.readByte();
		combatResolution = dis.readByte();
		fogOfWar = dis.readByte();
		supplyLines = dis.readByte();
		randomStart = dis.readByte();
	}

	public void readPlayers(DataInputStream dis) throws IOException {
		creatorID = dis.readInt();

		players = readIntArray(dis, new int[6]);
		Log.v("drisk-m", "players: " + Arrays.toString(players));
		playerNames = readPlayerNames(dis);
		Log.v("drisk-m", "names: " + Arrays.toString(playerNames));

		fillWorkingNames();

		playerStatus = new byte[playerNames.length];
		dis.readFully(playerStatus);

		playerSkips = new byte[playerNames.length];
		dis.readFully(playerSkips);
	}

	/** Utility methods */

	private int[] readIntArray(DataInputStream dis, int[] data)
			throws IOException {
		for (int i = 0; i < data.length; i++) {
			data[i] = dis.readInt();
		}
		return data;
	}

	static public short[] readShortArray(DataInputStream dis, short[] data)
			throws IOException {
		for (int i = 0; i < data.length; i++) {
			data[i] = dis.readShort();
		}
		return data;
	}

	@Override
	public String toString() {
		return "GameState[gameID: " + gameID + ", updated: " + updated
				+ ", turn: " + turn + "]";
	}

	public int getGameID() {
		return gameID;
	}

	public String getPassword() {
		return password;
	}

	public boolean isPassworded() {
		return password != null && !password.equals("");
	}

	public int getUpdated() {
		return updated;
	}

	public int getChatServerUpdated() {
		return chatServerUpdated;
	}

	public byte getTurn() {
		return turn;
	}

	public short getTurnCount() {
		return turnCount;
	}

	public void setTurn(byte turn) {
		this.turn = turn;
	}

	public void setTurnCount(short turnCount) {
		this.turnCount = turnCount;
	}

	public int getStage() {
		return stage;
	}

	public void setStage(int stage) {
		this.stage = (byte) stage;
	}

	public short getCardSet() {
		return cardSet;
	}

	public void setCardSet(short cardSet) {
		this.cardSet = cardSet;
	}

	public byte getNumTerritories() {
		return numTerritories;
	}

	public int getCreatorID() {
		return creatorID;
	}

	public String getCreatorName() {
		return MultiUtil.getPlayerName(players, creatorID, workingNames);
	}

	public int[] getPlayers() {
		return players;
	}

	public String[] getPlayerNames() {
		return playerNames;
	}

	public byte[] getPlayerStatus() {
		return playerStatus;
	}

	public byte[] getPlayerSkips() {
		return playerSkips;
	}

	public byte[] getCards() {
		return cards;
	}

	public void setCards(byte[] cards) {
		this.cards = cards;
	}

	public byte[] getOwnerMap() {
		return ownerMap;
	}

	public void setOwnerMap(byte[] ownerMap) {
		this.ownerMap = ownerMap;
	}

	public short[] getTroopMap() {
		return troopMap;
	}

	public void setTroopMap(short[] troopMap) {
		this.troopMap = troopMap;
	}

	public String getMap() {
		return map;
	}

	public byte getMode() {
		return mode;
	}

	public int getTurnTime() {
		return turnTime;
	}

	public byte getDropBehavior() {
		return dropBehavior;
	}

	public byte getSkipMax() {
		return skipMax;
	}

	public byte getInitialDeployment() {
		return initialDeployment;
	}

	public byte getCardRedemption() {
		return cardRedemption;
	}

	public byte getCombatResolution() {
		return combatResolution;
	}

	public byte getFogOfWar() {
		return fogOfWar;
	}

	public byte getSupplyLines() {
		return supplyLines;
	}

	public byte getRandomStart() {
		return randomStart;
	}

	public void setMap(String map) {
		this.map = map;
	}

	public String getPlayerName(int playerNumber) {
		return workingNames.get(playerNumber);
	}

	public int getPlayerID(int playerNumber) {
		return players[playerNumber];
	}

	public String getLoadedPlayerName(int playerNumber) {
		return MultiUtil.getPlayerName(players, players[playerNumber],
				playerNames);
	}

	public void setPlayer(int playerNumber, int playerState) {
		Log.v("drisk-m", "set player [" + playerNumber + "] -> " + playerState);

		players[playerNumber] = playerState;
	}

	public boolean canDeploy() {
		return MultiUtil.canDeploy(players, !isPassworded());
	}

	public boolean hasPlayerSlot() {
		return MultiUtil.hasPlayerSlot(players);
	}

	static public int playersContains(int[] players, int player) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == player) return i;
		}
		return -1;
	}

	static public boolean playersFull(int[] players) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == Protocol.PLAYER_SLOT_OPEN) return false;
		}
		return true;
	}

	public boolean ownedBy(int driskID) {
		return creatorID == driskID;
	}

	public void absolutePlayers() {
		for (int i = 0; i < players.length; i++) {
			players[i] = Math.abs(players[i]);
		}
	}

	public void setUpdated(int updated) {
		this.updated = updated;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCurrentTerritory(int territoryIndex) {
		transTerrCurrent = territoryIndex;
	}

	public int getCurrentTerritory() {
		return transTerrCurrent;
	}

	public void setTargetTerritory(int territoryIndex) {
		transTerrTarget = territoryIndex;
	}

	public int getTargetTerritory() {
		return transTerrTarget;
	}

	public void setLastTerritory(int territoryIndex) {
		transTerrLast = territoryIndex;
	}

	public int getLastTerritory() {
		return transTerrLast;
	}

	public void setAvailableTroops(int troops) {
		transAvailable = troops;
	}

	public int getAvailableTroops() {
		return transAvailable;
	}

	public void setWithheldTroops(int troops) {
		transWithheld = troops;
	}

	public int getWithheld() {
		return transWithheld;
	}

	public void setHasConquered(boolean hasConq) {
		hasConquered = hasConq;
	}

	public boolean hasConquered() {
		return hasConquered;
	}

	public int getGameSort() {
		return gameSort;
	}

	public void setSource(int sourceID, String name) {
		this.sourceID = sourceID;
		this.sourceName = name;
	}

	public int getSourceID() {
		return sourceID;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void pickRandomMapIfNeeded(Resources res) {
		if (map.equals("random")) {
			String[] maps = res.getStringArray(R.array.map_files);
			// Pick randomly, skipping the first two entries
			int index = new Random().nextInt(maps.length - 2) + 2;
			map = maps[index];
		}
	}
}
