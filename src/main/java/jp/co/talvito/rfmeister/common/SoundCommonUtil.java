/*
 * Plays the app's read and error sounds through one shared SoundPool and can vibrate with them. A
 * single instance is built eagerly, and getInstance hands it out. initialize must run before any
 * play call, because it sets the context and vibrator and loads the error sound and ten read
 * sounds. It maps each raw resource id to its pool id in mSoundIdArray and reads the volume
 * preference once. Each play call stops whatever the previous call recorded, looks up the pool id,
 * plays it and may vibrate. getReadSound and getSearchReadSound turn a stored setting from "1" to
 * "10" into one of the ten read-sound resources.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.SparseIntArray;

import jp.co.talvito.rfmeister.R;

public class SoundCommonUtil {
    /**
     * Created at class load, so the null branch in getInstance only runs if this field is cleared.
     */
    private static SoundCommonUtil instance = new SoundCommonUtil();

    /**
     * Used both as the vibration length and as the pause after a fallback load in play.
     */
    public final static  int VIB_TIME =  300; // Vibration time. ms

    /*
     * Sound pool.
     */
    private SoundPool mSoundPool=null;

    /*
     * Vibration
     */
    private Vibrator mVib=null;

    /*
     * Sound id.
     */
    private final SparseIntArray mSoundIdArray = new SparseIntArray();

    /**
     * Application Context(Non Activity context).
     */
    private Context mContext = null;

    /**
     * Sound id that is playing.
     */
    private int mSoundIdPlaying = 0;

    /**
     * Sound volume.
     */
    private float mSoundVolume = 1.0f;

    /**
     * Default audio attributes, with at most 10 streams sounding at once; nothing is loaded until
     * initialize.
     */
    private SoundCommonUtil() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(10)
                .build();

    }

    /**
     * Get class instance.
     * @return SoundCommonUtil instance.
     */
    public static synchronized SoundCommonUtil getInstance() {
        // getInstance is synchronized, so two threads never both build an instance here.
        if(instance == null) {
            instance = new SoundCommonUtil();
        }

        return instance;
    }

    /**
     * Initialize.
     * @param context Application Context(Non Activity context).
     */
    public void initialize(final Context context)
    {
        // Clearing first means a second initialize replaces the mappings instead of mixing them
        // with stale pool ids.
        mSoundIdArray.clear();
        mContext = context;

        // Vibration
        mVib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        // SoundPool.load returns 0 when loading fails, so only non-zero ids are stored and a
        // missing entry sends play to its fallback.
        int soundId;

        // Add sound id.
        soundId = mSoundPool.load(mContext, R.raw.inspect_error, 1);
        if(soundId != 0)
        {
            mSoundIdArray.put(R.raw.inspect_error, soundId);
        }

        // preference to volume setting.
        String SEC_RFID = "SECTION_RFID";
        // Volume is read only here, so a changed setting takes effect only after initialize runs
        // again.
        String KEY_VOLUME = "KEY_VOLUME";
        Resources res = mContext.getResources();
        String dft_value_volume = res.getString(R.string.dft_value_volume);

        String volume = Util.getSharedPreferences(mContext, SEC_RFID, KEY_VOLUME, dft_value_volume);
        // The stored level is divided by 5, e.g. "5" gives 1.0 and "3" gives 0.6; a value that
        // isn't an integer makes parseInt throw out of initialize.
        mSoundVolume =  Integer.parseInt(volume) / 5f;

        final int[] SOUND_ID_ARRAY= new int[]
                {
                        R.raw.readsound1,
                        R.raw.readsound2,
                        R.raw.readsound3,
                        R.raw.readsound4,
                        R.raw.readsound5,
                        R.raw.readsound6,
                        R.raw.readsound7,
                        R.raw.readsound8,
                        R.raw.readsound9,
                        R.raw.readsound10,
                };

        // Each read sound is keyed by its resource id, so getReadSound's result can be passed
        // straight to play.
        for(int id : SOUND_ID_ARRAY) {
            soundId = mSoundPool.load(mContext, id, 1);
            if(soundId != 0) {
                mSoundIdArray.put(id, soundId);
            }
        }
    }
    /**
     * Play and vibration.
     * @param resId Sound resource id.
     */
    public void play(final int resId)
    {
        // stop also resets the recorded id to 0, so a later call does not stop it again.
        if(mSoundIdPlaying != 0) {
            stop(mSoundIdPlaying);
        }

        // A default of 0 routes any resource that initialize didn't load into the fallback branch.
        int soundId = mSoundIdArray.get(resId,0);

        if(soundId == 0) {
            // SoundPool.load returns before decoding finishes, so the VIB_TIME (300 ms) pause
            // gives the error sound time to become playable.
            soundId = mSoundPool.load(mContext, R.raw.inspect_error, 1); // Get default sound.
            try {
                Thread.sleep(VIB_TIME);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(soundId != 0) {
            // Same volume on both channels from the preference, priority 0, no loop (0), normal
            // rate (1).
            mSoundPool.play(soundId, mSoundVolume, mSoundVolume, 0, 0, 1);
            mSoundIdPlaying = soundId;
        }

        // Vibration.
        if(isVibrationEnable()) {
            // The vibration preference is read on every call, so changing it needs no new
            // initialize.
            mVib.vibrate(VIB_TIME);
        }
    }

    /**
     * Play.
     * @param resId Resouce id
     * @param volume Volume.
     * @param vib Use vibration.
     */
    public void play(final int resId, float volume, boolean vib)
    {
        // Unlike play(resId), this overload takes volume and vibration from the caller and ignores
        // the stored preferences.
        if(mSoundIdPlaying != 0) {
            stop(mSoundIdPlaying);
        }

        int soundId = mSoundIdArray.get(resId,0);
        if(soundId == 0) {
            soundId = mSoundPool.load(mContext, R.raw.inspect_error, 1);
            try {
                Thread.sleep(VIB_TIME);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(soundId != 0) {
            mSoundPool.play(soundId, volume, volume, 0, 0, 1);
            mSoundIdPlaying = soundId;

        }
        if(vib) {
            mVib.vibrate(VIB_TIME);
        }
    }

    /**
     * Play read sound.
     */
    public void playReadSound() {
        play(getReadSound());
    }

    /**
     * Play read sound in search screen.
     */
    public void playSearchReadSound() {
        play(getSearchReadSound());
    }

    /**
     * Play read error sound.
     */
    public void playReadErrorSound() {
        play(R.raw.inspect_error);
    }

    /**
     * Stop the play.
     * @param soundId sound id.
     */
    public void stop(int soundId) {
        mSoundPool.stop(soundId);
        mSoundIdPlaying = 0;
    }

    /**
     * Vibration is enable?
     * @return true:enable. false:disable.
     */
    private boolean isVibrationEnable() {
        // preference to vibration setting.
        String SEC_RFID = "SECTION_RFID";
        // Reads the flag fresh each time, falling back to the bool resource default when the key
        // was never saved.
        String KEY_VIB = "KEY_VIBRATION";
        Resources res = mContext.getResources();
        boolean dft_value_vibration = res.getBoolean(R.bool.dft_value_vibration);
        return Util.getBooleanSharedPreferences(mContext, SEC_RFID, KEY_VIB, dft_value_vibration);
    }

    /**
     * Get read sound resource id.
     * @return Read sound resource id
     */
    public int getReadSound()
    {
        try {
            String SEC_RFID = "SECTION_RFID";
            String KEY_SOUND = "KEY_SOUND";
            Resources res = mContext.getResources();
            // default value.
            String dft_value_sound = res.getString(R.string.dft_value_sound);
            String sound = Util.getSharedPreferences(mContext, SEC_RFID, KEY_SOUND, dft_value_sound);
            // A setting of "3" gives index 2, i.e. readsound3; values outside 1–10 or non-numeric
            // text throw and are caught below.
            int iSound = Integer.parseInt(sound);

            final int[] SOUND_ID_ARRAY = new int[] {
                    R.raw.readsound1,
                    R.raw.readsound2,
                    R.raw.readsound3,
                    R.raw.readsound4,
                    R.raw.readsound5,
                    R.raw.readsound6,
                    R.raw.readsound7,
                    R.raw.readsound8,
                    R.raw.readsound9,
                    R.raw.readsound10
            };
            return SOUND_ID_ARRAY[iSound-1];
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so any bad setting plays the first read sound.
        return R.raw.readsound1;
    }

    /**
     * Get read sound resource id in search screen.
     * @return Read sound resource id
     */
    public int getSearchReadSound()
    {
        // reference to the read sound setting.
        try {
            String SEC_RFID = "SECTION_RFID";
            // Same mapping as getReadSound, but from a separate setting key that shares the same
            // default resource.
            String KEY_SOUND = "KEY_SEARCH_DISCOVERY_SOUND";
            Resources res = mContext.getResources();
            // default value.
            String dft_value_sound = res.getString(R.string.dft_value_sound);
            String sound = Util.getSharedPreferences(mContext, SEC_RFID, KEY_SOUND, dft_value_sound);
            int iSound = Integer.parseInt(sound);

            final int[] SOUND_ID_ARRAY = new int []
                    {
                            R.raw.readsound1,
                            R.raw.readsound2,
                            R.raw.readsound3,
                            R.raw.readsound4,
                            R.raw.readsound5,
                            R.raw.readsound6,
                            R.raw.readsound7,
                            R.raw.readsound8,
                            R.raw.readsound9,
                            R.raw.readsound10
                    };
            return SOUND_ID_ARRAY[iSound-1];
        } catch(Exception e) {
            e.printStackTrace();
        }
        return R.raw.readsound1;
    }
}
