/*
 * Plain data holder for one app entry: display name, package, type, uninstall flag, icon, version
 * and timestamp, each stored as given by its setter with no checks.
 */
package com.rensanex.www.systemservera;

import android.graphics.drawable.Drawable;

/**
 * One app of the assistive centre's list; type 1 is listed, uninstallFlag non-zero allows the
 * uninstall screen.
 */
public class ApplicationPoBean {
    private String app_name;
    private String package_name;
    /**
     * Compared against 1 by the code that builds the list; any other value keeps the app out of
     * it.
     */
    private int type;
    /**
     * Zero blocks the uninstall screen for this app; any other value allows it.
     */
    private int uninstallFlag;
    /**
     * Icon held by reference; the setter keeps the caller's object, so changes to that drawable
     * show here too.
     */
    private Drawable drawable;
    private String version;
    /**
     * Kept as text and never parsed here.
     */
    private String timestamp;

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUninstallFlag() {
        return uninstallFlag;
    }

    public void setUninstallFlag(int uninstallFlag) {
        this.uninstallFlag = uninstallFlag;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
