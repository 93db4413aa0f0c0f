/*
 * Plays a scripted tutorial on a background thread by driving the game UI as if a player were
 * acting. It shows toast messages, draws indicator animations and calls layout and game handlers
 * directly. run() goes through zoom/pan, cards, reinforce, attack and fortify in order, advancing
 * the game phase between them, and then finishes. The helpers check the volatile running flag, and
 * pause() sleeps and then waits while paused is set, so the activity's onPause, onResume and
 * onDestroy control progress. The tempRunnable field is shared by the pan, zoom and bar-slide
 * helpers.
 */
package com.game.drisk;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Toast;

import com.game.drisk.ai.AI;
import com.game.drisk.ai.WeightedLink;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui.GameBar;
import com.game.drisk.ui2.GameLayout2;

public class Tutorial extends Thread {
	/**
	 * Durations in milliseconds for pause(); every tutorialMessage call also blocks for
	 * MESSAGE_TIMER, so each toast holds the script for at least 4 seconds.
	 */
	private static final int MESSAGE_SLEEP = 2000;
	private static final int MESSAGE_TIMER = 4000;
	private static final int PAUSE_SLEEP = 1000;
	private static final int STEP_SLEEP = 4000;
	/**
	 * Selectors for the switch in panZoomAnimate; the values only need to be distinct.
	 */
	private static final int MODE_PAN_X = 1;
	private static final int MODE_PAN_Y = 2;
	private static final int MODE_ZOOM = 3;
	private AI ai;
	private GameActivity activity;
	private GameLayout2 layout;

	/**
	 * Set by lifecycle callbacks on the UI thread and read by this thread, hence volatile; once
	 * running is false each stage method returns at once, so run() falls through to its end.
	 */
	private volatile boolean running;
	private volatile boolean tutorialing;
	private volatile boolean paused;

	/**
	 * panUpdate reuses this runnable when it is non-null, so panZoomAnimate resets it to null
	 * after each animation so that the next mode builds one bound to its own events.
	 */
	private Runnable tempRunnable; // for tutorial function shorthand

	public Tutorial(GameActivity activity) {
		this.activity = activity;
		layout = this.activity.getGameLayout();

		this.running = false;
		this.tutorialing = false;
		this.paused = false;
		// The AI is bound to whichever player is current at construction; doAttack asks it for the
		// attack to demonstrate.
		this.ai = new AI(activity, activity.getGame().getCurrentPlayer());
	}

	public boolean isTutorialing() {
		return tutorialing;
	}

	@Override
	public void run() {
		Looper.prepare();

		running = true;
		// tutorialing stays true until every stage method has returned, including when running was
		// cleared partway through.
		tutorialing = true;

		tutorialMessage(R.string.tutorial_welcome);
		pause(MESSAGE_SLEEP);

		// Tutorial stages begin here
		doZoomPan();
		doCards();
		doReinforce();
		// Each call names the phase that has just been shown, and nextStage uses it to choose how
		// to advance.
		nextStage(Game.STAGE_REINFORCE);
		doAttack();
		nextStage(Game.STAGE_ATTACK);
		doFortify();
		nextStage(Game.STAGE_FORTIFY);
		doComplete();

		tutorialing = false;
	}

	private void doCards() {
		if (running) {
			tutorialMessage(R.string.tutorial_cards_1);
			drawIndicator(layout.getAboveBoard().getCardsIcon().getCenter());
			activity.runOnUiThread(new Runnable() {
				public void run() {
					layout.getAboveBoard().getCardsIcon().showCardLayout();
					layout.invalidate();
				}
			});
			pause(STEP_SLEEP);

			tutorialMessage(R.string.tutorial_cards_2);
			drawIndicator(layout.getCardsOverlay().getCardCenter());
			activity.runOnUiThread(new Runnable() {
				public void run() {
					MotionEvent event = MotionEvent.obtain(0, 0,
							MotionEvent.ACTION_UP, 0, 0, 0);
					// A synthetic ACTION_UP at (0, 0) is passed with 0 to cardHit on the UI
					// thread, standing in for a tap on a card.
					layout.getCardsOverlay().cardHit(event, 0);
					layout.invalidate();
				}
			});
			pause(STEP_SLEEP);
		}
	}

