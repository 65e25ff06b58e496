/*
 * Exposes DSD audio handling to React Native JS: spotting DSF/DSDIFF files, reading their headers,
 * and turning them into WAV files or a streamed pipe. Each conversion is queued on one shared
 * background thread and tries the native DsdDecoder first. If that fails it falls back to a Java
 * bit-counting decoder that writes 44.1 kHz 16-bit PCM. Output goes to a ".part" file in a
 * "dsf_converted" cache directory and is renamed only on success, and a cached WAV is reused while
 * it is newer than its source. Progress and player state reach JS as device events, and a
 * lock-guarded cancel flag is reset by each conversion call and polled by the Java decode loops.
 */
package tv.norvovan.box.mobile.audio;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DsdToPcmModule — DSD → PCM 转换模块（可切换）
 *
 *   DSF / DSDIFF 文件转换为 PCM WAV：
 *   优先使用 FFmpeg 原生解码器，失败时退回纯 Java 低质量转换（44.1kHz / 16bit）。
 *   也支持通过管道流式输出解码结果。
 */
public class DsdToPcmModule extends ReactContextBaseJavaModule {

    /**
     * TAG labels every Log call in this class, and MODULE_NAME is the name returned by getName.
     */
    private static final String TAG = "DsdToPcmModule";
    private static final String MODULE_NAME = "DsdToPcmModule";

    // ── 开关状态 ──
    private boolean mDsdToPcmEnabled = true;

    // ── DSD 文件扩展名 ──
    private static final Set<String> DSD_EXTENSIONS = new HashSet<>(Arrays.asList(
        "",
        "",
        ""
    ));

    private static final byte[] DSD_MAGIC = "".getBytes();
    private static final byte[] DSF_MAGIC = "".getBytes();
    private static final byte[] FRM8_MAGIC = "".getBytes();

    /**
     * A single cancel flag is shared by every conversion. cancelConversion sets it, and
     * resetCancelled clears it when a convert method is called, not when its queued task starts. A
     * new call therefore also clears a pending cancel for a conversion still running. It is
     * volatile and is also read and written under mConversionLock.
     */
    private volatile boolean mConversionCancelled = false;
    /**
     * Guards reads and writes of mConversionCancelled in cancelConversion, isCancelled and
     * resetCancelled.
     */
    private final Object mConversionLock = new Object();

