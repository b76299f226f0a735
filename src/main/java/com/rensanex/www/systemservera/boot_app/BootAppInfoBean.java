package com.rensanex.www.systemservera.boot_app;

/**
 * A boot app: its package, its priority (N of its sharedUserId's "p<N>"), whether it was
 * started, and whether it is restarted whenever it is not running.
 */
public class BootAppInfoBean {
    private String packageName;
    private int priority;
    private boolean startFlag;
    private boolean monitorFlag;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isStartFlag() {
        return startFlag;
    }

    public void setStartFlag(boolean startFlag) {
        this.startFlag = startFlag;
    }

    public boolean isMonitorFlag() {
        return monitorFlag;
    }

    public void setMonitorFlag(boolean monitorFlag) {
        this.monitorFlag = monitorFlag;
    }
}
