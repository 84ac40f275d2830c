/*
 * Plays a named raw-resource sound for each editor button through one lazily created, process-wide
 * instance. Each play looks the resource up by name, creates a new MediaPlayer, starts it and
 * releases it on completion, so overlapping taps play overlapping sounds. The public methods
 * differ only in the resource name they pass.
 */
package com.google.blockly.utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the short UI sounds of the editor's buttons. Each sound is the app's raw resource of the
 * same name (e.g. {@code R.raw.btn_confirm}); a sound that the app doesn't ship stays silent.
 */
public class ButtonActionTracker {
    /**
     * Created on first getInstance call; the synchronized getter makes sure only one instance is
     * ever built.
     */
    private static ButtonActionTracker sInstance;

    private final Context mContext;

    private ButtonActionTracker(Context context) {
        // Keeps the application context so the long-lived singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized ButtonActionTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ButtonActionTracker(context);
        }
        return sInstance;
    }

    private void play(String soundName) {
        // getIdentifier returns 0 when the package has no raw resource with that name; the sound
        // then stays silent.
        int resId = mContext.getResources().getIdentifier(soundName, "raw", mContext.getPackageName());
        if (resId == 0) {
            return;
        }
        // create returns null when the resource cannot be prepared, which is skipped.
        MediaPlayer player = MediaPlayer.create(mContext, resId);
        if (player != null) {
            // Releasing on completion frees each player; without it every tap would leave a player
            // holding its resources.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    public void playBtnNewProgram() {
        play("btn_new_program");
    }

    public void playBtnMyProgram() {
        play("btn_my_program");
    }

    public void playBtnLevel() {
        play("btn_level");
    }

    public void playBtnEnterLevel() {
        play("btn_enter_level");
    }

    public void playBtnConfirm() {
        play("btn_confirm");
    }

    public void playBtnClockTick() {
        play("btn_clock_tick");
    }

    public void playBtnCircleTiny() {
        play("btn_circle_tiny");
    }

    public void playBtnCircleSmall() {
        play("btn_circle_small");
    }

    public void playBtnCircleMid() {
        play("btn_circle_mid");
    }

    public void playBtnColorSelected() {
        play("btn_color_selected");
    }

    public void playBtnCountAdd() {
        play("btn_count_add");
    }

    public void playBtnCountMinus() {
        play("btn_count_minus");
    }

    public void playBtnTakePicture() {
        play("btn_take_picture");
    }

    public void playBtnRecordVideo() {
        play("btn_record_video");
    }

    public void playBtnUpdateFile() {
        play("btn_update_file");
    }
}
