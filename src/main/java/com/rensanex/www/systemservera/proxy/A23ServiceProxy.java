/*
 * Bound Android service that exposes one binder interface for device administration: setting the
 * clock, driving a GPIO pin, configuring Ethernet interface eth0 (static or DHCP), toggling touch
 * sounds, setting screen brightness, switching the system locale, writing device config keys and
 * launching an app. Incoming binder calls do most of their work at once through Settings, the
 * activity manager or helper singletons. Ethernet work is wrapped in a Runnable: setSystemIP,
 * setSystemIP2 and openDHCP post it to the main-thread handler, and setSystemIP3 posts it to a
 * private looper thread. That looper is started in onCreate and quit in onDestroy. Private helpers
 * read and write the global auto-time, auto-timezone and sound-effects settings for the binder
 * methods.
 */
package com.rensanex.www.systemservera.proxy;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rensanex.www.systemservera.GPIODataBean;
import com.rensanex.www.systemservera.GpioControl;
import com.rensanex.www.systemservera.IPBean;
import com.rensanex.www.systemservera.IPBean2;
import com.rensanex.www.systemservera.ISystemServerInterface;
import com.rensanex.www.systemservera.MultipleLanguageBean;
import com.rensanex.www.systemservera.ScreenBrightnessBean;
import com.rensanex.www.systemservera.SettingsBean;
import com.rensanex.www.systemservera.SystemLanguageBean;
import com.rensanex.www.systemservera.config.DeviceConfigHelper;
import com.rensanex.www.systemservera.super_server.SuperServer;
import com.rensanex.www.systemservera.util.LogUtil;
import com.rensanex.www.systemservera.util.StringUtil;
import com.rensanex.www.systemservera.util.TimeUtil;
import com.rensanex.www.systemservera.util.utils.IPUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;

public class A23ServiceProxy extends Service {
    private static String TAG = A23ServiceProxy.class.getSimpleName();
    /**
     * Volatile so that the busy-wait in onCreate, running on the main thread, sees the handler
     * assigned on the new thread; it is bound to that thread's looper and only receives
     * SetIpRunnable2 tasks.
     */
    private volatile Handler workerHandler;