    // Executor for background conversion
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    /**
     * The stored React context is used later to find cache directories, reach the content resolver
     * and emit JS events.
     */
    public DsdToPcmModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS looks the module up under this returned name.
        return MODULE_NAME;
    }

    // ══════════════════════════════════════════════════════════════════
    // 开关控制
    // ══════════════════════════════════════════════════════════════════

    /**
     * 检查 DSD→PCM 管线是否启用
     */
    @ReactMethod
    public void isEnabled(Promise promise) {
        // The flag is held only in memory, so each new module instance starts with it set to true.
        promise.resolve(mDsdToPcmEnabled);
    }

    /**
     * 动态启用/禁用 DSD→PCM 管线
     * @param enabled true=DSD 文件转码为 PCM 播放；false=不转码
     */
    @ReactMethod
    public void setEnabled(boolean enabled) {
        // Only isEnabled and prepareConversion read this flag. The convert, pipe, info and cache
        // methods run whatever its value.
        mDsdToPcmEnabled = enabled;
    }

    /**
     * 检查单个文件是否为 DSD 格式
     * @param path 文件路径
     */
    @ReactMethod
    public void isDsdFile(String path, Promise promise) {
        // A null or empty path resolves false without touching the filesystem.
        if (path == null || path.isEmpty()) {
            promise.resolve(false);
            return;
        }
        // The extension is lowercased so the set lookup ignores case, as in "Song.DSF" versus
        // "song.dsf".
        String ext = getExtension(path).toLowerCase();
        // The cheap extension check comes first, and the file header is opened only for a path
        // that passes it.
        if (!DSD_EXTENSIONS.contains(ext)) {
            promise.resolve(false);
            return;
        }
        // 额外检查文件头魔数
        promise.resolve(verifyDsdHeader(path));
    }

    /**
     * 准备转换参数
     * JS 在调用此方法后知道：
     *   - enabled: DSD→PCM 管线是否启用
     *   - targetSampleRate: 输出采样率
     *   - targetBitDepth: 输出位深
     */
    @ReactMethod
    public void prepareConversion(String path, Promise promise) {
        // "enabled" is present in every result, including the early-exit ones.
        WritableMap result = Arguments.createMap();
        result.putBoolean("enabled", mDsdToPcmEnabled);

        // With the pipeline disabled or no path given, JS is told not to convert and no other keys
        // are added.
        if (!mDsdToPcmEnabled || path == null) {
            result.putBoolean("convert", false);
            promise.resolve(result);
            return;
        }

        String ext = getExtension(path).toLowerCase();
        if (!DSD_EXTENSIONS.contains(ext)) {
            result.putBoolean("convert", false);
            promise.resolve(result);
            return;
        }

        // These target values are fixed constants and do not depend on the file's own sample rate.
        result.putBoolean("convert", true);
        result.putString("targetFormat", "PCM");
        result.putInt("targetSampleRate", 176400);
        result.putInt("targetBitDepth", 24);
        result.putString("note", "");
        promise.resolve(result);
    }

    /**
     * 获取 DSD 文件的基本信息（不做转码）
     * @param path 文件路径
     */
    @ReactMethod
    public void getDsdInfo(String path, Promise promise) {
        // The map is filled step by step, and any early resolve still carries "valid" so JS can
        // branch on it.
        WritableMap info = Arguments.createMap();
        if (path == null || path.isEmpty()) {
            info.putBoolean("valid", false);
            promise.resolve(info);
            return;
        }

        // "format" starts as the uppercased extension, and a header reader that succeeds
        // overwrites it.
        String ext = getExtension(path).toLowerCase();
        info.putString("format", ext.toUpperCase());
        // "valid" stays false unless a header reader recognises the file and sets it true.
        info.putBoolean("valid", false);

        if (!DSD_EXTENSIONS.contains(ext)) {
            promise.resolve(info);
            return;
        }

        // 尝试读取基本 DSD 头信息
        try {
            // The extension picks which header reader runs, and an extension matching neither
            // branch resolves with valid still false.
            if ("".equals(ext)) {
                readDsfInfo(path, info);
            } else if ("dsdiff".equals(ext) || "".equals(ext)) {
                readDsdiffInfo(path, info);
            }
        } catch (Exception e) {
            // Both readers catch their own IOException, so this catch is for other runtime
            // failures. The promise is still resolved, with valid left false.
            Log.w(TAG, "Failed to read DSD info for " + path + ": " + e.getMessage());
        }

        promise.resolve(info);
    }

    // ══════════════════════════════════════════════════════════════════
    // 内部工具方法
    // ══════════════════════════════════════════════════════════════════

    private String getExtension(String path) {
        // Takes everything after the last dot, but only when the dot is not the final character.
        // For example, "a/b.song.DSF" gives "DSF" and "name." gives "". A dot in a directory name
        // counts too, so "dir.x/file" gives "x/file".
        int dot = path.lastIndexOf('.');
        if (dot >= 0 && dot < path.length() - 1) {
            return path.substring(dot + 1);
        }
        return "";
    }

    private boolean verifyDsdHeader(String path) {
        // try-with-resources closes the stream on every return path.
        try (FileInputStream fis = new FileInputStream(path)) {
            byte[] header = new byte[12];
            // A single read of up to 12 bytes is made, and only its first four are compared.
            int read = fis.read(header);
            // Fewer than four bytes cannot hold either signature, so an empty or tiny file reports
            // false.
            if (read < 4) return false;
            // DSF files start with "DSD " magic
            if (header[0] == 'D' && header[1] == 'S' &&
                header[2] == 'D' && header[3] == ' ') {
                return true;
            }
            // DSDIFF starts with "FRM8"
            if (read >= 4 && header[0] == 'F' && header[1] == 'R' &&
                header[2] == 'M' && header[3] == '8') {
                return true;
            }
            return false;
        } catch (IOException e) {
            Log.w(TAG, "Failed to verify DSD header: " + e.getMessage());
            return false;
        }
    }

    private void readDsfInfo(String path, WritableMap info) {
        // Reads the fixed 80-byte DSF preamble (DSD chunk plus fmt chunk) and fills info only when
        // it parses.
        try (FileInputStream fis = new FileInputStream(path)) {
            byte[] header = new byte[80];
            int read = fis.read(header);
            // A first read shorter than 80 bytes leaves info untouched, so "valid" stays false.
            if (read < 80) return;

            // DSF stores its header fields little-endian.
            ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // "DSD " magic
            byte[] magic = new byte[4];
            // The magic occupies bytes 0 to 3, and a mismatch returns with info unchanged.
            bb.get(magic);
            if (magic[0] != 'D' || magic[1] != 'S' || magic[2] != 'D' || magic[3] != ' ') return;

            // Skip chunk size (8), file size (8), metadata offset (8)
            long dsdChunkSize = bb.getLong();
            // Bytes 4 to 27 hold three 64-bit fields that are read only to advance the buffer.
            long fileSize = bb.getLong();
            long metaOffset = bb.getLong();

            // "fmt " marker
            byte[] fmtMarker = new byte[4];
            // The fmt marker sits at bytes 28 to 31 and is read without being checked in this
            // method.
            bb.get(fmtMarker);
            long formatChunkSize = bb.getLong();

            // The fields that follow lie at fixed offsets: version at 40, format id at 44, channel
            // type at 48, channels at 52, sample rate at 56, bits per sample at 60 and the 64-bit
            // sample count at 64.
            int formatVersion = bb.getInt();
            int formatId = bb.getInt();
            int channelType = bb.getInt();
            int channels = bb.getInt();
            int sampleRate = bb.getInt();
            int bitsPerSample = bb.getInt();
            long sampleCount = bb.getLong();

            // Only reached after the magic matched and all 80 bytes were present.
            info.putBoolean("valid", true);
            info.putString("format", "");
            info.putInt("channels", channels);
            info.putInt("sampleRate", sampleRate);
            info.putInt("bitDepth", bitsPerSample);
            // WritableMap has no long type, so the count is sent as a double. That value is exact
            // up to 2^53.
            info.putDouble("sampleCount", sampleCount);

            String dsdType = getDsdType(sampleRate);
            info.putString("", dsdType);
            // The PCM target is derived from the DSD rate, so 2822400 maps to 176400 and 11289600
            // maps to 352800.
            info.putInt("pcmTargetSampleRate", getPcmTargetRate(sampleRate));
            info.putInt("pcmTargetBitDepth", 24);

        } catch (IOException e) {
            Log.w(TAG, "Failed to read DSF info: " + e.getMessage());
        }
    }

    private void readDsdiffInfo(String path, WritableMap info) {
        // Only the FRM8 signature is checked here. None of the DSDIFF property chunks are parsed.
        try (FileInputStream fis = new FileInputStream(path)) {
            byte[] header = new byte[80];
            int read = fis.read(header);
            // Twelve bytes are enough because only the first four are examined.
            if (read < 12) return;

            // DSDIFF fields are big-endian, unlike DSF.
            ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
            byte[] magic = new byte[4];
            bb.get(magic);
            if (magic[0] != 'F' || magic[1] != 'R' || magic[2] != 'M' || magic[3] != '8') return;

            // Apart from the format name, the values below are fixed defaults rather than values
            // read from the file.
            info.putBoolean("valid", true);
            info.putString("format", "DSDIFF");
            info.putInt("channels", 2);  // typically stereo
            info.putInt("sampleRate", 2822400); // DSD64 typical
            info.putInt("bitDepth", 1);  // DSD is 1-bit
            info.putString("", "");
            info.putInt("pcmTargetSampleRate", 176400);
            info.putInt("pcmTargetBitDepth", 24);

        } catch (IOException e) {
            Log.w(TAG, "Failed to read DSDIFF info: " + e.getMessage());
        }
    }

    private String getDsdType(int sampleRate) {
        // Thresholds are tested from highest to lowest, so the first one the rate reaches decides
        // the result. For example, 5644800 fails the first test and matches the second, and any
        // rate below 2822400 reaches the final return.
        if (sampleRate >= 11289600) return "";
        if (sampleRate >= 5644800) return "";
        if (sampleRate >= 2822400) return "";
        return "";
    }

    private int getPcmTargetRate(int dsdSampleRate) {
        // Rates at or above 11289600 map to 352800 (11289600 / 32), and every lower rate maps to
        // 176400, which is 2822400 / 16 for DSD64.
        if (dsdSampleRate >= 11289600) return 352800;  // DSD256 及以上
        return 176400;
    }

    // ══════════════════════════════════════════════════════════════════
    // DSD → WAV 转换 (native FFmpeg decoder or low-quality pure Java)
    // ══════════════════════════════════════════════════════════════════

    /**
     * 生成 WAV 文件头 (44 字节)
     */
    private byte[] createWavHeader(int dataSize, int channels, int sampleRate, int bitsPerSample) {
        // Builds the fixed 44-byte little-endian WAV header for uncompressed PCM with one format
        // chunk and one data chunk.
        ByteBuffer bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF chunk
        bb.put("RIFF".getBytes());
        // The RIFF size excludes the first 8 bytes. The remaining 36 header bytes plus the data
        // give dataSize + 36, so 10000 data bytes give 10036.
        bb.putInt(dataSize + 36); // file size - 8
        bb.put("WAVE".getBytes());
        bb.put("".getBytes());
        bb.putInt(16); // chunk size
        // Format tag 1 marks integer PCM.
        bb.putShort((short) 1); // PCM format
        bb.putShort((short) channels);
        bb.putInt(sampleRate);
        // For 44100 Hz stereo 16-bit, the byte rate is 44100 * 2 * 16 / 8 = 176400.
        bb.putInt(sampleRate * channels * bitsPerSample / 8); // byte rate
        // Block align is the size of one frame, so stereo 16-bit gives 4 bytes.
        bb.putShort((short) (channels * bitsPerSample / 8));  // block align
        bb.putShort((short) bitsPerSample);
        // data chunk
        bb.put("data".getBytes());
        // The data size sits at offset 40, which updateWavDataSize later overwrites.
        bb.putInt(dataSize);
        return bb.array();
    }

    /**
     * 根据源文件生成缓存文件名（以 "_pcm.wav" 结尾）
     */
    private String getCacheOutputName(String srcPath) {
        // For an existing file, the name includes the hash of its absolute path, so identically
        // named files in different folders get separate cache entries. The hash may be negative,
        // which puts a minus sign in the name.
        File original = new File(srcPath);
        if (original.exists()) {
            String name = original.getName();
            String base = name.replaceFirst("", "");
            // 加上完整路径的 hash：不同文件夹中的同名文件各有自己的缓存
            return base + "_" + original.getAbsolutePath().hashCode() + "_pcm.wav";
        }
        // 文件不存在时（如 content:// URI）：用路径 hash 生成唯一 ID
        String id = srcPath.hashCode() + "_" + srcPath.length();
        return id + "_pcm.wav";
    }

    /**
     * 获取源文件的最后修改时间（毫秒）
     */
    private long getSourceLastModified(String srcPath) {
        File f = new File(srcPath);
        // A plain file reports its own modification time in milliseconds.
        if (f.exists()) {
            return f.lastModified();
        }
        if (srcPath.startsWith("content://")) {
            try {
                Context context = getReactApplicationContext();
                Uri uri = Uri.parse(srcPath);
                // For a content URI, the MediaStore modification column is queried, and only the
                // first row is used.
                Cursor c = context.getContentResolver().query(
                    uri,
                    new String[]{MediaStore.MediaColumns.DATE_MODIFIED},
                    null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            // MediaStore stores seconds, so the value is scaled to milliseconds to
                            // compare with File.lastModified. For example, 1500 seconds becomes
                            // 1500000 ms.
                            return c.getLong(0) * 1000L; // MediaStore returns seconds
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even when the value
                        // is returned from inside the try.
                        c.close();
                    }
                }
            } catch (Exception e) {
                // Query failures, such as a missing permission or an unparsable URI, are logged,
                // and the method falls through to 0.
                Log.w(TAG, "Failed to get last modified for content URI: " + e.getMessage());
            }
        }
        // 0 means the time is unknown, and callers then treat any existing cache file as current.
        return 0;
    }

    /**
     * 转换 DSF 文件为 WAV
     * 如果有 FFmpeg 原生解码器可用则使用，否则使用纯 Java 低质量转换
     *
     * @param dsfPath  输入 DSF 文件路径
     * @param promise  JS Promise
     */
    @ReactMethod
    public void convertDsfToWav(String dsfPath, Promise promise) {
        if (dsfPath == null || dsfPath.isEmpty()) {
            // The rejection happens synchronously, before any state event is sent or any work is
            // queued.
            promise.reject("EINVAL", "File path is empty");
            return;
        }
        // The cancel flag is cleared at call time, before the task is queued.
        resetCancelled();

        // Send "converting" state
        sendEvent("onPlayerState", STATE_CONVERTING);

        // The source time is read once, here on the calling thread, and used only for the cache
        // check below.
        long srcLastModified = getSourceLastModified(dsfPath);

        Context ctx = getReactApplicationContext();
        // Default cache path (external files first, then internal cache)
        File cacheDir = new File(ctx.getExternalFilesDir(null), "dsf_converted");
        // The external app directory is tried first. If it still does not exist after mkdirs, the
        // internal cache directory is used instead.
        if (!cacheDir.exists()) cacheDir.mkdirs();
        if (!cacheDir.exists()) {
            cacheDir = new File(ctx.getCacheDir(), "dsf_converted");
            if (!cacheDir.exists()) cacheDir.mkdirs();
        }
        // The same naming rule is used by checkDsdCache and convertDsdiffToWav, so all three find
        // the same cache file for a given source.
        String finalName = getCacheOutputName(dsfPath);
        File cacheFile = new File(cacheDir, finalName);
        // Written under a temporary name and renamed once complete, so a partial file is never cached
        File partFile = new File(cacheDir, finalName + ".part");
        // The cache must be strictly newer than the source. For example, a source at 1000 ms and a
        // cache at 1000 ms triggers a new conversion. A source time of 0 always accepts the
        // existing cache.
        if (cacheFile.exists() && (srcLastModified == 0 || cacheFile.lastModified() > srcLastModified)) {
            sendEvent("onPlayerState", STATE_READY);   // Already have output, mark ready
            WritableMap result = Arguments.createMap();
            // "cached" is true only on this early path, which lets JS tell reuse from a fresh
            // conversion.
            result.putString("path", cacheFile.getAbsolutePath());
            result.putBoolean("cached", true);
            promise.resolve(result);
            return;
        }

        // The single-thread executor runs conversions one at a time in submission order, and the
        // promise is settled from that worker thread.
        mExecutorService.submit(() -> {
            try {
                // ── Try native FFmpeg DSD decoder first ──
                try {
                    // BUFFERING marks the start of the actual decode attempt, after CONVERTING.
                    sendEvent("onPlayerState", STATE_BUFFERING);
                    // The native decoder writes into the .part file. A result of 0 counts as
                    // success only if the file holds more than the 44-byte header and the rename
                    // into place succeeds.
                    int result = DsdDecoder.nativeDecodeDsdToWav(dsfPath, partFile.getAbsolutePath());
                    if (result == 0 && partFile.exists() && partFile.length() > 44 && partFile.renameTo(cacheFile)) {
                        sendEvent("onPlayerState", STATE_READY);
                        WritableMap res = Arguments.createMap();
                        res.putString("path", cacheFile.getAbsolutePath());
                        res.putBoolean("cached", false);
                        promise.resolve(res);
                        return;
                    }
                    // If the native decoder fails, any .part file it left is overwritten by the
                    // FileOutputStream the Java path opens.
                    Log.w(TAG, "FFmpeg DSD decode failed (code=" + result + "), falling back to Java");
                } catch (Exception | UnsatisfiedLinkError e) {
                    Log.w(TAG, "FFmpeg DSD decode not available: " + e.getMessage() + ", falling back to Java");
                }

                // ── Pure Java fallback ──
                {
                    // The streams are declared outside the try so the finally block can close
                    // whichever ones were opened.
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = openInputStream(dsfPath);
                        // null means every strategy in openInputStream failed.
                        if (is == null) {
                            promise.reject("EACCESS", "Cannot open file: " + dsfPath);
                            return;
                        }

                        // Read 80-byte header: "DSD " chunk (28) + "fmt " chunk (52)
                        byte[] hdr = new byte[80];
                        // The whole 80-byte preamble must arrive in a single read, and a short
                        // first read is rejected.
                        if (is.read(hdr) < 80) {
                            promise.reject("EFORMAT", "DSF header too short");
                            return;
                        }
                        ByteBuffer bb = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
                        byte[] magic = new byte[4];
                        bb.get(magic);
                        // The Java path accepts only DSF, so a DSDIFF file that reaches here is
                        // rejected as a bad magic.
                        if (magic[0] != 'D' || magic[1] != 'S' || magic[2] != 'D' || magic[3] != ' ') {
                            promise.reject("EFORMAT", "Not a DSF file: bad magic");
                            return;
                        }

                        // Skip chunk size, file size, metadata offset
                        bb.getLong();
                        // Bytes 4 to 27 hold chunk size, file size and metadata offset, and none
                        // of them is needed for decoding.
                        bb.getLong();
                        bb.getLong();

                        byte[] fmtMarker = new byte[4];
                        bb.get(fmtMarker);
                        // Unlike readDsfInfo, this path checks the fmt marker and reports the four
                        // bytes it actually found.
                        if (fmtMarker[0] != 'f' || fmtMarker[1] != 'm' || fmtMarker[2] != 't' || fmtMarker[3] != ' ') {
                            promise.reject("EFORMAT", "fmt chunk not found, got: " + new String(fmtMarker));
                            return;
                        }
                        // The fmt size counts from its own marker, and it is used below to find
                        // where the data chunk begins.
                        long fmtChunkSize = bb.getLong();
                        bb.getInt(); // format version
                        bb.getInt(); // format id
                        bb.getInt(); // channel type
                        int channels = bb.getInt();
                        int dsfRate = bb.getInt();
                        bb.getInt(); // bits per sample
                        long sampleCount = bb.getLong();
                        // Block size at offset 72 is the number of bytes per channel in each
                        // block, and the reserved field at 76 finishes the 80 bytes.
                        int blockSize = bb.getInt(); // block size per channel
                        bb.getInt(); // reserved

                        // Only 1 to 6 channels are accepted, which bounds the number of
                        // per-channel buffers allocated below.
                        if (channels < 1 || channels > 6) {
                            promise.reject("EFORMAT", "Unsupported channel count: " + channels);
                            return;
                        }
                        // The 2822400 floor keeps decimation at 64 or more, so decimation / 2, the
                        // divisor used later, is never zero.
                        if (dsfRate < 2822400) {
                            promise.reject("EFORMAT", "Unsupported DSD sample rate: " + dsfRate);
                            return;
                        }
                        // A positive block size is needed for the buffer allocation and the
                        // block-count division.
                        if (blockSize <= 0) {
                            promise.reject("EFORMAT", "Invalid block size: " + blockSize);
                            return;
                        }

                        // Skip the rest of the fmt chunk (52 bytes already read)
                        long fmtRemain = fmtChunkSize - 52;
                        // The fmt chunk begins at offset 28, so a 52-byte fmt chunk ends exactly
                        // at 80 and nothing is skipped. A larger one skips the excess. The count
                        // returned by skip is not checked.
                        if (fmtRemain > 0) {
                            is.skip(fmtRemain);
                        }

                        // Data chunk: marker + size
                        byte[] dataChunkHdr = new byte[12];
                        // The data chunk header is the "data" marker followed by a 64-bit
                        // little-endian size.
                        if (is.read(dataChunkHdr) < 12) {
                            promise.reject("EFORMAT", "Data chunk not found");
                            return;
                        }
                        ByteBuffer chunkBb = ByteBuffer.wrap(dataChunkHdr).order(ByteOrder.LITTLE_ENDIAN);
                        byte[] dataMarker = new byte[4];
                        chunkBb.get(dataMarker);
                        if (dataMarker[0] != 'd' || dataMarker[1] != 'a' || dataMarker[2] != 't' || dataMarker[3] != 'a') {
                            promise.reject("EFORMAT", "Data chunk not found, got: " + new String(dataMarker));
                            return;
                        }
                        // The stored size includes its own 12-byte header, so 1000012 gives
                        // 1000000 bytes of payload.
                        long dataSize = chunkBb.getLong() - 12;

                        // Compute output PCM params
                        int decimation = dsfRate / 44100;
                        // Decimation is the number of DSD bits per output sample. For example,
                        // 2822400 / 44100 = 64 and 5644800 / 44100 = 128.
                        if (decimation < 1) decimation = 1;
                        // Each output sample uses decimation / 8 bytes per channel, so 64 gives 8
                        // bytes.
                        int bytesPerChGroup = decimation / 8;
                        if (bytesPerChGroup < 1) bytesPerChGroup = 1;
                        // sampleCount is per channel in DSD bits. For example, 60 seconds of DSD64
                        // is 169344000, and / 64 gives 2646000 samples, which is 60 seconds at
                        // 44100 Hz.
                        long totalSamplesPerCh = sampleCount / decimation;
                        // Each frame takes 2 bytes per channel, so 2646000 stereo samples give
                        // 10584000 data bytes.
                        long pcmDataSize = totalSamplesPerCh * channels * 2; // 16-bit PCM

                        // Build WAV
                        fos = new FileOutputStream(partFile);
                        // The header carries the predicted size, and it is patched after the loop
                        // if fewer samples are actually written.
                        fos.write(createWavHeader((int) pcmDataSize, channels, 44100, 16));

                        // DSF stores one block per channel in turn
                        int samplesPerBlock = blockSize / bytesPerChGroup;
                        // One reusable buffer per channel holds that channel's current block.
                        byte[][] inBlocks = new byte[channels][blockSize];
                        // The long cast keeps blockSize * channels from overflowing int. With
                        // 4096-byte blocks in stereo, each group of blocks is 8192 bytes.
                        long blocksPerChannel = dataSize / (blockSize * (long) channels);
                        long samplesWritten = 0;

                        int lastProgress = 0;
                        // The loop stops when the blocks run out, when the predicted sample count
                        // is reached, or when a cancel is seen. The cancel flag is checked once
                        // per group of blocks.
                        for (long blk = 0; blk < blocksPerChannel && samplesWritten < totalSamplesPerCh && !isCancelled(); blk++) {
                            for (int ch = 0; ch < channels; ch++) {
                                // Read on after a short read, until the block is full or the stream ends
                                int read = 0;
                                // The reads continue after a short read until the block is full or
                                // read returns 0 or -1 at end of stream.
                                for (int n; read < blockSize && (n = is.read(inBlocks[ch], read, blockSize - read)) > 0; ) read += n;
                                // An incomplete block is zero-filled. A zero group has no set
                                // bits, so it decodes to -32767 (bitsSum 0 gives -32, and -32 *
                                // 32767 / 32 = -32767).
                                if (read < blockSize) {
                                    for (int i = read; i < blockSize && i >= 0; i++) {
                                        inBlocks[ch][i] = 0;
                                    }
                                }
                            }
                            // Each block yields blockSize / bytesPerChGroup samples per channel,
                            // so 4096 / 8 gives 512. Within one sample, every channel is emitted
                            // before the next sample, which produces interleaved WAV frames.
                            for (int s = 0; s < samplesPerBlock && samplesWritten < totalSamplesPerCh; s++, samplesWritten++) {
                                for (int ch = 0; ch < channels; ch++) {
                                    // A sample's bytes are contiguous within the channel's block,
                                    // so sample s begins at s * bytesPerChGroup.
                                    int offset = s * bytesPerChGroup;
                                    int bitsSum = 0;
                                    for (int b = 0; b < bytesPerChGroup; b++) {
                                        int v = inBlocks[ch][offset + b] & 0xFF;
                                        // Counting set bits averages the 1-bit stream. In DSD, the
                                        // density of ones follows the signal level.
                                        bitsSum += Integer.bitCount(v);
                                    }
                                    // Half of the bits set means silence. With 64 bits, 48 ones
                                    // give 16, and 16 * 32767 / 32 = 16383. All ones give 32767.
                                    int avg = (bitsSum - decimation / 2);
                                    int pcmVal = avg * 32767 / (decimation / 2);
                                    // The clamp keeps the value within range when a group holds
                                    // more bits than the decimation factor.
                                    if (pcmVal > 32767) pcmVal = 32767;
                                    else if (pcmVal < -32768) pcmVal = -32768;
                                    short shortVal = (short) pcmVal;
                                    byte[] bytes = new byte[2];
                                    // The sample is written as little-endian 16-bit, as WAV
                                    // requires.
                                    bytes[0] = (byte)(shortVal & 0xFF);
                                    bytes[1] = (byte)((shortVal >> 8) & 0xFF);
                                    fos.write(bytes);
                                }
                            }
                            // Progress: report every ~2%
                            if (blocksPerChannel > 0) {
                                // Progress is measured by block index and sent only after it
                                // advances at least 2 points. It is capped at 99, and completion
                                // is signalled by the READY state instead.
                                int progress = (int)(100L * blk / blocksPerChannel);
                                if (progress >= lastProgress + 2) {
                                    WritableMap pe = Arguments.createMap();
                                    pe.putInt("progress", Math.min(progress, 99));
                                    pe.putString("status", "");
                                    sendEventWithData("onDsdProgress", pe);
                                    lastProgress = progress;
                                }
                            }
                        }

                        // A cancel deletes the partial output, so no incomplete WAV is left under
                        // either name, and it reports STATE_NONE.
                        if (isCancelled()) {
                            // Clean up partial output
                            if (partFile.exists()) {
                                partFile.delete();
                            }
                            promise.reject("ECANCELLED", "DSF conversion cancelled");
                            sendEvent("onPlayerState", STATE_NONE);
                            return;
                        }

                        // Update WAV header with actual data size if different
                        long actualDataSize = samplesWritten * channels * 2;
                        if (actualDataSize != pcmDataSize) {
                            updateWavDataSize(partFile, (int) actualDataSize);
                        }
                        // A failed rename is turned into an exception so the catch below deletes
                        // the .part file and rejects.
                        if (!partFile.renameTo(cacheFile)) throw new IOException("Cannot rename " + partFile);

                        sendEvent("onPlayerState", STATE_READY);
                        WritableMap result = Arguments.createMap();
                        result.putString("path", cacheFile.getAbsolutePath());
                        // The frame count is sent as a double because WritableMap has no long
                        // type.
                        result.putDouble("samples", samplesWritten);
                        result.putInt("sampleRate", 44100);
                        result.putInt("channels", channels);
                        result.putBoolean("cached", false);
                        promise.resolve(result);

                    } catch (Exception e) {
                        Log.e(TAG, "DSF conversion failed: " + e.getMessage(), e);
                        // Any failure in the fallback removes the partial file before rejecting
                        // with ECONVERT.
                        if (partFile.exists()) partFile.delete();
                        promise.reject("ECONVERT", "DSF conversion failed: " + e.getMessage(), e);
                    } finally {
                        if (is != null) {
                            // Close errors are ignored, so they cannot replace the result already
                            // sent to the promise.
                            try { is.close(); } catch (IOException ignore) {}
                        }
                        if (fos != null) {
                            try { fos.close(); } catch (IOException ignore) {}
                        }
                    }
                }

            } catch (Exception e) {
                // This catches exceptions that escape the inner blocks, so the promise still gets
                // a rejection.
                Log.e(TAG, "DSF conversion outer error: " + e.getMessage(), e);
                promise.reject("ECONVERT", "DSF conversion failed: " + e.getMessage(), e);
            }
        });
    }

    // ══════════════════════════════════════════════════════════════════
    // DSDIFF → WAV 转换 (FFmpeg native decoder or low-quality pure Java)
    // ══════════════════════════════════════════════════════════════════

    /**
     * 转换 DSDIFF (DFF) 文件为 WAV
     * 输出目录与 convertDsfToWav 相同，使用相同的 dsf_converted 缓存目录。
     *
     * @param dffPath DFF 文件路径 (file:// 或 content://)
     * @param promise JS Promise
     */
    @ReactMethod
    public void convertDsdiffToWav(String dffPath, Promise promise) {
        if (dffPath == null || dffPath.isEmpty()) {
            // The validation, cache check and native attempt mirror convertDsfToWav, and only the
            // Java fallback differs.
            promise.reject("EINVAL", "File path is empty");
            return;
        }
        // This clears the same shared cancel flag that DSF conversions use.
        resetCancelled();

        // Send "converting" state
        sendEvent("onPlayerState", STATE_CONVERTING);

        // final is required because the value is captured by the lambda scope below.
        final long dffLastModified = getSourceLastModified(dffPath);

        // Build cache directory
        Context ctx = getReactApplicationContext();
        // This is the same "dsf_converted" directory and fallback that the DSF path uses.
        File cacheDir = new File(ctx.getExternalFilesDir(null), "dsf_converted");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        if (!cacheDir.exists()) {
            cacheDir = new File(ctx.getCacheDir(), "dsf_converted");
            if (!cacheDir.exists()) cacheDir.mkdirs();
        }
        String finalName = getCacheOutputName(dffPath);
        File cacheFile = new File(cacheDir, finalName);
        // Written under a temporary name and renamed once complete, so a partial file is never cached
        File partFile = new File(cacheDir, finalName + ".part");
        // The freshness rule is the same as for DSF: the cache must be strictly newer than the
        // source, or the source time must be unknown.
        if (cacheFile.exists() && (dffLastModified == 0 || cacheFile.lastModified() > dffLastModified)) {
            sendEvent("onPlayerState", STATE_READY);
            WritableMap result = Arguments.createMap();
            result.putString("path", cacheFile.getAbsolutePath());
            result.putBoolean("cached", true);
            promise.resolve(result);
            return;
        }

        // The task queues on the same single thread as DSF conversions and pipe streams.
        mExecutorService.submit(() -> {
            try {
                // ── Try native FFmpeg DSDIFF decoder first ──
                try {
                    sendEvent("onPlayerState", STATE_BUFFERING);
                    // The same native entry point is used for both formats, and the success test
                    // is identical.
                    int result = DsdDecoder.nativeDecodeDsdToWav(dffPath, partFile.getAbsolutePath());
                    if (result == 0 && partFile.exists() && partFile.length() > 44 && partFile.renameTo(cacheFile)) {
                        sendEvent("onPlayerState", STATE_READY);
                        WritableMap res = Arguments.createMap();
                        res.putString("path", cacheFile.getAbsolutePath());
                        res.putBoolean("cached", false);
                        promise.resolve(res);
                        return;
                    }
                    Log.w(TAG, "FFmpeg DSDIFF decode failed (code=" + result + "), falling back to Java");
                } catch (Exception | UnsatisfiedLinkError e) {
                    Log.w(TAG, "FFmpeg DSDIFF decode not available: " + e.getMessage() + ", falling back to Java");
                }

                // ── Pure Java DSDIFF fallback ──
                {
                    // tempDsd stays null unless the source had to be copied, which tells the
                    // finally block whether cleanup is needed.
                    File tempDsd = null;
                    FileInputStream is = null;      // declared outside try: accessible in finally
                    FileOutputStream fos = null;    // declared outside try: accessible in finally
                    try {
                        File srcFile = new File(dffPath);
                        // Anything that is not an existing plain file is copied in full into the
                        // internal cache, because the parser below needs the FileChannel position
                        // and seek operations that a generic InputStream does not provide.
                        if (!srcFile.exists()) {
                            // Copy to a temp file so the data can be read with a seekable channel
                            tempDsd = new File(getReactApplicationContext().getCacheDir(),
                                "dsdiff_temp_" + System.currentTimeMillis() + "");
                            // openInputStream may fall back to a MediaStore lookup by file name,
                            // and null means every strategy failed.
                            InputStream src = openInputStream(dffPath);
                            if (src == null) {
                                promise.reject("EACCESS", "Cannot open file: " + dffPath);
                                return;
                            }
                            // try-with-resources closes both the source and the temp output before
                            // the copy is reopened for reading.
                            try (InputStream in = src; FileOutputStream tempOut = new FileOutputStream(tempDsd)) {
                                byte[] buf = new byte[65536];
                                int rd;
                                while ((rd = in.read(buf)) > 0) {
                                    tempOut.write(buf, 0, rd);
                                }
                            }
                            is = new FileInputStream(tempDsd);
                        } else {
                            is = new FileInputStream(srcFile);
                        }

                        // ── Parse DSDIFF FRM8 container ──
                        byte[] frm8Hdr = new byte[12];
                        // The FRM8 header is a 4-byte id followed by a 64-bit big-endian size, 12
                        // bytes in total.
                        if (is.read(frm8Hdr) < 12) {
                            promise.reject("EFORMAT", "DSDIFF header too short");
                            return;
                        }
                        if (frm8Hdr[0] != 'F' || frm8Hdr[1] != 'R' || frm8Hdr[2] != 'M' || frm8Hdr[3] != '8') {
                            promise.reject("EFORMAT", "Not a DSDIFF file: bad FRM8 magic");
                            return;
                        }
                        // Skip the 4-byte form type that follows the FRM8 header
                        is.read(new byte[4]);

                        // These stay at their defaults unless the matching chunks are found. An
                        // offset of -1 means no data chunk was seen.
                        int channels = 0;
                        int dsdRate = 0;
                        long dffDataSize = 0;
                        long dffDataOffset = -1;

                        // Walk chunks inside FRM8
                        while (true) {
                            // The chunk walk ends when fewer than 12 bytes remain for a chunk
                            // header.
                            byte[] chunkHdr = new byte[12];
                            int readCount = is.read(chunkHdr);
                            if (readCount < 12) break;
                            ByteBuffer bb = ByteBuffer.wrap(chunkHdr).order(ByteOrder.BIG_ENDIAN);
                            byte[] chunkId = new byte[4];
                            bb.get(chunkId);
                            // Chunk sizes are 64-bit big-endian and do not include the 12-byte
                            // header.
                            long chunkSize = bb.getLong();
                            String id = new String(chunkId, "ASCII");

                            // The channel position follows the stream's reads, so it marks the
                            // first byte of this chunk's data.
                            long chunkDataStart = is.getChannel().position();

                            if ("PROP".equals(id)) {
                                // Skip 4-byte property type identifier
                                is.read(new byte[4]);
                                // propEnd bounds the sub-chunk walk to this PROP chunk, including
                                // the 4 bytes just read.
                                long propEnd = chunkDataStart + chunkSize;
                                while (is.getChannel().position() < propEnd) {
                                    byte[] subHdr = new byte[12];
                                    if (is.read(subHdr) < 12) break;
                                    ByteBuffer subBb = ByteBuffer.wrap(subHdr).order(ByteOrder.BIG_ENDIAN);
                                    byte[] subId = new byte[4];
                                    subBb.get(subId);
                                    long subSize = subBb.getLong();
                                    String subName = new String(subId, "ASCII");
                                    // The sub-chunk's room is limited by both the PROP end and the
                                    // real file size. For example, propEnd 100 with the position
                                    // at 40 allows at most 60, so a claimed size of 80 is
                                    // rejected.
                                    long subRemain = Math.min(propEnd, is.getChannel().size())
                                        - is.getChannel().position();
                                    if (subSize < 0 || subSize > subRemain) {
                                        promise.reject("EFORMAT", "Invalid DSDIFF sub-chunk size: " + subSize);
                                        return;
                                    }

                                    // This sub-chunk's first four bytes, read as a big-endian int,
                                    // become the DSD rate. If it is shorter than 4 bytes, getInt
                                    // throws and the conversion ends with ECONVERT.
                                    if ("".equals(subName)) {
                                        byte[] smpData = new byte[(int) subSize];
                                        is.read(smpData);
                                        dsdRate = ByteBuffer.wrap(smpData).order(ByteOrder.BIG_ENDIAN).getInt();
                                    } else if ("".equals(subName)) {
                                        byte[] chData = new byte[(int) subSize];
                                        is.read(chData);
                                        ByteBuffer chBb = ByteBuffer.wrap(chData).order(ByteOrder.BIG_ENDIAN);
                                        // The channel count is the sub-chunk's first two bytes,
                                        // read as an unsigned big-endian short.
                                        channels = chBb.getShort() & 0xFFFF;
                                    } else if (subSize > 0) {
                                        is.skip(subSize);
                                    }
                                }
                            } else if ("".equals(id)) {
                                // The data payload's size and start are recorded, and the walk
                                // stops there, so chunks after the audio data are never read.
                                dffDataSize = chunkSize;
                                dffDataOffset = is.getChannel().position();
                                break;
                            } else if (chunkSize > 0) {
                                // Unrecognised top-level chunks are skipped by their declared
                                // size.
                                is.skip(chunkSize);
                            }
                        }

                        // These checks enforce the same ranges as the DSF path, plus the presence
                        // of a non-empty data chunk.
                        if (channels < 1 || channels > 6) {
                            promise.reject("EFORMAT", "Invalid channel count: " + channels);
                            return;
                        }
                        if (dsdRate < 2822400) {
                            promise.reject("EFORMAT", "Invalid DSD sample rate: " + dsdRate);
                            return;
                        }
                        if (dffDataOffset < 0 || dffDataSize <= 0) {
                            promise.reject("EFORMAT", "DSD data chunk not found");
                            return;
                        }

                        // ── Compute output PCM parameters ──
                        int pcmRate = 44100;  // always output 44.1kHz
                        // The output is always 44.1 kHz. For example, 5644800 / 44100 = 128 bits,
                        // which is 16 bytes per output sample per channel.
                        int decimation = dsdRate / 44100;
                        if (decimation < 1) decimation = 1;
                        int bytesPerChannelGroup = decimation / 8;
                        if (bytesPerChannelGroup < 1) bytesPerChannelGroup = 1;

                        // A data size of 10584000 bytes, in stereo at 8 bytes per group, gives
                        // 661500 samples, which is 15 seconds.
                        long totalSamplesPerCh = dffDataSize / channels / bytesPerChannelGroup;
                        long pcmDataSize = totalSamplesPerCh * channels * 2;

                        // ── Write WAV header ──
                        fos = new FileOutputStream(partFile);
                        // As with DSF, the predicted size goes into the header and is corrected
                        // after decoding if it differs.
                        fos.write(createWavHeader((int) pcmDataSize, channels, pcmRate, 16));

                        // ── Decode DSDIFF data (bytes interleaved by channel) ──
                        byte[] readBuf = new byte[65536];
                        // Each channel accumulates bytes in its own group buffer, and fillCounts
                        // records how much of each group is filled.
                        byte[][] inputBlocks = new byte[channels][bytesPerChannelGroup];
                        int[] fillCounts = new int[channels];
                        // This seeks back to the recorded payload start before decoding begins.
                        is.getChannel().position(dffDataOffset);

                        long samplesWritten = 0;
                        int lastProgress = 0;

                        // Each read asks for whole frames only, with 65536 rounded down to a
                        // multiple of the channel count (65532 for 6 channels) and capped at the
                        // bytes still needed. Reads therefore always start at channel 0.
                        while (samplesWritten < totalSamplesPerCh && !isCancelled()) {
                            // Whole frames only, so that each read starts at channel 0
                            int read = is.read(readBuf, 0,
                                (int) Math.min(65536 / channels * channels,
                                    (totalSamplesPerCh - samplesWritten) * channels * bytesPerChannelGroup));
                            if (read <= 0) break;
                            int pos = 0;
                            // DSDIFF interleaves one byte per channel, so each pass hands the next
                            // byte to each channel in turn.
                            while (pos < read && samplesWritten < totalSamplesPerCh) {
                                boolean groupFull = true;
                                for (int ch = 0; ch < channels && pos < read; ch++, pos++) {
                                    inputBlocks[ch][fillCounts[ch]++] = readBuf[pos];
                                    // Because every channel fills at the same rate, the group is
                                    // complete only when every channel has received
                                    // bytesPerChannelGroup bytes. In stereo at 8 bytes per group,
                                    // that takes 16 bytes.
                                    if (fillCounts[ch] < bytesPerChannelGroup) {
                                        groupFull = false;
                                    }
                                }
                                if (groupFull) {
                                    for (int ch = 0; ch < channels; ch++) {
                                        int bitsSum = 0;
                                        for (int b = 0; b < bytesPerChannelGroup; b++) {
                                            int v = inputBlocks[ch][b] & 0xFF;
                                            bitsSum += Integer.bitCount(v);
                                        }
                                        // This uses the same centring and scaling as the DSF path:
                                        // 48 ones out of 64 bits give 16, which becomes 16383.
                                        int avg = (bitsSum - decimation / 2);
                                        int pcmVal = avg * 32767 / (decimation / 2);
                                        if (pcmVal > 32767) pcmVal = 32767;
                                        else if (pcmVal < -32768) pcmVal = -32768;
                                        short shortVal = (short) pcmVal;
                                        byte[] bytes = new byte[2];
                                        bytes[0] = (byte)(shortVal & 0xFF);
                                        bytes[1] = (byte)((shortVal >> 8) & 0xFF);
                                        fos.write(bytes);
                                        // Resetting the fill count lets the next group reuse the
                                        // same buffer from index 0.
                                        fillCounts[ch] = 0;
                                    }
                                    // One frame is counted only after every channel has produced
                                    // its sample.
                                    samplesWritten++;

                                    if (totalSamplesPerCh > 0) {
                                        // Progress is based on frames written rather than bytes
                                        // read, and it follows the same 2-point step and cap of 99
                                        // as the DSF path.
                                        int progress = (int)(100L * samplesWritten / totalSamplesPerCh);
                                        if (progress >= lastProgress + 2) {
                                            WritableMap pe = Arguments.createMap();
                                            pe.putInt("progress", Math.min(progress, 99));
                                            pe.putString("status", "");
                                            sendEventWithData("onDsdProgress", pe);
                                            lastProgress = progress;
                                        }
                                    }
                                }
                            }
                        }

                        if (isCancelled()) {
                            // A cancel discards the partial output and reports STATE_NONE, as in
                            // the DSF path.
                            if (partFile.exists()) {
                                partFile.delete();
                            }
                            promise.reject("ECANCELLED", "DSDIFF conversion cancelled");
                            sendEvent("onPlayerState", STATE_NONE);
                            return;
                        }

                        long actualDataSize = samplesWritten * channels * 2;
                        // The header is patched when the stream ended before the predicted frame
                        // count.
                        if (actualDataSize != pcmDataSize) {
                            updateWavDataSize(partFile, (int) actualDataSize);
                        }
                        // A failed rename throws, so the catch below deletes the .part file and
                        // rejects.
                        if (!partFile.renameTo(cacheFile)) throw new IOException("Cannot rename " + partFile);

                        sendEvent("onPlayerState", STATE_READY);
                        WritableMap result = Arguments.createMap();
                        result.putString("path", cacheFile.getAbsolutePath());
                        result.putDouble("samples", samplesWritten);
                        result.putInt("sampleRate", pcmRate);
                        result.putInt("channels", channels);
                        result.putBoolean("cached", false);
                        promise.resolve(result);

                    } catch (Exception e) {
                        Log.e(TAG, "DSDIFF conversion failed: " + e.getMessage(), e);
                        // Any failure deletes the partial file before rejecting.
                        if (partFile.exists()) partFile.delete();
                        promise.reject("ECONVERT", "DSDIFF conversion failed: " + e.getMessage(), e);
                    } finally {
                        if (is != null) {
                            try { is.close(); } catch (IOException ignore) {}
                        }
                        if (fos != null) {
                            try { fos.close(); } catch (IOException ignore) {}
                        }
                        // Clean up temp DSD file if we copied from a content:// URI
                        if (tempDsd != null && tempDsd.exists()) {
                            tempDsd.delete();
                        }
                    }
                }

            } catch (Exception e) {
                // This outer catch still rejects when an exception escapes the inner handling.
                Log.e(TAG, "DSDIFF conversion outer error: " + e.getMessage(), e);
                promise.reject("ECONVERT", "DSDIFF conversion failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * 流式传输模式：创建一个管道，后台转码并输出到管道，立即返回 content:// URI 供播放器读取。
     *
     * @param dsdPath  输入 DSF/DFF 文件路径
     * @param promise  JS Promise，返回 { "uri": "content://...dsdpipe/<id>", "pipeId": "<id>" }
     */
    @ReactMethod
    public void createDsdPipeStream(String dsdPath, Promise promise) {
        if (dsdPath == null || dsdPath.isEmpty()) {
            promise.reject("EINVAL", "File path is empty");
            return;
        }

        String ext = getExtension(dsdPath).toLowerCase();
        // Unlike the convert methods, pipe streaming requires a DSD extension before doing any
        // work.
        if (!DSD_EXTENSIONS.contains(ext)) {
            promise.reject("EFORMAT", "Not a DSD file: " + ext);
            return;
        }

        try {
            // Create a ParcelFileDescriptor pair (pipe)
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // createPipe returns the read end at index 0 and the write end at index 1.
            ParcelFileDescriptor readPfd = pipe[0];
            ParcelFileDescriptor writePfd = pipe[1];

            // Register read end in DsdPipeProvider so it can be served via content://
            String pipeId = DsdPipeProvider.registerPipe(readPfd);

            // Launch background decoding: writes WAV data directly to the write PFD
            mExecutorService.submit(() -> {
                // success decides whether the pipe registration is removed after decoding.
                boolean success = false;
                try {
                    // The native decoder writes straight into the pipe's file descriptor. Because
                    // the task shares the single executor, it waits behind any conversion already
                    // queued.
                    int result = DsdDecoder.nativeDecodeDsdToFd(dsdPath, writePfd.getFd());
                    if (result != 0) {
                        Log.e(TAG, "createDsdPipeStream: nativeDecodeDsdToFd failed, code=" + result);
                    } else {
                        success = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "createDsdPipeStream: decode error", e);
                } finally {
                    // Always close the write end so the reader sees EOF
                    try {
                        // Closing the write end in every case lets the reader see end of stream
                        // instead of blocking forever.
                        writePfd.close();
                    } catch (IOException e) {
                        Log.w(TAG, "createDsdPipeStream: error closing write end", e);
                    }
                    // On failure, the pipe id is unregistered so the provider no longer serves it.
                    if (!success) {
                        Log.w(TAG, "createDsdPipeStream: decode failed, cleaning up pipe " + pipeId);
                        DsdPipeProvider.unregisterPipe(pipeId);
                    }
                }
            });

            // Build content:// URI using the app's package name
            String authority = getReactApplicationContext().getPackageName() + ".dsdpipe";
            String uri = "content://" + authority + "/" + pipeId;

            WritableMap result = Arguments.createMap();
            result.putString("uri", uri);
            result.putString("pipeId", pipeId);
            // The URI is returned at once, before decoding has started or finished, so the player
            // reads the data as it is produced.
            promise.resolve(result);

        } catch (IOException e) {
            Log.e(TAG, "createDsdPipeStream: failed to create pipe", e);
            // Only failures while setting up the pipe reach this catch. Decode errors happen later
            // on the worker and are only logged.
            promise.reject("EPIPE", "Failed to create pipe: " + e.getMessage());
        }
    }

    /**
     * 取消正在进行的 DSD → WAV 转换
     */
    @ReactMethod
    public void cancelConversion() {
        // Only the Java fallback loops poll this flag. Native decoding and pipe streaming do not
        // check it.
        synchronized (mConversionLock) {
            mConversionCancelled = true;
        }
    }

    /**
     * 检查指定 DSF/DFF 文件是否已在缓存目录中生成了对应的 WAV 文件。
     *
     * @param dsdPath 源 DSF/DFF 文件路径 (file:// 或 content://)
     * @param promise 返回 { cached: boolean, path: string }
     */
    @ReactMethod
    public void checkDsdCache(String dsdPath, Promise promise) {
        // The defaults cover every early exit: not cached and an empty path.
        WritableMap result = Arguments.createMap();
        result.putBoolean("cached", false);
        result.putString("path", "");

        if (dsdPath == null || dsdPath.isEmpty()) {
            promise.resolve(result);
            return;
        }

        String ext = getExtension(dsdPath).toLowerCase();
        // Unlike the convert methods, a path without a DSD extension never reports a cache hit.
        if (!DSD_EXTENSIONS.contains(ext)) {
            promise.resolve(result);
            return;
        }

        Context ctx = getReactApplicationContext();
        File cacheDir = new File(ctx.getExternalFilesDir(null), "dsf_converted");
        // This check creates no directories. It looks in the internal location only when the
        // external one does not exist.
        if (!cacheDir.exists()) {
            cacheDir = new File(ctx.getCacheDir(), "dsf_converted");
        }
        long srcLastModified = getSourceLastModified(dsdPath);
        String finalName = getCacheOutputName(dsdPath);
        File cacheFile = new File(cacheDir, finalName);
        // The freshness test is the same as in the convert methods, so a true result here matches
        // a cache hit there.
        if (cacheFile.exists() && (srcLastModified == 0 || cacheFile.lastModified() > srcLastModified)) {
            result.putBoolean("cached", true);
            result.putString("path", cacheFile.getAbsolutePath());
        }

        promise.resolve(result);
    }

    /**
     * 检查转换是否已被取消
     */
    private boolean isCancelled() {
        // Reads the flag under the lock, as the Java decode loops do once per block or read chunk.
        synchronized (mConversionLock) {
            return mConversionCancelled;
        }
    }

    /**
     * 重置取消标志
     */
    private void resetCancelled() {
        // Clears the flag under the same lock so it is ordered with cancelConversion.
        synchronized (mConversionLock) {
            mConversionCancelled = false;
        }
    }

    /**
     * 安全打开 InputStream，支持文件路径和 content:// URI
     */
    private InputStream openInputStream(String path) {
        // First try FileInputStream (works for plain file paths)
        try {
            // Strategy 1: a plain path that exists and is readable is opened directly.
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                return new FileInputStream(file);
            }
        } catch (Exception e) {
            Log.w(TAG, "FileInputStream failed for " + path + ": " + e.getMessage());
        }
        // Then try ContentResolver with URI
        try {
            // Strategy 2: a content URI is opened through the content resolver.
            if (path.startsWith("content://")) {
                Context ctx = getReactApplicationContext();
                Uri uri = Uri.parse(path);
                return ctx.getContentResolver().openInputStream(uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "ContentResolver failed for " + path + ": " + e.getMessage());
        }
        // Last resort: try MediaStore lookup by display name
        try {
            Context ctx = getReactApplicationContext();
            // Strategy 3: audio media is searched for a row whose display name matches the last
            // path segment, and the first match wins.
            Cursor c = ctx.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{""},
                MediaStore.Audio.Media.DISPLAY_NAME + " = ?",
                new String[]{new File(path).getName()},
                null
            );
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // The id from column 0 is appended to the audio collection URI to build a
                        // content URI that can be opened.
                        long id = c.getLong(0);
                        Uri uri = Uri.withAppendedPath(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(id));
                        return ctx.getContentResolver().openInputStream(uri);
                    }
                } finally {
                    // The cursor is closed even when a stream is returned from inside the try.
                    c.close();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "MediaStore lookup failed: " + e.getMessage());
        }
        Log.e(TAG, "All methods failed to open: " + path);
        // null signals that every strategy failed, and callers reject with EACCESS. On success,
        // closing the stream is the caller's responsibility.
        return null;
    }

    /**
     * 更新 WAV 文件头中的数据大小字段
     */
    private void updateWavDataSize(File wavFile, int dataSize) throws IOException {
        // Rewrites only the two size fields of a header built by createWavHeader, leaving the rest
        // of the file unchanged.
        try (RandomAccessFile raf = new RandomAccessFile(wavFile, "")) {
            // Update RIFF chunk size at offset 4
            byte[] riffSize = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(dataSize + 36).array();
            raf.seek(4);
            raf.write(riffSize);
            // Update data chunk size at offset 40
            byte[] dataSizeBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(dataSize).array();
            // The data chunk size sits at offset 40, the last four bytes of the 44-byte header.
            raf.seek(40);
            raf.write(dataSizeBytes);
        }
    }

    // ── Player state constants ──
    public static final int STATE_NONE = 0;
    /**
     * This module emits only NONE, CONVERTING, BUFFERING and READY. The values are public so other
     * code can refer to them.
     */
    public static final int STATE_CONVERTING = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_PLAYING = 6;

    /**
     * Send an event to the React Native JS layer
     */
    private void sendEvent(String eventName, int state) {
        // The state is wrapped as a map with a single "state" key. Emit failures are logged, not
        // thrown, so a worker thread carries on.
        try {
            WritableMap params = Arguments.createMap();
            params.putInt("state", state);
            getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        } catch (Exception e) {
            Log.w(TAG, "Failed to send event: " + eventName, e);
        }
    }

    /**
     * Send an arbitrary event map to the React Native JS layer
     */
    private void sendEventWithData(String eventName, WritableMap params) {
        // Sends a prepared map unchanged, such as the progress map. Failures are logged so
        // conversion continues.
        try {
            getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        } catch (Exception e) {
            Log.w(TAG, "Failed to send event with data: " + eventName, e);
        }
    }
}
