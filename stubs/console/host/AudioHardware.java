// Stand-in for the phone's audio hardware (the host's part): what its effect library, its output
// and its spatializer report. Robolectric hosts android.media.audiofx and AudioTrack and keeps
// what the app sets; these shadows add what a phone reports before anything is set. Registered
// in src/test/resources/robolectric.properties. See README.
package host;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.Spatializer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class AudioHardware {

    private static ByteBuffer values(int bytes, int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * bytes).order(ByteOrder.nativeOrder());
        for (int v : values) {
            if (bytes == 2) b.putShort((short) v); else b.putInt(v);
        }
        b.flip();
        return b;
    }

    /**
     * A five-band equalizer of -15..15 dB, centres 60 Hz .. 14 kHz (in mHz, as the platform), with
     * a phone's ten named presets; preset 0 is current until usePreset sets another.
     */
    @Implements(Equalizer.class)
    public static class EqualizerEngine extends ShadowEqualizer {
        private static final int[] CENTERS_MHZ = {60000, 230000, 910000, 3600000, 14000000};
        private static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk",
                "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
            int id = p.getInt(0);
            // These values are the same whatever the audio session: -15..15 dB, these five centres
            // and ten presets. A real Equalizer reports what the phone's effect engine provides,
            // and that differs from phone to phone.
            if (id == Equalizer.PARAM_LEVEL_RANGE) return Optional.of(values(2, -1500, 1500));
            if (id == Equalizer.PARAM_CENTER_FREQ) return Optional.of(values(4, CENTERS_MHZ[p.getInt(4)]));
            if (id == Equalizer.PARAM_GET_NUM_OF_PRESETS) return Optional.of(values(2, PRESETS.length));
            if (id == Equalizer.PARAM_CURRENT_PRESET) return Optional.of(values(2, 0));
            if (id == Equalizer.PARAM_GET_PRESET_NAME) {
                return Optional.of(ByteBuffer.wrap((PRESETS[p.getInt(4)] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    /** Bass boost and virtualizer report strength support (parameter 0 of both). */
    public static class StrengthEffect extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED) {
                return Optional.of(values(4, 1));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    @Implements(BassBoost.class)
    public static class BassBoostEngine extends StrengthEffect {
    }

    @Implements(Virtualizer.class)
    public static class VirtualizerEngine extends StrengthEffect {
    }

    /** The output's minimum buffer holds whole frames, as a phone's does. */
    @Implements(AudioTrack.class)
    public static class Output extends ShadowAudioTrack {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int encoding) {
            int size = ShadowAudioTrack.native_get_min_buff_size(sampleRate, channelCount, encoding);
            if (size <= 0 || !AudioFormat.isEncodingLinearPcm(encoding)) return size;
            int frame = channelCount * AudioFormat.getBytesPerSample(encoding);
            return (size + frame - 1) / frame * frame;
        }
    }

    /** The phone's spatializer; none until the console's device command sets one. */
    @Implements(Spatializer.class)
    public static class SpatializerEngine {
        static boolean available;
        static boolean enabled;
        static int level = Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE;

        public static void set(boolean available, boolean enabled, int level) {
            SpatializerEngine.available = available;
            SpatializerEngine.enabled = enabled;
            SpatializerEngine.level = level;
        }

        @Implementation
        protected boolean isAvailable() {
            return available;
        }

        @Implementation
        protected boolean isEnabled() {
            return enabled;
        }

        @Implementation
        protected int getImmersiveAudioLevel() {
            return level;
        }

        @Resetter
        public static void reset() {
            set(false, false, Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE);
        }
    }
}
