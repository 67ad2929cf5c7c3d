/*
 * Plays short effects through one SoundPool and background music through one MediaPlayer, from a
 * single static instance built on the application context. Effects are loaded once under keys 1 to
 * 10, which the play*Sound helpers pass to playSound. playMusic releases any current player, picks
 * a random track from group 1 or 2, and plays it three times before picking again. The enable
 * flags are checked only when something starts, so disabling music does not stop a track that is
 * already playing.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.util.Random;

public class SoundManager {

    private static SoundManager instance = null;
    private Context context;

    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private boolean soundEnabled = true;

    private boolean musicEnabled = true;
    private int currentMusicId = 0;
    private int musicLoopCount = 0;
    private MediaPlayer musicPlayer = null;

    private AudioManager audioManager;

    private SoundManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        loadSounds();
    }

    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so a passed Activity is never held; later
            // calls ignore their argument.
            instance = new SoundManager(context.getApplicationContext());
        }
        return instance;
    }

    // 初始化声音资源
    private void loadSounds() {
        // At most 5 effects play at once on the music stream; soundIds maps playSound's keys to
        // the ids that load returns.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIds = new SparseIntArray();

        // 加载所有音效
        soundIds.put(1, soundPool.load(context, R.raw.sound_win, 1));
        soundIds.put(2, soundPool.load(context, R.raw.sound_click, 1));
        soundIds.put(3, soundPool.load(context, R.raw.sound_start, 1));
        soundIds.put(4, soundPool.load(context, R.raw.sound_join, 1));
        soundIds.put(5, soundPool.load(context, R.raw.sound_rotate, 1));
        soundIds.put(6, soundPool.load(context, R.raw.sound_lose, 1));
        soundIds.put(7, soundPool.load(context, R.raw.sound_move, 1));
        soundIds.put(9, soundPool.load(context, R.raw.sound_wrong, 1));     // wrong
        soundIds.put(8, soundPool.load(context, R.raw.sound_turn, 1));       // flip
        soundIds.put(10, soundPool.load(context, R.raw.sound_swap, 1));
    }

    public int getCurrentMusicId() {
        return currentMusicId;
    }

    // 播放指定音效
    public void playSound(int soundId) {
        if (soundEnabled) {
            // Volume is the stream's level over its maximum, e.g. 6 of 15 gives 0.4 on both sides.
            // A key with no entry gets 0 from SparseIntArray.get.
            float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            soundPool.play(soundIds.get(soundId), volume, volume, 1, 0, 1.0f);
        }
    }

    public void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    public void pauseMusic() {
        // pause keeps the player and its position for resumeMusic.
        if (musicPlayer != null)
            musicPlayer.pause();
    }

    // 播放背景音乐
    public void playMusic(int musicId) {
        if (!musicEnabled) {
            return;
        }

        // Releasing first also resets currentMusicId to 0 until the new player starts.
        releaseMusic();
        Random rand = new Random();
        int id;
        switch(musicId) {
            case 1: {
                int[] arr = {R.raw.music_menu_1, R.raw.music_menu_2};
                id = arr[rand.nextInt(arr.length)];
                break;
            }
            case 2: {
                int[] arr = {R.raw.music_bg_1, R.raw.music_bg_2, R.raw.music_bg_3
                        , R.raw.music_bg_4, R.raw.music_bg_5};
                id = arr[rand.nextInt(arr.length)];
                break;
            }
            // Any other id leaves music off, since the old player is already released.
            default:
                id = 0;
                break;
        }
        if (id != 0) {
            musicPlayer = MediaPlayer.create(context, id);
            // MediaPlayer.create returns null on failure; then currentMusicId stays 0.
            if (musicPlayer != null) {
                currentMusicId = musicId;
                musicPlayer.start();
                musicLoopCount = 0;
                musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        musicLoopCount++;
    
                        // Completions 1 and 2 restart the same player. The third calls playMusic,
                        // which releases it and starts a new random track from the same group,
                        // still subject to musicEnabled.
                        if (musicLoopCount == 3) {
                            playMusic(currentMusicId);
                        } else {
                            mediaPlayer.start();
                        }
                    }
                });
            }
        }
    }

    public void setMusicEnabled(boolean enabled) {
        this.musicEnabled = enabled;
    }

    public void resumeMusic() {
        if (musicPlayer != null)
            musicPlayer.start();
    }

    public void releaseMusic() {
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
            currentMusicId = 0;
        }
    }

    public void playStartSound() {
        playSound(3);
    }

    public void playClickSound() {
        playSound(2);
    }

    public void playWinSound() {
        playSound(1);
    }

    public void playJoinSound() {
        playSound(4);
    }

    public void playRotateSound() {
        playSound(5);
    }

    public void playLoseSound() {
        playSound(6);
    }

    public void playMoveSound() {
        playSound(7);
    }

    public void playTurnSound() {
        playSound(8);
    }

    public void playWrongSound() {
        playSound(9);
    }

    public void playSwapSound() {
        playSound(10);
    }

    public void stopMusic() {
        // Releases rather than pauses, so resumeMusic does nothing until playMusic runs again.
        releaseMusic();
    }
}
