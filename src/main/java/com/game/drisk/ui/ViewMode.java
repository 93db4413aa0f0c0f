package com.game.drisk.ui;

import android.view.View;

public class ViewMode {
	// per mode (normal, continent, node), bit i set = map layer i not drawn:
	// 0 background, 1 continents, 2 links, 3 territory fills, 4 highlights, 5 dice, 6 mountains, 7 crosshair
	private static final int[] HIDE_LAYERS = { 0, 1 << 4 | 1 << 5 | 1 << 7, 1 << 3 };
	// bit i set = element i gone: 1 cards icon, 3 cycle buttons, 4 territory centres, 6 attack animations
	private static final int[] HIDE_VIEWS = { 0, 1 << 4 | 1 << 6, 0 };

	private int mode;

	public ViewMode(int mode) {
		this.mode = mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void cycleMode() {
		mode = (mode + 1) % HIDE_LAYERS.length;
	}

	public boolean draw(int layer) {
		return (HIDE_LAYERS[mode] & 1 << layer) == 0;
	}

	public int getView(int element) {
		return (HIDE_VIEWS[mode] & 1 << element) == 0 ? View.VISIBLE : View.GONE;
	}

	public boolean view(int element) {
		return getView(element) == View.VISIBLE;
	}
}
