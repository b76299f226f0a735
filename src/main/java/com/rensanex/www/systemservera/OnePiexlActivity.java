/*
 * Runs a one-pixel activity that starts helper services and then keeps the highest-priority main
 * application running and in front. At creation it starts the remote proxy and floating-button
 * services, registers a receiver for custom and home-key broadcasts, and starts a background poll
 * thread; boot-app setup follows ten seconds later. The poll thread picks the main package from
 * installed packages' sharedUserId and stores it in startPkgName. Whenever no running task has
 * that package as its base activity, the thread asks the main-thread handler to launch it.
 * onStart, the home-key broadcast and the idle callback reuse startPkgName to bring that app's
 * task forward or relaunch it.
 */
package com.rensanex.www.systemservera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.rensanex.www.systemservera.appllication.MyApplication;
import com.rensanex.www.systemservera.boot_app.BootAppManage;
import com.rensanex.www.systemservera.event.AssistiveTouchEvent;
import com.rensanex.www.systemservera.product.ProductBusiness;
import com.rensanex.www.systemservera.proxy.A23ServiceProxy;
import com.rensanex.www.systemservera.super_server.SuperServer;
import com.rensanex.www.systemservera.util.DbHeplerUtil;
import com.rensanex.www.systemservera.util.LogUtil;
import com.rensanex.www.systemservera.view.AssistiveCenter;
import com.rensanex.www.systemservera.view.AssistiveTouch;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 *
 * 一个像素的Activity
 */