	private void doReinforce() {
		if (running) {
			// Reinforcing targets the territory returned by getMostTroops(0, null); it is reused
			// by the later steps until ot takes it.
			Territory t = activity.getGame().getMap()
					.getMostTroops(0, null);
			Territory ot = null;

			// reinforce steps
			tutorialMessage(R.string.tutorial_reinforce_1);
			drawIndicator(t.getCenter());
			layout.reinforceHandler(t, false);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			drawIndicator(t.getCenter());
			layout.reinforceHandler(t, false);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			// troop cycle steps
			tutorialMessage(R.string.tutorial_reinforce_cycle);

			Runnable tempRunnable = new Runnable() {
				public void run() {
					layout.getAboveBoard().getTroopCycle().buttonHit();
				}
			};
			RectF iconBounds = layout.getAboveBoard().getTroopCycle()
					.getBounds();
			drawIndicator(new Point((int) iconBounds.centerX(),
					(int) iconBounds.centerY()));
			pause(PAUSE_SLEEP);

			activity.runOnUiThread(tempRunnable);
			pause(PAUSE_SLEEP);

			// Presses the troop-cycle button once a second until SettingsManager.troopCycle()
			// reads 0; only clearing running ends the loop otherwise.
			while (running && SettingsManager.troopCycle() != 0) {
				activity.runOnUiThread(tempRunnable);
				pause(PAUSE_SLEEP);
			}

			// view cycle steps
			tutorialMessage(R.string.tutorial_reinforce_view);

			tempRunnable = new Runnable() {
				public void run() {
					layout.getAboveBoard().getViewCycle().buttonHit();
				}
			};
			iconBounds = layout.getAboveBoard().getViewCycle().getBounds();
			drawIndicator(new Point((int) iconBounds.centerX(),
					(int) iconBounds.centerY()));
			pause(PAUSE_SLEEP);

			activity.runOnUiThread(tempRunnable);
			pause(PAUSE_SLEEP);

			// Same pattern for the view cycle: keep pressing until the layout is back in
			// VIEW_MODE_NORMAL.
			while (running && layout.getViewMode().getMode() != GameActivity.VIEW_MODE_NORMAL) {
				activity.runOnUiThread(tempRunnable);
				pause(PAUSE_SLEEP);
			}

			// back to regular reinforcing steps
			tutorialMessage(R.string.tutorial_reinforce_2);
			drawIndicator(t.getCenter());
			layout.reinforceHandler(t, true);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			tutorialMessage(R.string.tutorial_reinforce_3);
			drawIndicator(layout.getGameBar().getButtonCenter());
			// The game bar button is pressed from this thread with a null event, not posted to the
			// UI thread.
			layout.getGameBar().buttonHit(null);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			tutorialMessage(R.string.tutorial_reinforce_4);
			drawIndicator(t.getCenter());
			layout.reinforceHandler(t, false);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			layout.getGameBar().buttonHit(null);
			tutorialMessage(R.string.tutorial_reinforce_5);
			// ot keeps the first territory so that getMostTroops(0, ot) picks a different one for
			// the final two reinforcements.
			ot = t;
			t = activity.getGame().getMap().getMostTroops(0, ot);
			drawIndicator(t.getCenter());
			layout.reinforceHandler(t, false);
			layout.reinforceHandler(t, false);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			// end section
			tutorialMessage(R.string.tutorial_reinforce_done);
			pause(MESSAGE_SLEEP);
		}
	}

	private void doAttack() {
		if (running) {
			WeightedLink wlink = ai.getBestAttack();
			// src is the link end owned by the AI's player and t is the enemy end.
			Territory src = wlink.link.getOwn(ai.getPlayer());
			Territory t = wlink.link.getOther(src);
			Player loser;

			// attack steps
			tutorialMessage(R.string.tutorial_attack_1);
			drawIndicator(src.getCenter());
			layout.attackHandler(src, false);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			tutorialMessage(R.string.tutorial_attack_2);
			drawIndicator(t.getCenter());
			// The owner is read before attackSuccess so that the territory's previous owner is
			// passed as the loser.
			loser = t.getOwner(false);
			layout.setTargetTerritory(t);
			// No dice are rolled: the result is fixed as src troops minus one against 0, so a
			// source with 5 troops reports 4 and 0.
			layout.setAttackResult(src.getTroops(false) - 1, 0);
			layout.attackSuccess(loser);
			layout.setTargetTerritory(null);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			tutorialMessage(R.string.tutorial_attack_3);
			drawIndicator(src.getCenter());
			layout.attackHandler(src, false);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			// Excluding the conquered t, the territory with the most troops becomes the new attack
			// source.
			src = activity.getGame().getMap().getMostTroops(0, t);
			tutorialMessage(R.string.tutorial_attack_4);
			drawIndicator(src.getCenter());
			layout.attackHandler(src, false);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			// end section
			layout.clearAll();
			tutorialMessage(R.string.tutorial_attack_done);
			pause(MESSAGE_SLEEP);
		}
	}

