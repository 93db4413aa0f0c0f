/*
 * Previews the user's notification choice as soon as the list dialog is confirmed. If the
 * preference key is "notify_vibrate_pattern", it vibrates the selected pattern; for any other key,
 * it plays the selected sound. The sound plays through a MediaPlayer on the notification stream,
 * which is released either when playback fails or when it finishes.
 */
package com.game.drisk.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;

import com.game.drisk.SettingsManager;
import com.game.drisk.services.TurnNotificationReceiver;

public class NotifyPreference extends ListPreference {
    public NotifyPreference(Context context) {
        super(context);
    }

    public NotifyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancelling the dialog gives no preview; the settings are read only after super has
        // handled the confirmed choice.
        if (positiveResult) {
            if (getKey().equals("notify_vibrate_pattern")) {
                Log.v("drisk-m", "vibrate chosen " + SettingsManager.notifyVibratePattern());
                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // A repeat index of -1 plays the pattern once instead of looping.
                v.vibrate(TurnNotificationReceiver.VIBRATE_PATTERNS[SettingsManager.notifyVibratePattern()], -1);
            } else {
                // The setting is an index into SOUND_RESOURCE, whose entries are resource ids or
                // -1.
                int sound = TurnNotificationReceiver.SOUND_RESOURCE[SettingsManager.notifySoundIndex()];
                try {
                    playSound(sound);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void playSound(int resource) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        try {
            // A value of -1 selects the device's default notification sound instead of a bundled
            // resource.
            if (resource == -1) {
                player.setDataSource(getContext(), Settings.System.DEFAULT_NOTIFICATION_URI);
            } else {
                player.setDataSource(getContext(), Uri.parse("android.resource://com.game.drisk/" + resource));
            }
            player.prepare();
            player.start();
        } catch (Exception e) {
            // The player is released before rethrowing, so a failed setup does not leave it held;
            // the caller only logs the error.
            player.release();
            throw e;
        }
        
        // Release happens only when playback completes, so a sound that starts keeps its player
        // until it ends.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }
}
