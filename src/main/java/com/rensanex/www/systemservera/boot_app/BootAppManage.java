/*
 * Keeps a set of installed apps launched in priority order. init starts a background thread that
 * polls every ten seconds. On each poll searchApp scans installed packages for matching
 * sharedUserIds, new ones are merged into appList by priority, and entries that no longer qualify
 * are dropped. The thread then launches the apps that are missing from the running tasks, waiting
 * five seconds after each launch. init must run with a Context before anything else, since
 * searchApp, isAppRunning and runApp all use mContext; once init has created appList, only the
 * monitor thread reads or changes it.
 */
package com.rensanex.www.systemservera.boot_app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.rensanex.www.systemservera.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BootAppManage {
    private final String TAG = BootAppManage.class.getSimpleName();
    /**
     * Share id prefixes: apps under the first are launched at most once, and apps under the second
     * are launched again whenever they are not running.
     */
    private String BOOT_APP_SHAREID = "com.rensanex.boot";
    private String BOOT_MONITOR_APP_SHAREID = "com.rensanex.boot.monitor";
    private static BootAppManage bootAppManage = null;
    private Thread monitorThread;
    private Context mContext = null;

    private List<BootAppInfoBean> appList = null;


    /**
     * Creates the single instance lazily under the class lock; it does nothing until init is
     * called.
     */
    public static BootAppManage getInstance() {
        synchronized (BootAppManage.class) {
            if (bootAppManage == null) {
                bootAppManage = new BootAppManage();
            }
            return bootAppManage;
        }
    }

    /**
     * A second call replaces the list with an empty one but starts no second thread, because
     * startMonitorThread only creates a thread while monitorThread is null.
     */
    public void init(Context mContext) {
        LogUtil.d(TAG, "BootAppManage init...");
        this.mContext = mContext;
        appList = new ArrayList<BootAppInfoBean>();
        startMonitorThread();
    }

    /**
     * Returns the first entry whose package name is equal, or null if none matches.
     */
    private BootAppInfoBean findAppFromList(String packageName, List<BootAppInfoBean> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPackageName().equals(packageName)) {
                return list.get(i);
            }
        }
        return null;
    }

    // Keeps the list ordered by descending priority; duplicates are ignored
    private void addAppToListByPriority(BootAppInfoBean appInfoBean, List<BootAppInfoBean> list) {
        BootAppInfoBean tempAppInfoBean = findAppFromList(appInfoBean.getPackageName(), list);
        if (tempAppInfoBean != null) {
            return;
        } else {
            int i = 0;
            // The loop stops at the first entry whose priority is not strictly higher, so a new
            // entry goes before existing ones of equal priority. Example: inserting 5 into [10, 5,
            // 5] stops at index 1; inserting 7 also stops at 1, giving [10, 7, 5, 5].
            while (i < list.size() && appInfoBean.getPriority() < list.get(i).getPriority()) {
                i++;
            }
            list.add(i, appInfoBean);
        }
    }

    private void startMonitorThread() {
        if (monitorThread == null) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // A fresh snapshot of the qualifying installed apps, already sorted by
                        // priority.
                        List<BootAppInfoBean> currentAppList = searchApp();
                        for (int i = 0; i < currentAppList.size(); i++) {
                            BootAppInfoBean appInfoBean = currentAppList.get(i);
                            BootAppInfoBean bootAppInfoBean = findAppFromList(appInfoBean.getPackageName(), appList);
                            // Only untracked packages are added, so an existing entry keeps its
                            // startFlag from earlier polls. Matching is by name alone, so a
                            // package whose priority or prefix changes keeps its old entry.
                            if (bootAppInfoBean == null) {
                                addAppToListByPriority(appInfoBean, appList);
                            }
                        }

                        for (int i = 0; i < appList.size(); i++) {
                            BootAppInfoBean bootAppInfoBean = appList.get(i);
                            BootAppInfoBean currentAppInfoBean = findAppFromList(bootAppInfoBean.getPackageName(), currentAppList);
                            if (currentAppInfoBean == null) {
                                // A tracked app that no longer appears in the scan is removed; the
                                // i-- undoes the index shift after remove so that the following
                                // element is not skipped.
                                appList.remove(bootAppInfoBean);
                                i--;
                            }
                        }

                        // Monitored apps are restarted whenever not running; others are started only once
                        for (BootAppInfoBean appInfoBean : appList) {
                            // This reduces to "monitored, or not yet started" and not running.
                            // Example: a one-shot app with startFlag true is never launched again
                            // even after it exits, while a monitored app is launched on every poll
                            // in which it is absent from the running tasks.
                            if ((appInfoBean.isMonitorFlag() || (!appInfoBean.isMonitorFlag() && !appInfoBean.isStartFlag())) && !isAppRunning(appInfoBean.getPackageName())) {
                                LogUtil.d(TAG, "start app--->" + appInfoBean.getPackageName() + "," + appInfoBean.getPriority());
                                // The flag is set before the launch, so a one-shot app counts as
                                // started even when runApp finds no launch intent.
                                appInfoBean.setStartFlag(true);
                                runApp(mContext, appInfoBean.getPackageName());
                                try {
                                    // The pause after each launch spreads the starts out in
                                    // priority order.
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        try {
                            // The poll interval; an interrupt is only printed, so the loop never
                            // ends.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            monitorThread.start();
        }

    }


    private boolean isAppRunning(String packageName) {
        if (packageName != null) {
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Only up to 100 tasks are checked, and an app counts as running only when its package
            // owns the base activity of one of them; a process with no task is treated as not
            // running.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {
                if (info.baseActivity.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void runApp(Context mContext, String packageName) {
        // Packages without a launch intent give null and are skipped without any log.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            mContext.startActivity(intent);
        }
    }

    // Collects installed apps whose sharedUserId is "<boot share id>.p<priority>"
    private List<BootAppInfoBean> searchApp() {
        List<BootAppInfoBean> bootAppInfoBeanList=new ArrayList<>();
        List<PackageInfo> packageInfoList = mContext.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfoList.size(); i++) {
            String packageShareId = packageInfoList.get(i).sharedUserId;
            if (packageShareId != null) {
                // Prefix before the last dot: "com.rensanex.boot.monitor.p2" gives
                // "com.rensanex.boot.monitor", a monitored app.
                String shareIdPrefix = packageShareId.substring(0, packageShareId.lastIndexOf("."));
                if (BOOT_APP_SHAREID.equals(shareIdPrefix)||BOOT_MONITOR_APP_SHAREID.equals(shareIdPrefix)) {
                    // Priority is the text after the last 'p': "com.rensanex.boot.p10" gives 10. A
                    // non-numeric tail throws, is caught, and the package is skipped.
                    int startIndex = packageShareId.lastIndexOf("p") + 1;
                    int endIndex = packageShareId.length();
                    try {
                        int priority = Integer.parseInt(packageShareId.substring(startIndex, endIndex));
                        BootAppInfoBean bootAppInfoBean = new BootAppInfoBean();
                        bootAppInfoBean.setPackageName(packageInfoList.get(i).packageName);
                        bootAppInfoBean.setStartFlag(false);
                        if(BOOT_APP_SHAREID.equals(shareIdPrefix)) {
                            bootAppInfoBean.setMonitorFlag(false);
                        }else{
                            bootAppInfoBean.setMonitorFlag(true);
                        }

                        bootAppInfoBean.setPriority(priority);
                        // Sorted insertion returns the list in descending priority and skips any
                        // repeated package name.
                        addAppToListByPriority(bootAppInfoBean,bootAppInfoBeanList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bootAppInfoBeanList;
    }
}
