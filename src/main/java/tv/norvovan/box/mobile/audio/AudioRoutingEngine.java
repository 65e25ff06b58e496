/*
 * Chooses an audio output path and format from the current output devices and whether the source
 * is DSD, and packs DSD bytes into DoP frames. decideRoute scans the outputs for wired and
 * Bluetooth devices and looks for a USB audio-class device. For DSD it then asks
 * checkDacSupportsHighRes whether the DAC accepts the format's PCM container rate: success gives
 * DOP_DIRECT, anything else gives PCM_FALLBACK. Non-DSD input always gives PCM_STANDARD at 48
 * kHz/16-bit. The class keeps no state; everything is passed in or queried from system services on
 * each call.
 */
package tv.norvovan.box.mobile.audio;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public class AudioRoutingEngine {

  private static final String TAG = "AudioRoutingEngine";

  public enum OutputPath {
    DOP_DIRECT,

    NATIVE_DSD,

    PCM_FALLBACK,

    PCM_STANDARD
  }

  /**
   * Immutable result of decideRoute; all fields are set once in the constructor.
   */
  public static class RoutingDecision {
    public final OutputPath path;
    public final int outputSampleRate;
    public final int outputBitDepth;
    public final int outputChannels;
    public final boolean isDSDSupported;
    public final String description;

    public RoutingDecision(
        OutputPath path,
        int outputSampleRate,
        int outputBitDepth,
        int outputChannels,
        boolean isDSDSupported,
        String description
    ) {
      this.path = path;
      this.outputSampleRate = outputSampleRate;
      this.outputBitDepth = outputBitDepth;
      this.outputChannels = outputChannels;
      this.isDSDSupported = isDSDSupported;
      this.description = description;
    }
  }

  /**
   * Each DSD rate is the number times 44,100 Hz, and its PCM container rate is the DSD rate
   * divided by 16, since a DoP sample carries 16 DSD bits per channel. For example, DSD64: 64 ×
   * 44,100 = 2,822,400 and 2,822,400 / 16 = 176,400.
   */
  public enum DsdFormat {
    DSD64(2_822_400, 176_400, 64),
    DSD128(5_644_800, 352_800, 128),
    DSD256(11_289_600, 705_600, 256),
    DSD512(22_579_200, 1_411_200, 512);

    public final int dsdSampleRate;
    public final int pcmContainerRate;
    public final int dsdRate;

    DsdFormat(int dsdSampleRate, int pcmContainerRate, int dsdRate) {
      this.dsdSampleRate = dsdSampleRate;
      this.pcmContainerRate = pcmContainerRate;
      this.dsdRate = dsdRate;
    }

    /**
     * Only an exact match counts; any other rate, including 0, falls back to DSD64.
     */
    public static DsdFormat fromSampleRate(int sampleRate) {
      for (DsdFormat fmt : values()) {
        if (fmt.dsdSampleRate == sampleRate) return fmt;
      }
      return DSD64;
    }
  }

  public static RoutingDecision decideRoute(Context context, boolean isDSD, int dsdSampleRate) {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Only the presence of a USB audio device matters here; the device itself is not used further.
    boolean usbDacConnected = detectUsbDac(context) != null;
    boolean btConnected = false;
    boolean hasWiredOutput = false;

    // Below API 23, getDevices is unavailable, so wired and Bluetooth stay false and the DSD
    // fallback rate stays 44,100.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      for (AudioDeviceInfo d : devices) {
        int type = d.getType();
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
          hasWiredOutput = true;
        }
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
          btConnected = true;
        }
      }
    }

    if (isDSD) {
      DsdFormat fmt = DsdFormat.fromSampleRate(dsdSampleRate);

      // Both a USB audio device and support for the container rate are required. For example,
      // DSD128 needs a USB output listing a rate of at least 352,800 Hz, or a track that builds at
      // that rate.
      if (usbDacConnected && checkDacSupportsHighRes(am, fmt.pcmContainerRate)) {
        return new RoutingDecision(
            OutputPath.DOP_DIRECT,
            fmt.pcmContainerRate,
            24,
            2,
            true,
            "DoP直通: DSD" + fmt.dsdRate + " → " + fmt.pcmContainerRate + "kHz/24bit"
        );
      }

      // Bluetooth is checked first, so with both Bluetooth and wired outputs present the rate is
      // 88,200 rather than 176,400. Bit depth stays 16 in every case.
      int fallbackRate = 44100;
      if (btConnected) fallbackRate = 88200;
      else if (hasWiredOutput) fallbackRate = 176_400;

      return new RoutingDecision(
          OutputPath.PCM_FALLBACK,
          fallbackRate,
          16,
          2,
          false,
          "PCM软解: DSD" + fmt.dsdRate + " → 44.1kHz/16bit"
      );
    }

    return new RoutingDecision(
        OutputPath.PCM_STANDARD,
        48000,
        16,
        2,
        false,
        "标准PCM: 48kHz/16bit"
    );
  }

  /**
   * Returns the first device whose class is audio, either at device level or on any interface, so
   * devices that declare their class per interface are also found.
   */
  private static UsbDevice detectUsbDac(Context context) {
    try {
      UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
      if (usbManager == null) return null;

      // USB class 1 = audio
      for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
        UsbDevice device = entry.getValue();
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_AUDIO) return device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
          if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) return device;
        }
      }
    } catch (Exception e) {
      // Any failure during enumeration is logged and treated as no DAC present.
      Log.w(TAG, "USB DAC detection failed: " + e.getMessage());
    }
    return null;
  }

  private static boolean checkDacSupportsHighRes(AudioManager am, int sampleRate) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      for (AudioDeviceInfo d : devices) {
        // Only a USB output's own rates count. A USB output listing its rates decides: a rate at or
        // above the target, or none. A null or empty list (any rate) falls through to the probe.
        int type = d.getType();
        // Outputs that are not USB are skipped, so the listed rates of Bluetooth or wired devices
        // never decide the result.
        if (type != AudioDeviceInfo.TYPE_USB_DEVICE && type != AudioDeviceInfo.TYPE_USB_HEADSET) continue;
        int[] rates = d.getSampleRates();
        if (rates != null && rates.length > 0) {
          for (int rate : rates) {
            if (rate >= sampleRate) return true;
          }
          return false;
        }
      }
    }

    // Fall back to trying to create a track at the requested rate
    try {
      // getMinBufferSize returns a negative error code for parameters it rejects, so bufSize > 0
      // gates the probe. The probe opens a 16-bit stereo track and does not target the USB device
      // specifically.
      int bufSize = AudioTrack.getMinBufferSize(
          sampleRate,
          AudioFormat.CHANNEL_OUT_STEREO,
          AudioFormat.ENCODING_PCM_16BIT
      );
      if (bufSize > 0) {
        AudioTrack testTrack = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(bufSize)
            .build();
        // The track is released whether or not it initialized, so the probe holds no audio
        // resources afterwards. A build() that throws is caught below and counts as unsupported.
        boolean ok = testTrack.getState() == AudioTrack.STATE_INITIALIZED;
        testTrack.release();
        return ok;
      }
    } catch (Exception e) {
      Log.w(TAG, "High-res check failed: " + e.getMessage());
    }
    return false;
  }

  /**
   * Each input frame holds 2 bytes per channel, and each output frame holds 3 bytes per channel:
   * the second input byte, then the first, then the marker (a little-endian 24-bit sample with the
   * marker on top). For example, stereo with length 8 gives frameSize 4, 2 frames and a 12-byte
   * output. Trailing bytes that do not fill a whole frame are dropped.
   */
  public static ByteBuffer encapsulateDoP(byte[] dsdData, int offset, int length, int channels) {
    int bytesPerSample = 2;
    int frameSize = channels * bytesPerSample;
    // Integer division drops a partial frame. For example, stereo with length 10 gives 2 frames,
    // reads 8 bytes and ignores the last 2.
    int frames = length / frameSize;

    int outSize = frames * channels * 3;
    ByteBuffer output = ByteBuffer.allocateDirect(outSize);
    output.order(ByteOrder.LITTLE_ENDIAN);

    // Starting at phase 1 makes the first frame's marker 0x05, then 0xFA, 0x05 and so on. All
    // channels in one frame share the same marker.
    int markerPhase = 1;
    int inIdx = offset;

    // The second condition keeps every read inside offset to offset+length.
    for (int f = 0; f < frames && inIdx + frameSize <= offset + length; f++) {
      // DoP marker alternates between 0x05 and 0xFA on each frame
      int marker;
      if (markerPhase != 0) {
        marker = 0x05;
      } else {
        marker = 0xFA;
      }
      markerPhase = markerPhase ^ 1;

      for (int ch = 0; ch < channels; ch++) {
        byte msb = dsdData[inIdx++];
        byte lsb = dsdData[inIdx++];

        output.put(lsb);
        output.put(msb);
        output.put((byte) marker);
      }
    }

    // flip() sets the limit to the bytes written and the position to 0, so the caller reads the
    // buffer from its start.
    output.flip();
    return output;
  }

  public static int getOutputSampleRate(RoutingDecision decision) {
    return decision.outputSampleRate;
  }

  public static int getOutputBitDepth(RoutingDecision decision) {
    return decision.outputBitDepth;
  }

  /**
   * Reports true for an A2DP or SCO output, repeating the Bluetooth check in decideRoute; below
   * API 23 it always returns false.
   */
  public static boolean isBluetoothA2dpConnected(Context context) {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return true;
        if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
      }
    }
    return false;
  }
}
