/*
 * Exposes the device flashlight to JavaScript through three promise-based bridge methods backed by
 * the camera2 CameraManager. isAvailable scans every camera for a flash unit. setTorchMode picks
 * the first back-facing camera with a flash and switches its torch. isOn reports the state this
 * module last set. The cached flag is updated only by a successful setTorchMode, so torch changes
 * made elsewhere are not reflected.
 */
package tv.norvovan.box.mobile.audio;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TorchModule extends ReactContextBaseJavaModule {
    private static final String TAG = "TorchModule";
    private static final String MODULE_NAME = "TorchModule";
    /**
     * Last state requested through setTorchMode. It starts false and is never read back from the
     * hardware.
     */
    private boolean mTorchOn = false;

    public TorchModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() { return MODULE_NAME; }

    @ReactMethod
    public void isAvailable(Promise promise) {
        try {
            CameraManager cameraManager = (CameraManager) getReactApplicationContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // Any camera with a flash counts here, front or back, so this can resolve true
                // even when setTorchMode finds no back camera and resolves false.
                if (flashAvailable != null && flashAvailable) {
                    promise.resolve(true);
                    return;
                }
            }
            promise.resolve(false);
        } catch (Exception e) {
            Log.w(TAG, "isAvailable failed", e);
            promise.resolve(false);
        }
    }

    /**
     * 获取当前手电筒状态 - Get current torch state.
     */
    @ReactMethod
    public void isOn(Promise promise) {
        promise.resolve(mTorchOn);
    }

    @ReactMethod
    public void setTorchMode(boolean turnOn, Promise promise) {
        try {
            CameraManager cameraManager = (CameraManager) getReactApplicationContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cameraManager.getCameraIdList();
            // Stays null when no back-facing camera has a flash. The loop stops at the first
            // match.
            String targetId = null;
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // Only the back camera (LENS_FACING_BACK = 1) with a flash is used
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (flashAvailable != null && flashAvailable &&
                        facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    targetId = id;
                    break;
                }
            }
            // With no usable camera, the promise resolves false and mTorchOn is left untouched.
            if (targetId == null) {
                promise.resolve(false);
                return;
            }
            cameraManager.setTorchMode(targetId, turnOn);
            // Recorded only after the hardware call returns without throwing, so a failed switch
            // leaves the cached state unchanged.
            mTorchOn = turnOn;
            promise.resolve(true);
        } catch (CameraAccessException e) {
            Log.e(TAG, "setTorchMode failed", e);
            promise.resolve(false);
        } catch (Exception e) {
            Log.e(TAG, "setTorchMode error", e);
            promise.resolve(false);
        }
    }
}
