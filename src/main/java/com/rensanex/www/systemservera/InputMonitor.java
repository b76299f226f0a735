/*
 * Detects idle input with one process-wide instance. start() stops any earlier run, resets a
 * shared volatile counter and adds a 1x1 transparent overlay whose touch listener sets the counter
 * to zero. It also registers a named timer that adds one to the counter each second. When the
 * counter equals the idle time, the callback is posted to the main looper. stop() destroys the
 * timer by name and removes the overlay.
 */
package com.rensanex.www.systemservera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rensanex.www.systemservera.timer.ExTimerManage;
import com.rensanex.www.systemservera.util.LogUtil;

/**
 * Watches for input: an invisible overlay window that sees every touch (ACTION_OUTSIDE too)
 * resets an idle count, and a one-second timer counts idle seconds. When the count reaches the
 * idle time, IinputIdelDeal is called on the main thread.
 */
public class InputMonitor {
    private static final String TAG = InputMonitor.class.getSimpleName();
    private static final String TIMER_NAME = "InputMonitor";
    private static InputMonitor inputMonitor = null;
    /**
     * Bound to the main looper, so idle callbacks run on the UI thread whatever thread runs the
     * timer.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Defaults to 30 seconds. The tick reads it on each run, so a new value counts against the
     * seconds already elapsed.
     */
    private long inputIdelTime = 30;
    /**
     * Volatile because the touch listener and the timer tick touch it from different threads.
     */
    private volatile long idelCount = 0;
    private WindowManager windowManager = null;
    private View view = null;

    public interface IinputIdelDeal {
        void inputIdelDeal();
    }

    public static InputMonitor getInstance() {
        // Locking on the class means two threads calling at once still get one instance.
        synchronized (InputMonitor.class) {
            if (inputMonitor == null) {
                inputMonitor = new InputMonitor();
            }
        }
        return inputMonitor;
    }

    /**
     * Idle time in seconds.
     */
    public void setInputIdelTime(long inputIdelTime) {
        this.inputIdelTime = inputIdelTime;
    }

    /**
     * Starts watching; a monitor already running is stopped first.
     */
    public void start(Context context, final IinputIdelDeal idelDeal) {
        // Clears the old overlay and timer first, so calling start() twice leaves one overlay and
        // one timer.
        stop();
        LogUtil.d(TAG, "start, idel time:" + inputIdelTime);
        // Zeroed so a restart always counts idle time from this moment.
        idelCount = 0;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        view = new View(context);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                idelCount = 0;
                // Returning false leaves the touch unconsumed; the view only notes that input
                // happened.
                return false;
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = 1;
        params.height = 1;
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches outside the 1x1 window pass on to other
        // windows. WATCH_OUTSIDE_TOUCH still delivers them here as ACTION_OUTSIDE, so any touch on
        // screen resets the count.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.format = PixelFormat.TRANSPARENT;
        // TYPE_PHONE puts the view in a system overlay layer, which Android allows only with the
        // overlay (system alert window) permission.
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowManager.addView(view, params);
        // Registered under the fixed TIMER_NAME, which is how stop() finds and destroys it.
        ExTimerManage.registerExTimer(TIMER_NAME, 0, 1000, 1000, new ExTimerManage.TimerRun() {
            @Override
            public void run(String timerName, int lifeCount) {
                idelCount++;
                // Uses equality rather than >=, so the callback fires once per idle stretch. With
                // 30 seconds, it fires at tick 30; ticks 31 onward pass silently until a touch
                // resets the count and 30 more ticks pass.
                if (idelCount == inputIdelTime) {
                    LogUtil.d(TAG, "input idel " + idelCount + "s");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            idelDeal.inputIdelDeal();
                        }
                    });
                }
            }
        });
    }

    public void stop() {
        ExTimerManage.destoryExTimer(TIMER_NAME);
        // The null check lets stop() run before any start(), as start() itself does on its first
        // call.
        if (windowManager != null && view != null) {
            windowManager.removeView(view);
        }
        windowManager = null;
        view = null;
    }
}
