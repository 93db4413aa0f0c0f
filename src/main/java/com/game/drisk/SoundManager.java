/*
 * Loads and plays the game's sound effects through one shared SoundPool, with all state in static
 * fields. initSounds must run first to create the pool, the id map and the audio manager.
 * loadSounds, usually started on a background thread by asyncLoadIfNeeded, then registers each
 * effect, and playSound stays silent until loading has finished. cleanup releases the pool, after
 * which initSounds is needed again before anything plays.
 */
package com.game.drisk;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

    private static SoundManager _instance;
    private static Context mContext;
    private static SoundPool mSoundPool;
    private static AudioManager mAudioManager;
    private static HashMap<Integer, Integer> mSoundPoolMap;

    /**
     * Volatile because the loader thread sets it and playing threads read it.
     */
    private static volatile boolean sLoaded = false;

    public static final int FX_NONE = -1;

    /**
     * Each constant takes the next counter value during class initialisation, giving ids 0 to 11
     * in declaration order; FX_NONE lies outside that range and is never loaded.
     */
    private static int FX_INDEX = 0;
    public static final int FX_STAGE_REINFORCE = FX_INDEX++;
    public static final int FX_STAGE_ATTACK = FX_INDEX++;
    public static final int FX_STAGE_FORTIFY= FX_INDEX++;
    public static final int FX_EVENT_CONQUER1 = FX_INDEX++;
    public static final int FX_EVENT_CONQUER2 = FX_INDEX++;
    public static final int FX_EVENT_CONQUER3 = FX_INDEX++;
    public static final int FX_EVENT_DEFEND = FX_INDEX++;
    public static final int FX_EVENT_DEFEAT = FX_INDEX++;
    public static final int FX_EVENT_VICTORY = FX_INDEX++;
    public static final int FX_EVENT_TAP = FX_INDEX++;
    public static final int FX_EVENT_DICE = FX_INDEX++;

    public static final int FX_EXPLODE_SMALL1 = FX_INDEX++;

    /**
     * Skips loading when sounds are already loaded or sound is turned off in settings; otherwise
     * the work runs off the calling thread.
     */
    public static void asyncLoadIfNeeded() {
        if (sLoaded || SettingsManager.playSound() == SettingsManager.SOUND_NEVER) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                loadSounds();
            }

        }).start();
    }

    public static synchronized void loadSounds() {
        addSound(FX_STAGE_REINFORCE, R.raw.truck_start);
        addSound(FX_STAGE_ATTACK, R.raw.war);
        addSound(FX_STAGE_FORTIFY, R.raw.helicopter);
        addSound(FX_EVENT_CONQUER1, R.raw.attack1);
        addSound(FX_EVENT_CONQUER2, R.raw.attack2);
        addSound(FX_EVENT_CONQUER3, R.raw.attack3);
        addSound(FX_EVENT_DEFEND, R.raw.explosion);
        addSound(FX_EVENT_DEFEAT, R.raw.taps);
        addSound(FX_EVENT_VICTORY, R.raw.flag);
        addSound(FX_EVENT_TAP, R.raw.touch);
        addSound(FX_EVENT_DICE, R.raw.dice);

        addSound(FX_EXPLODE_SMALL1, R.raw.small_explode1);
        sLoaded = true;
    }

    private static final int[] conquest_sounds = new int[] { FX_EVENT_CONQUER1, FX_EVENT_CONQUER2, FX_EVENT_CONQUER3 };

    public static int getRandomConquer() {
        return conquest_sounds[Game.getRandom().nextInt(conquest_sounds.length)];
    }

    /**
     * Creates the object lazily, although every field and method here is static.
     */
    public static synchronized SoundManager getInstance() {
        if (_instance == null) {
            _instance = new SoundManager();
        }

        return _instance;
    }

    public static void initSounds(Context theContext) {
        mContext = theContext;
        // At most four effects play at once.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        sLoaded = false;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void addSound(int index, int soundId) {
        // Maps the effect id to the sample id that SoundPool returns, replacing any earlier
        // mapping for that effect id.
        mSoundPoolMap.put(index, mSoundPool.load(mContext, soundId, 1));
    }

    /**
     * Volume is the music stream's current level as a fraction of its maximum, so 6 of 15 gives
     * 0.4 on both channels. The index must have been loaded, because a missing map entry unboxes
     * null. Each effect plays once at priority 1, with speed as the rate.
     */
    public static void playSound(int index, float speed) {
        if (!sLoaded) {
            return;
        }

        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, speed);
    }

    public static void stopSound(int index) {
        mSoundPool.stop(mSoundPoolMap.get(index));
    }

    /**
     * Clears sLoaded first so that playSound returns early instead of using the released pool.
     */
    public static void cleanup() {
        sLoaded = false;
        mSoundPool.release();
        mSoundPool = null;
        mSoundPoolMap.clear();
        mAudioManager.unloadSoundEffects();
        _instance = null;
    }

}