	private void doFortify() {
		if (running) {
			Territory src = activity.getGame().getMap()
					.getMostTroops(0, null);
			// The fortify target is chosen from getFortifyTargets(src, true), excluding src
			// itself.
			Territory t = activity
					.getGame()
					.getMap()
					.getMostTroops(layout.getGame().getFortifyTargets(src, true),
							src);

			// initial steps of the section
			tutorialMessage(R.string.tutorial_fortify_1);
			pause(MESSAGE_SLEEP);
			tutorialMessage(R.string.tutorial_fortify_2);
			drawIndicator(src.getCenter());
			layout.fortifyHandler(src, false);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			// same-src fortify steps
			tutorialMessage(R.string.tutorial_fortify_3);
			drawIndicator(t.getCenter());
			layout.fortifyHandler(t, false);
			layout.fortifyHandler(t, false);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			// same-target fortify step
			tutorialMessage(R.string.tutorial_fortify_4);
			drawIndicator(t.getCenter());
			layout.fortifyHandler(t, true);
			layout.postInvalidate();
			pause(STEP_SLEEP);

			// different-src fortify steps
			tutorialMessage(R.string.tutorial_fortify_5);
			// A different territory, the first of getTerritories(1), is selected to show
			// fortifying from another source.
			t = activity.getGame().getMap().getTerritories(1)[0];
			drawIndicator(t.getCenter());
			layout.fortifyHandler(t, false);
			layout.postInvalidate();
			pause(MESSAGE_SLEEP);

			// end section
			tutorialMessage(R.string.tutorial_fortify_done);
			pause(MESSAGE_SLEEP);
		}
	}

