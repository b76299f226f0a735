/*
 * Acts as the callback behind ProductManage. The private constructor gives UDPService to
 * ProductProtocol and registers this object with ProductManage, so the first getInstance() call
 * wires up the protocol. Device identity values go through DeviceConfigHelper, and each write is
 * checked by reading it back. Device info and addition text live in the app's SharedPreferences.
 * Downloads and installs run on new threads, report progress to a callback or to ProductManage,
 * and return true at once.
 */
package com.rensanex.www.systemservera.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.rensanex.www.systemservera.OnePiexlActivity;
import com.rensanex.www.systemservera.appllication.MyApplication;
import com.rensanex.www.systemservera.config.DeviceConfigHelper;
import com.rensanex.www.systemservera.http.ProgressResponseListener;
import com.rensanex.www.systemservera.super_server.SuperServer;
import com.rensanex.www.systemservera.udp.UDPService;
import com.rensanex.www.systemservera.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's side of the production-test protocol: starts ProductManage on UDP port 20000 and
 * answers its requests from the device config, the app's preferences and the root shell.
 */
public class ProductBusiness implements IProductCallBack {
    private static final String TAG = ProductBusiness.class.getSimpleName();
    private static final String KEY_DEV_INFO = "productDevInfo";
    private static final String KEY_ADDITION = "productAddition";
    private static ProductBusiness productBusiness = null;

    public static ProductBusiness getInstance() {
        // The lock makes concurrent first calls build and register only one instance.
        synchronized (ProductBusiness.class) {
            if (productBusiness == null) {
                productBusiness = new ProductBusiness();
            }
        }
        return productBusiness;
    }

    private ProductBusiness() {
        // Runs only once, on the first getInstance(), so the UDP server and the callback are set
        // once per process.
        ProductProtocol.setUdpServer(UDPService.getInstance());
        ProductManage.getInstance().setProductCallBack(this);
    }

    /**
     * An unset value reads as null.
     */
    private String readConfig(String key) {
        return DeviceConfigHelper.getInstance().readDeviceConfig(key, null);
    }

    /**
     * True when the value reads back; an empty value reads back as "".
     */
    private boolean writeConfig(String key, String value) {
        DeviceConfigHelper.getInstance().writeDeviceConfig(key, value);
        // Reading back with default "" confirms that the store took the value. For example,
        // writing "SN01" returns true only if "SN01" reads back. A null value throws
        // NullPointerException at equals.
        return value.equals(DeviceConfigHelper.getInstance().readDeviceConfig(key, ""));
    }

