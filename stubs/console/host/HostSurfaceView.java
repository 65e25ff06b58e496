// Stand-in for the screen's compositor as a SurfaceView meets it (the host's part, see README).
// Robolectric's SurfaceView shadow gives no surface: its holder never calls surfaceCreated and
// its lockCanvas returns null. Here, as on Android, an attached view gets a surface when it is
// first drawn (surfaceCreated, then surfaceChanged with its size), a new one when its size
// changes, and loses it when it is detached (surfaceDestroyed). The surface is a bitmap that
// keeps what was last posted; the console's screenshot shows it where the view is.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    private final Surface mSurface = new Surface();
    private final ViewTreeObserver.OnPreDrawListener mPreDraw = () -> {
        mSurface.size(realView.getWidth(), realView.getHeight());
        return true;
    };
    private final View.OnAttachStateChangeListener mDetach = new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v) {
        }

        @Override public void onViewDetachedFromWindow(View v) {
            v.getViewTreeObserver().removeOnPreDrawListener(mPreDraw);
            mSurface.destroy();
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mSurface;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        realView.getViewTreeObserver().addOnPreDrawListener(mPreDraw);
        realView.removeOnAttachStateChangeListener(mDetach);
        realView.addOnAttachStateChangeListener(mDetach);
    }

    /** Draws what the view's surface last posted, at the canvas origin. */
    public void drawPosted(Canvas canvas) {
        mSurface.mLock.lock();
        try {
            if (mSurface.mBitmap != null) canvas.drawBitmap(mSurface.mBitmap, 0, 0, null);
        } finally {
            mSurface.mLock.unlock();
        }
    }

    private static class Surface extends FakeSurfaceHolder {
        final ReentrantLock mLock = new ReentrantLock();
        Bitmap mBitmap;

        void size(int width, int height) {
            if (width <= 0 || height <= 0) return;
            boolean created;
            mLock.lock();
            try {
                if (mBitmap != null && mBitmap.getWidth() == width && mBitmap.getHeight() == height) return;
                created = mBitmap == null;
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } finally {
                mLock.unlock();
            }
            if (created) {
                for (Callback callback : new ArrayList<>(getCallbacks())) callback.surfaceCreated(this);
            }
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }

        void destroy() {
            if (mBitmap == null) return;
            for (Callback callback : new ArrayList<>(getCallbacks())) callback.surfaceDestroyed(this);
            mLock.lock();
            mBitmap = null;
            mLock.unlock();
        }

        @Override
        public Canvas lockCanvas() {
            mLock.lock();
            if (mBitmap == null) {
                mLock.unlock();
                return null;
            }
            // The canvas always draws on the same bitmap, so earlier pixels stay; Android never
            // preserves a surface's content between unlockCanvasAndPost and lockCanvas.
            return new Canvas(mBitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored and left as passed, where Android may enlarge it to
            // the area that must be redrawn.
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mLock.unlock();
        }
    }
}