	// final tutorial message and return to interface
	private void doComplete() {
		if (running) {
			tutorialMessage(R.string.tutorial_complete);
			// tutorialComplete is posted only after the final toast's MESSAGE_TIMER wait.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.tutorialComplete();
				}
			});
		}
	}

	private void doZoomPan() {
		if (running) {
			tutorialMessage(R.string.tutorial_zoompan_1);
			pause(MESSAGE_SLEEP);
			tutorialMessage(R.string.tutorial_zoompan_pan);
			panZoomAnimate(MODE_PAN_X);
			pause(PAUSE_SLEEP / 2);

			panZoomAnimate(MODE_PAN_Y);
			if (layout.hasZoomBar()) {
				tutorialMessage(R.string.tutorial_zoompan_slider);
			} else {
				tutorialMessage(R.string.tutorial_zoompan_pinch);
			}
			panZoomAnimate(MODE_ZOOM);

			tutorialMessage(R.string.tutorial_zoompan_reset);
			if (running) {
				// The view is restored on the UI thread after the pan and zoom demos change it.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						layout.resetZoomPan();
					}
				});
			}
		}
	}

	private void nextStage(int stage) {
		if (running) {
			// The reinforce and attack branches advance the game from this thread and then wait;
			// attack also clears selection and restore state. The fortify branch posts
			// layout.nextStage to the UI thread without waiting, and any other value does nothing.
			if (stage == Game.STAGE_REINFORCE) {
				barSlide();
				activity.getGame().nextStage();
				layout.postInvalidate();
				pause(STEP_SLEEP);
			} else if (stage == Game.STAGE_ATTACK) {
				barSlide();
				activity.getGame().nextStage();
				layout.clearAll();
				layout.clearRestore();
				layout.postInvalidate();
				pause(STEP_SLEEP);
			} else if (stage == Game.STAGE_FORTIFY) {
				barSlide();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						layout.nextStage();
					}
				});
			}
		}
	}

	private void barSlide() {
		if (running) {
			MotionEvent event1, event2;
			int current, end;
			final GameBar bar = layout.getGameBar();

			tempRunnable = new Runnable() {
				public void run() {
					// Only the bar's bounds are invalidated on each step.
					layout.invalidate(bar.getBarBounds());
				}
			};

			// Both events start at the slider minimum, and only event2 moves, so slideEvent sees a
			// drag from the start to current. Steps are 10 px every 40 ms; with min 0 and max 200,
			// positions 0 through 190 are sent in 20 steps.
			current = bar.getSlideMin();
			end = bar.getSlideMax();

			event1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, current,
					bar.getSlideY(), 0);
			event2 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, current,
					bar.getSlideY(), 0);

			while (current < end) {
				if (running) {
					event2.setLocation(current, event2.getY());
					bar.slideEvent(event1, event2);
					activity.runOnUiThread(tempRunnable);
					pause(MESSAGE_SLEEP / 50);
					current += 10;
				} else {
					return;
				}
			}
			tempRunnable = null;
		}
	}

	private void panZoomAnimate(int mode) {
		if (running) {
			int max, y;
			MotionEvent action1;
			MotionEvent action2;
			float modifier;

			max = 100;
			// y is half the layout height, so drags start at the vertical middle.
			y = layout.getHeight() / 2;
			action1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0);
			action2 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0);

			// Eleven steps of about 50 ms each; modifier accumulates in float, so the 1.05 bound
			// keeps the value near 1.0 as the last step. With max 100, X pan drags from (0, y) to
			// (100, y), Y pan moves from (100, y) to (100, y + 100), and zoom goes from scale 1 to
			// 2.
			for (modifier = 0f; modifier < 1.05; modifier += 0.1) {
				if (running) {
					switch (mode) {
					case MODE_ZOOM:
						zoomUpdate(modifier);
						break;
					case MODE_PAN_X:
						action2.setLocation(max * modifier, y);
						panUpdate(action1, action2);
						break;
					case MODE_PAN_Y:
						action2.setLocation(max, y + (max * modifier));
						panUpdate(action1, action2);
						break;
					}
					pause(MESSAGE_SLEEP / 40);
				} else {
					return;
				}
			}
			tempRunnable = null;
		}
	}

	private void panUpdate(final MotionEvent e1, final MotionEvent e2) {
		// The runnable is built once per animation and reposted afterwards; it reads e1 and e2
		// when it runs, so each setLocation on action2 is picked up.
		if (tempRunnable == null) {
			tempRunnable = new Runnable() {
				public void run() {
					layout.slideEvent(e1, e2);
				}
			};
		}
		activity.runOnUiThread(tempRunnable);
	}

	private void zoomUpdate(final float amount) {
		// A new runnable is needed on each call because amount is captured; scaling is 1 + amount
		// about the view centre, so 0.5 gives 1.5.
		tempRunnable = new Runnable() {
			public void run() {
				layout.setScale(1 + amount, new Point(layout.getWidth() / 2,
						layout.getHeight() / 2));
			}
		};
		activity.runOnUiThread(tempRunnable);
	}

	/**
	 * Scans links from index 1, skipping links[0], and returns the neighbour of src with a
	 * different owner and the fewest troops; the first one found wins ties, and null is returned
	 * when there is none.
	 */
	private Territory getLeastTroops(Link[] links, Territory src) {
		int i;
		Territory t1, t2;

		t1 = null;
		for (i = 1; i < links.length; i++) {
			t2 = links[i].getOther(src);
			if (src.getOwner(false) != t2.getOwner(false)) {
				if (t1 == null) {
					t1 = t2;
				} else {
					if (t2.getTroops(false) < t1.getTroops(false)) {
						t1 = t2;
					}
				}
			}
		}

		return t1;
	}

	private void drawIndicator(Point center) {
		if (running) {
			layout.getEffectsLayer().indicatorAnimation(center);
		}
	}

	private void tutorialMessage(final int resMessage) {
		if (running) {
			// The toast is shown on the UI thread while this thread then blocks for MESSAGE_TIMER.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, resMessage, Toast.LENGTH_LONG)
							.show();
				}
			});
			pause(MESSAGE_TIMER);
		}
	}

	// sleeps for the given duration, then waits while the tutorial is paused
	private void pause(int duration) {
		if (running) {
			try {
				// An interrupt during this sleep is ignored and the paused wait still follows, but
				// an interrupt while paused ends that wait.
				Thread.sleep(duration);
			} catch (InterruptedException ex) {
			}

			while (paused) {
				try {
					Thread.sleep(PAUSE_SLEEP);
				} catch (InterruptedException ex) {
					break;
				}
			}
		}
	}

	public void onResume() {
		// Only flips the flag; the thread notices it at its next pause check, within PAUSE_SLEEP.
		this.paused = false;
	}

	public void onPause() {
		this.paused = true;
	}

	public void onDestroy() {
		// paused is cleared before interrupting so the wait loop in pause() cannot hold the
		// thread; with running false the remaining steps do nothing.
		this.paused = false;
		this.running = false;
		this.interrupt();
	}
}