    private SharedPreferences preferences() {
        Context context = MyApplication.getAppContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public boolean writeDeviceId(String device) {
        return writeConfig(DeviceConfigHelper.SYSTEM_DEVICEID, device);
    }

    @Override
    public String readDeviceId() {
        return readConfig(DeviceConfigHelper.SYSTEM_DEVICEID);
    }

    @Override
    public boolean writeSecretKey(String secretkey) {
        return writeConfig(DeviceConfigHelper.SYSTEM_SECRET_KEY, secretkey);
    }

    @Override
    public String readSecretKey() {
        return readConfig(DeviceConfigHelper.SYSTEM_SECRET_KEY);
    }

    @Override
    public boolean writeTenantId(String tenantId) {
        return writeConfig(DeviceConfigHelper.SYSTEM_TENANT_ID, tenantId);
    }

    @Override
    public String readTenantId() {
        return readConfig(DeviceConfigHelper.SYSTEM_TENANT_ID);
    }

    @Override
    public String readHardwareVersion() {
        return readConfig(DeviceConfigHelper.SYSTEM_HARDWARE_VERSION);
    }

    @Override
    public boolean writeHardwareVersion(String version) {
        return writeConfig(DeviceConfigHelper.SYSTEM_HARDWARE_VERSION, version);
    }

    @Override
    public String readSerialNumber() {
        return readConfig(DeviceConfigHelper.SYSTEM_SERIAL_NUMBER);
    }

    @Override
    public boolean writeSerialNumber(String serialNumber) {
        return writeConfig(DeviceConfigHelper.SYSTEM_SERIAL_NUMBER, serialNumber);
    }

    /**
     * The MAC is kept as "AA:BB:CC:DD:EE:FF"; null when unset or of another form.
     */
    @Override
    public byte[] readMacAddr() {
        String mac = readConfig(DeviceConfigHelper.SYSTEM_MAC);
        // The pattern requires exactly six two-digit hex groups joined by colons, in either case.
        if (mac == null || !mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return null;
        }
        byte[] macAddr = new byte[6];
        for (int i = 0; i < 6; i++) {
            // Group i starts at i*3, which skips each colon; for example, the second group covers
            // characters 3–4. The cast wraps values above 127, so "FF" becomes -1.
            macAddr[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        }
        return macAddr;
    }

    @Override
    public boolean writeMacAddr(byte[] mac) {
        // For a byte, %X adds 256 to negative values, so -1 prints as FF and readMacAddr parses
        // back the same six bytes. An array shorter than six throws.
        return writeConfig(DeviceConfigHelper.SYSTEM_MAC, String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
    }

    /**
     * DeviceConfigHelper stores the code split in two properties.
     */
    @Override
    public boolean activeDevice(String info) {
        DeviceConfigHelper.getInstance().writeDeviceConfig(DeviceConfigHelper.SYSTEM_ACTIVE_CODE, info);
        // Success is judged by re-reading both halves joined, so it passes only when the stored
        // parts join back into the input.
        return info.equals(getDeviceActiveInfo());
    }

    @Override
    public String getDeviceActiveInfo() {
        DeviceConfigHelper helper = DeviceConfigHelper.getInstance();
        // The halves are joined in order; "AB" and "CD" give "ABCD", and a missing half counts as
        // "".
        String code = helper.readDeviceConfig(DeviceConfigHelper.SYSTEM_ACTIVE_CODE, "")
                + helper.readDeviceConfig(DeviceConfigHelper.SYSTEM_ACTIVE_CODE2, "");
        // When both halves are empty, the code reads as null, the same as unset.
        return code.isEmpty() ? null : code;
    }

    /**
     * The main app's version.
     */
    @Override
    public String readSoftwareVersion() {
        PackageInfo mainPackageInfo = OnePiexlActivity.getMainPackegeInfo();
        // Returns null when the main app's package info is unavailable.
        return mainPackageInfo == null ? null : mainPackageInfo.versionName;
    }

    @Override
    public String readDevInfo() {
        return preferences().getString(KEY_DEV_INFO, null);
    }

    @Override
    public boolean writeDevInfo(String info) {
        // commit() writes synchronously and returns whether the store succeeded.
        return preferences().edit().putString(KEY_DEV_INFO, info).commit();
    }

    @Override
    public String readAddition() {
        return preferences().getString(KEY_ADDITION, null);
    }

    @Override
    public boolean writeAddition(String info) {
        return preferences().edit().putString(KEY_ADDITION, info).commit();
    }

    @Override
    public void reboot() {
        LogUtil.i(TAG, "reboot");
        SuperServer.getInstance().shell("reboot");
    }

    @Override
    public void reset() {
        LogUtil.i(TAG, "factory reset");
        // The factory reset is requested by a root shell broadcast of MASTER_CLEAR.
        SuperServer.getInstance().shell("am broadcast -a android.intent.action.MASTER_CLEAR");
    }

    @Override
    public boolean downloadFile(int fileType, final String path, final IResultCallBack downCallBack) {
        // fileType is only logged; every type is fetched the same way.
        LogUtil.d(TAG, "downloadFile " + fileType + ":" + path);
        // Runs on its own thread so the protocol caller is not blocked; the true returned below
        // only means the download started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = download(path, new ProgressResponseListener() {
                        @Override
                        public void onResponseProgress(long bytesRead, long contentLength, boolean done) {
                            // Each change in percentage is sent as STA_DOWNLOADING with the enum's
                            // ordinal as the state code.
                            downCallBack.onProcess(ProductProtocol.DOWNLOAD_STATE.STA_DOWNLOADING.ordinal(),
                                    percent(bytesRead, contentLength), "downloading");
                        }
                    });
                    // On success, the callback gets the local file path.
                    downCallBack.onResult(true, file.getPath());
                } catch (Exception e) {
                    LogUtil.e(TAG, "download failed: " + e);
                    // On any failure, the callback gets the exception's text in place of a path.
                    downCallBack.onResult(false, String.valueOf(e));
                }
            }
        }).start();
        return true;
    }

    /**
     * With mutex the text names a package to uninstall; otherwise it is the URL of an APK to
     * download and install. Each step is reported to the tester.
     */
    @Override
    public boolean installAPK(final String path, final boolean mutex) {
        final ProductManage productManage = ProductManage.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With mutex set, path is a package name and nothing is downloaded.
                    if (mutex) {
                        productManage.reportApkInstallState(ProductProtocol.INSTALL_STATE.STA_UNINSTALLING, (byte) 0, path);
                        boolean uninstalled = SuperServer.getInstance().uninstallApp(path);
                        productManage.reportApkInstallState(uninstalled ? ProductProtocol.INSTALL_STATE.STA_INSTALL_SUCCESS
                                : ProductProtocol.INSTALL_STATE.STA_INSTALL_FAIL, (byte) 100, path);
                        // Returning here skips the download and install steps.
                        return;
                    }
                    File file = download(path, new ProgressResponseListener() {
                        @Override
                        public void onResponseProgress(long bytesRead, long contentLength, boolean done) {
                            productManage.reportApkInstallState(ProductProtocol.INSTALL_STATE.STA_DOWNLOADING,
                                    (byte) percent(bytesRead, contentLength), path);
                        }
                    });
                    // Reported at 100 with the local path once the download finishes and before
                    // installing starts.
                    productManage.reportApkInstallState(ProductProtocol.INSTALL_STATE.STA_INSTALLING, (byte) 100, file.getPath());
                    boolean installed = SuperServer.getInstance().installApp(file.getPath());
                    productManage.reportApkInstallState(installed ? ProductProtocol.INSTALL_STATE.STA_INSTALL_SUCCESS
                            : ProductProtocol.INSTALL_STATE.STA_INSTALL_FAIL, (byte) 100, file.getPath());
                } catch (Exception e) {
                    LogUtil.e(TAG, "install failed: " + e);
                    // Any exception, from downloading or installing, ends as STA_INSTALL_FAIL with
                    // the exception's text in place of the path.
                    productManage.reportApkInstallState(ProductProtocol.INSTALL_STATE.STA_INSTALL_FAIL, (byte) 0, String.valueOf(e));
                }
            }
        }).start();
        return true;
    }

    private static int percent(long bytesRead, long contentLength) {
        // Multiplies before dividing to keep precision; for example, 512 of 2048 bytes gives 25.
        // An unknown length (-1) or 0 gives 0.
        return contentLength > 0 ? (int) (bytesRead * 100 / contentLength) : 0;
    }

    /**
     * Fetches url into the app's files folder under the URL's file name. Progress is reported
     * each time the percentage changes.
     */
    private static File download(String url, ProgressResponseListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 throws, so the callers report a failure instead of saving
            // an error page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            // Returns -1 when the server sends no length; progress then stays at 0 until done.
            long contentLength = connection.getContentLengthLong();
            // The name is the URL path's last segment; for example, a path ending /a/b.apk saves
            // b.apk in getFilesDir(). FileOutputStream replaces any file already there.
            File file = new File(MyApplication.getAppContext().getFilesDir(), Uri.parse(url).getLastPathSegment());
            // try-with-resources closes both streams before the file is returned or an exception
            // is thrown.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                int lastPercent = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    int percent = percent(bytesRead, contentLength);
                    // Reporting only on change limits calls to about 101 at most. With an unknown
                    // length, only the first chunk is reported.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onResponseProgress(bytesRead, contentLength, false);
                    }
                }
                // A final call with done=true always follows, even when the percentage did not
                // change.
                listener.onResponseProgress(bytesRead, contentLength, true);
            }
            return file;
        } finally {
            // In finally, so the connection is released on success and on failure.
            connection.disconnect();
        }
    }

    /**
     * Items "cmd;data" separated by commas; commas inside braces or brackets (JSON data) do not
     * separate. True when every item's command is registered and answers 0.
     */
    @Override
    public boolean batchCustomCmdDeal(String info) {
        boolean result = true;
        int depth = 0;
        int start = 0;
        // The loop runs one step past the end and treats that step as a comma, so the last item is
        // handled too.
        for (int i = 0; i <= info.length(); i++) {
            char c = i < info.length() ? info.charAt(i) : ',';
            // Depth counting keeps JSON commas inside an item. For example,
            // "a;1,b;{\"x\":1,\"y\":2}" splits into "a;1" and "b;{\"x\":1,\"y\":2}".
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                // Non-short-circuit &= runs every item even after one fails; the result is true
                // only if all succeed.
                result &= runCustomCmd(info.substring(start, i));
                start = i + 1;
            }
        }
        return result;
    }

    private boolean runCustomCmd(String item) {
        int split = item.indexOf(';');
        // An item without ';' is treated entirely as the command, with empty data.
        String cmd = split < 0 ? item : item.substring(0, split);
        String data = split < 0 ? "" : item.substring(split + 1);
        CustomCmd customCmd = ProductManage.findCustomCmd(cmd);
        LogUtil.d(TAG, "batch custom cmd " + cmd + (customCmd == null ? " not registered" : ""));
        // An unregistered command counts as failure; a handler result of 0 means success.
        return customCmd != null && customCmd.getHandler().handler(cmd, data) == 0;
    }

    // Nothing says what the following do on this device: each is logged and not supported.

    @Override
    public void preset() {
        LogUtil.w(TAG, "preset not supported");
    }

    @Override
    public boolean batchAutoSetRoomNumber() {
        LogUtil.w(TAG, "batchAutoSetRoomNumber not supported");
        return false;
    }

    @Override
    public boolean testSetupDeal(String cmd, int argc, byte[] argv, byte tabId, byte number) {
        LogUtil.w(TAG, "testSetupDeal not supported: " + cmd);
        return false;
    }

    @Override
    public boolean resetConfig(byte type) {
        LogUtil.w(TAG, "resetConfig not supported: " + type);
        return false;
    }

    @Override
    public byte[] readHead() {
        LogUtil.w(TAG, "readHead not supported");
        return null;
    }

    @Override
    public boolean configHead(byte[] mac, byte[] head) {
        LogUtil.w(TAG, "configHead not supported");
        return false;
    }
}