public class OnePiexlActivity extends Activity {
    private static String TAG = OnePiexlActivity.class.getSimpleName();
    /**
     * Prefix a package's sharedUserId must have before its last dot for the package to count as a
     * main application; the text after the last 'p' is its priority.
     */
    private static String MAIN_APP_SHAREID = "com.rensanex.main";
    /**
     * Broadcast action sent once the remote proxy service has been asked to start.
     */
    private String SERVICE_FINISHED_ACTION = "com.rensanex.www.systemservera.systemService";
    /**
     * Custom actions handled by MyBrocasrReceiver; they also serve as its switch case labels,
     * which needs them to be final fields with literal values.
     */
    private final String INTENT_SHOW_ASSISTIVETOUCH = "custom.intent.systemserver.showassistivetouch";
    private final String INTENT_HIDE_ASSISTIVETOUCH = "custom.intent.systemserver.hideassistivetouch";
    private final String INTENT_SHOW_MAINAPPLICATION = "custom.intent.systemserver.showmainapplication";
    private final String INTENT_INPUTMONITOR = "custom.intent.systemserver.inputmonitor";
    /**
     * Message code the poll thread sends so that launching the main app happens on the main
     * thread.
     */
    private final static int START_MAIN_APP = 1000;
    /**
     * Current main package, or null when none is installed; written by the poll thread and
     * onStart, read by the handler, the receiver and the idle callback.
     */
    private String startPkgName = null;
    private MyBrocasrReceiver brocasrReceiver = null;
    private Thread startMainThread;
    private DbHeplerUtil dbHeplerUtil;
    private boolean isFront;
    /**
     * Set while a home-key relaunch is pending, so repeated home-key broadcasts within that second
     * schedule only one runApp call.
     */
    private boolean isShowMainAPP = false;
    /**
     * Created on the thread that constructs the activity, so messages and delayed runnables run on
     * that thread's looper.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case START_MAIN_APP:
                    LogUtil.i(TAG,"进程不存在，启动主应用...");
                    // The poll thread also sends this message when no main package exists, so this
                    // check turns that case into a no-op.
                    if(startPkgName!=null){
                        hideAssistiveTouch();
                        startMainApp(startPkgName);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 创建
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "Server 正在启动...");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getActionBar();
        if(actionBar!=null){
            actionBar.hide();
        }
        // Shrinks the window to a single pixel at the top-left corner, so the activity covers
        // nothing while it runs.
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.height = 1;
        params.width = 1;
        window.setAttributes(params);

        startRemoteService();
        startAssistiveTouchService();
        registerBrocast();
        startPollThread();
        // BootAppManage is initialised ten seconds after creation, on the handler's thread, with
        // the application context rather than this activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BootAppManage.getInstance().init(MyApplication.getAppContext());
            }
        },10000);
    }
    /**
     * Applies the persist.mac property as eth0's hardware address only when it is six
     * colon-separated hex pairs such as 00:1A:2B:3C:4D:5E; empty, the text "null" and the all-ones
     * address are rejected.
     */
    private void preInitMac(){
        String mac = SuperServer.getInstance().getSystemProperty("persist.mac");
        if(!mac.equals("") && !mac.equals("null") && !mac.equals("FF:FF:FF:FF:FF:FF")
                && mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")){
            LogUtil.d(TAG,"set mac-->" + mac);
            SuperServer.getInstance().shell("ifconfig eth0 hw ether " + mac);
        }
        // The interface is cycled whether or not a new address was set.
        SuperServer.getInstance().shell("ifconfig eth0 down");
        SuperServer.getInstance().shell("ifconfig eth0 up");
    }
    /**
     * 开启轮询，启动主应用
     */
    private void startPollThread(){
        // Runs on its own thread because it sleeps and queries the package manager in a loop;
        // preInitMac and ProductBusiness.getInstance() run once before the loop starts.
        startMainThread = new Thread() {
            @Override
            public void run() {
                super.run();
                preInitMac();
                ProductBusiness.getInstance();
                while (!isInterrupted()) {
                    // Re-read on each pass, so installing or removing a main package takes effect
                    // within one sleep interval.
                    startPkgName = chooseMaxPackege();//主应用的packageName
                    if(startPkgName == null) {   //如果没有有效的packAgeName,显示浮标，能使用设备的其他硬件
                        AssistiveCenter.setHomePackageName(null);
                        showAssistiveTouch();
                    }else{
                        AssistiveCenter.setHomePackageName(startPkgName);
                    }
                    // With a null package isMainAppRunning returns false, so this branch also runs
                    // when no main app exists.
                    if (!isMainAppRunning(startPkgName)) {//判断主应用是否在运行
                        handler.obtainMessage(START_MAIN_APP).sendToTarget();
                        try {
                            // If no network is CONNECTED, eth0 is taken down and up with a 500 ms
                            // gap before the 10 s wait.
                            if(!isNetworkAvailable(MyApplication.getAppContext())){
                                LogUtil.w(TAG,"no network,try to bring it up!");
                                SuperServer.getInstance().shell("ifconfig eth0 down");
                                sleep(500);
                                SuperServer.getInstance().shell("ifconfig eth0 up");
                            }
                            // Waits 10 s after a launch attempt, against 2 s when the app is
                            // already running.
                            sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Catching InterruptedException clears the interrupt flag, so it is
                            // set again here to make the while condition end the loop; onDestroy
                            // relies on this to stop the thread.
                            interrupt();
                        }
                    }else{
                        try {
                            sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            interrupt();
                        }
                    }
                }
            }
        };
        startMainThread.start();
    }
    /**
     * Returns true if any network known to ConnectivityManager is CONNECTED, and false when the
     * service is missing or the array is null or empty.
     */
    public static boolean isNetworkAvailable(Context context) {
        // 获取手机所有连接管理对象
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // 获取连接的信息
            NetworkInfo[] networkInfo = manager.getAllNetworkInfo();
            if(networkInfo!=null){
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        return false;
    }
    /**
     * 开启远程服务，并发送服务启动完成的广播
     */
    private void startRemoteService() {
        // The finished broadcast goes out right after startService returns, not once the service
        // is running; any exception is only printed.
        try {
            Intent startRemoteServiceIntent = new Intent();
            startRemoteServiceIntent.setClass(this, A23ServiceProxy.class);
            startService(startRemoteServiceIntent);
            LogUtil.i(TAG, "开启远程服务....");
            LogUtil.i(TAG, "------------------------------------------------------------------------");
            Intent intent = new Intent();
            intent.setAction(SERVICE_FINISHED_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(intent);
            LogUtil.i(TAG, "------------------------------------------------------------------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 开启悬浮按钮服务
     */
    private void startAssistiveTouchService() {
        // Stores the DbHeplerUtil singleton for this activity before starting the AssistiveTouch
        // service.
        dbHeplerUtil = DbHeplerUtil.getInstance(this);
        Intent miniModeService = new Intent(this, AssistiveTouch.class);
        startService(miniModeService);
    }
    /***
     * 注册广播接受者
     */
    private void registerBrocast() {
        // The null check keeps a second call from registering the same receiver twice.
        if (brocasrReceiver == null) {
            brocasrReceiver = new MyBrocasrReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(INTENT_SHOW_ASSISTIVETOUCH);
            filter.addAction(INTENT_HIDE_ASSISTIVETOUCH);
            // System broadcast whose reason extra is checked for the home key.
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(INTENT_SHOW_MAINAPPLICATION);
            filter.addAction(INTENT_INPUTMONITOR);
            registerReceiver(brocasrReceiver, filter);
        }
    }

    private void unregisterBrocast() {
        // Unregisters only when a receiver was registered.
        if (brocasrReceiver != null) {
            unregisterReceiver(brocasrReceiver);
        }
    }

    private void showAssistiveTouch(){
        // Posts an AssistiveTouchEvent with 1 on the default EventBus; hideAssistiveTouch posts
        // one with 0.
        EventBus.getDefault().post(new AssistiveTouchEvent(1));
    }
    private void hideAssistiveTouch(){
        EventBus.getDefault().post(new AssistiveTouchEvent(0));
    }
    @Override
    protected void onResume() {
        super.onResume();
        // True between onResume and onPause.
        isFront = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity becomes visible it re-reads the main package and passes it to
        // runApp, so returning here hands the screen back to the main app.
        MyApplication.checkWakeLock();
        startPkgName = chooseMaxPackege();
        LogUtil.d(TAG,"star main application1:"+startPkgName);
        if(startPkgName!=null){
            runApp(getApplicationContext(),startPkgName);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
    }

    @Override
    protected void onDestroy() {
        // Interrupting lets the poll loop leave at its next check; the floating button is hidden
        // and the receiver removed before the base teardown.
        startMainThread.interrupt();
        hideAssistiveTouch();
        unregisterBrocast();
        super.onDestroy();
    }

    /**
     * 启动应用
     *
     * @param packegeName
     */
    private void startMainApp(String packegeName) {
        if (packegeName != null) {
            try {
                LogUtil.i(TAG, "启动主应用-->" + packegeName);
                // Any failure here, including a missing launch intent, is caught and logged as a
                // failed launch.
                Intent intent = getPackageManager().getLaunchIntentForPackage(packegeName);
                startActivity(intent);
                LogUtil.i(TAG, "启动主应用成功...");
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(TAG, "启动主应用失败...");
            }
        }
    }

    /**
     * 检查应用是否运行
     *
     * @param packageName
     * @return
     */
    private boolean isMainAppRunning(String packageName) {
        if (packageName == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 tasks are checked, matching on the package of each task's base
        // activity.
        List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(100);
        Iterator<ActivityManager.RunningTaskInfo> iterator = appProcesses.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningTaskInfo appProcess = iterator.next();
            String package2 = appProcess.baseActivity.getPackageName();
            if (package2.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans installed packages for a sharedUserId whose part before the last dot equals
     * MAIN_APP_SHAREID, and returns the one with the highest number after the last 'p'. For
     * example com.rensanex.main.p3 gives that prefix and priority 3, beating a .p1 package; on
     * equal priorities the first found wins, and null means no match.
     */
    private String chooseMaxPackege() {
        String returnPackegeName = null;
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        // Starts at -1 so that a priority of 0 can still win.
        int tmpPriority = -1;//优先级最大的
        for (int i = 0; i < packageInfos.size(); i++) {//2、获取shareId
            String shareId = packageInfos.get(i).sharedUserId;
            if (shareId != null) {//3、判断是否是主应用
                String share = shareId.substring(0, shareId.lastIndexOf("."));
                if (MAIN_APP_SHAREID.equals(share)) {
                    int firstPostion = shareId.lastIndexOf("p") + 1;
                    int lastPostion = shareId.length();
                    int priority = Integer.parseInt(shareId.substring(firstPostion, lastPostion));
                    if (priority > tmpPriority) {//如果大于优先级
                        tmpPriority = priority;
                        //当前MAX  packag
                        returnPackegeName = packageInfos.get(i).packageName;
                    }
                }
            }
        }
        return returnPackegeName;
    }

    /**
     * Same selection as chooseMaxPackege, but static, using the application context and returning
     * the whole PackageInfo.
     */
    public static PackageInfo getMainPackegeInfo() {
        PackageInfo resPackegeInfo = null;
        PackageManager packageManager = MyApplication.getAppContext().getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        int tmpPriority = -1;//优先级最大的
        for (int i = 0; i < packageInfos.size(); i++) {//2、获取shareId
            String shareId = packageInfos.get(i).sharedUserId;
            if (shareId != null) {//3、判断是否是主应用
                String share = shareId.substring(0, shareId.lastIndexOf("."));
                if (MAIN_APP_SHAREID.equals(share)) {
                    int firstPostion = shareId.lastIndexOf("p") + 1;
                    int lastPostion = shareId.length();
                    int priority = Integer.parseInt(shareId.substring(firstPostion, lastPostion));
                    if (priority > tmpPriority) {//如果大于优先级
                        tmpPriority = priority;
                        //当前MAX  packag
                        resPackegeInfo = packageInfos.get(i);
                    }
                }
            }
        }
        return resPackegeInfo;
    }
    /**
     * 运行app
     *
     * @param context
     * @param packageName
     */
    private void runApp(Context context, String packageName) {

        // Matches on each task's top activity, unlike isMainAppRunning which uses the base
        // activity; a matching task is moved to the front without starting a new activity.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> appList = activityManager.getRunningTasks(100);

        // 应用的任务仍在运行时，直接将其移到前台
        for (int i = 0; i < appList.size(); i++) {
            if (packageName.equals(appList.get(i).topActivity.getPackageName())) {

                activityManager.moveTaskToFront(appList.get(i).id, 0);

                return;

            }
        }

        // 找不到该应用的任务时，通过启动项intent重新启动应用
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        // A null launch intent means the package has no launcher activity, and nothing is started.
        if (intent != null) {
            context.startActivity(intent);
        }

    }
    /**
     * 广播接受者
     */
    public class MyBrocasrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG,"onReceive-->"+intent.getAction());
            // Dispatch is by action string; these cases must match the filter built in
            // registerBrocast.
            switch (intent.getAction()) {
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    //获取原因
                    String reason = intent.getStringExtra("reason");
                    // Only the home-key reason triggers the relaunch; other reasons for closing
                    // system dialogs are ignored.
                    if (TextUtils.equals(reason, "homekey")){
                        MyApplication.checkWakeLock();
                        LogUtil.d(TAG,"star main application:"+startPkgName);
                        if(startPkgName!=null&&!isShowMainAPP){
                            isShowMainAPP = true;
                            // The relaunch waits 1 s and reads startPkgName when it runs, not when
                            // it is scheduled.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runApp(getApplicationContext(),startPkgName);
                                    isShowMainAPP = false;
                                }
                            },1000);
                        }
                    }
                    break;
                case INTENT_SHOW_ASSISTIVETOUCH:
                    showAssistiveTouch();
                    break;
                case INTENT_HIDE_ASSISTIVETOUCH:
                    hideAssistiveTouch();
                    break;
                case INTENT_SHOW_MAINAPPLICATION:
                    MyApplication.checkWakeLock();
                    // The package comes from the packName extra rather than startPkgName, so the
                    // sender picks which app is brought forward.
                    String packName = intent.getStringExtra("packName");
                    LogUtil.d(TAG,"star main application2:"+packName);
                    if(packName!=null){
                        runApp(getApplicationContext(),packName);
                    }
                    break;
                case INTENT_INPUTMONITOR:
                    boolean enable = intent.getBooleanExtra("enable",false);
                    // idelCount defaults to 30 and enable to false, so a broadcast without extras
                    // stops the monitor.
                    long idel = intent.getLongExtra("idelCount",30);
                    if(enable){
                        InputMonitor.getInstance().setInputIdelTime(idel);
                        InputMonitor.getInstance().start(MyApplication.getAppContext(), new InputMonitor.IinputIdelDeal() {
                            @Override
                            public void inputIdelDeal() {
                                // The callback reads startPkgName each time it fires, so it
                                // follows later changes made by the poll thread.
                                if(startPkgName!=null){
                                    runApp(getApplicationContext(),startPkgName);
                                }
                            }
                        });
                    }else{
                        InputMonitor.getInstance().stop();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
