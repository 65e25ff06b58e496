package tv.norvovan.box.mobile.audio;

import android.util.Log;

/**
 * DSD 解码器，原生方法由 libluyinhe-dsp.so 实现：
 *   - nativeDecodeDsdToWav(dsdPath, wavPath) -> 整文件解码为 WAV
 *   - nativeDecodeDsdToFd(dsdPath, outputFd) -> 流式解码输出到 fd（管道）
 */
public class DsdDecoder {
    private static final String TAG = "DsdDecoder";

    static {
        try {
            // A load failure is only logged. The native methods below then throw
            // UnsatisfiedLinkError when called.
            System.loadLibrary("luyinhe-dsp");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load luyinhe-dsp library", e);
        }
    }

    /**
     * 原生方法：将 DSD 文件整文件解码为 WAV
     *
     * @param dsdPath     DSD文件绝对路径
     * @param wavPath     输出WAV文件绝对路径
     */
    public static native int nativeDecodeDsdToWav(String dsdPath, String wavPath);

    /**
     * 原生方法：流式解码 DSD 到文件描述符（管道）
     *
     * @param dsdPath     DSD文件绝对路径
     * @param outputFd    输出文件描述符
     */
    public static native int nativeDecodeDsdToFd(String dsdPath, int outputFd);
}
