/*
 * Contract that the product-test side calls into an application to read and write device identity,
 * keys, versions, serial number, MAC and head data, and to download files, install APKs and
 * trigger preset, reset and reboot actions. Many operations come as read/write pairs: the writers
 * report success as a boolean, and the readers return the stored value.
 */
package com.rensanex.www.systemservera.product;

public interface IProductCallBack {
    boolean writeDeviceId(String device);
    String readDeviceId();

    boolean writeSecretKey(String secretkey);
    String readSecretKey();

    boolean writeTenantId(String tenantId);
    String readTenantId();

    /**
     * Progress goes to downCallBack through onProcess and the final outcome through onResult. This
     * is apart from the boolean returned directly.
     */
    boolean downloadFile(int fileType, String path, IResultCallBack downCallBack);

    /**
     * 设备信息，用于设备上报中，应用可以自定义该接口实现返回业务的相关信息，例如房间号，机号等
     */
    String readDevInfo();
    boolean writeDevInfo(String info);

    String getDeviceActiveInfo();
    boolean activeDevice(String info);

    /**
     * 自定义指令处理，App将自定义指令通知给应用层处理
     * @param info 非通用指令：描述方式分离式，格式cmd;data，如case1;{\"xxxx\":\"xxx\"},case2;000E
     */
    boolean batchCustomCmdDeal(String info);

    /**
     * 产测中心，用于在指定工位点上的一些预操作（比如更新IP地址）
     */
    void preset();

    /**
     * 产测结束，通知应用层产测结束，执行重启等动作
     */
    void reboot();
    void reset();

    /**
     * 批量模式下设置房号，该指令目前仅在酒店项目（框屏分离）下配置
     *
     * @return  true--说明设置成功/批量设置成功，
     */
    boolean batchAutoSetRoomNumber();

    /**
     * APP发送的应用层的私有指令回调
     */
    boolean testSetupDeal(String cmd, int argc, byte []argv, byte tabId, byte number);
    /**
     * 恢复出厂设置，包括，删除数据库，清楚缓存，清楚数据，恢复初始化系统配置
     *
     * @param type：0 通用配置清楚
     *              1 业务配置清楚（不同业务，通用配置不一样，一般保留AP/WLAN的配置，其他的清理掉，对应于工位点1：wifi直连模式待测设备）
     *              2 框屏分离通用配置恢复（1+对接不同的控制端，对应于工位点3：待配对设备）
     */
    boolean resetConfig(byte type);


    String readHardwareVersion();
    boolean writeHardwareVersion(String version);

    String readSoftwareVersion();

    String readSerialNumber();
    boolean writeSerialNumber(String serialNumber);

    byte[] readHead();
    /**
     * Unlike readHead, this writer takes the MAC together with the head bytes, so both are
     * supplied in one call.
     */
    boolean configHead(byte[] mac, byte[] head);

    byte[] readMacAddr();
    boolean writeMacAddr(byte[] mac);

    String readAddition();
    boolean writeAddition(String info);

    boolean installAPK(String path, boolean mutex);
}
