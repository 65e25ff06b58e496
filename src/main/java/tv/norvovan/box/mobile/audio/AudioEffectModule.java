/*
 * Exposes Android audio effects to React Native JavaScript through promise-returning methods. It
 * finds an audio session ID, builds an Equalizer, BassBoost, Virtualizer, LoudnessEnhancer and
 * PresetReverb on that session, and applies levels, presets and JSON configs to them. initialize
 * must run first: until it does, the framework-effect setters reject or do nothing, because the
 * effect fields are null. A DynamicsProcessing limiter is created on demand by applyLimiterConfig,
 * using the session stored by initialize. The class also controls two shared software processors,
 * FFmpegEQAudioProcessor and BiquadAudioProcessor. Enabling FFmpeg switches the framework effects
 * and the biquad path off, and the biquad path refuses to turn on while FFmpeg is in use.
 */
package tv.norvovan.box.mobile.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.guichaguri.trackplayer.service.MusicService;
import com.guichaguri.trackplayer.service.player.ExoPlayback;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per React context. Effect state lives in instance fields, is replaced as a whole by
 * initialize and is cleared by releaseEffects.
 */
public class AudioEffectModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "AudioEffectModule";

    /**
     * Session the current effects were built on; only initialize sets it. applyLimiterConfig
     * reuses it to create DynamicsProcessing, and initialize's early "already reinitializing"
     * reply reports it.
     */
    private int mAudioSession = 0;
    /**
     * Positive session found by getOrCreateValidSession or by the MediaPlayer step of
     * getActiveAudioSession. It is reused until releaseEffects sets it back to 0;
     * releaseAudioEffects leaves it as it is.
     */
    private int mCachedFallbackSessionId = 0;
    
    /**
     * Framework effects attached to mAudioSession. Any of them may be null when its constructor
     * failed, so each use checks for null first.
     */
    private Equalizer mEqualizer;
    private BassBoost mBassBoost;
    private Virtualizer mVirtualizer;
    private LoudnessEnhancer mLoudnessEnhancer;
    private PresetReverb mPresetReverb;
    /**
     * Not built by initialize. applyLimiterConfig creates it on demand, and initialize sets it to
     * null after releasing the old effects.
     */
    private DynamicsProcessing mDynamicsProcessing;

    /**
     * Follows the last setEnabled call and is cleared by releaseEffects. A newly built
     * DynamicsProcessing copies it as its initial enabled state.
     */
    private boolean mIsEnabled = false;
    private boolean mUseBiquadEQ = false;

    /**
     * Shared BiquadAudioProcessor singleton, fetched lazily by the biquad methods and by
     * setFFmpegEQEnabled.
     */
    private BiquadAudioProcessor mBiquadProcessor;

    /**
     * Set for the whole of initialize, so a second call arriving during it returns early. The
     * finally block clears it even when initialize fails.
     */
    private boolean mIsReinitializing = false;
    
    /**
     * Gain in millibels that the next loudness ramp starts from. It is updated to the clamped
     * target once the ramp steps have been posted.
     */
    private int mLastLoudnessGain = 0;

    private String mBassBoostError = null;
    private String mVirtualizerError = null;
    private String mPresetReverbError = null;

    private static final String TAG = "AudioEffectModule";
    /**
     * Set once by registerSessionListener so that repeat calls change nothing.
     */
    private boolean sessionListenerRegistered = false;

    public AudioEffectModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Runs once per module instance, at construction time; detectFFmpegStatus never lets an
        // error escape.
        detectFFmpegStatus();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Emits eventName with params to JavaScript listeners of RCTDeviceEventEmitter; this needs a
     * live React context to reach.
     */
    private void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Works in two steps. On API 26+ it first looks for a session from this app's active playback;
     * failing that, it asks for a brand-new session from generateAudioSessionId. That new ID is
     * not yet in use by any player, and 0 is returned only when both steps fail.
     */
    private int getSessionFromAudioManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int playbackSession = getSessionFromPlaybackConfigurations();
            if (playbackSession > 0) {
                return playbackSession;
            }
        }

        try {
            AudioManager audioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // generateAudioSessionId returns AudioManager.ERROR, which is negative, on
                // failure, and the positive check below filters that out.
                int sessionId = audioManager.generateAudioSessionId();
                if (sessionId > 0) {
                    return sessionId;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to generate audio session ID", e);
        }
        
        Log.w(TAG, "getSessionFromAudioManager: all strategies failed, returning 0");
        return 0;
    }
    
    /**
     * Walks the track player's service by reflection: the static MusicService instance (a field
     * named instance or sInstance), its manager, the manager's playback, and, if that is an
     * ExoPlayback, its player's getAudioSessionId. Any null link, missing field or exception falls
     * back to getSessionFromPlaybackConfigurations, so the result is 0 or positive.
     */
    private int getSessionFromTrackPlayerService() {
        try {
            Field instanceField = null;
            try {
                instanceField = MusicService.class.getDeclaredField("instance");
                instanceField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                // Second field name, tried when the first is absent. If both are missing,
                // instanceField stays null and the check below falls back.
                try {
                    instanceField = MusicService.class.getDeclaredField("sInstance");
                    instanceField.setAccessible(true);
                } catch (NoSuchFieldException e2) {
                }
            }

            if (instanceField == null) {
                return getSessionFromPlaybackConfigurations();
            }

            // A static field, so get(null) reads it without needing an instance.
            Object instance = instanceField.get(null);
            if (instance == null) {
                return getSessionFromPlaybackConfigurations();
            }

            // A NoSuchFieldException here, or for playback or player below, is caught by the outer
            // handler and ends in the same fallback.
            Field managerField = instance.getClass().getDeclaredField("manager");
            managerField.setAccessible(true);
            Object manager = managerField.get(instance);
            if (manager == null) {
                return getSessionFromPlaybackConfigurations();
            }

            Field playbackField = manager.getClass().getDeclaredField("playback");
            playbackField.setAccessible(true);
            Object playback = playbackField.get(manager);
            if (playback == null) {
                return getSessionFromPlaybackConfigurations();
            }

            if (!(playback instanceof ExoPlayback)) {
                return getSessionFromPlaybackConfigurations();
            }

            ExoPlayback exoPlayback = (ExoPlayback) playback;

            Field playerField = ExoPlayback.class.getDeclaredField("player");
            playerField.setAccessible(true);
            Object player = playerField.get(exoPlayback);
            if (player == null) {
                return getSessionFromPlaybackConfigurations();
            }

            Class<?> playerClass = player.getClass();
            // Invoked by name, so this works with whatever concrete player class the field holds.
            // A zero or negative ID, or a failed call, drops through to the fallback at the end.
            try {
                Method getAudioSessionIdMethod = playerClass.getMethod("getAudioSessionId");
                int sessionId = (Integer) getAudioSessionIdMethod.invoke(player);
                if (sessionId > 0) {
                    return sessionId;
                }
            } catch (Exception e) {
            }
            
        } catch (Exception e) {
        }
        
        return getSessionFromPlaybackConfigurations();
    }

    /**
     * Scans the system's active playback configurations for this app's sessions. It returns the
     * first one whose usage is media or game, else this app's first valid session in list order,
     * else 0. Example: for another app's 41, this app's 57 with notification usage and this app's
     * 63 with media usage, it skips 41, remembers 57 and returns 63; without the 63 entry it
     * returns 57.
     */
    private int getSessionFromPlaybackConfigurations() {
        // getActivePlaybackConfigurations exists only from API 26, so older devices always get 0
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return 0;
        }
        
        try {
            AudioManager audioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            List<AudioPlaybackConfiguration> configs = audioManager.getActivePlaybackConfigurations();
            
            if (configs == null || configs.isEmpty()) {
                return 0;
            }

            String myPackageName = getReactApplicationContext().getPackageName();
            int firstValidSessionId = 0;

            for (AudioPlaybackConfiguration config : configs) {
                // Each entry has its own try, so one faulty configuration is logged and skipped
                // instead of ending the scan.
                try {
                    int sessionId = reflectGetAudioSessionId(config);
                    if (sessionId <= 0) continue;

                    boolean isMyApp = reflectIsMyApp(config, myPackageName);
                    if (!isMyApp) continue;

                    // Media and game usage count as music playback and win at once; any other
                    // usage only qualifies as the fallback.
                    int audioUsage = config.getAudioAttributes().getUsage();
                    boolean isMusicUsage = (audioUsage == AudioAttributes.USAGE_MEDIA
                            || audioUsage == AudioAttributes.USAGE_GAME);

                    if (isMusicUsage) {
                        return sessionId;
                    }

                    // Only the first non-music session is kept, so a later non-music entry never
                    // replaces it.
                    if (firstValidSessionId <= 0) {
                        firstValidSessionId = sessionId;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error processing playback config", e);
                }
            }

            return firstValidSessionId;
        } catch (Exception e) {
            Log.w(TAG, "Error getting playback configurations", e);
        }

        return 0;
    }

    /**
     * Reads the session ID by reflection. A missing method, a failed call or a non-Integer result
     * yields 0, which the scan treats as invalid.
     */
    private int reflectGetAudioSessionId(AudioPlaybackConfiguration config) {
        try {
            Object result = AudioPlaybackConfiguration.class.getMethod("getAudioSessionId").invoke(config);
            if (result instanceof Integer) {
                return (Integer) result;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    // If ownership cannot be determined through reflection, the configuration is treated as this app's.
    private boolean reflectIsMyApp(AudioPlaybackConfiguration config, String packageName) {
        // Resolves the configuration's client UID to package names and matches them against
        // packageName. A non-PackageManager result, a non-Integer UID or a null package list each
        // count as not this app.
        try {
            Object packageManager = AudioPlaybackConfiguration.class.getMethod("getPackageManager").invoke(config);
            if (!(packageManager instanceof PackageManager)) {
                return false;
            }
            Object clientUid = AudioPlaybackConfiguration.class.getMethod("getClientUid").invoke(config);
            if (!(clientUid instanceof Integer)) {
                return false;
            }
            String[] packages = ((PackageManager) packageManager).getPackagesForUid((Integer) clientUid);
            if (packages == null) {
                return false;
            }
            // One UID can map to several packages that share a user ID, so any match is enough.
            for (String pkg : packages) {
                if (packageName.equals(pkg)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns 0 unconditionally, so when initialize gets a non-positive session it always goes on
     * to getSessionFromTrackPlayerService.
     */
    private int getTrackPlayerSessionDirect() {
        return 0;
    }

    /**
     * Returns the cached session if one is set. Otherwise it tries getSessionFromAudioManager, then
     * playback configurations, then a throwaway MediaPlayer's session. The first positive result
     * is cached until releaseEffects clears it. The final API 34 attempt is not cached.
     */
    private int getOrCreateValidSession() {
        if (mCachedFallbackSessionId > 0) {
            return mCachedFallbackSessionId;
        }

        // On API 26+ this call already includes one playback-configuration pass and a
        // generateAudioSessionId call. The steps below run only when both of those yield 0.
        int sessionId = getSessionFromAudioManager();
        if (sessionId > 0) {
            mCachedFallbackSessionId = sessionId;
            return sessionId;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Second playback-configuration pass, reached only when getSessionFromAudioManager
            // returned 0.
            sessionId = getSessionFromPlaybackConfigurations();
            if (sessionId > 0) {
                mCachedFallbackSessionId = sessionId;
                return sessionId;
            }
        }

        try {
            // The player is released straight away; only its session ID number is kept.
            MediaPlayer dummy = new MediaPlayer();
            sessionId = dummy.getAudioSessionId();
            dummy.release();
            if (sessionId > 0) {
                mCachedFallbackSessionId = sessionId;
                return sessionId;
            }
        } catch (Exception e) {
            Log.w(TAG, "getOrCreateValidSession: MediaPlayer approach failed", e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // This is the same call as in getSessionFromAudioManager, made here by reflection.
                // An exception, such as one from a null service, is logged and the method falls
                // through to 0.
                Method generateMethod = AudioManager.class.getMethod("generateAudioSessionId");
                int generatedSessionId = (Integer) generateMethod.invoke(getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE));
                if (generatedSessionId > 0) {
                    return generatedSessionId;
                }
            } catch (Exception e) {
                Log.w(TAG, "getOrCreateValidSession: generateAudioSessionId failed", e);
            }
        }

        Log.w(TAG, "getOrCreateValidSession: all strategies failed, returning 0");
        return 0;
    }

    /**
     * Creates the effect at priority 0 on the given session. Any Exception from the constructor,
     * such as one for an unsupported effect, is logged and turned into null, so initialize can
     * retry with session 0.
     */
    private BassBoost tryCreateBassBoostInternal(int sessionId) {
        try {
            return new BassBoost(0, sessionId);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create BassBoost (internal) with session " + sessionId, e);
            return null;
        }
    }

    /**
     * Same pattern as tryCreateBassBoostInternal: null on failure, which triggers the session-0
     * retry in initialize.
     */
    private Virtualizer tryCreateVirtualizerInternal(int sessionId) {
        try {
            return new Virtualizer(0, sessionId);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create Virtualizer (internal) with session " + sessionId, e);
            return null;
        }
    }

    /**
     * Same null-on-failure pattern, here for the reverb's session-0 retry.
     */
    private PresetReverb tryCreatePresetReverbInternal(int sessionId) {
        try {
            return new PresetReverb(0, sessionId);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create PresetReverb (internal) with session " + sessionId, e);
            return null;
        }
    }

    /**
     * tryEagerInit runs inside a Throwable catch because native-loading failures are Errors, not
     * Exceptions. They are logged here instead of propagating out of the constructor.
     */
    private void detectFFmpegStatus() {
        try {
            FFmpegEQAudioProcessor ffmpegProcessor = FFmpegEQAudioProcessor.getInstance();
            ffmpegProcessor.tryEagerInit();
        } catch (Throwable e) {
            Log.w(TAG, "[AudioEffect] FFmpeg DSP check failed (library not loaded?): " + e.getMessage());
        }
    }

    /**
     * Builds a fresh set of effects on the chosen session and swaps them in for the old ones. A
     * non-positive audioSession triggers the reflective track-player lookup; if that also finds
     * nothing, the caller's value is kept and the effects are still attached to it. A failed
     * constructor leaves that effect's slot null instead of aborting. The new effects come out
     * disabled, so setEnabled(true) must follow.
     */
    @ReactMethod
    public void initialize(int audioSession, Promise promise) {
        try {
            // Resolves success with the current session instead of rejecting, so callers do not
            // see a re-entrant call as an error.
            if (mIsReinitializing) {
                Log.w(TAG, "initialize: already reinitializing, skipping");
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putInt("audioSession", mAudioSession);
                result.putString("message", "Already reinitializing");
                promise.resolve(result);
                return;
            }
            mIsReinitializing = true;

            int effectiveSession = audioSession;
            if (effectiveSession <= 0) {
                effectiveSession = getTrackPlayerSessionDirect();
                if (effectiveSession <= 0) {
                    effectiveSession = getSessionFromTrackPlayerService();
                    if (effectiveSession <= 0) {
                        Log.w(TAG, "initialize: no valid session available, will retry later");
                        // Falls back to the caller's own value, for example 0.
                        effectiveSession = audioSession;
                    }
                }
            }

            if (effectiveSession <= 0) {
                Log.w(TAG, "initialize: session is 0, audio effects may not work properly");
            }
            
            boolean bluetoothConnected = AudioRoutingEngine.isBluetoothA2dpConnected(getReactApplicationContext());

            Equalizer newEq = null;
            try {
                // Equalizer and LoudnessEnhancer get no session-0 retry. If they fail they stay
                // null, and their setters reject with "not initialized".
                newEq = new Equalizer(0, effectiveSession);
            } catch (Exception e) {
                Log.e(TAG, "Failed to create Equalizer", e);
            }

            // BassBoost, Virtualizer and PresetReverb retry on session 0, which attaches them to
            // the global output mix instead of the chosen session.
            BassBoost newBassBoost = tryCreateBassBoostInternal(effectiveSession);
            if (newBassBoost == null) {
                Log.w(TAG, "BassBoost failed with session " + effectiveSession + ", retrying with session=0");
                newBassBoost = tryCreateBassBoostInternal(0);
            }

            Virtualizer newVirtualizer = tryCreateVirtualizerInternal(effectiveSession);
            if (newVirtualizer == null) {
                Log.w(TAG, "Virtualizer failed with session " + effectiveSession + ", retrying with session=0");
                newVirtualizer = tryCreateVirtualizerInternal(0);
            }

            LoudnessEnhancer newLoudnessEnhancer = null;
            // LoudnessEnhancer is only tried on API 28+, the same bound its getter, its setter and
            // isSupported use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    newLoudnessEnhancer = new LoudnessEnhancer(effectiveSession);
                } catch (Exception e) {
                    Log.w(TAG, "LoudnessEnhancer not available", e);
                }
            }

            PresetReverb newPresetReverb = tryCreatePresetReverbInternal(effectiveSession);
            if (newPresetReverb == null) {
                Log.w(TAG, "PresetReverb failed with session " + effectiveSession + ", retrying with session=0");
                newPresetReverb = tryCreatePresetReverbInternal(0);
            }

            // Reset before the swap so the new effects start flat.
            try {
                // One try covers all the resets, so an exception on an earlier effect skips the
                // later ones. Those keep their constructor defaults.
                if (newEq != null) {
                    short numBands = newEq.getNumberOfBands();
                    for (short i = 0; i < numBands; i++) {
                        newEq.setBandLevel(i, (short) 0);
                    }
                }
                if (newBassBoost != null && newBassBoost.getStrengthSupported()) {
                    newBassBoost.setStrength((short) 0);
                }
                if (newVirtualizer != null && newVirtualizer.getStrengthSupported()) {
                    newVirtualizer.setStrength((short) 0);
                }
                if (newLoudnessEnhancer != null) {
                    newLoudnessEnhancer.setTargetGain(0);
                }
                if (newPresetReverb != null) {
                    newPresetReverb.setPreset(PresetReverb.PRESET_NONE);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to reset new effect parameters", e);
            }

            // Old effects are released only after the new ones exist. releaseEffects also clears
            // mIsEnabled and the cached fallback session, and nulls mDynamicsProcessing; the
            // assignment below repeats that.
            releaseEffects();
            mAudioSession = effectiveSession;
            mEqualizer = newEq;
            mBassBoost = newBassBoost;
            mVirtualizer = newVirtualizer;
            mLoudnessEnhancer = newLoudnessEnhancer;
            mDynamicsProcessing = null;
            mPresetReverb = newPresetReverb;
            
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putInt("audioSession", mAudioSession);
            result.putString("message", "Audio effects initialized with session ID: " + mAudioSession);
            promise.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize audio effects", e);
            promise.reject("ERROR", "Failed to initialize: " + e.getMessage());
        } finally {
            mIsReinitializing = false;
        }
    }

    /**
     * Releases each framework effect, swallowing any release failure so that one bad effect cannot
     * stop the others. It then resets mIsEnabled and the cached fallback session. initialize calls
     * it before the swap, and release calls it directly.
     */
    private void releaseEffects() {
        if (mEqualizer != null) {
            try { mEqualizer.release(); } catch (Exception e) {}
            mEqualizer = null;
        }
        if (mBassBoost != null) {
            try { mBassBoost.release(); } catch (Exception e) {}
            mBassBoost = null;
        }
        if (mVirtualizer != null) {
            try { mVirtualizer.release(); } catch (Exception e) {}
            mVirtualizer = null;
        }
        if (mLoudnessEnhancer != null) {
            try { mLoudnessEnhancer.release(); } catch (Exception e) {}
            mLoudnessEnhancer = null;
        }
        if (mPresetReverb != null) {
            try { mPresetReverb.release(); } catch (Exception e) {}
            mPresetReverb = null;
        }
        if (mDynamicsProcessing != null) {
            try { mDynamicsProcessing.release(); } catch (Exception e) {}
            mDynamicsProcessing = null;
        }
        mIsEnabled = false;
        // Clearing the cache makes the next getOrCreateValidSession or getActiveAudioSession call
        // look up a session anew.
        mCachedFallbackSessionId = 0;
    }

    /**
     * Enabling switches on each non-null effect, DynamicsProcessing included, with its parameters
     * as they stand. Disabling zeroes the parameters first, waits 30 ms, then switches the effects
     * off. Nothing restores the zeroed parameters on a later enable, so the caller must reapply
     * levels after a disable.
     */
    @ReactMethod
    public void setEnabled(boolean enabled, Promise promise) {
        try {
            if (enabled) {
                if (mEqualizer != null) mEqualizer.setEnabled(true);
                if (mBassBoost != null) mBassBoost.setEnabled(true);
                if (mVirtualizer != null) mVirtualizer.setEnabled(true);
                if (mLoudnessEnhancer != null) mLoudnessEnhancer.setEnabled(true);
                if (mDynamicsProcessing != null) mDynamicsProcessing.setEnabled(true);
                if (mPresetReverb != null) mPresetReverb.setEnabled(true);
                mIsEnabled = true;
                promise.resolve(true);
            } else {
                neutralizeAllEffects();
                // Short pause between zeroing and disabling, so the neutral settings can take
                // effect before each effect stops. It blocks the calling thread for that time.
                try { Thread.sleep(30); } catch (InterruptedException ignored) {}
                if (mEqualizer != null) mEqualizer.setEnabled(false);
                if (mBassBoost != null) mBassBoost.setEnabled(false);
                if (mVirtualizer != null) mVirtualizer.setEnabled(false);
                if (mLoudnessEnhancer != null) mLoudnessEnhancer.setEnabled(false);
                if (mDynamicsProcessing != null) mDynamicsProcessing.setEnabled(false);
                if (mPresetReverb != null) mPresetReverb.setEnabled(false);
                mIsEnabled = false;
                promise.resolve(true);
            }
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Sets the Equalizer bands, BassBoost, Virtualizer and LoudnessEnhancer to zero and the reverb
     * to none, without disabling anything; DynamicsProcessing is untouched. A single try means a
     * failure on one effect leaves the later ones unchanged, and the failure is only logged.
     */
    private void neutralizeAllEffects() {
        try {
            if (mEqualizer != null) {
                short numBands = mEqualizer.getNumberOfBands();
                for (short i = 0; i < numBands; i++) {
                    mEqualizer.setBandLevel(i, (short) 0);
                }
            }
            if (mBassBoost != null && mBassBoost.getStrengthSupported()) {
                mBassBoost.setStrength((short) 0);
            }
            if (mVirtualizer != null && mVirtualizer.getStrengthSupported()) {
                mVirtualizer.setStrength((short) 0);
            }
            if (mLoudnessEnhancer != null) {
                mLoudnessEnhancer.setTargetGain(0);
            }
            if (mPresetReverb != null) {
                mPresetReverb.setPreset(PresetReverb.PRESET_NONE);
            }
        } catch (Exception e) {
            Log.w(TAG, "neutralizeAllEffects failed", e);
        }
    }

    /**
     * Turns the FFmpeg processor on or off. Enabling first zeroes and disables the framework
     * effects except DynamicsProcessing, and, when FFmpeg is available, disables and resets the
     * biquad processor. Disabling only forwards to the FFmpeg processor and turns no framework
     * effect back on. Resolves whether FFmpeg is available, not whether anything changed.
     */
    @ReactMethod
    public void setFFmpegEQEnabled(boolean enabled, Promise promise) {
        try {
            FFmpegEQAudioProcessor ffmpegProcessor = FFmpegEQAudioProcessor.getInstance();

            if (enabled) {
                // Each stage has its own try, so a failure while zeroing still lets the disabling
                // block run.
                try {
                    neutralizeAllEffects();
                } catch (Exception e) {
                    Log.w(TAG, "neutralizeAllEffects failed before FFmpeg activation: " + e.getMessage());
                }

                try {
                    if (mEqualizer != null) mEqualizer.setEnabled(false);
                    if (mBassBoost != null) mBassBoost.setEnabled(false);
                    if (mVirtualizer != null) mVirtualizer.setEnabled(false);
                    if (mLoudnessEnhancer != null) mLoudnessEnhancer.setEnabled(false);
                    if (mPresetReverb != null) mPresetReverb.setEnabled(false);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to fully disable AudioFX before FFmpeg activation: " + e.getMessage());
                }
            }

            ffmpegProcessor.setEnabled(enabled);

            // The Equalizer gets another disable attempt in its own try, independent of the
            // earlier block.
            if (enabled && mEqualizer != null) {
                try {
                    mEqualizer.setEnabled(false);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to disable hardware Equalizer: " + e.getMessage());
                }
            }

            if (mBiquadProcessor == null) {
                mBiquadProcessor = BiquadAudioProcessor.getInstance();
            }
            // Only an available FFmpeg path switches the biquad processor off; when FFmpeg is
            // unavailable, the biquad state is left as it was.
            if (enabled && ffmpegProcessor.isFFmpegAvailable()) {
                mBiquadProcessor.setEnabled(false);
                mBiquadProcessor.reset();
                mUseBiquadEQ = false;
            }
            promise.resolve(ffmpegProcessor.isFFmpegAvailable());
        } catch (Exception e) {
            Log.e(TAG, "Failed to set FFmpegEQ enabled", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Bands are zeroed before a disable and are not restored on enable. A missing Equalizer still
     * resolves true.
     */
    @ReactMethod
    public void setEqualizerEnabled(boolean enabled, Promise promise) {
        try {
            if (mEqualizer != null) {
                if (!enabled) {
                    try {
                        short numBands = mEqualizer.getNumberOfBands();
                        for (short i = 0; i < numBands; i++) {
                            mEqualizer.setBandLevel(i, (short) 0);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to neutralize EQ bands: " + e.getMessage());
                    }
                }
                mEqualizer.setEnabled(enabled);
            } else {
                Log.w(TAG, "setEqualizerEnabled: mEqualizer is null, nothing to do");
            }
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "setEqualizerEnabled failed", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Band indexes outside 0 to numBands minus 1 resolve false instead of rejecting, so callers
     * sending more bands than the device has do not fail.
     */
    @ReactMethod
    public void setBandLevel(int band, int level, Promise promise) {
        try {
            if (mEqualizer == null) {
                promise.reject("ERROR", "EQ not initialized");
                return;
            }
            
            short numBands = mEqualizer.getNumberOfBands();
            if (band < 0 || band >= numBands) {
                Log.w(TAG, "setBandLevel: band index " + band + " out of range (0-" + (numBands - 1) + "), ignoring");
                promise.resolve(false);
                return;
            }
            
            short[] range = mEqualizer.getBandLevelRange();
            // Clamps to the device's millibel range before the short cast; clamping first also
            // keeps large ints from wrapping. Example: with a range of -1500 to 1500, 2000 becomes
            // 1500 and -3000 becomes -1500.
            short clampedLevel = (short) Math.max(range[0], Math.min(range[1], level));
            mEqualizer.setBandLevel((short) band, clampedLevel);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Reports the band count, the level range and per-band data. bands is a map keyed by the index
     * as a string, not an array.
     */
    @ReactMethod
    public void getBandInfo(Promise promise) {
        try {
            if (mEqualizer == null) {
                promise.reject("ERROR", "EQ not initialized");
                return;
            }
            
            short numBands = mEqualizer.getNumberOfBands();
            short[] range = mEqualizer.getBandLevelRange();
            
            WritableMap result = Arguments.createMap();
            result.putInt("numberOfBands", numBands);
            result.putInt("minLevel", range[0]);
            result.putInt("maxLevel", range[1]);
            
            WritableMap bands = Arguments.createMap();
            for (short i = 0; i < numBands; i++) {
                WritableMap bandInfo = Arguments.createMap();
                bandInfo.putInt("band", i);
                // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz; for example,
                // 60000 becomes 60.
                bandInfo.putInt("centerFreq", mEqualizer.getCenterFreq(i) / 1000);
                bandInfo.putInt("level", mEqualizer.getBandLevel(i));
                bandInfo.putString("freqLabel", getFreqLabel(mEqualizer.getCenterFreq(i) / 1000));
                bands.putMap(String.valueOf(i), bandInfo);
            }
            result.putMap("bands", bands);
            
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Integer division truncates: 910 gives 910Hz, 3600 gives 3kHz and 14000 gives 14kHz.
     */
    private String getFreqLabel(int freqHz) {
        if (freqHz < 1000) return freqHz + "Hz";
        return (freqHz / 1000) + "kHz";
    }

    /**
     * Strength is on the 0 to 1000 scale, and values outside it are clamped; for example, 1500
     * becomes 1000 and -20 becomes 0. Rejects when the device reports no strength support.
     */
    @ReactMethod
    public void setBassBoostStrength(int strength, Promise promise) {
        try {
            if (mBassBoost == null) {
                promise.reject("ERROR", "BassBoost not initialized");
                return;
            }
            
            if (!mBassBoost.getStrengthSupported()) {
                promise.reject("ERROR", "BassBoost strength not supported");
                return;
            }
            
            int clampedStrength = Math.max(0, Math.min(1000, strength));
            mBassBoost.setStrength((short) clampedStrength);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * getRoundedStrength can differ from the last value set, because the effect may round to the
     * resolution it supports.
     */
    @ReactMethod
    public void getBassBoostStrength(Promise promise) {
        try {
            if (mBassBoost == null) {
                promise.reject("ERROR", "BassBoost not initialized");
                return;
            }
            promise.resolve((int) mBassBoost.getRoundedStrength());
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Same clamping and support checks as setBassBoostStrength, applied to the Virtualizer.
     */
    @ReactMethod
    public void setVirtualizerStrength(int strength, Promise promise) {
        try {
            if (mVirtualizer == null) {
                promise.reject("ERROR", "Virtualizer not initialized");
                return;
            }
            
            if (!mVirtualizer.getStrengthSupported()) {
                promise.reject("ERROR", "Virtualizer strength not supported");
                return;
            }
            
            int clampedStrength = Math.max(0, Math.min(1000, strength));
            mVirtualizer.setStrength((short) clampedStrength);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getVirtualizerStrength(Promise promise) {
        try {
            if (mVirtualizer == null) {
                promise.reject("ERROR", "Virtualizer not initialized");
                return;
            }
            promise.resolve((int) mVirtualizer.getRoundedStrength());
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Target gain is in millibels, clamped to -100 to 6000 (-1 dB to +60 dB). The promise resolves
     * before the ramp finishes, because the steps run later on the main thread.
     */
    @ReactMethod
    public void setLoudnessEnhancerStrength(int targetGain, Promise promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            promise.reject("ERROR", "LoudnessEnhancer requires Android 9+");
            return;
        }
        try {
            if (mLoudnessEnhancer == null) {
                promise.reject("ERROR", "LoudnessEnhancer not initialized");
                return;
            }
            int clampedGain = Math.max(-100, Math.min(6000, targetGain));
            applyLoudnessGainSmooth(clampedGain);
            // Recorded right after the ramp is posted, so the next call ramps from this target
            // even if steps are still pending.
            mLastLoudnessGain = clampedGain;
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }
    
    // Ramps the gain in ten steps, 10 ms apart, to avoid audible jumps.
    private void applyLoudnessGainSmooth(int targetGain) {
        if (mLoudnessEnhancer == null) return;
        int currentGain = mLastLoudnessGain;
        int steps = 10;
        int stepDelay = 10;
        for (int i = 1; i <= steps; i++) {
            // Linear interpolation with integer division; when i equals steps it lands exactly on
            // targetGain. Example: from 0 to 1000 the steps are 100, 200 and so on up to 1000, at
            // 10, 20 and up to 100 ms; from 0 to 55 the first step is 5.
            final int intermediateGain = currentGain + (targetGain - currentGain) * i / steps;
            // Each step gets its own Handler on the main looper. Each runnable checks
            // mLoudnessEnhancer again because a release may null it before the step runs.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    if (mLoudnessEnhancer != null) {
                        mLoudnessEnhancer.setTargetGain(intermediateGain);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "LoudnessEnhancer smooth step failed", e);
                }
            }, stepDelay * i);
        }
    }

    /**
     * Reads the effect's current target gain, which may still be an intermediate step while a ramp
     * is running.
     */
    @ReactMethod
    public void getLoudnessEnhancerStrength(Promise promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            promise.reject("ERROR", "LoudnessEnhancer requires Android 9+");
            return;
        }
        try {
            if (mLoudnessEnhancer == null) {
                promise.reject("ERROR", "LoudnessEnhancer not initialized");
                return;
            }
            promise.resolve(mLoudnessEnhancer.getTargetGain());
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Answers from the API level alone; it does not show whether a DynamicsProcessing instance
     * exists.
     */
    @ReactMethod
    public void isDynamicsProcessingAvailable(Promise promise) {
        promise.resolve(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    /**
     * Resolves false when no DynamicsProcessing exists yet; unlike setLimiterConfig, this call
     * does not create one.
     */
    @ReactMethod
    public void setLimiterEnabled(boolean enabled, Promise promise) {
        if (mDynamicsProcessing == null) {
            promise.resolve(false);
            return;
        }
        try {
            mDynamicsProcessing.setEnabled(enabled);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Below API 28 this resolves false. Otherwise it resolves true even when applyLimiterConfig
     * returned early for lack of a session or after a logged failure; only a JSON parse error
     * rejects.
     */
    @ReactMethod
    public void setLimiterConfig(String configJson, Promise promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            promise.resolve(false);
            return;
        }
        try {
            applyLimiterConfig(new JSONObject(configJson));
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set limiter config", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Creates DynamicsProcessing on mAudioSession if needed, then builds a stereo config with only
     * the limiter stage in use and sets the same limiter on both channels. Missing JSON keys take
     * defaults: enabled, 5 ms attack, 100 ms release, ratio 4, threshold -3 dB and no post gain.
     */
    private void applyLimiterConfig(JSONObject limiterJson) throws Exception {
        if (mDynamicsProcessing == null) {
            if (mAudioSession <= 0) {
                Log.w(TAG, "applyLimiterConfig: cannot create DynamicsProcessing, no valid audio session");
                return;
            }
            try {
                // Builder arguments: the variant and two channels, then pre-EQ, multiband
                // compressor and post-EQ all off with zero bands, and the limiter stage in use.
                DynamicsProcessing.Config.Builder builder = new DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                        false, 0, false, 0, false, 0, true);
                mDynamicsProcessing = new DynamicsProcessing(
                        0, mAudioSession,
                        builder.build()
                );
                // Copies the module's overall on or off state instead of enabling by default.
                mDynamicsProcessing.setEnabled(mIsEnabled);
            } catch (Exception e) {
                Log.w(TAG, "Failed to create DynamicsProcessing lazily", e);
                return;
            }
        }

        boolean enabled = limiterJson.optBoolean("enabled", true);
        int attackTimeMs = limiterJson.optInt("attackTimeMs", 5);
        int releaseTimeMs = limiterJson.optInt("releaseTimeMs", 100);
        float ratio = (float) limiterJson.optDouble("ratio", 4.0);
        float thresholdDb = (float) limiterJson.optDouble("thresholdDb", -3.0);
        float postGainDb = (float) limiterJson.optDouble("postGainDb", 0.0);

        // Clamp ranges are attack 1 to 200 ms, release 5 to 5000 ms, ratio 1 to 20, threshold -30
        // to 0 dB and post gain 0 to 6 dB. Example: a ratio of 50 with thresholdDb -40 becomes
        // ratio 20 with threshold -30.
        attackTimeMs = Math.max(1, Math.min(200, attackTimeMs));
        releaseTimeMs = Math.max(5, Math.min(5000, releaseTimeMs));
        ratio = Math.max(1.0f, Math.min(20.0f, ratio));
        thresholdDb = Math.max(-30.0f, Math.min(0.0f, thresholdDb));
        postGainDb = Math.max(0.0f, Math.min(6.0f, postGainDb));

        int channelCount = 2;
        DynamicsProcessing.Config config = new DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, channelCount,
                false, 0, false, 0, false, 0, true).build();
        // Limiter arguments: in use, the enabled flag from JSON, link group 0, then the clamped
        // attack, release, ratio, threshold and post gain.
        DynamicsProcessing.Limiter limiter = new DynamicsProcessing.Limiter(true, enabled,
                0, attackTimeMs, releaseTimeMs,
                ratio, thresholdDb, postGainDb);
        for (int i = 0; i < channelCount; i++) {
            config.setLimiterByChannelIndex(i, limiter);
        }

        // setConfig is looked up by reflection as a declared method. When the class has none, the
        // effect is released and rebuilt with the new config, taking its enabled state from
        // mIsEnabled again.
        try {
            Method setConfigMethod = mDynamicsProcessing.getClass()
                    .getDeclaredMethod("setConfig", DynamicsProcessing.Config.class);
            setConfigMethod.setAccessible(true);
            setConfigMethod.invoke(mDynamicsProcessing, config);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "setConfig not found, trying recreate DynamicsProcessing");
            try {
                if (mDynamicsProcessing != null) mDynamicsProcessing.release();
                mDynamicsProcessing = new DynamicsProcessing(
                        0, mAudioSession,
                        config
                );
                mDynamicsProcessing.setEnabled(mIsEnabled);
            } catch (Exception e2) {
                Log.w(TAG, "Failed to recreate DynamicsProcessing with limiter config", e2);
            }
        } catch (Exception e) {
            Log.w(TAG, "setConfig invocation failed", e);
        }
    }

    /**
     * Uses the device's built-in Equalizer presets, whose count and names vary by device. Indexes
     * outside 0 to count minus 1 reject.
     */
    @ReactMethod
    public void setPreset(int presetIndex, Promise promise) {
        try {
            if (mEqualizer == null) {
                promise.reject("ERROR", "EQ not initialized");
                return;
            }
            
            short numPresets = mEqualizer.getNumberOfPresets();
            if (presetIndex >= 0 && presetIndex < numPresets) {
                mEqualizer.usePreset((short) presetIndex);
                promise.resolve(true);
            } else {
                promise.reject("ERROR", "Invalid preset index");
            }
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Preset names keyed by their index as a string, together with the count.
     */
    @ReactMethod
    public void getPresets(Promise promise) {
        try {
            if (mEqualizer == null) {
                promise.reject("ERROR", "EQ not initialized");
                return;
            }
            
            short numPresets = mEqualizer.getNumberOfPresets();
            WritableMap presets = Arguments.createMap();
            for (short i = 0; i < numPresets; i++) {
                presets.putString(String.valueOf(i), mEqualizer.getPresetName(i));
            }
            WritableMap result = Arguments.createMap();
            result.putInt("count", numPresets);
            result.putMap("presets", presets);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getCurrentPreset(Promise promise) {
        try {
            if (mEqualizer == null) {
                promise.reject("ERROR", "EQ not initialized");
                return;
            }
            
            WritableMap result = Arguments.createMap();
            result.putInt("preset", mEqualizer.getCurrentPreset());
            result.putString("presetName", mEqualizer.getPresetName(mEqualizer.getCurrentPreset()));
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Cinema, hall and live set only Virtualizer, BassBoost and reverb, leaving EQ bands as they
     * were. Any exception from setStrength propagates to applyPreset and rejects it.
     */
    private void applyCinemaEffect() throws Exception {
        if (mVirtualizer != null) mVirtualizer.setStrength((short) 800);
        if (mBassBoost != null) mBassBoost.setStrength((short) 600);
        if (mPresetReverb != null) {
            mPresetReverb.setPreset(PresetReverb.PRESET_LARGEROOM);
        }
    }
    
    /**
     * Same shape as the cinema effect: wider virtualizer, light bass at 200 and large-hall reverb.
     */
    private void applyHallEffect() throws Exception {
        if (mVirtualizer != null) mVirtualizer.setStrength((short) 700);
        if (mBassBoost != null) mBassBoost.setStrength((short) 200);
        if (mPresetReverb != null) {
            mPresetReverb.setPreset(PresetReverb.PRESET_LARGEHALL);
        }
    }
    
    private void applyLiveEffect() throws Exception {
        if (mVirtualizer != null) mVirtualizer.setStrength((short) 500);
        if (mBassBoost != null) mBassBoost.setStrength((short) 300);
        if (mPresetReverb != null) {
            mPresetReverb.setPreset(PresetReverb.PRESET_MEDIUMHALL);
        }
    }

    /**
     * Applies a preset table of millibel levels to as many bands as both the table and the device
     * have, clamped to the device range. Example: a ten-entry table on a five-band device sets
     * bands 0 to 4 from entries 0 to 4, and on a range of -1500 to 1500 an entry of 500 stays 500,
     * which is +5 dB.
     */
    private void setEQLevels(short[] levels) throws Exception {
        if (mEqualizer == null) return;
        
        short numBands = mEqualizer.getNumberOfBands();
        short[] range = mEqualizer.getBandLevelRange();
        short minEQ = range[0];
        short maxEQ = range[1];
        
        for (short i = 0; i < Math.min(levels.length, numBands); i++) {
            short level = (short) Math.max(minEQ, Math.min(maxEQ, levels[i]));
            mEqualizer.setBandLevel(i, level);
        }
    }

    /**
     * Any exception resolves false instead of rejecting.
     */
    @ReactMethod
    public void isBluetoothConnected(Promise promise) {
        try {
            promise.resolve(AudioRoutingEngine.isBluetoothA2dpConnected(getReactApplicationContext()));
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * Equalizer, BassBoost, Virtualizer and reverb are reported true unconditionally; only
     * loudness and dynamics depend on the API level. getEffectStatus shows which effects were
     * actually created.
     */
    @ReactMethod
    public void isSupported(Promise promise) {
        WritableMap result = Arguments.createMap();
        result.putBoolean("equalizer", true);
        result.putBoolean("bassBoost", true);
        result.putBoolean("virtualizer", true);
        result.putBoolean("loudnessEnhancer", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
        result.putBoolean("dynamicsProcessing", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
        result.putBoolean("presetReverb", true);
        result.putInt("apiLevel", Build.VERSION.SDK_INT);
        promise.resolve(result);
    }

    /**
     * Applies any subset of keys in a fixed order: bassBoost, virtualizer, loudnessEnhancer,
     * reverbPreset, eqBands, then the limiter. An exception partway, such as from a non-numeric
     * value, rejects after the earlier keys have already taken effect. Loudness is set at once
     * without a ramp, and mLastLoudnessGain is not updated.
     */
    @ReactMethod
    public void applyFullConfig(String configJson, Promise promise) {
        try {
            JSONObject config = new JSONObject(configJson);
            
            if (config.has("bassBoost")) {
                int strength = config.getInt("bassBoost");
                if (mBassBoost != null && mBassBoost.getStrengthSupported()) {
                    mBassBoost.setStrength((short) Math.max(0, Math.min(1000, strength)));
                }
            }
            
            if (config.has("virtualizer")) {
                int strength = config.getInt("virtualizer");
                if (mVirtualizer != null && mVirtualizer.getStrengthSupported()) {
                    mVirtualizer.setStrength((short) Math.max(0, Math.min(1000, strength)));
                }
            }
            
            if (config.has("loudnessEnhancer")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    int gain = config.getInt("loudnessEnhancer");
                    if (mLoudnessEnhancer != null) {
                        mLoudnessEnhancer.setTargetGain(Math.max(-100, Math.min(6000, gain)));
                    }
                }
            }
            
            if (config.has("reverbPreset")) {
                int preset = config.getInt("reverbPreset");
                if (mPresetReverb != null) {
                    // Clamped to PRESET_NONE through PRESET_PLATE, which is 0 to 6, so 9 becomes
                    // 6.
                    mPresetReverb.setPreset((short) Math.max(PresetReverb.PRESET_NONE, Math.min(PresetReverb.PRESET_PLATE, preset)));
                }
            }
            
            if (config.has("eqBands")) {
                JSONArray bands = config.getJSONArray("eqBands");
                if (mEqualizer != null) {
                    short numBands = mEqualizer.getNumberOfBands();
                    short[] range = mEqualizer.getBandLevelRange();
                    // JSON entries beyond the device's band count are ignored, and bands with no
                    // entry keep their levels.
                    for (int i = 0; i < Math.min(bands.length(), numBands); i++) {
                        mEqualizer.setBandLevel((short) i, (short) Math.max(range[0], Math.min(range[1], bands.getInt(i))));
                    }
                }
            }
            
            // limiterConfig wins when both keys are present. limiterEnabled alone never creates
            // DynamicsProcessing.
            if (config.has("limiterConfig")) {
                applyLimiterConfig(config.getJSONObject("limiterConfig"));
            } else if (config.has("limiterEnabled")) {
                boolean limiterEnabled = config.getBoolean("limiterEnabled");
                if (mDynamicsProcessing != null) {
                    mDynamicsProcessing.setEnabled(limiterEnabled);
                }
            }
            
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Maps names to preset routines; an unknown name falls back to flat and still resolves true.
     * Each routine sets only what it touches, so effects raised by an earlier preset stay:
     * bass_boost followed by pop leaves BassBoost at 1000.
     */
    @ReactMethod
    public void applyPreset(String presetName, Promise promise) {
        try {
            switch (presetName) {
                case "flat":
                    applyFlatEQ();
                    break;
                case "pop":
                    applyPopEQ();
                    break;
                case "rock":
                    applyRockEQ();
                    break;
                case "jazz":
                    applyJazzEQ();
                    break;
                case "classical":
                    applyClassicalEQ();
                    break;
                case "dance":
                    applyDanceEQ();
                    break;
                case "bass_boost":
                    applyBassBoost();
                    break;
                case "treble_boost":
                    applyTrebleBoost();
                    break;
                case "vocal":
                    applyVocalEQ();
                    break;
                case "electronic":
                    applyElectronicEQ();
                    break;
                case "live":
                    applyLiveEffect();
                    break;
                case "hall":
                    applyHallEffect();
                    break;
                case "cinema":
                    applyCinemaEffect();
                    break;
                default:
                    applyFlatEQ();
                    break;
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Zeroes the EQ bands only; BassBoost, Virtualizer, loudness and reverb keep their values.
     */
    private void applyFlatEQ() throws Exception {
        if (mEqualizer != null) {
            short numBands = mEqualizer.getNumberOfBands();
            for (short i = 0; i < numBands; i++) {
                mEqualizer.setBandLevel(i, (short) 0);
            }
        }
    }

    /**
     * The tables hold ten millibel values ordered by band index, and setEQLevels trims them to the
     * device's band count.
     */
    private void applyPopEQ() throws Exception {
        short[] levels = {-100, 300, 500, 600, 500, 300, 0, -100, -200, -300};
        setEQLevels(levels);
    }

    private void applyRockEQ() throws Exception {
        short[] levels = {500, 400, 200, -100, -300, -200, 200, 400, 500, 600};
        setEQLevels(levels);
    }

    private void applyJazzEQ() throws Exception {
        short[] levels = {400, 300, 100, 200, -100, -100, 0, 100, 200, 300};
        setEQLevels(levels);
    }

    private void applyClassicalEQ() throws Exception {
        short[] levels = {500, 400, 300, 200, -100, -100, 0, 200, 300, 400};
        setEQLevels(levels);
    }

    /**
     * Returns before touching BassBoost when there is no Equalizer, so on such devices this preset
     * does nothing at all; bass_boost, vocal and electronic behave the same way.
     */
    private void applyDanceEQ() throws Exception {
        if (mEqualizer == null) return;
        short[] levels = {600, 500, 200, 0, -200, -100, 200, 400, 500, 600};
        if (mBassBoost != null) mBassBoost.setStrength((short) 700);
        setEQLevels(levels);
    }

    /**
     * 1000 is the top of the BassBoost scale, and the EQ table boosts only the four lowest band
     * indexes.
     */
    private void applyBassBoost() throws Exception {
        if (mEqualizer == null) return;
        short[] levels = {600, 500, 400, 200, 0, 0, 0, 0, 0, 0};
        if (mBassBoost != null) mBassBoost.setStrength((short) 1000);
        setEQLevels(levels);
    }

    private void applyTrebleBoost() throws Exception {
        short[] levels = {0, 0, 0, 0, 0, 100, 200, 400, 500, 600};
        setEQLevels(levels);
    }

    /**
     * Applies a target gain of 500 mB (+5 dB) directly, with no ramp, and leaves mLastLoudnessGain
     * as it was.
     */
    private void applyVocalEQ() throws Exception {
        if (mEqualizer == null) return;
        short[] levels = {-200, -100, 0, 300, 500, 500, 300, 100, 0, -100};
        if (mLoudnessEnhancer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mLoudnessEnhancer.setTargetGain(500);
        }
        setEQLevels(levels);
    }

    /**
     * Sets BassBoost to 800 and Virtualizer to 500 alongside the EQ table.
     */
    private void applyElectronicEQ() throws Exception {
        if (mEqualizer == null) return;
        short[] levels = {500, 400, 100, 0, -200, 100, 300, 400, 500, 500};
        if (mBassBoost != null) mBassBoost.setStrength((short) 800);
        if (mVirtualizer != null) mVirtualizer.setStrength((short) 500);
        setEQLevels(levels);
    }

    /**
     * Resolves the reflective lookup's result, which is 0 when nothing is found; errors also
     * resolve 0 instead of rejecting.
     */
    @ReactMethod
    public void getTrackPlayerAudioSessionId(Promise promise) {
        try {
            promise.resolve(getSessionFromTrackPlayerService());
        } catch (Exception e) {
            Log.e(TAG, "getTrackPlayerAudioSessionId error", e);
            promise.resolve(0);
        }
    }

    @ReactMethod
    public void registerSessionListener(Promise promise) {
        try {
            if (sessionListenerRegistered) {
                promise.resolve(true);
                return;
            }
            sessionListenerRegistered = true;
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "registerSessionListener failed", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Tries, in order: getSessionFromAudioManager, playback configurations, a reflective
     * AudioManager lookup on API 30+, the cached fallback or a throwaway MediaPlayer's session, then
     * generateAudioSessionId on API 34+. Resolves 0 instead of rejecting when everything fails.
     */
    @ReactMethod
    public void getActiveAudioSession(Promise promise) {
        try {
            // This call already includes a playback-configuration pass and generateAudioSessionId,
            // so the later steps run only when both returned 0.
            int sessionId = getSessionFromAudioManager();
            if (sessionId > 0) {
                promise.resolve(sessionId);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sessionId = getSessionFromPlaybackConfigurations();
            }

            if (sessionId <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AudioManager am = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                try {
                    // Looked up by name on the runtime class. If the method is absent, the
                    // exception is ignored and sessionId keeps its value.
                    Method getActiveSessionMethod = am.getClass().getMethod("getActiveAudioPlaybackSessionId");
                    sessionId = (Integer) getActiveSessionMethod.invoke(am);
                    // Negative results are turned into 0 so that the fallback below runs.
                    if (sessionId < 0) sessionId = 0;
                } catch (Exception e) {
                }
            }

            if (sessionId <= 0) {
                // The cache is shared with getOrCreateValidSession, so either method can fill it
                // for the other.
                if (mCachedFallbackSessionId > 0) {
                    sessionId = mCachedFallbackSessionId;
                } else {
                    try {
                        MediaPlayer dummy = new MediaPlayer();
                        sessionId = dummy.getAudioSessionId();
                        dummy.release();
                        if (sessionId > 0) {
                            mCachedFallbackSessionId = sessionId;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (sessionId <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    Method generateMethod = AudioManager.class.getMethod("generateAudioSessionId");
                    // The result is resolved as returned; unlike the MediaPlayer step, it is
                    // neither checked for sign nor cached.
                    sessionId = (Integer) generateMethod.invoke(getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE));
                } catch (Exception e) {
                }
            }

            promise.resolve(sessionId);
        } catch (Exception e) {
            Log.e(TAG, "getActiveAudioSession error", e);
            promise.resolve(0);
        }
    }

    /**
     * Reports which effect instances exist and their current settings. The strength, gain and
     * preset keys are present only when their effect exists.
     */
    @ReactMethod
    public void getEffectStatus(Promise promise) {
        try {
            WritableMap result = Arguments.createMap();
            result.putBoolean("isEnabled", mIsEnabled);
            result.putBoolean("eqSupported", mEqualizer != null);
            result.putBoolean("bassBoostSupported", mBassBoost != null && mBassBoost.getStrengthSupported());
            result.putBoolean("virtualizerSupported", mVirtualizer != null && mVirtualizer.getStrengthSupported());
            result.putBoolean("loudnessEnhancerSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mLoudnessEnhancer != null);
            result.putBoolean("dynamicsProcessingSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mDynamicsProcessing != null);
            // Reads the live DynamicsProcessing state, which can differ from mIsEnabled after
            // setLimiterEnabled.
            result.putBoolean("limiterEnabled", mDynamicsProcessing != null && mDynamicsProcessing.getEnabled());
            result.putBoolean("presetReverbSupported", mPresetReverb != null);
            result.putInt("apiLevel", Build.VERSION.SDK_INT);
            
            if (mBassBoost != null) {
                result.putInt("bassBoostStrength", mBassBoost.getRoundedStrength());
            }
            if (mVirtualizer != null) {
                result.putInt("virtualizerStrength", mVirtualizer.getRoundedStrength());
            }
            if (mLoudnessEnhancer != null) {
                result.putInt("loudnessEnhancerStrength", (int) mLoudnessEnhancer.getTargetGain());
            }
            if (mPresetReverb != null) {
                result.putInt("reverbPreset", mPresetReverb.getPreset());
            }

            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Records the flag and, when enabling, fetches the biquad singleton; it does not call
     * setEnabled on the processor.
     */
    @ReactMethod
    public void useBiquadEQ(boolean enabled, Promise promise) {
        try {
            mUseBiquadEQ = enabled;
            if (enabled && mBiquadProcessor == null) {
                mBiquadProcessor = BiquadAudioProcessor.getInstance();
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Always fetches the singleton again and marks biquad mode on, but leaves the processor's
     * enabled state to setBiquadEQEnabled.
     */
    @ReactMethod
    public void setBiquadEQMode(int bandCount, Promise promise) {
        try {
            mBiquadProcessor = BiquadAudioProcessor.getInstance();
            mBiquadProcessor.setBandCount(bandCount);
            mUseBiquadEQ = true;
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set BiquadEQ mode", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Passes bandIndex and gainDb through to the processor without checks here.
     */
    @ReactMethod
    public void setBiquadEQBandGain(int bandIndex, float gainDb, Promise promise) {
        try {
            if (mBiquadProcessor == null) {
                mBiquadProcessor = BiquadAudioProcessor.getInstance();
            }
            mBiquadProcessor.setBandGain(bandIndex, gainDb);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set BiquadEQ band gain", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Parses a JSON array of numbers into floats of the same length and hands them over in one
     * call, so a non-numeric entry rejects before anything is applied. Example: 3, -2.5 and 0
     * become 3.0, -2.5 and 0.0.
     */
    @ReactMethod
    public void setBiquadEQAllGains(String gainsJson, Promise promise) {
        try {
            if (mBiquadProcessor == null) {
                mBiquadProcessor = BiquadAudioProcessor.getInstance();
            }
            JSONArray gainsArray = new JSONArray(gainsJson);
            float[] gains = new float[gainsArray.length()];
            for (int i = 0; i < gainsArray.length(); i++) {
                gains[i] = (float) gainsArray.getDouble(i);
            }
            mBiquadProcessor.setAllBandGains(gains);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set BiquadEQ all gains", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Keeps the biquad and FFmpeg paths apart. While FFmpeg is available and either active or
     * enabled, enabling biquad resolves false and changes nothing, and disabling also resets the
     * processor. Otherwise both the processor and the flag follow enabled, and the call resolves
     * true.
     */
    @ReactMethod
    public void setBiquadEQEnabled(boolean enabled, Promise promise) {
        try {
            FFmpegEQAudioProcessor ffmpegProcessor = FFmpegEQAudioProcessor.getInstance();

            if (ffmpegProcessor.isFFmpegAvailable() && (ffmpegProcessor.isActive() || ffmpegProcessor.isEnabled())) {
                if (enabled) {
                    promise.resolve(false);
                    return;
                }
                if (mBiquadProcessor == null) {
                    mBiquadProcessor = BiquadAudioProcessor.getInstance();
                }
                mBiquadProcessor.setEnabled(false);
                mBiquadProcessor.reset();
                mUseBiquadEQ = false;
                promise.resolve(true);
                return;
            }

            if (mBiquadProcessor == null) {
                mBiquadProcessor = BiquadAudioProcessor.getInstance();
            }
            mBiquadProcessor.setEnabled(enabled);
            mUseBiquadEQ = enabled;
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set BiquadEQ enabled", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * The labels are fixed and indexed like the PresetReverb constants, PRESET_NONE at 0 through
     * PRESET_PLATE at 6; currentPreset is read from the effect.
     */
    @ReactMethod
    public void getSupportedReverbPresets(Promise promise) {
        try {
            if (mPresetReverb == null) {
                promise.reject("ERROR", "PresetReverb not initialized");
                return;
            }
            
            WritableMap presets = Arguments.createMap();
            presets.putString("0", "None");
            presets.putString("1", "Small Room");
            presets.putString("2", "Medium Room");
            presets.putString("3", "Large Room");
            presets.putString("4", "Medium Hall");
            presets.putString("5", "Large Hall");
            presets.putString("6", "Plate");
            
            WritableMap result = Arguments.createMap();
            result.putMap("presets", presets);
            result.putInt("currentPreset", mPresetReverb.getPreset());
            
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * The int is cast to short without the clamping applyFullConfig does, and whatever setPreset
     * throws for a value it does not accept becomes a rejection.
     */
    @ReactMethod
    public void setReverbPreset(int preset, Promise promise) {
        try {
            if (mPresetReverb == null) {
                promise.reject("ERROR", "PresetReverb not initialized");
                return;
            }
            mPresetReverb.setPreset((short) preset);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Toggles each framework effect except the Equalizer and DynamicsProcessing, without changing
     * mIsEnabled or any parameter.
     */
    @ReactMethod
    public void setSpatialEffectsEnabled(boolean enabled, Promise promise) {
        try {
            if (mBassBoost != null) mBassBoost.setEnabled(enabled);
            if (mVirtualizer != null) mVirtualizer.setEnabled(enabled);
            if (mLoudnessEnhancer != null) mLoudnessEnhancer.setEnabled(enabled);
            if (mPresetReverb != null) mPresetReverb.setEnabled(enabled);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Catches Throwable, so a native-library Error resolves false instead of failing the call.
     */
    @ReactMethod
    public void isFFmpegAvailable(Promise promise) {
        try {
            FFmpegEQAudioProcessor ffmpegProcessor = FFmpegEQAudioProcessor.getInstance();
            promise.resolve(ffmpegProcessor.isFFmpegAvailable());
        } catch (Throwable e) {
            Log.w(TAG, "isFFmpegAvailable check failed: " + e.getMessage());
            promise.resolve(false);
        }
    }

    /**
     * True only when the processor reports available, configured and active all at once.
     */
    @ReactMethod
    public void isFFmpegActive(Promise promise) {
        try {
            FFmpegEQAudioProcessor ffmpegProcessor = FFmpegEQAudioProcessor.getInstance();
            boolean configured = ffmpegProcessor.isConfigured();
            boolean active = ffmpegProcessor.isActive();
            boolean available = ffmpegProcessor.isFFmpegAvailable();
            promise.resolve(available && configured && active);
        } catch (Exception e) {
            Log.w(TAG, "isFFmpegActive check failed: " + e.getMessage());
            promise.resolve(false);
        }
    }

    /**
     * Appends one line per call, such as FFmpegState: available=true active=false enabled=true
     * followed by the current time in milliseconds, and resolves the same text. A write failure
     * rejects even though the state was read.
     */
    @ReactMethod
    public void dumpFFmpegState(Promise promise) {
        try {
            FFmpegEQAudioProcessor ffmpegProcessor = FFmpegEQAudioProcessor.getInstance();
            boolean available = ffmpegProcessor.isFFmpegAvailable();
            boolean active = ffmpegProcessor.isActive();
            boolean enabled = ffmpegProcessor.isEnabled();
            String state = String.format("FFmpegState: available=%b active=%b enabled=%b time=%d", available, active, enabled, System.currentTimeMillis());
            try (FileWriter fw = new FileWriter("/sdcard/ffmpeg_diag.txt", true)) {
                fw.write(state + "\n");
            }
            promise.resolve(state);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Wrapper over releaseEffects, so it also clears mIsEnabled and the cached fallback session.
     */
    @ReactMethod
    public void release(Promise promise) {
        try {
            releaseEffects();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Releases the same effects as releaseEffects but catches and logs Throwable for each one. It
     * leaves mCachedFallbackSessionId set, so later session lookups still return the previous
     * session.
     */
    @ReactMethod
    public void releaseAudioEffects(Promise promise) {
        try {
            if (mEqualizer != null) {
                try { mEqualizer.release(); } catch (Throwable e) { Log.w(TAG, "release EQ: " + e.getMessage()); }
                mEqualizer = null;
            }
            if (mBassBoost != null) {
                try { mBassBoost.release(); } catch (Throwable e) { Log.w(TAG, "release BassBoost: " + e.getMessage()); }
                mBassBoost = null;
            }
            if (mVirtualizer != null) {
                try { mVirtualizer.release(); } catch (Throwable e) { Log.w(TAG, "release Virtualizer: " + e.getMessage()); }
                mVirtualizer = null;
            }
            if (mLoudnessEnhancer != null) {
                try { mLoudnessEnhancer.release(); } catch (Throwable e) { Log.w(TAG, "release Loudness: " + e.getMessage()); }
                mLoudnessEnhancer = null;
            }
            if (mDynamicsProcessing != null) {
                try { mDynamicsProcessing.release(); } catch (Throwable e) { Log.w(TAG, "release DynamicsProcessing: " + e.getMessage()); }
                mDynamicsProcessing = null;
            }
            if (mPresetReverb != null) {
                try { mPresetReverb.release(); } catch (Throwable e) { Log.w(TAG, "release PresetReverb: " + e.getMessage()); }
                mPresetReverb = null;
            }

            mIsEnabled = false;
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "releaseAudioEffects failed", e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Sets the first min(array length, band count) bands, clamped to the device range. Extra
     * entries are logged and dropped, and a short array leaves the remaining bands unchanged.
     * Example: ten values on a five-band device set bands 0 to 4.
     */
    @ReactMethod
    public void setAllBandLevels(String bandsJson, Promise promise) {
        try {
            if (mEqualizer == null) {
                promise.reject("ERROR", "EQ not initialized");
                return;
            }
            
            JSONArray bands = new JSONArray(bandsJson);
            short numBands = mEqualizer.getNumberOfBands();
            short[] range = mEqualizer.getBandLevelRange();
            
            short minEQ = range[0];
            short maxEQ = range[1];
            
            int jsBandCount = bands.length();
            if (jsBandCount > numBands) {
                Log.w(TAG, "setAllBandLevels: JS sends " + jsBandCount + " bands but device supports only " + numBands + ", truncating");
            }
            
            for (int i = 0; i < Math.min(jsBandCount, numBands); i++) {
                // getInt throws on a non-numeric entry, which rejects after the earlier bands have
                // already been set.
                short level = (short) Math.max(minEQ, Math.min(maxEQ, bands.getInt(i)));
                mEqualizer.setBandLevel((short) i, level);
            }
            
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }
}
