/*
 * Mimics setTimeout and clearTimeout. The runnable is posted with a delay on a shared Handler.
 * Cancelling clears the stored reference, so the queued task finds null and does nothing, though
 * it stays queued until its delay ends.
 */
package tv.norvovan.box.mobile.lyric;

import android.os.Handler;

public class Utils {
    static public class TimeoutEvent {
        /**
         * new Handler() binds to the looper of the thread that first loads this class, so every
         * timeout runs on that thread.
         */
        private static final Handler handler = new Handler();
    
        private volatile Runnable runnable;
    
      private TimeoutEvent(Runnable runnable, long timeout) {
        this.runnable = runnable;
        handler.postDelayed(() -> {
            Runnable current = TimeoutEvent.this.runnable;
            if (current != null) {
              current.run();
            }
        }, timeout);
      }
    
      public static void cancel(TimeoutEvent timeoutEvent) {
        timeoutEvent.cancelTimeout();
      }
    
      private void cancelTimeout() {
        this.runnable = null;
      }
    }
    
    static public Object setTimeout(Runnable runnable, long timeout) {
        return new TimeoutEvent(runnable, timeout);
    }
    
    /**
     * Any other object, including null, is ignored.
     */
    static public void clearTimeout(Object timeoutEvent) {
        if (timeoutEvent instanceof  TimeoutEvent) {
            TimeoutEvent.cancel((TimeoutEvent) timeoutEvent);
        }
    }
}
