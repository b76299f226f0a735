/*
 * Sets up process-wide state when the app starts. It stores the application context in a static
 * field, installs the default EventBus with a generated subscriber index, creates the device
 * configuration singleton and takes a full wake lock. requestWakeLock reads mContext, so it only
 * works after onCreate has set it; checkWakeLock re-acquires the lock when it is no longer held.
 */
package com.rensanex.www.systemservera.appllication;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.support.multidex.MultiDex;

import com.rensanex.eventbus.MyEventBusIndex;
import com.rensanex.www.systemservera.config.DeviceConfigHelper;
import com.rensanex.www.systemservera.util.LogUtil;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends Application {

    public static Context mContext;
    public boolean initFlag = false;
    private static PowerManager.WakeLock wakeLock = null;

    private static final String TAG = MyApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag belongs to this instance, so it only stops a second onCreate on the same object
        // from repeating the setup.
        if (!initFlag) {
            initFlag = true;
            LogUtil.d(TAG, "MyApp init...");
            mContext = getApplicationContext();
            // This runs before anything else in onCreate that might touch the bus, because
            // installDefaultEventBus throws if a default bus already exists.
            EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();
            DeviceConfigHelper.getInstance();
            requestWakeLock();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded during startup.
        MultiDex.install(this);
    }

    public static Context getAppContext(){
        return mContext;
    }

    public static void requestWakeLock() {
        LogUtil.d(TAG, "requestWakeLock...");
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "GVSLauncherWakelockTag");
        wakeLock.acquire();
    }

    public static void checkWakeLock() {
        if (wakeLock == null) {
            requestWakeLock();
        } else if (wakeLock.isHeld()) {
            LogUtil.d(TAG, "WakeLock is held");
        } else {
            LogUtil.d(TAG, "requestWakeLock again...");
            wakeLock.acquire();
        }
    }
}
