/*
 * Plays one radio or recording URL with a MediaPlayer inside a started service. A caller first
 * passes the radio and its context to initializeRadio on any instance, which stores them
 * statically, then sends a PLAY intent. The service then releases any current player, updates the
 * MainActivity panel when that is the context, and prepares the URL asynchronously, starting
 * playback when ready. A STOP intent releases the player and stops the service.
 */
package com.prinovik.algerie.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.prinovik.algerie.activities.MainActivity;
import com.prinovik.algerie.models.Radio;

public class RadioPlayerService extends Service {

    // Kept statically: Android creates the service's instance itself, not the one that
    // initializeRadio is called on.
    private static Context context;
    private static Radio radio;
    /**
     * True from onCreate to onDestroy; MainActivity.isServiceRunning reads it.
     */
    public static boolean running = false;
    private MediaPlayer mediaPlayer;

    public static RadioPlayerService createInstance() {
        return new RadioPlayerService();
    }

    // The radio that the next PLAY plays; a MainActivity given as context shows it.
    public void initializeRadio(Context context, Radio radio) {
        RadioPlayerService.context = context;
        RadioPlayerService.radio = radio;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.prinovik.algerie.action.PLAY".equals(intent.getAction())) {
            Play();
        } else if ("com.prinovik.algerie.action.STOP".equals(intent.getAction())) {
            StopPlayer();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void Play() {
        // Releasing first makes a second PLAY switch streams instead of playing two at once.
        StopPlayer();
        if (context instanceof MainActivity) {
            ((MainActivity) context).changeText(radio);
            ((MainActivity) context).AfficherCacherFenetreChanson(true);
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(radio.radio_url);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // If setDataSource throws, for instance on a bad path, the service stops itself and
            // onDestroy releases the player.
            stopSelf();
        }
    }

    private void StopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        StopPlayer();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
