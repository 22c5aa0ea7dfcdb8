package com.selsadex.mentemobile.businesslayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.selsadex.mentemobile.R;

/**
 * Three static players, one per band, that are always started, paused and stopped together.
 */
public class AudioPlayer {

    private static MediaPlayer betaAudio = new MediaPlayer();
    private static MediaPlayer deltaAudio = new MediaPlayer();
    private static MediaPlayer thetaAudio = new MediaPlayer();

    /**
     * Initialize and Start the audio player
     *
     * @param context Context
     */
    public static void StartAudio(Context context) {
        try {
            // MediaPlayer.create returns an already prepared player, so start needs no prepare. If
            // create fails it returns null, the next call throws into the catch, and the later
            // players are left untouched.
            betaAudio = MediaPlayer.create(context, R.raw.beta_compressed);
            deltaAudio = MediaPlayer.create(context, R.raw.delta_compressed);
            thetaAudio = MediaPlayer.create(context, R.raw.theta_compressed);

            betaAudio.setLooping(true);
            deltaAudio.setLooping(true);
            thetaAudio.setLooping(true);

            if (!betaAudio.isPlaying()) {
                betaAudio.start();
            }
            if (!deltaAudio.isPlaying()) {
                deltaAudio.start();
            }
            if (!thetaAudio.isPlaying()) {
                thetaAudio.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stop the audio player
     */
    public static void StopAudio() {
        // A player that is playing or paused is stopped and released; one that create could not
        // make is null and skipped.
        try {
            if (betaAudio != null) {
                betaAudio.stop();
                betaAudio.reset();
                betaAudio.release();
            }
            if (deltaAudio != null) {
                deltaAudio.stop();
                deltaAudio.reset();
                deltaAudio.release();
            }
            if (thetaAudio != null) {
                thetaAudio.stop();
                thetaAudio.reset();
                thetaAudio.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pause the audio player
     */
    public static void PauseAudio() {
        try {
            if (betaAudio.isPlaying()) {
                betaAudio.pause();
            }
            if (deltaAudio.isPlaying()) {
                deltaAudio.pause();
            }
            if (thetaAudio.isPlaying()) {
                thetaAudio.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play the audio player
     */
    public static void PlayAudio() {
        try {
            if (!betaAudio.isPlaying()) {
                betaAudio.start();
            }
            if (!deltaAudio.isPlaying()) {
                deltaAudio.start();
            }
            if (!thetaAudio.isPlaying()) {
                thetaAudio.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adjust the volume of the beta, delta and theta music being played according to the brain wave magnitudes
     *
     * @param beta  Beta brain wave magnitude
     * @param delta Delta brain wave magnitude
     * @param theta Theta brain wave magnitude
     */
    public static void AdjustAudioVolumes(float beta, float delta, float theta) {
        // Volumes are scaled so the loudest band plays at 1.0. For example, beta 2, delta 4, theta
        // 1 gives 0.5, 1.0 and 0.25. Inputs should be non-negative with at least one above 0,
        // since all zeros give 0/0.
        float maxVolume = Math.max(theta, Math.max(beta, delta));

        float adjustedTheta = theta / maxVolume;
        float adjustedBeta = beta / maxVolume;
        float adjustedDelta = delta / maxVolume;

        thetaAudio.setVolume(adjustedTheta, adjustedTheta);
        betaAudio.setVolume(adjustedBeta, adjustedBeta);
        deltaAudio.setVolume(adjustedDelta, adjustedDelta);
    }

}
