/*
 * Runs short-lived map animations (indicators, attack particles and conquest) on a background
 * thread and draws them on the landscape canvas. Animations are kept under sequential ids in a
 * concurrent map, so the UI thread can draw them while the Animator thread updates them and
 * removes finished ones. When the map becomes empty, the Animator clears its own reference and
 * calls animationComplete, which reports the attack outcome to the layout once. Adding animations,
 * starting the thread and the Animator's emptiness check are all synchronized on the layer.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;

import com.game.drisk.Player;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EffectsLayer extends LandscapeView {
	private final GameLayout2 gameLayout2;
	/**
	 * A concurrent map lets landscapeDraw iterate while the Animator removes entries and other
	 * threads put new ones.
	 */
	private ConcurrentHashMap<Integer, Animation> animations = new ConcurrentHashMap<Integer, Animation>();
	private int animationID;
	private Player aPlayer;
	private boolean animating;
	private AnimationConquer conquer;
	private Animator animator;

	public EffectsLayer(final GameLayout2 parent) {
		super(parent.getContext());
		gameLayout2 = parent;
		// Ids start at Integer.MIN_VALUE and count upward, giving 2^32 distinct keys before they
		// repeat.
		animationID = Integer.MIN_VALUE;
		animating = false;
	}

	public boolean isAnimating() {
		return animating;
	}

	private int nextID() {
		return animationID++;
	}

	protected void landscapeDraw(final Canvas canvas) {
		for (Map.Entry<Integer, Animation> entry : animations.entrySet())
			entry.getValue().onDraw(canvas);
	}

	public synchronized void indicatorAnimation(final Point point) {
		AnimationIndicator indicator = new AnimationIndicator(nextID(), gameLayout2, point);
		animations.put(indicator.id, indicator);
		startAnimator();
	}
	
	public synchronized void attackAnimation(final GameLayout2 parent, final Territory attacker, 
			final Territory defender, final Player aPlayer) {
		animating = true;
		this.aPlayer = aPlayer;
		// The eight particles are added only when the defender is visible, but the conquest
		// animation is still added whenever aPlayer is non-null.
		final int particles = 8;
		if (parent.isTerritoryVisible(defender)) {
			for (int i = 0; i < particles; i++) {
					AnimationAttack particle = new AnimationAttack(nextID(), parent, defender);
					animations.put(particle.id, particle);
			}
		}
		// A null aPlayer marks a failed attack, and animationComplete later turns that into
		// attackFail.
		if (aPlayer != null)
			attackSuccess(parent, attacker, defender, aPlayer);

		startAnimator();
	}

	// one animator at a time steps the animations and completes the attack; the caller holds the lock
	private void startAnimator() {
		// The null check here and the Animator's reset of the field both run under the layer lock,
		// so an animation added just after the emptiness check still gets a thread.
		if (animator == null) {
			animator = new Animator();
			animator.start();
		}
	}

	public void attackSuccess(final GameLayout2 parent, final Territory attacker,
			final Territory defender, final Player last) {
		conquer = new AnimationConquer(nextID(), parent, attacker, defender, last);
		animations.put(conquer.id, conquer);
	}

	/**
	 * The animating flag makes the outcome report at most once per attack; a run started only by
	 * indicators reports nothing.
	 */
	public void animationComplete() {
		if (animating) {
			if (aPlayer == null)
				gameLayout2.attackFail();
			else {
				// Before reporting success, the target territory's custom colors are set to -1,
				// -1.
				gameLayout2.getTargetTerritory().setCustomColors(-1, -1);
				gameLayout2.attackSuccess(aPlayer);
			}
			gameLayout2.postInvalidate();
			animating = false;
		}
	}
	
	/**
	 * Grows oldBounds into the union of both rectangles, or copies newBounds when oldBounds is
	 * null. For example, (0,0,10,10) and (5,5,20,8) give (0,0,20,10).
	 */
	private static Rect expandBounds(Rect oldBounds, final Rect newBounds) {
		if (oldBounds == null) {
			oldBounds = new Rect(newBounds);
		}
		else {
			if (newBounds.left < oldBounds.left)
				oldBounds.left = newBounds.left;
			if (newBounds.top < oldBounds.top)
				oldBounds.top = newBounds.top;
			if (newBounds.right > oldBounds.right)
				oldBounds.right = newBounds.right;
			if (newBounds.bottom > oldBounds.bottom)
				oldBounds.bottom = newBounds.bottom;
		}
		return oldBounds;
	}
	
	public void onResume() {}

	public synchronized void onPause() {
		// The conquest is completed before the map is cleared, and the outcome is then reported
		// right away instead of waiting for the thread.
		if (conquer != null && !conquer.isComplete())
			conquer.complete();
		animations.clear();
		animationComplete();
	}

	private class Animator extends Thread {
		public void run() {
			int lastTime = 0;
			while (true) {
				// While the layout is drawing, the thread waits in 10 ms steps instead of
				// updating.
				if (gameLayout2.isDrawing()) {
					delay(10);
					continue;
				}
				synchronized (EffectsLayer.this) {
					if (animations.size() == 0) {
						animator = null;
						animationComplete();
						break;
					}
				}
				int newTime = (int) AnimationUtils.currentAnimationTimeMillis();
				// The first frame gets a delta of 0; after that, each delta is the elapsed
				// animation time in milliseconds.
				int deltaTime = lastTime == 0 ? 0 : newTime - lastTime;
				lastTime = newTime;
				onUpdate(deltaTime);
			}
		}
		
		private void delay(final int time) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		private void onUpdate(final int deltaTime) {
			Rect invalid = null;
			for (Map.Entry<Integer, Animation> entry : animations.entrySet()) {
				if (!entry.getValue().onUpdate(deltaTime)) {
					animations.remove(entry.getKey());
				}
				else {
					invalid = expandBounds(invalid, entry.getValue().getInvalidBounds());
				}
			}
			// When no animation is left to supply bounds, the whole layout is invalidated so that
			// the last frames are erased.
			if (invalid == null)
				gameLayout2.postInvalidate();
			else
				gameLayout2.postInvalidate(invalid.left, invalid.top, invalid.right, invalid.bottom);
		}
	}
}
