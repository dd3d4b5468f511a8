/*
 * Produces the search sounds. Before discovery, playAudioTrack synthesizes a 100 ms sine tone
 * whose pitch rises as the power ratio falls. After discovery, playSound picks one of the loaded
 * sound files by RSSI. setAudioTrack must run before the AudioTrack methods, which use mAudioTrack
 * unchecked. The volume from setVolume reaches only players and tracks created after it is set.
 * Every method is synchronized on the instance.
 */
package jp.co.melnonix;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;

/**
 * 探索中の音を管理する.
 * 発見前: パワーに応じた高さの接近音(AudioTrack で生成)
 * 発見後: RSSI に応じてサウンドファイル(MediaPlayer)を鳴らす
 */
public class SoundManager {
    private static final int SAMPLE_RATE = 22050;
    /**
     * 22050 / 10 = 2205 samples, i.e. 100 ms of mono audio.
     */
    private static final int TONE_SAMPLES = SAMPLE_RATE / 10; // 接近音の長さ 100ms
    private static final float TONE_FREQ_NEAR = 2000f; // 最小パワー(近い)時の周波数[Hz]
    private static final float TONE_FREQ_FAR = 500f; // 開始パワー(遠い)時の周波数[Hz]
    private static final int RSSI_RANGE = 256; // RSSI 0～255

    private float mVolume = 1.0f;
    private ArrayList<MediaPlayer> mMediaPlayers = new ArrayList<MediaPlayer>();
    private AudioTrack mAudioTrack = null;

    /**
     * 音量を設定する
     * @param volume 0.0～1.0, 負の値は未設定(1.0)
     */
    public synchronized void setVolume(Context context, float volume) {
        // A negative value keeps the current volume, which starts at 1.0.
        if (volume >= 0f) {
            mVolume = volume;
        }
    }

    public synchronized void setMediaPlayer(Context context, ArrayList<Uri> soundfile) {
        mMediaPlayers = new ArrayList<MediaPlayer>();
        // With a null list no players remain, so playSound then does nothing.
        if (soundfile == null) {
            return;
        }
        for (Uri uri : soundfile) {
            MediaPlayer player = MediaPlayer.create(context, uri);
            if (player == null) {
                Log.error("MediaPlayer.create failed. uri=" + uri);
            } else {
                player.setVolume(mVolume, mVolume);
            }
            // A failed create still adds null, so each index matches its position in the given URI
            // list; playSound and stopSound skip null entries.
            mMediaPlayers.add(player);
        }
    }

    public synchronized void setAudioTrack() {
        // The buffer holds at least one whole tone of 16-bit samples (2205 x 2 = 4410 bytes), or
        // the platform minimum if that is larger.
        int bufferSize = Math.max(TONE_SAMPLES * 2,
                AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack.setVolume(mVolume);
    }

    public synchronized int getPlayState() {
        return mAudioTrack.getPlayState();
    }

    /**
     * 接近音を鳴らす
     * @param powAve 出力パワーの割合 1=開始パワー(遠い)～0=発見パワー(近い)
     */
    public synchronized void playAudioTrack(float powAve) {
        // Linear from 2000 Hz at 0 to 500 Hz at 1; e.g. 0.5 gives 1250 Hz. Values outside 0 to 1
        // extend the line past these limits.
        double freq = TONE_FREQ_NEAR - (TONE_FREQ_NEAR - TONE_FREQ_FAR) * powAve;
        short[] wave = new short[TONE_SAMPLES];
        for (int i = 0; i < TONE_SAMPLES; i++) {
            // Full-scale amplitude: each sample is sin(2π·freq·i/22050) scaled to 32767.
            wave[i] = (short) (Math.sin(2.0 * Math.PI * freq * i / SAMPLE_RATE) * Short.MAX_VALUE);
        }
        // 鳴っている音を捨てて新しい音を鳴らす
        mAudioTrack.pause();
        // Pausing and flushing drops queued samples, so the new tone replaces the old one instead
        // of queuing behind it.
        mAudioTrack.flush();
        mAudioTrack.write(wave, 0, wave.length, AudioTrack.WRITE_NON_BLOCKING);
        mAudioTrack.play();
    }

    public synchronized void stopAudioTrack() {
        // Stops only a track that is currently playing.
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.stop();
        }
    }

    /**
     * RSSI に応じたサウンドファイルを鳴らす(RSSIの範囲をファイル数で等分、弱い順)
     * @param rssi RSSI, -1 は読めなかった
     */
    public synchronized void playSound(int rssi) {
        if (rssi < 0 || mMediaPlayers.isEmpty()) {
            return;
        }
        // Splits the 0 to 255 range evenly across the files, weakest first. With 3 files, 0-85
        // maps to 0, 86-170 to 1 and 171-255 to 2. min clamps values above 255 to the last file.
        int index = Math.min(rssi * mMediaPlayers.size() / RSSI_RANGE, mMediaPlayers.size() - 1);
        MediaPlayer player = mMediaPlayers.get(index);
        // A sound that is already playing continues rather than restarting.
        if (player == null || player.isPlaying()) {
            return;
        }
        // Stops the other files first, so at most one file sounds at a time.
        stopSound();
        player.start();
    }

    public synchronized void stopSound() {
        for (MediaPlayer player : mMediaPlayers) {
            if (player != null && player.isPlaying()) {
                // Pausing and then seeking to 0 rewinds the file, so the next start plays from the
                // beginning.
                player.pause();
                player.seekTo(0);
            }
        }
    }
}
