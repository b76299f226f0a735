/*
 * Loads the device configuration once, when the singleton is created, and keeps three copies in
 * step: the in-memory DeviceConfigBean, the XML file at DEVICE_CONFIG_FILE, and system properties
 * reached through SuperServer. If the file parses, it is the source and is pushed into the
 * properties. If the file is missing or does not parse, the properties are read and written out as
 * a new file. writeDeviceConfig updates one key in the bean, the properties and the file, while
 * readDeviceConfig reads the properties directly and never looks at the bean.
 */
package com.rensanex.www.systemservera.config;

import com.rensanex.www.systemservera.super_server.SuperServer;
import com.rensanex.www.systemservera.util.LogUtil;
import com.rensanex.www.systemservera.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DeviceConfigHelper {
    private final String TAG = DeviceConfigHelper.class.getSimpleName();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built helper to
     * other threads.
     */
    private static volatile DeviceConfigHelper deviceConfigHelper=null;
    private DeviceConfigBean deviceConfigBean;
    private final String DEVICE_CONFIG_FILE = "/data/device.xml";

    /**
     * These keys are also case labels in writeDeviceConfig, so they must stay compile-time
     * constants.
     */
    public final static String SYSTEM_TENANT_ID="persist.tenantId";
    public final static String SYSTEM_SECRET_KEY="persist.secretKey";
    public final static String SYSTEM_MAC="persist.mac";
    public final static String SYSTEM_ACTIVE_CODE="persist.activeCode";
    /**
     * Holds the second half of the active code; the first half is stored under SYSTEM_ACTIVE_CODE.
     */
    public final static String SYSTEM_ACTIVE_CODE2="persist.activeCode2";
    public final static String SYSTEM_SERIAL_NUMBER="persist.serialNumber";
    public final static String SYSTEM_DEVICEID="persist.deviceId";
    public final static String SYSTEM_BUCKETHAZONEID="persist.bucketHaZoneId";
    public final static String SYSTEM_HARDWARE_VERSION="persist.hardwareVersion";


    public static DeviceConfigHelper getInstance(){
        if (deviceConfigHelper == null) {
            synchronized(DeviceConfigHelper.class) {
                if (deviceConfigHelper == null) {
                    deviceConfigHelper = new DeviceConfigHelper();
                }
            }
        }
        return deviceConfigHelper;
    }

    /**
     * File and property I/O runs on whichever thread first calls getInstance; MyApplication
     * triggers this from onCreate.
     */
    private DeviceConfigHelper(){
        deviceConfigBean=null;
        File file = new File(DEVICE_CONFIG_FILE);
        if (file.exists()) {
            LogUtil.d(TAG, "find device config");
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                // parse returns null when the file has no DeviceConfig element. Any exception from
                // reading or parsing is caught below. Either way deviceConfigBean stays null, so
                // the fallback runs just as for a missing file.
                deviceConfigBean = DeviceConfigParser.parse(fileInputStream);
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The success path closes the stream above, so this close runs only after an
                // exception.
                if(fileInputStream!=null){
                    try {
                        fileInputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            LogUtil.d(TAG, "can not find device config");
        }
        if (deviceConfigBean == null) {//not find DEVICE_CONFIG_FILE
            //read SystemProperty and write DEVICE_CONFIG_FILE
            DeviceConfigBean deviceConfigBeanSys=readDeviceConfigFromSystemProperty();
            // The properties are requested with empty-string defaults, so the new file gets an
            // element for every field.
            DeviceConfigParser.save(deviceConfigBeanSys,DEVICE_CONFIG_FILE);
            deviceConfigBean=deviceConfigBeanSys;

        }else{
            // A file that parsed takes priority, and every property is overwritten from it.
            writeDeviceConfigToSystemProperty(deviceConfigBean);
        }
        LogUtil.d(TAG, "deviceId=" + deviceConfigBean.getDeviceId() + ", serialNumBer=" + deviceConfigBean.getSerialNumBer());
    }

    /**
     * Reads the live system property, not the cached bean. Both an empty result and the literal
     * text "null" are treated as unset and replaced by defaultValue.
     */
    public String readDeviceConfig(String key, String defaultValue ){
            String getValue= SuperServer.getInstance().getSystemProperty(key);
            if(getValue.equals("")||getValue.equals("null")){
                getValue=defaultValue;
            }
        return getValue;

    }

    /**
     * Unknown keys return without touching the properties or the file. For a known key the bean is
     * updated first, then the property, and then the whole bean is rewritten to the file.
     */
    public void writeDeviceConfig(String key,String value){
        switch (key){
            case SYSTEM_TENANT_ID:
                deviceConfigBean.setTenantId(value);
                break;
            case SYSTEM_SECRET_KEY:
                deviceConfigBean.setSecretKey(value);
                break;
            case SYSTEM_MAC:
                deviceConfigBean.setMac(value);
                break;
            case SYSTEM_ACTIVE_CODE:
                deviceConfigBean.setActiveCode(value);
                // When StringUtil.isEmpty reports the value as empty, both halves are cleared so
                // that no stale part is left behind.
                if(StringUtil.isEmpty(value)){
                    SuperServer.getInstance().setSystemProperty(SYSTEM_ACTIVE_CODE,"");
                    SuperServer.getInstance().setSystemProperty(SYSTEM_ACTIVE_CODE2,"");
                    DeviceConfigParser.save(deviceConfigBean,DEVICE_CONFIG_FILE);
                }else{
                    // Example: a seven-character code splits at 7/2 = 3, so the first property
                    // gets characters 0 to 2 and the second gets characters 3 to 6;
                    // readDeviceConfigFromSystemProperty joins them back in that order.
                    SuperServer.getInstance().setSystemProperty(SYSTEM_ACTIVE_CODE,value.substring(0,value.length()/2));
                    SuperServer.getInstance().setSystemProperty(SYSTEM_ACTIVE_CODE2,value.substring(value.length()/2,value.length()));
                    DeviceConfigParser.save(deviceConfigBean,DEVICE_CONFIG_FILE);
                }
                return;//active code is stored split across two properties
            case SYSTEM_SERIAL_NUMBER:
                deviceConfigBean.setSerialNumBer(value);
                break;
            case SYSTEM_HARDWARE_VERSION:
                deviceConfigBean.setHardwardVersion(value);
                break;
            case SYSTEM_DEVICEID:
                deviceConfigBean.setDeviceId(value);
                break;
            case SYSTEM_BUCKETHAZONEID:
                deviceConfigBean.setBucketHaZoneId(value);
                break;
            default:
                return;
        }
        // Reached only through break, so every known key except the active code ends here.
        SuperServer.getInstance().setSystemProperty(key,value);
        DeviceConfigParser.save(deviceConfigBean,DEVICE_CONFIG_FILE);


    }

    /**
     * Builds a bean purely from system properties, asking for each one with an empty-string
     * default.
     */
    private DeviceConfigBean readDeviceConfigFromSystemProperty(){
        DeviceConfigBean deviceConfigBeanSys=new DeviceConfigBean();
        deviceConfigBeanSys.setTenantId(SuperServer.getInstance().getSystemPropertyWithDefaultValue(SYSTEM_TENANT_ID,""));
        deviceConfigBeanSys.setSecretKey(SuperServer.getInstance().getSystemPropertyWithDefaultValue(SYSTEM_SECRET_KEY,""));
        deviceConfigBeanSys.setMac(SuperServer.getInstance().getSystemPropertyWithDefaultValue(SYSTEM_MAC,""));
        deviceConfigBeanSys.setSerialNumBer(SuperServer.getInstance().getSystemPropertyWithDefaultValue(SYSTEM_SERIAL_NUMBER,""));
        deviceConfigBeanSys.setHardwardVersion(SuperServer.getInstance().getSystemPropertyWithDefaultValue(SYSTEM_HARDWARE_VERSION,""));
        deviceConfigBeanSys.setDeviceId(SuperServer.getInstance().getSystemPropertyWithDefaultValue(SYSTEM_DEVICEID,""));
        deviceConfigBeanSys.setBucketHaZoneId(SuperServer.getInstance().getSystemPropertyWithDefaultValue(SYSTEM_BUCKETHAZONEID,""));
        //the active code is split across two properties
        String activeCode=SuperServer.getInstance().getSystemPropertyWithDefaultValue(SYSTEM_ACTIVE_CODE,"");
        // The order of concatenation must match the split: first half, then second half.
        activeCode+=SuperServer.getInstance().getSystemPropertyWithDefaultValue(SYSTEM_ACTIVE_CODE2,"");
        deviceConfigBeanSys.setActiveCode(activeCode);

        return deviceConfigBeanSys;
    }

    private void writeDeviceConfigToSystemProperty(DeviceConfigBean deviceConfigBean){
        if(deviceConfigBean==null) return;
        SuperServer.getInstance().setSystemProperty(SYSTEM_TENANT_ID,deviceConfigBean.getTenantId());
        SuperServer.getInstance().setSystemProperty(SYSTEM_SECRET_KEY,deviceConfigBean.getSecretKey());
        SuperServer.getInstance().setSystemProperty(SYSTEM_MAC,deviceConfigBean.getMac());
        SuperServer.getInstance().setSystemProperty(SYSTEM_SERIAL_NUMBER,deviceConfigBean.getSerialNumBer());
        SuperServer.getInstance().setSystemProperty(SYSTEM_HARDWARE_VERSION,deviceConfigBean.getHardwardVersion());
        SuperServer.getInstance().setSystemProperty(SYSTEM_DEVICEID,deviceConfigBean.getDeviceId());
        SuperServer.getInstance().setSystemProperty(SYSTEM_BUCKETHAZONEID,deviceConfigBean.getBucketHaZoneId());
        // An empty active code leaves both active-code properties as they were, whereas
        // writeDeviceConfig clears them.
        if(!StringUtil.isEmpty(deviceConfigBean.getActiveCode())) {
            SuperServer.getInstance().setSystemProperty(SYSTEM_ACTIVE_CODE, deviceConfigBean.getActiveCode().substring(0, deviceConfigBean.getActiveCode().length() / 2));
            SuperServer.getInstance().setSystemProperty(SYSTEM_ACTIVE_CODE2, deviceConfigBean.getActiveCode().substring(deviceConfigBean.getActiveCode().length() / 2, deviceConfigBean.getActiveCode().length()));
        }

    }
}
