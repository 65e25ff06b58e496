// The host's console (stand-in for the JavaScript side of React Native): starts the app under
// Robolectric and plays JavaScript's part, one JSON object a line in and out. See README.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactnativenavigation.NavigationApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import tv.norvovan.box.mobile.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final PrintStream OUT =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    /** Three frames at 60 Hz: whatever the phase of the clock, the next vsync comes in it. */
    private static final long FRAMES_MS = 50;

    private Activity mActivity;
    private ReactInstanceManager mReact;
    private final Map<Integer, View> mViews = new HashMap<>();
    private final Map<Integer, ViewManager> mViewManagers = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    /**
     * One counter serves every service, so start ids keep growing across different services.
     * Android numbers the start ids of each service on its own.
     */
    private int mStartId;

    @Test
    public void run() throws Exception {
        ReactContext.setEventListener((name, data) -> print(obj("event", name, "data", data)));
        start();
        print(new JSONObject().put("started", mActivity.getClass().getSimpleName()));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog) {
            print(new JSONObject().put("dialog",
                    ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle().toString()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            try {
                JSONObject reply = handle(new JSONObject(line));
                if (reply != null) print(reply);
            } catch (Exception e) {
                print(new JSONObject().put("error", String.valueOf(e)));
            }
        }
    }

    /** Starts MainActivity as Android would; its React host builds the modules. */
    public void start() {
        // Frames come at vsync times as the clock advances, as on a phone, so that a view that
        // draws every frame leaves the main looper idle in between; a command that changes views
        // runs the looper for a few frames.
        ShadowChoreographer.setPaused(true);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mReact = ((NavigationApplication) mActivity.getApplication()).getReactNativeHost()
                .getReactInstanceManager();
        idle(FRAMES_MS);
    }

    public Activity activity() {
        return mActivity;
    }

    public JSONObject handle(JSONObject cmd) throws Exception {
        if (cmd.has("call")) return call(cmd.getString("call"), cmd.optJSONArray("args"));
        if (cmd.has("view")) return view(cmd);
        if (cmd.has("drop")) {
            int id = cmd.getInt("drop");
            View view = mViews.remove(id);
            ((ViewGroup) view.getParent()).removeView(view);
            mViewManagers.remove(id).onDropViewInstance(view);
            idle(FRAMES_MS);
            return null;
        }
        if (cmd.has("device")) {
            device(cmd.getJSONObject("device"));
            return null;
        }
        if (cmd.has("wait")) {
            idle(cmd.getLong("wait"));
            return null;
        }
        if (cmd.has("notifications")) return new JSONObject().put("notifications", notifications());
        if (cmd.has("press")) return press(cmd.getString("press"));
        if (cmd.has("services")) return new JSONObject().put("services", new JSONArray(mServices.keySet()));
        if (cmd.has("screenshot")) {
            screenshot(cmd.getString("screenshot"));
            return new JSONObject().put("screenshot", cmd.getString("screenshot"));
        }
        return new JSONObject().put("error", "unknown command");
    }

    /** Calls Module.method with JSON arguments and waits (60 s at most) until it settles. */
    public JSONObject call(String target, JSONArray args) throws Exception {
        int dot = target.indexOf('.');
        AtomicReference<JSONObject> outcome = new AtomicReference<>();
        mReact.call(target.substring(0, dot), target.substring(dot + 1),
                args == null ? new JSONArray() : args, (kind, value) -> {
                    outcome.set(obj("call", target, kind, value));
                });
        // The console waits on wall-clock time, idling the main looper every 5 ms, and blocks
        // until the callback fires or 60 s pass. React Native's JavaScript side does not block on
        // a native call; it gets the result later over the bridge.
        long end = System.currentTimeMillis() + 60_000;
        while (outcome.get() == null && System.currentTimeMillis() < end) {
            idle(5);
        }
        // what the method posted to the main thread before it settled runs too, through a few frames
        idle(FRAMES_MS);
        return outcome.get() != null ? outcome.get() : obj("call", target, "error", "timeout");
    }

    private JSONObject view(JSONObject cmd) throws Exception {
        int id = cmd.getInt("id");
        View view = mViews.get(id);
        ViewManager manager = mViewManagers.get(id);
        if (view == null) {
            manager = mReact.getViewManager(cmd.getString("view"));
            if (manager == null) return new JSONObject().put("error", "no view manager " + cmd.getString("view"));
            ReactApplicationContext context = mReact.getCurrentReactContext();
            // The view is built straight from its ViewManager and added to the activity's content
            // view. No shadow tree or Yoga layout runs as in React Native, so its size and place
            // come only from frame or the default below.
            view = manager.createView(new ThemedReactContext(context, mActivity));
            // a frame [x, y, width, height] in pixels, by default the full width stacked by id
            JSONArray frame = cmd.optJSONArray("frame");
            FrameLayout.LayoutParams lp = frame == null
                    ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300)
                    : new FrameLayout.LayoutParams(frame.getInt(2), frame.getInt(3));
            lp.leftMargin = frame == null ? 0 : frame.getInt(0);
            // Without a frame, views stack in 300 px rows in the order they were created; the
            // third view created gets a top margin of 600.
            lp.topMargin = frame == null ? 300 * mViews.size() : frame.getInt(1);
            ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(view, lp);
            mViews.put(id, view);
            mViewManagers.put(id, manager);
        }
        manager.updateProperties(view, cmd.optJSONObject("props") == null ? new JSONObject() : cmd.getJSONObject("props"));
        idle(FRAMES_MS);
        return new JSONObject().put("view", id).put("class", view.getClass().getName());
    }

    /** The notifications showing: id, title, text and the titles of their actions. */
    public JSONArray notifications() throws Exception {
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONArray list = new JSONArray();
        for (android.service.notification.StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            JSONArray actions = new JSONArray();
            if (n.actions != null) for (Notification.Action a : n.actions) actions.put(String.valueOf(a.title));
            list.put(new JSONObject().put("id", sbn.getId())
                    .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    .put("actions", actions));
        }
        return list;
    }

    /** Presses the notification action of that title, as the user would. */
    public JSONObject press(String title) throws Exception {
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.actions == null) continue;
            for (Notification.Action a : n.actions) {
                if (!title.equals(String.valueOf(a.title))) continue;
                a.actionIntent.send();
                idle(0);
                return new JSONObject().put("pressed", title);
            }
        }
        return new JSONObject().put("error", "no notification action " + title);
    }

    /** Runs the services the app starts and stops, as Android's activity manager would. */
    private void runServices() {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        try {
            // Robolectric only records startService and stopService intents. This loop builds,
            // creates and starts each service itself, and reuses one that is already running, as
            // Android would.
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = mServices.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    mServices.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++mStartId);
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = mServices.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        mServices.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    /** Sets the simulated phone's state, as its user or hardware would. */
    private void device(JSONObject device) throws Exception {
        if (device.has("overlay")) ShadowSettings.setCanDrawOverlays(device.getBoolean("overlay"));
        if (device.optBoolean("storage")) ShadowEnvironment.addExternalDir("emulated/0");
        if (device.has("fft")) {
            JSONArray fft = device.getJSONArray("fft");
            byte[] bytes = new byte[fft.length()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) fft.getInt(i);
            HostVisualizer.setFft(bytes);
        }
        if (device.has("flash")) {
            CameraManager cameras = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
            if (device.getBoolean("flash")) {
                CameraCharacteristics c = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
                org.robolectric.shadows.ShadowCameraCharacteristics sc = Shadow.extract(c);
                // Only the flash and lens-facing keys are set here, so any other characteristic
                // the app reads is missing, unlike on a real camera.
                sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
                sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
                shadowOf(cameras).addCamera("0", c);
            } else {
                shadowOf(cameras).removeCamera("0");
            }
        }
        if (device.has("spatializer")) {
            JSONObject s = device.getJSONObject("spatializer");
            AudioHardware.SpatializerEngine.set(s.optBoolean("available"), s.optBoolean("enabled"), s.optInt("level"));
        }
    }

    /** Runs the main looper for ms of real time, its clock following. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long before = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            try {
                Thread.sleep(Math.min(5, Math.max(0, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // The looper's clock moves on by the real time this step took, so posted delays and
            // vsync frames come due as on a phone. With the choreographer paused, Robolectric's
            // clock would otherwise stand still.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - before));
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The activity's window with the app's overlay windows over it, as a PNG. A SurfaceView's
     * surface shows through its view's place, on the black of an empty screen.
     */
    public void screenshot(String path) throws Exception {
        View decor = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        drawSurfaces(decor, canvas);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if (lp.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue;
            canvas.save();
            canvas.translate(lp.x, lp.y);
            root.draw(canvas);
            drawSurfaces(root, canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView && view.isShown()) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
            ((HostSurfaceView) Shadow.extract(view)).drawPosted(canvas);
            canvas.restore();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /** A JSON object of keys and values. */
    public static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o;
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized void print(JSONObject line) {
        OUT.println(line);
    }
}
