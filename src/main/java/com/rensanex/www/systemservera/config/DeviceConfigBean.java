/*
 * A plain mutable holder for the device identity and credential values that DeviceConfigHelper
 * keeps in step between the XML file and system properties. Every field is a String, stays null
 * until it is set, and has no validation or logic beyond its getter and setter.
 */
package com.rensanex.www.systemservera.config;

public class DeviceConfigBean {
    private String  tenantId;
    private String  secretKey;
    private String  mac;
    /**
     * This is one string here; DeviceConfigHelper splits it into halves across two system
     * properties.
     */
    private String  activeCode;
    private String  serialNumBer;
    /**
     * In the XML file this field uses the lower-case tag deviceid, unlike the other camel-case
     * tags.
     */
    private String  deviceId;
    private String bucketHaZoneId;
    private String hardwardVersion;

    public String getHardwardVersion() {
        return hardwardVersion;
    }

    public void setHardwardVersion(String hardwardVersion) {
        this.hardwardVersion = hardwardVersion;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getActiveCode() {
        return activeCode;
    }

    public void setActiveCode(String activeCode) {
        this.activeCode = activeCode;
    }

    public String getSerialNumBer() {
        return serialNumBer;
    }

    public void setSerialNumBer(String serialNumBer) {
        this.serialNumBer = serialNumBer;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getBucketHaZoneId() {
        return bucketHaZoneId;
    }

    public void setBucketHaZoneId(String bucketHaZoneId) {
        this.bucketHaZoneId = bucketHaZoneId;
    }

    /**
     * Prints every field in declaration order, showing a null field as the text null; the first
     * entry is also preceded by a comma.
     */
    @Override
    public String toString() {
        return "DeviceConfigBean{" +
                ", tenantId='" + tenantId + '\'' +
                ", secretKey='" + secretKey + '\'' +
                ", mac='" + mac + '\'' +
                ", activeCode='" + activeCode + '\'' +
                ", serialNumBer='" + serialNumBer + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", bucketHaZoneId='" + bucketHaZoneId + '\'' +
                ", hardwardVersion='" + hardwardVersion + '\'' +
                '}';
    }
}
