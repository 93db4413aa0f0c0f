package com.game.drisk.maps;

import android.graphics.Point;

// Keeps the point references so the line follows Map.setScale
public class Line {
	private Point start;
	private Point finish;

	public Line(Point start, Point finish) {
		this.start = start;
		this.finish = finish;
	}

	public Point getStart() {
		return start;
	}

	public Point getFinish() {
		return finish;
	}
}