    /**
     * Runs its own Looper for the whole life of the service; its run method returns only after
     * onDestroy quits that looper.
     */
    private Thread handlerThread;
    /**
     * Shared by the DHCP task and both IP runnables, which run on different threads; each of them
     * reassigns it from getSystemService right before use, so no value carries over between tasks.
     */
    EthernetManager mEthManager;
    /**
     * Field initialisers run while the service is constructed on the main thread, so this handler
     * posts to the main looper and its tasks run on the UI thread alongside the lifecycle
     * callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Every intent gets the same stub instance, so all bound clients share one binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread prepares a looper, publishes workerHandler and then blocks in Looper.loop(),
        // running posted runnables one at a time in posting order.
        handlerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // A Handler built with no looper argument attaches to the looper just prepared on
                // this thread, which is why Looper.prepare() must come first; handleMessage adds
                // nothing, so the handler is only used through post().
                workerHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                    }
                };
                Looper.loop();

            }
        });
        handlerThread.start();
        // Binder calls post to workerHandler, so it is there before onCreate returns.
        while (workerHandler == null) {
            Thread.yield();
        }
    }

    @Override
    public void onDestroy() {
        // Looper.quit() drops any tasks still queued without running them, makes loop() return and
        // lets the worker thread end.
        workerHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Binder stub for ISystemServerInterface; as an inner anonymous class its methods use the
     * outer service's context, both handlers and the private settings helpers.
     */
    private IBinder mBinder = new ISystemServerInterface.Stub() {

        // Automatic time and timezone are switched off first so that the manual clock value is not
        // replaced by a later automatic sync. The method returns true whenever it returns; the
        // accepted time string format is whatever TimeUtil.timeStrToMillis parses.
        @Override
        public boolean setSystemTime(String time) throws RemoteException {
            if (isAutomaticTime()) {
                cancelAutomaticTime();
            }
            if (isAutomaticTimeZone()) {
                cancelAutomaticTimeZone();
            }
            // Polls every 5 ms and leaves the loop only once both settings read 0; an interrupt is
            // printed and polling simply continues.
            while (isAutomaticTime() || isAutomaticTimeZone()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.i(TAG, "auto time is stop...");
            SystemClock.setCurrentTimeMillis(TimeUtil.timeStrToMillis(time));
            return true;
        }


        // Sequence per call: export the pin, set its direction, write the value, unexport.
        // Unexport runs whatever the write returned, the results of export, direction and unexport
        // are not checked, and only the write result goes back to the caller.
        @Override
        public boolean setSystemGPIO(GPIODataBean gpioBean) throws RemoteException {

            GpioControl.gpio_export(gpioBean.getmPin());
            GpioControl.gpio_direction(gpioBean.getmPin(), gpioBean.getmDirection());
            boolean written = GpioControl.gpio_write(gpioBean.getmPin(), gpioBean.getmValue());
            GpioControl.gpio_unexport(gpioBean.getmPin());
            return written;
        }

        // The address, mask and gateway must each be non-empty and parse; the first one that fails
        // is logged and the call returns with nothing changed. A mask for which maskStr2InetMask
        // gives 0 counts as invalid. A missing or unparsable DNS is not fatal and is replaced by a
        // fixed fallback server instead.
        @Override
        public void setSystemIP(IPBean ipBean) throws RemoteException {
            LogUtil.d(TAG, "setSystemIP:" + ipBean.toString());
            if (StringUtil.isEmpty(ipBean.getmIp()) || IPUtil.getIPv4Address(ipBean.getmIp()) == null) {
                LogUtil.e(TAG, "IP 设置失败:ip is invalid -->" + ipBean.getmIp());
                return;
            }

            if (StringUtil.isEmpty(ipBean.getmMarks()) || IPUtil.maskStr2InetMask(ipBean.getmMarks()) == 0) {
                LogUtil.e(TAG, "IP 设置失败:mask is invalid -->" + ipBean.getmMarks());
                return;
            }

            if (StringUtil.isEmpty(ipBean.getmGayWay()) || IPUtil.getIPv4Address(ipBean.getmGayWay()) == null) {
                LogUtil.e(TAG, "IP 设置失败:gateway is invalid -->" + ipBean.getmGayWay());
                return;
            }

            if (StringUtil.isEmpty(ipBean.getmDns()) || IPUtil.getIPv4Address(ipBean.getmDns()) == null) {
                LogUtil.e(TAG, "IP 设置:dns0 is invalid -->" + ipBean.getmDns() + ", use 114.114.114.114");
                ipBean.setmDns("114.114.114.114");
            }
            // The single DNS value from IPBean is passed in two argument positions of IPBean2 and
            // an empty string in another, so the runnable receives one shared value for both DNS
            // slots.
            IPBean2 ipBean2 = new IPBean2(ipBean.getmIp(),
                    ipBean.getmMarks(), ipBean.getmDns(),
                    ipBean.getmDns(), "", ipBean.getmGayWay());
            // Runs on the main thread after this binder call has already returned, so the caller
            // gets no result and failures appear only in the log.
            handler.post(new SetIpRunnable(ipBean2));
        }


        // Same checks as setSystemIP, plus a second DNS that falls back to its own fixed server
        // when missing or unparsable; the bean itself is then handed to SetIpRunnable on the main
        // thread.
        @Override
        public void setSystemIP2(IPBean2 ipBean) throws RemoteException {
            LogUtil.d(TAG, "setSystemIP2:" + ipBean.toString());
            if (StringUtil.isEmpty(ipBean.getmIp()) || IPUtil.getIPv4Address(ipBean.getmIp()) == null) {
                LogUtil.e(TAG, "IP 设置失败:ip is invalid -->" + ipBean.getmIp());
                return;
            }

            if (StringUtil.isEmpty(ipBean.getmMarks()) || IPUtil.maskStr2InetMask(ipBean.getmMarks()) == 0) {
                LogUtil.e(TAG, "IP 设置失败:mask is invalid -->" + ipBean.getmMarks());
                return;
            }

            if (StringUtil.isEmpty(ipBean.getmGayWay()) || IPUtil.getIPv4Address(ipBean.getmGayWay()) == null) {
                LogUtil.e(TAG, "IP 设置失败:gateway is invalid -->" + ipBean.getmGayWay());
                return;
            }

            if (StringUtil.isEmpty(ipBean.getmDns()) || IPUtil.getIPv4Address(ipBean.getmDns()) == null) {
                LogUtil.e(TAG, "IP 设置:dns0 is invalid -->" + ipBean.getmDns() + ", use 114.114.114.114");
                ipBean.setmDns("114.114.114.114");
            }

            if (StringUtil.isEmpty(ipBean.getmDns2()) || IPUtil.getIPv4Address(ipBean.getmDns2()) == null) {
                LogUtil.e(TAG, "IP 设置:dns1 is invalid -->" + ipBean.getmDns2() + ", use 8.8.8.8");
                ipBean.setmDns2("8.8.8.8");
            }
            handler.post(new SetIpRunnable(ipBean));
        }

        // Validation matches setSystemIP2, but the work goes to SetIpRunnable2 on the worker
        // thread, which also reconfigures eth0 through shell commands and may change its MAC. Its
        // sleeps total 1150 ms, or 1300 ms when a MAC is applied, and they block only the worker.
        @Override
        public void setSystemIP3(IPBean2 ipBean) throws RemoteException {
            LogUtil.d(TAG, "setSystemIP3:" + ipBean.toString());
            if (StringUtil.isEmpty(ipBean.getmIp()) || IPUtil.getIPv4Address(ipBean.getmIp()) == null) {
                LogUtil.e(TAG, "IP 设置失败:ip is invalid -->" + ipBean.getmIp());
                return;
            }

            if (StringUtil.isEmpty(ipBean.getmMarks()) || IPUtil.maskStr2InetMask(ipBean.getmMarks()) == 0) {
                LogUtil.e(TAG, "IP 设置失败:mask is invalid -->" + ipBean.getmMarks());
                return;
            }

            if (StringUtil.isEmpty(ipBean.getmGayWay()) || IPUtil.getIPv4Address(ipBean.getmGayWay()) == null) {
                LogUtil.e(TAG, "IP 设置失败:gateway is invalid -->" + ipBean.getmGayWay());
                return;
            }

            if (StringUtil.isEmpty(ipBean.getmDns()) || IPUtil.getIPv4Address(ipBean.getmDns()) == null) {
                LogUtil.e(TAG, "IP 设置:dns0 is invalid -->" + ipBean.getmDns() + ", use 114.114.114.114");
                ipBean.setmDns("114.114.114.114");
            }

            if (StringUtil.isEmpty(ipBean.getmDns2()) || IPUtil.getIPv4Address(ipBean.getmDns2()) == null) {
                LogUtil.e(TAG, "IP 设置:dns1 is invalid -->" + ipBean.getmDns2() + ", use 8.8.8.8");
                ipBean.setmDns2("8.8.8.8");
            }
            // The worker runs tasks one at a time in posting order, so two quick calls are applied
            // one after the other and the later one ends as the active configuration.
            workerHandler.post(new SetIpRunnable2(ipBean));
        }

        // Runs on the main thread: it switches eth0 to DHCP through EthernetManager, then takes
        // the interface down and up again so it restarts under the new configuration. The two 100
        // ms sleeps hold the UI thread for at least 200 ms.
        @Override
        public void openDHCP() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    mEthManager = (EthernetManager) getSystemService(Context.ETHERNET_SERVICE);
                    LogUtil.i(TAG, "开启DHCP");
                    // No static configuration or proxy info is given, because DHCP assignment
                    // takes no fixed address.
                    IpConfiguration config = new IpConfiguration(IpConfiguration.IpAssignment.DHCP,IpConfiguration.ProxySettings.NONE,null,null);
                    mEthManager.setConfiguration("eth0", config);

                    try {
                        Thread.sleep(100);
                        SuperServer.getInstance().shell("ifconfig eth0 down");
                        Thread.sleep(100);
                        SuperServer.getInstance().shell("ifconfig eth0 up");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        // Delegates to automaticTimeOpen, whose return value is not passed back to the caller.
        @Override
        public void openAutomaticTime() throws RemoteException {
            automaticTimeOpen();
        }

        // Acts only when sound effects currently read as off. It writes 1 through an anonymous
        // ContentResolver subclass whose notifyChange just logs and whose provider hooks throw
        // AbstractMethodError. It then has AudioManager load the sound effects.
        @Override
        public void openTouchVoice() throws RemoteException {
            if(isTouchVoiceOpen()){
                Log.e("XBY","the touch voice is open");
            }else{
                Log.e("XBY","open the touch voice");
                Settings.System.putInt(new ContentResolver(getApplicationContext()) {
                    @Override
                    public void notifyChange(Uri uri, ContentObserver observer) {
                        LogUtil.i(TAG, "the touch voice is open");
                    }
                    @Override
                    protected IContentProvider acquireProvider(Context context, String authority) {
                        throw new AbstractMethodError();
                    }

                    @Override
                    protected IContentProvider acquireUnstableProvider(Context context, String authority) {
                        throw new AbstractMethodError();
                    }

                    @Override
                    public boolean releaseProvider(IContentProvider provider) {
                        throw new AbstractMethodError();
                    }

                    @Override
                    public boolean releaseUnstableProvider(IContentProvider icp) {
                        throw new AbstractMethodError();
                    }

                    @Override
                    public void unstableProviderDied(IContentProvider icp) {
                        throw new AbstractMethodError();
                    }
                },Settings.System.SOUND_EFFECTS_ENABLED,1);

                AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                audioManager.loadSoundEffects();
            }

        }

        // Mirror of openTouchVoice: only when sound effects read as on does it write 0 through the
        // same kind of resolver subclass and unload the sound effects.
        @Override
        public void closeTouchVoice() throws RemoteException {

            if(!isTouchVoiceOpen()){
                Log.e("XBY","the touch voice is close");
            }else{
                Log.e("XBY","close the touch voice");
                Settings.System.putInt(new ContentResolver(getApplicationContext()) {
                    @Override
                    public void notifyChange(Uri uri, ContentObserver observer) {
                        LogUtil.i(TAG, "the touch voice is close");
                    }
                    @Override
                    protected IContentProvider acquireProvider(Context context, String authority) {
                        throw new AbstractMethodError();
                    }
                    @Override
                    protected IContentProvider acquireUnstableProvider(Context context, String authority) {
                        throw new AbstractMethodError();
                    }
                    @Override
                    public boolean releaseProvider(IContentProvider provider) {
                        throw new AbstractMethodError();
                    }
                    @Override
                    public boolean releaseUnstableProvider(IContentProvider icp) {
                        throw new AbstractMethodError();
                    }
                    @Override
                    public void unstableProviderDied(IContentProvider icp) {
                        throw new AbstractMethodError();
                    }
                },Settings.System.SOUND_EFFECTS_ENABLED,0);

                AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                audioManager.unloadSoundEffects();
            }
        }

        // Mode 0 (manual) writes both the brightness value and the mode; mode 1 (automatic) writes
        // only the mode and leaves the stored brightness as it was; any other mode writes nothing
        // to Settings. Example: mode 0 with brightness 128 stores screen_brightness=128 and
        // screen_brightness_mode=0. In every case the bean is then saved to SettingsBean.
        @Override
        public void setSystemScreenBrightness(ScreenBrightnessBean sreenBrightnessBean) throws RemoteException {
            Uri brightnessUri;
            LogUtil.i("xby", "sMode:" + sreenBrightnessBean.getmMode() + "--->brightNess:" + sreenBrightnessBean.getmBrightness());
            if (sreenBrightnessBean.getmMode() == 0) {
                brightnessUri = android.provider.Settings.System.getUriFor("screen_brightness");
                android.provider.Settings.System.putInt(getContentResolver(),
                        "screen_brightness", sreenBrightnessBean.getmBrightness());
                android.provider.Settings.System.putInt(getContentResolver(),
                        "screen_brightness_mode", sreenBrightnessBean.getmMode());
                // Notifies observers of the brightness URI directly, with no observer excluded,
                // after the setting values are written.
                getContentResolver().notifyChange(brightnessUri, null);
            } else if (1 == sreenBrightnessBean.getmMode()) {
                brightnessUri = Settings.System.getUriFor("screen_brightness");
                Settings.System.putInt(getContentResolver(), "screen_brightness_mode",
                        sreenBrightnessBean.getmMode());
                getContentResolver().notifyChange(brightnessUri, null);
            }
            try {
                // SettingsBean stores a clone, so later changes to the argument object do not
                // reach it. If cloning fails, the trace is printed and the JSON log is skipped,
                // but the Settings writes above have already happened.
                SettingsBean.getInstance(getApplicationContext()).setSystemBrightness((ScreenBrightnessBean) sreenBrightnessBean.clone());
                Gson gson = new GsonBuilder().create();
                String s = gson.toJson(SettingsBean.getInstance(getApplicationContext()).getSystemBrightness());
                LogUtil.i("xby", "json:" + s);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // Persists the value under the key persist.mac through DeviceConfigHelper; no format check
        // happens here, unlike the MAC pattern applied in SetIpRunnable2.
        @Override
        public void writeMac(String mac) {
            LogUtil.d(TAG, "writeMac-->" + mac);
            DeviceConfigHelper.getInstance().writeDeviceConfig("persist.mac", mac);
        }


        // Pure pass-through to DeviceConfigHelper; neither the key nor the value is checked.
        @Override
        public void writeDeviceConfig(String key, String value) {
            LogUtil.d(TAG, "writeDeviceConfig-->" + key + " : " + value);
            DeviceConfigHelper.getInstance().writeDeviceConfig(key,value);
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }

        private boolean isValidMac(String macStr) {
            if (macStr == null || macStr.equals("")) {
                return false;
            }
            String macAddressRule = "([A-Fa-f0-9]{2}[:]){5}[A-Fa-f0-9]{2}";
            if (macStr.matches(macAddressRule)) {
                return true;
            } else {
                Log.e(TAG, macStr + " is not a valid MAC address!!!");
                return false;
            }
        }

        // Maps the bean's language code to a Locale on the current global configuration, then
        // pushes that configuration back. Example: "_ES" becomes new Locale("ES"), which Java
        // stores as language "es". A code that matches no case leaves the locale unchanged, but
        // the configuration is still updated. BackupManager.dataChanged marks the settings
        // provider package as changed for backup. A RemoteException is printed here and never
        // reaches the caller.
        @Override
        public void updateSystemLanguage(SystemLanguageBean languageBean) throws RemoteException {
            try {
                IActivityManager am = ActivityManagerNative.getDefault();
                Configuration configuration = am.getConfiguration();
                switch (languageBean.getLanguage()) {
                    case "_ZH":
                        configuration.locale = Locale.CHINA;
                        break;
                    case "_EN":
                        configuration.locale = Locale.ENGLISH;
                        break;
                    case "_JA":
                        configuration.locale = Locale.JAPAN;
                        break;
                    case "_FR":
                        configuration.locale = Locale.FRANCE;
                        break;
                    case "_ES":
                        configuration.locale = new Locale("ES");
                        break;
                    case "_KO":
                        configuration.locale = new Locale("KO");
                        break;
                    case "_IT":
                        configuration.locale = new Locale("IT");
                        break;
                    case "_PT":
                        configuration.locale = new Locale("PT");
                        break;
                    case "_DE":
                        configuration.locale = Locale.GERMAN;
                        break;
                    case "_AR":
                        configuration.locale = new Locale("AR");
                        break;
                    case "_RU":
                        configuration.locale = new Locale("RU");
                        break;
                    case "_TR":
                        configuration.locale = new Locale("TR");
                        break;
                }
                am.updateConfiguration(configuration);
                BackupManager.dataChanged("com.android.providers.settings");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The bean's language container must hold a Locale under the key "language"; a value of
        // any other type fails the cast. That Locale replaces the configuration locale and is
        // pushed the same way as in updateSystemLanguage.
        @Override
        public void updateMultipleLanguage(MultipleLanguageBean languageBean) throws RemoteException {
            try {

                IActivityManager am = ActivityManagerNative.getDefault();
                Configuration configuration = am.getConfiguration();
                Locale locale = (Locale) languageBean.getLanguage().get("language");
                LogUtil.i(TAG, "设置系统语言...");
                configuration.locale = locale;
                am.updateConfiguration(configuration);
                BackupManager.dataChanged("com.android.providers.settings");

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // A null package name does nothing. Otherwise the package manager supplies the package's
        // launch intent and the service starts it; any exception along the way is logged and not
        // rethrown, so the caller cannot tell success from failure.
        @Override
        public void startMainApp(String packegeName) {

            if (packegeName != null) {
                try {
                    LogUtil.i(TAG, "，找到包名,启动主应用wahahahahhahahahahahhahahahaahahahahahh...");
                    Intent intent = getPackageManager()
                            .getLaunchIntentForPackage(packegeName);
                    startActivity(intent);
                    LogUtil.i(TAG, "启动主应用成功...");
                } catch (Exception e) {
                    LogUtil.i(TAG, "启动主应用失败...");
                }
            }


        }
    };

    /**
     * Writes AUTO_TIME=0 through an anonymous ContentResolver whose notifyChange only logs, and
     * returns the putInt result; setSystemTime ignores that result and waits on isAutomaticTime
     * instead.
     */
    private boolean cancelAutomaticTime() {
        return Settings.Global.putInt(new ContentResolver(getApplicationContext()) {
            @Override
            public void notifyChange(Uri uri, ContentObserver observer) {
                LogUtil.i(TAG, "the auto time is stop!");
            }

            @Override
            protected IContentProvider acquireProvider(Context context, String authority) {
                throw new AbstractMethodError();
            }

            @Override
            protected IContentProvider acquireUnstableProvider(Context context, String authority) {
                throw new AbstractMethodError();
            }

            @Override
            public boolean releaseProvider(IContentProvider provider) {
                throw new AbstractMethodError();
            }

            @Override
            public boolean releaseUnstableProvider(IContentProvider icp) {
                throw new AbstractMethodError();
            }

            @Override
            public void unstableProviderDied(IContentProvider icp) {
                throw new AbstractMethodError();
            }
        }, Settings.Global.AUTO_TIME, 0);
    }

    /**
     * Any nonzero value counts as on, and a missing setting counts as off through the default of
     * 0.
     */
    private boolean isTouchVoiceOpen() {
        return Settings.System.getInt(getApplication().getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0) != 0;
    }

    /**
     * Writes AUTO_TIME=1 only when it currently reads 0, using the same kind of logging resolver
     * subclass; exceptions are printed and swallowed, so it returns true in every case.
     */
    private boolean automaticTimeOpen() {
        try {
            if (isAutomaticTime()) {
                LogUtil.i(TAG, "the auto time is open!");
            } else {
                LogUtil.i(TAG, "open the automic time!");
                Settings.Global.putInt(new ContentResolver(getApplicationContext()) {
                    @Override
                    public void notifyChange(Uri uri, ContentObserver observer) {
                        LogUtil.i(TAG, "the auto time is open!");
                    }

                    @Override
                    protected IContentProvider acquireProvider(Context context, String authority) {
                        throw new AbstractMethodError();
                    }

                    @Override
                    protected IContentProvider acquireUnstableProvider(Context context, String authority) {
                        throw new AbstractMethodError();
                    }

                    @Override
                    public boolean releaseProvider(IContentProvider provider) {
                        throw new AbstractMethodError();
                    }

                    @Override
                    public boolean releaseUnstableProvider(IContentProvider icp) {
                        throw new AbstractMethodError();
                    }

                    @Override
                    public void unstableProviderDied(IContentProvider icp) {
                        throw new AbstractMethodError();
                    }
                }, Settings.Global.AUTO_TIME, 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Unlike cancelAutomaticTime, this writes through the application's ordinary ContentResolver.
     */
    private boolean cancelAutomaticTimeZone() {
        return Settings.Global.putInt(getApplicationContext().getContentResolver(),
                Settings.Global.AUTO_TIME_ZONE, 0);
    }

    /**
     * Nonzero means automatic time is on, and a missing setting reads as off; setSystemTime polls
     * this until it reads false.
     */
    private boolean isAutomaticTime() {
        return Settings.Global.getInt(getApplication().getContentResolver(),
                Settings.Global.AUTO_TIME, 0) != 0;
    }

    /**
     * Same rule for the automatic timezone flag, which setSystemTime also polls.
     */
    private boolean isAutomaticTimeZone() {
        return Settings.Global.getInt(getApplicationContext().getContentResolver(),
                Settings.Global.AUTO_TIME_ZONE, 0) != 0;
    }

    /**
     * Worker-thread task with two phases: it first stores a static configuration for eth0 through
     * EthernetManager, then, one second later, applies the address, netmask and default route
     * directly with shell commands through SuperServer. An optional MAC change runs between the
     * two phases.
     */
    class SetIpRunnable2 implements Runnable {
        private IPBean2 ipBean;

        public SetIpRunnable2(IPBean2 ipBean) {
            this.ipBean = ipBean;
        }

        @Override
        public void run() {
            try {
                mEthManager = (EthernetManager) getSystemService(Context.ETHERNET_SERVICE);
                Inet4Address inetAddr = IPUtil.getIPv4Address(ipBean.getmIp());
                int prefixLength = IPUtil.maskStr2InetMask(ipBean.getmMarks());
                InetAddress gatewayAddr = IPUtil.getIPv4Address(ipBean.getmGayWay());
                InetAddress dnsAddr = IPUtil.getIPv4Address(ipBean.getmDns());
                InetAddress dns2Addr = IPUtil.getIPv4Address(ipBean.getmDns2());
                // The LinkAddress(InetAddress, int) constructor is looked up by reflection. If the
                // lookup fails, the trace is printed and cons stays null, so the newInstance call
                // below ends up in the outer catch and only its message is logged.
                Class<?> clazz = Class.forName("android.net.LinkAddress");
                Class[] cl = new Class[]{InetAddress.class, int.class};
                Constructor cons = null;
                try {
                    cons = clazz.getConstructor(cl);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

                // The arguments follow the constructor's parameter order: the IPv4 address, then
                // the prefix length derived from the mask string.
                Object[] x = new Object[]{inetAddr, prefixLength};
                StaticIpConfiguration mStaticIpConfiguration = new StaticIpConfiguration();

                try {
                    mStaticIpConfiguration.ipAddress = (LinkAddress) cons.newInstance(x);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                mStaticIpConfiguration.gateway = gatewayAddr;
                // The primary server goes in first and the second one after it; setSystemIP3 has
                // already replaced either one with a fallback when it was missing or invalid.
                mStaticIpConfiguration.dnsServers.add(dnsAddr);
                mStaticIpConfiguration.dnsServers.add(dns2Addr);
                // STATIC assignment with no proxy settings, applied to eth0 through
                // EthernetManager.
                IpConfiguration mIpConfiguration = new IpConfiguration(IpConfiguration.IpAssignment.STATIC, IpConfiguration.ProxySettings.NONE, mStaticIpConfiguration, null);
                mEthManager.setConfiguration("eth0", mIpConfiguration);
                // Waits one second after the EthernetManager call before the shell commands run
                // against the same interface.
                Thread.sleep(1000);
                // only a well-formed MAC is passed on to the shell
                if (!StringUtil.isEmpty(ipBean.getmMac())
                        && ipBean.getmMac().matches("([A-Fa-f0-9]{2}[:]){5}[A-Fa-f0-9]{2}")) {
                    SuperServer.getInstance().shell("ifconfig eth0 down");
                    Thread.sleep(50);
                    SuperServer.getInstance().shell("ifconfig eth0 hw ether " + ipBean.getmMac()); //设置MAC
                    Thread.sleep(50);
                    SuperServer.getInstance().shell("ifconfig eth0 up");
                    Thread.sleep(50);
                }

                // Shell phase: take eth0 down, assign the address and mask, add a default route,
                // bring it back up, with 50 ms between steps. For address A, mask M and gateway G
                // the middle commands are "ifconfig eth0 A netmask M" and "route add default gw
                // G".
                SuperServer.getInstance().shell("ifconfig eth0 down");
                Thread.sleep(50);
                SuperServer.getInstance().shell("ifconfig eth0 " + ipBean.getmIp() + " netmask " + ipBean.getmMarks());
                Thread.sleep(50);
                SuperServer.getInstance().shell("route add default gw " + ipBean.getmGayWay());
                Thread.sleep(50);
                SuperServer.getInstance().shell("ifconfig eth0 up");
            } catch (Exception e) {
                e.getMessage();
                LogUtil.i(TAG, "IP 设置失败:" + e.getMessage());
            }

        }
    }

    /**
     * Main-thread task used by setSystemIP and setSystemIP2. It performs only the EthernetManager
     * phase of SetIpRunnable2, building the same static configuration with no shell commands, no
     * MAC change and no sleeps.
     */
    class SetIpRunnable implements Runnable {
        private IPBean2 ipBean;

        public SetIpRunnable(IPBean2 ipBean) {
            this.ipBean = ipBean;
        }

        @Override
        public void run() {
            try {
                mEthManager = (EthernetManager) getSystemService(Context.ETHERNET_SERVICE);
                Inet4Address inetAddr = IPUtil.getIPv4Address(ipBean.getmIp());
                int prefixLength = IPUtil.maskStr2InetMask(ipBean.getmMarks());
                InetAddress gatewayAddr = IPUtil.getIPv4Address(ipBean.getmGayWay());
                InetAddress dnsAddr = IPUtil.getIPv4Address(ipBean.getmDns());
                InetAddress dns2Addr = IPUtil.getIPv4Address(ipBean.getmDns2());
                Class<?> clazz = Class.forName("android.net.LinkAddress");
                Class[] cl = new Class[]{InetAddress.class, int.class};
                Constructor cons = null;
                try {
                    cons = clazz.getConstructor(cl);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

                // Same reflective LinkAddress construction as in SetIpRunnable2: if the
                // constructor lookup fails, cons stays null and the failure is caught and logged
                // by the outer handler.
                Object[] x = new Object[]{inetAddr, prefixLength};
                StaticIpConfiguration mStaticIpConfiguration = new StaticIpConfiguration();

                try {
                    mStaticIpConfiguration.ipAddress = (LinkAddress) cons.newInstance(x);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                mStaticIpConfiguration.gateway = gatewayAddr;
                mStaticIpConfiguration.dnsServers.add(dnsAddr);
                // The two DNS entries come from the IPBean2 fields as given; for setSystemIP both
                // positions hold the single DNS value validated there.
                mStaticIpConfiguration.dnsServers.add(dns2Addr);
                IpConfiguration mIpConfiguration = new IpConfiguration(IpConfiguration.IpAssignment.STATIC, IpConfiguration.ProxySettings.NONE, mStaticIpConfiguration, null);
                // This call is the whole effect of the task; any exception before or during it is
                // logged and the previous configuration is left in place.
                mEthManager.setConfiguration("eth0", mIpConfiguration);
            } catch (Exception e) {
                e.getMessage();
                LogUtil.i(TAG, "IP 设置失败:" + e.getMessage());
            }

        }
    }
}
