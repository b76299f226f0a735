/*
 * Bound service that keeps a draggable floating button in an overlay window and opens
 * AssistiveCenter when the button is tapped. Binder calls, EventBus events and touches all lead to
 * showAssistiveTouch or hideAssistiveTouch. These post messages 0 and 1 to a Handler, so adding
 * and removing run one after another on the handler's thread. The window manager, the view,
 * showFlag and the open center live in static fields, and the last button position is kept in
 * SharedPreferences under Left and Top.
 */
package com.rensanex.www.systemservera.view;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.rensanex.www.systemservera.AssistiveTouchInterface;
import com.rensanex.www.systemservera.R;
import com.rensanex.www.systemservera.event.AssistiveTouchEvent;
import com.rensanex.www.systemservera.util.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssistiveTouch extends Service implements View.OnTouchListener {

    /**
     * True while the button is attached. It stops a second add or a removal when nothing is shown,
     * and touches are ignored while it is false.
     */
    private static boolean showFlag = false;
    private final String TAG = AssistiveTouch.class.getSimpleName();
    private static WindowManager windowManager;
    private static int widthPixels, heightPixels;
    private static View view;
    private static SharedPreferences mSharedPreferences;
    /**
     * rawX and rawY hold the last pointer position for incremental dragging. The start and end
     * pairs tell a tap from a drag.
     */
    private float rawX, rawY, startX, startY, endX, endY;
    /**
     * Non-null while a center opened from the button is showing. Event code 1 only brings the
     * button back when this is null.
     */
    private static AssistiveCenter assistiveCenter = null;
    private Context mContext;
    /**
     * Returned from onBind, so bound clients can show or hide the button through these two calls.
     */
    public IBinder mBinder = new AssistiveTouchInterface.Stub() {
        @Override
        public void showMiniMode() throws RemoteException {
            showAssistiveTouch();
        }

        @Override
        public void hideMiniMode() throws RemoteException {
            hideAssistiveTouch();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate...");
        mContext = this;
        EventBus.getDefault().register(this);
        mSharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        hideAssistiveTouch();
    }

    public void showAssistiveTouch() {
        handler.sendEmptyMessage(0);
    }

    public void hideAssistiveTouch() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Messages are handled in the order they are sent: 0 adds the button and 1 removes it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (!showFlag) {
                        try {
                            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics outMetrics = new DisplayMetrics();
                            windowManager.getDefaultDisplay().getMetrics(outMetrics);
                            widthPixels = outMetrics.widthPixels;
                            heightPixels = outMetrics.heightPixels;
                            view = View.inflate(mContext, R.layout.assistive_touch, null);
                            view.setOnTouchListener(AssistiveTouch.this);
                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            params.gravity = Gravity.LEFT | Gravity.TOP;
                            // Uses the position saved on the last release when there is one.
                            // Otherwise x is the display width minus the view width, and y is half
                            // the display height.
                            params.x = mSharedPreferences.getInt("Left", windowManager.getDefaultDisplay().getWidth() - view.getWidth());
                            params.y = mSharedPreferences.getInt("Top", windowManager.getDefaultDisplay().getHeight() / 2);
                            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                            params.format = PixelFormat.TRANSLUCENT;
                            params.type = WindowManager.LayoutParams.TYPE_PHONE;
                            windowManager.addView(view, params);
                            // Set only after addView returns, so a failed add leaves it false and
                            // a later message 0 tries again.
                            showFlag = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Fades the icon from 0.3 to full opacity.
                        alphaAnimation(view.findViewById(R.id.iv), true);
                    }
                    break;
                case 1:
                    if (showFlag) {
                        try {
                            if (windowManager != null && view != null) {
                                windowManager.removeView(view);
                                windowManager = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        alphaAnimation(view.findViewById(R.id.iv), false);
                        showFlag = false;
                    }
                    break;
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!showFlag) {
            return true;
        }

        try {
            // On a move, the pointer delta since the previous event is added to the window
            // position, which is then clamped to the screen.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    rawX = event.getRawX();
                    rawY = event.getRawY();
                    startX = event.getRawX();
                    startY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float rX = event.getRawX();
                    float rY = event.getRawY();
                    float moveX = rX - rawX;
                    float moveY = rY - rawY;

                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                    params.x = (int) (params.x + moveX);
                    params.y = (int) (params.y + moveY);

                    //限制不能超出屏幕
                    if (params.x < 0)
                        params.x = 0;
                    if (params.y < 0)
                        params.y = 0;
                    if (params.x + view.getWidth() > widthPixels)
                        params.x = widthPixels - view.getWidth();
                    // Keeps 30 pixels clear at the bottom. With a height of 1920 and a 100-pixel
                    // view, y is capped at 1790.
                    if (params.y + view.getHeight() > (heightPixels - 30))
                        params.y = heightPixels - 30 - view.getHeight();

                    windowManager.updateViewLayout(view, params);
                    rawX = rX;
                    rawY = rY;
                    break;
                case MotionEvent.ACTION_UP:
                    endX = event.getRawX();
                    endY = event.getRawY();
                    // Only an exact return to the down position counts as a tap; any movement
                    // makes it a drag. A tap hides the button and opens a new center.
                    if (startX == endX && startY == endY) {
                        hideAssistiveTouch();
                        assistiveCenter = new AssistiveCenter(AssistiveTouch.this);
                        assistiveCenter.showAssistiveCenter();
                    }

                    // The position is saved on every release, whether tap or drag, so the next
                    // show restores it.
                    WindowManager.LayoutParams params1 = (WindowManager.LayoutParams) view.getLayoutParams();
                    int left = params1.x;
                    int top = params1.y;
                    mSharedPreferences.edit().putInt("Left", left).putInt("Top", top).commit();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Delivered on the main thread. Code 1 shows the button unless a center is open, code 0 hides
     * both, and code 2, posted by hideAssistiveCenter, forgets the center and shows the button
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AssistiveTouchEvent assistiveTouchEvent) {
        switch (assistiveTouchEvent.getEventCode()) {
            case 1:
                if (assistiveCenter == null) {
                    showAssistiveTouch();
                }
                break;
            case 0:
                //隐藏touch点
                hideAssistiveTouch();
                if (assistiveCenter != null) {
                    assistiveCenter.hideAssistiveCenter();
                    assistiveCenter = null;
                }
                break;
            case 2:
                assistiveCenter = null;
                showAssistiveTouch();
                break;
        }
    }

    /**
     * true fades from 0.3 to 1.0, and false fades from 1.0 to 0.3, over one second. setFillAfter
     * keeps the final opacity after the animation ends.
     */
    public static void alphaAnimation(View view, boolean isDirection) {
        AlphaAnimation aa;
        if (isDirection){
            aa = new AlphaAnimation(0.3f, 1.0f);
        }else{
            aa = new AlphaAnimation(1.0f, 0.3f);
        }
        aa.setDuration(1000);
        aa.setFillAfter(true);
        view.startAnimation(aa);
    }
}
