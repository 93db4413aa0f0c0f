/*
 * Fetches a list of games of one of four kinds (notification, user, invites or browse), chosen by
 * setType before running. For every kind but browse, send writes a small request plus the caller's
 * game stamps. Browse instead writes an offset, the user ID and a filter built from settings.
 * receive reads kind-specific data first: an unfiltered count for browse, or sender IDs and names
 * for invites. It then reads each game with a per-game report code and passes the GameState array
 * to the loader. run can wait a set delay before connecting.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.SettingsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConnectionList extends ConnectionBase {
	/**
	 * Must be set for the notification, user and invites kinds, since sendGameStamps reads its
	 * size.
	 */
	private ArrayList<GameStamp> gameStamps;
	/**
	 * Picks the request and reply layout; a value matching none of the four kinds makes send write
	 * nothing.
	 */
	private int type;
	private LoaderList loader;
	/**
	 * Both stay -1 until their setters are called.
	 */
	private int userID;
	private int listOffset;
	/**
	 * Delay in seconds before connecting; zero or less connects at once.
	 */
	private int mDelay = 0;

	public ConnectionList(String server, int port, LoaderList loader) {
		super(server, port);

		this.loader = loader;
		userID = -1;
		listOffset = -1;
	}

	public void setType(int t) {
		type = t;
	}

	public void setUserID(int uid) {
		userID = uid;
	}

	public void setBrowseOffset(int offset) {
		listOffset = offset;
	}

	public void setGameStamps(ArrayList<GameStamp> gameStamps) {
		this.gameStamps = gameStamps;
	}

	public void setDelay(int d) {
		mDelay = d;
	}

	@Override
	public void run() {
		// wait the delay (in seconds) before connecting.
		if (mDelay > 0) {
			try {
				Log.v("drisk-m", "ConnectionList delay: " + mDelay);
				Thread.sleep(mDelay * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		super.run();
	}

	public void receive() throws IOException {
		int[] sourceIDs = null;
		String[] sourceNames = null;

		DataInputStream dis = getDIS();
		// This local holds the reply type, while this.type below is the kind of list that was
		// requested.
		int type = dis.readInt();
		if (checkUpdate(type)) {
			return;
		}
		if (checkUserStatus(type)) {
			return;
		}

		if (this.type == Protocol.TYPE_LIST_BROWSE)
			loader.setNumUnfiltered(dis.readInt());
		else if (this.type == Protocol.TYPE_LIST_INVITES) {
			// An invites reply lists a source count, then that many pairs of an int ID and a
			// line-terminated name.
			int numSrc = dis.readInt();
			if (numSrc < 0)
				throw new IOException("invalid source count: " + numSrc);
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ArrayList<String> names = new ArrayList<String>();
			for (int i = 0; i < numSrc; i++) {
				ids.add(dis.readInt());
				names.add(MultiUtil.readLine(dis));
			}
			sourceIDs = new int[ids.size()];
			for (int i = 0; i < sourceIDs.length; i++)
				sourceIDs[i] = ids.get(i);
			sourceNames = names.toArray(new String[names.size()]);
		}

		int numGames = dis.readInt();
		Log.v("drisk-m", "receive (" + numGames + ") games");
		if (numGames < 0)
			throw new IOException("invalid game count: " + numGames);
		ArrayList<GameState> gameList = new ArrayList<GameState>();
		for (int i = 0; i < numGames; i++) {
			int report = dis.readInt();
			Log.v("drisk-m", "[" + i + "] report: " + report);
			GameState game = new GameState(loader.getDriskID());
			gameList.add(game);
			// Pairs the i-th game with the i-th source; more games than sources throws an
			// out-of-bounds exception, which run reports through connectionError.
			if (sourceIDs != null)
				game.setSource(sourceIDs[i], sourceNames[i]);
			// Any other report code reads nothing more for that game, leaving it in its
			// constructor state.
			if (report == Protocol.GAME_QUICK)
				game.readQuickState(dis);
			else if (report == Protocol.GAME_NOGAME)
				game.readNoGame(dis);
		}
		GameState[] games = gameList.toArray(new GameState[gameList.size()]);

		loader.gamesLoaded(games);
	}

	public void send() throws IOException {
		DataOutputStream dos = getDOS();
		// Game stamps follow the header for every kind but browse, whose request ends with the
		// filter.
		if (type == Protocol.TYPE_LIST_NOTIFICATION) {
			sendNotification(dos);
			sendGameStamps(dos);
		} else if (type == Protocol.TYPE_LIST_USER) {
			sendUser(dos);
			sendGameStamps(dos);
		} else if (type == Protocol.TYPE_LIST_INVITES) {
			sendInvites(dos);
			sendGameStamps(dos);
		} else if (type == Protocol.TYPE_LIST_BROWSE) {
			sendBrowse(dos);
		}
	}

	@Override
	public void promptUpdate(int newestVersion) {
		loader.promptUpdate(newestVersion);
	}

	@Override
	public void alertBanned() {
		loader.alertBanned();
	}

	private void sendNotification(DataOutputStream dos) throws IOException {
		Log.v("drisk-m", "list notification " + userID);
		dos.writeInt(Protocol.TYPE_LIST_NOTIFICATION);
		ConnectionBase.sendVersion(dos);
		dos.writeInt(userID);
	}

	private void sendUser(DataOutputStream dos) throws IOException {
		Log.v("drisk-m", "list user " + userID);
		dos.writeInt(Protocol.TYPE_LIST_USER);
		ConnectionBase.sendVersion(dos);
		dos.writeInt(userID);
	}

	private void sendInvites(DataOutputStream dos) throws IOException {
		Log.v("drisk-m", "list invites " + userID);
		dos.writeInt(Protocol.TYPE_LIST_INVITES);
		ConnectionBase.sendVersion(dos);
		dos.writeInt(userID);
	}

	private void sendBrowse(DataOutputStream dos) throws IOException {
		Log.v("drisk-m", "list browse " + listOffset);

		dos.writeInt(Protocol.TYPE_LIST_BROWSE);
		ConnectionBase.sendVersion(dos);
		dos.writeInt(listOffset);
		dos.writeInt(loader.getDriskID());
		// A disabled criterion is sent as an empty array or 0, and each deployment value list is
		// folded into one int by arraySummate.
		DriskListFilter filter = new DriskListFilter();
		filter.setFilter(SettingsManager.multiFilterPassword(), SettingsManager.multiFilterFull(), SettingsManager.multiFilterAI(),
				SettingsManager.multiFilterMode() ? SettingsManager.multiFilterModeValue() : new int[] {},
				SettingsManager.multiFilterMap() ? SettingsManager.multiFilterMapValue() : new String[] {},
				SettingsManager.multiFilterDeploymentOwn() ? MultiUtil.arraySummate(SettingsManager.multiFilterDeploymentOwnValue()) : 0,
				SettingsManager.multiFilterDeploymentPlace() ? MultiUtil.arraySummate(SettingsManager.multiFilterDeploymentPlaceValue()) : 0,
				SettingsManager.multiFilterFog() ? SettingsManager.multiFilterFogValue() : new int[] {},
				SettingsManager.multiFilterSupply() ? SettingsManager.multiFilterSupplyValue() : new int[] {},
				SettingsManager.multiFilterCards() ? SettingsManager.multiFilterCardsValue() : new int[] {},
				SettingsManager.multiFilterCombat() ? SettingsManager.multiFilterCombatValue() : new int[] {},
				SettingsManager.multiFilterTurnTime() ? SettingsManager.multiFilterTurnTimeValue() : new int[] {},
				SettingsManager.multiFilterNumberSlots() ? SettingsManager.multiFilterNumberSlotsValue() : new int[] {});
		filter.writeToStream(dos);
	}

	private void sendGameStamps(DataOutputStream dos) throws IOException {
		// The count comes first, so the reader knows how many stamps follow.
		dos.writeInt(gameStamps.size());
		for (GameStamp g : gameStamps)
			g.writeToStream(dos);
	}

	@Override
	public void connectionError(Exception e) {
		loader.connectionError(e);
	}
}
