/*
 * Builds and sends the UDP reply frames of a production-test protocol, with one static method per
 * reply kind and the command byte codes both sides use. Every sender fills a fresh 1500-byte array
 * with the same seven-byte header: the caller's four-byte cid echoed at offsets 0-3, a command
 * byte at offset 4, and a little-endian total frame length at offsets 5-6. A payload specific to
 * the reply follows the header. The array and its length are wrapped in a UDPDataBean addressed to
 * the given host and port, with source port 20000, and passed to the shared static udpService.
 * setUdpServer must run before any send, because every sender calls udpService without a null
 * check and would throw NullPointerException.
 */
package com.rensanex.www.systemservera.product;

import com.rensanex.www.systemservera.udp.UDPDataBean;
import com.rensanex.www.systemservera.udp.UDPService;
import com.rensanex.www.systemservera.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONObject;

/*
* @Description : 产测协议处理
* */
public class ProductProtocol {

    private static final String TAG = ProductProtocol.class.getSimpleName();
    /**
     * Header size in bytes: 4 of cid, 1 of command and 2 of length, matching the offsets each
     * sender below writes before its payload.
     */
    public static final int PRODUCT_HEAD_LEN                    = 7;
    /**
     * Stamped as the source port on every outgoing reply bean, whatever port the request came
     * from.
     */
    public static final int PRODUCT_CMD_PORT                    = 20000;

    /* 产测协议版本相关 */
    public static final byte PRODUCT_CMD_CONNECT_ASK            = (byte)0x00;   /*产测连接请求*/
    /**
     * Where a request has a reply code here, the reply is always the request value plus one, e.g.
     * 0x00 to 0x01, 0x11 to 0x12, 0x8c to 0x8d. Requests are not always even (0x11, 0x13, 0x15,
     * 0x17 are odd). Some codes have no reply constant here, such as 0x10, 0x19, 0x81 and the
     * batch codes 0x80 to 0x86.
     */
    public static final byte PRODUCT_CMD_CONNECT_REPLY          = (byte)0x01;   /*产测连接应答:连接应答的cid会是请求的cid，通过此可以进行判定*/
    public static final byte PRODUCT_CMD_HWVERSION_CONFIG_ASK   = (byte)0x02;   /*硬件版本写入请求*/
    public static final byte PRODUCT_CMD_HWVERSION_CONFIG_REPLY = (byte)0x03;   /*硬件版本写入应答*/
    public static final byte PRODUCT_CMD_MAC_CONFIG_ASK         = (byte)0x04;   /*MAC地址配置请求*/
    public static final byte PRODUCT_CMD_MAC_CONFIG_REPLY       = (byte)0x05;   /*MAC地址配置应答*/
    public static final byte PRODUCT_CMD_MAC_READ_ASK           = (byte)0x06;   /*MAC地址读请求*/
    public static final byte PRODUCT_CMD_MAC_READ_REPLY         = (byte)0x07;   /*MAC地址读应答*/

    /* 产测软件写入参数 */
    public static final byte PRODUCT_CMD_VERSION_READ_ASK       = (byte)0x08;   /*版本信息读请求*/
    public static final byte PRODUCT_CMD_VERSION_READ_REPLY     = (byte)0x09;   /*版本信息读应答*/
    public static final byte PRODUCT_CMD_RESET_ASK              = (byte)0x0a;   /*恢复出厂请求*/
    public static final byte PRODUCT_CMD_RESET_REPLY            = (byte)0x0b;   /*恢复出厂应答*/
    public static final byte PRODUCT_CMD_REBOOT_ASK             = (byte)0x0c;   /*重启请求*/
    public static final byte PRODUCT_CMD_REBOOT_REPLY           = (byte)0x0d;   /*重启应答*/
    public static final byte PRODUCT_CMD_TESTCONTROL_ASK        = (byte)0x0e;   /*测试控制请求*/
    public static final byte PRODUCT_CMD_TESTCONTROL_REPLY      = (byte)0x0f;   /*测试结果应答*/
    public static final byte PRODUCT_CMD_HAND                   = (byte)0x10;   /*心跳检测*/

    /* 产测预配置 */
    public static final byte PRODUCT_CMD_PRESET_ASK             = (byte)0x11;   /*预配置请求*/
    public static final byte PRODUCT_CMD_PRESET_REPLY           = (byte)0x12;   /*预配置应答*/
    public static final byte PRODUCT_CMD_SEARCH_ASK             = (byte)0x13;   /*查找请求*/
    public static final byte PRODUCT_CMD_SEARCH_REPLY           = (byte)0x14;   /*查找应答*/
    /* 自定义测试 */
    public static final byte PRODUCT_CMD_CUSTOMCMD_ASK          = (byte)0x15;       /*产测自定义命令请求*/
    public static final byte PRODUCT_CMD_CUSTOMCMD_REPLY        = (byte)0x16;       /*产测自定义命令应答*/
    public static final byte PRODUCT_CMD_CUSTOMDEAL_ASK         = (byte)0x17;       /*产测自定义指令控制请求*/
    public static final byte PRODUCT_CMD_CUSTOMDEAL_REPLY       = (byte)0x18;       /*产测自定义指令控制应答*/
    /*寄生模块测试*/
    public static final byte PRODUCT_CMD_HEAD_CONFIG_ASK        = (byte)0x1a;       /*产测寄生模块配置请求*/
    public static final byte PRODUCT_CMD_HEAD_CONFIG_REPLY      = (byte)0x1b;       /*产测寄生模块配置应答*/
    public static final byte PRODUCT_CMD_HEAD_READ_ASK          = (byte)0x1c;       /*产测寄生模块读取请求*/
    public static final byte PRODUCT_CMD_HEAD_READ_REPLY        = (byte)0x1d;       /*产测寄生模块读取应答*/
    public static final byte PRODUCT_CMD_SETTIMEOUT_ASK         = (byte)0x19;       /*产测练习超时请求*/
    /*常用固件命令*/
    public static final byte PRODUCT_CMD_RESET_CONFIG_ASK       = (byte)0x24;       /* 产测 恢复出厂设置请求 */
    public static final byte PRODUCT_CMD_RESET_CONFIG_REPLY     = (byte)0x25;       /* 产测 恢复出厂设置应答 */
    public static final byte PRODUCT_CMD_READ_SERIALNUMBER_ASK  = (byte)0x22;       /* 产测 序列号读取请求 */
    public static final byte PRODUCT_CMD_READ_SERIALNUMBER_REPLY= (byte)0x23;       /* 产测 序列号读取应答 */
    public static final byte PRODUCT_CMD_WRITE_SERIALNUMBER_ASK  = (byte)0x20;      /* 产测 序列号写入请求 */
    public static final byte PRODUCT_CMD_WRITE_SERIALNUMBER_REPLY= (byte)0x21;      /* 产测 序列号写入应答 */

    /**
     * Values from 0x80 upward do not fit a signed Java byte and are stored negative (0x8c is
     * -116). A comparison against these constants must therefore use a byte from the frame, not an
     * int read as unsigned, or it will never match.
     */
    public static final byte PRODUCT_CMD_WRITE_SECRETKEY_ASK  = (byte)0x8c;         /* 产测 秘钥写入请求 */
    public static final byte PRODUCT_CMD_WRITE_SECRETKEY_REPLY= (byte)0x8d;         /* 产测 秘钥写入应答 */
    public static final byte PRODUCT_CMD_READ_SECRETKEY_ASK  = (byte)0x8e;          /* 产测 秘钥读取请求 */
    public static final byte PRODUCT_CMD_READ_SECRETKEY_REPLY= (byte)0x8f;          /* 产测 秘钥读取应答 */

    public static final byte PRODUCT_CMD_WRITE_APPID_ASK  = (byte)0x90;             /* 产测 APP_ID写入请求 */
    public static final byte PRODUCT_CMD_WRITE_APPID_REPLY= (byte)0x91;             /* 产测 APP_ID写入应答 */
    public static final byte PRODUCT_CMD_READ_APPID_ASK  = (byte)0x92;              /* 产测 APP_ID读取请求 */
    public static final byte PRODUCT_CMD_READ_APPID_REPLY= (byte)0x93;              /* 产测 APP_ID读取应答 */

    /* 安装包相关 */
    public static final byte PRODUCT_CMD_INSTALL_ASK                 = (byte)0x96; /*产测 安装包安装请求*/
    public static final byte PRODUCT_CMD_INSTALL_REPLY               = (byte)0x97; /*产测 安装包安装应答*/

    /* 绑定相关 */
    public static final byte PRODUCT_CMD_ACTIVE_ASK = (byte)0x94;    /* 产测 实例绑定请求 */
    public static final byte PRODUCT_CMD_ACTIVE_REPLY = (byte)0x95;    /* 产测 实例绑定应答 */
    public static final byte PRODUCT_CMD_ACTIVE_INFO_ASK = (byte)0x9c;    /*产测 实例绑定激活信息读取请求*/
    public static final byte PRODUCT_CMD_ACTIVE_INFO_REPLY = (byte)0x9d;    /* 产测 实例绑定应答激活信息读取应答 */

    /* 自动识别房间号功能 */
    public static final byte PRODUCT_CMD_AUTOSETROOMNUMBER_ASK = (byte)0x81;    /*产测 自动识别房间号功能请求*/

    /*批量产测固件命令*/
    public static final byte PRODUCT_CMD_BATCHCODE_ASK          = (byte)0x80; /* 批量产测 临时码获取请求 */
    public static final byte PRODUCT_CMD_BATCHCUSTOMCMD_ASK          = (byte)0x86; /* 批量产测 自定义指令请求 */
    public static final byte PRODUCT_CMD_BATCHHWVERSIONCONFIG_ASK          = (byte)0x85; /* 批量产测 硬件版本写入请求 */
    public static final byte PRODUCT_CMD_BATCHREBOOT_ASK          = (byte)0x84; /* 批量产测 重启设备请求 */
    public static final byte PRODUCT_CMD_BATCHRESET_ASK          = (byte)0x82; /* 批量产测 恢复出厂请求 */
    public static final byte PRODUCT_CMD_BATCHPRESET_ASK          = (byte)0x83; /* 批量产测 预配置请求 */


    /* 下载安装包相关 */
    public static final byte PRODUCT_CMD_DOWMLOAD_FILE_ASK           = (byte)0x9e; /*产测 文件下载请求*/
    public static final byte PRODUCT_CMD_DOWMLOAD_FILE_REPLY          = (byte)0x9f; /*产测 文件下载应答*/

    /* 设备绑定相关 */
    public static final byte PRODUCT_CMD_READ_DEVICEID_ASK          = (byte)0x8a; /*绑定服务器 设备ID读取请求*/
    public static final byte PRODUCT_CMD_READ_DEVICEID_REPLY         = (byte)0x8b; /*绑定服务器 设备ID读取应答*/
    public static final byte PRODUCT_CMD_WRITE_DEVICEID_ASK          = (byte)0x88; /*绑定服务器 设备ID写入请求*/
    public static final byte PRODUCT_CMD_WRITE_DEVICEID_REPLY        = (byte)0x89; /*绑定服务器 设备ID写入应答*/


    /* 设备信息相关 */
    public static final byte PRODUCT_CMD_READ_DEVINFO_ASK          = (byte)0x98; /*绑定服务器 设备信息读取请求*/
    public static final byte PRODUCT_CMD_READ_DEVINFO_REPLY        = (byte)0x99; /*绑定服务器 设备信息读取应答*/
    public static final byte PRODUCT_CMD_WRITE_DEVINFO_ASK         = (byte)0x9a; /*绑定服务器 设备信息写入请求*/
    public static final byte PRODUCT_CMD_WRITE_DEVINFO_REPLY       = (byte)0x9b; /*绑定服务器 设备信息写入应答*/

    /**
     * Process-wide sender shared by every method here. It stays null until setUdpServer is called.
     */
    public static UDPService udpService = null;

    public static void setUdpServer(UDPService udpServer) {
        // Replaces the sender for all later replies from this class, including those already being
        // built on other threads that have not yet reached sendData.
        ProductProtocol.udpService = udpServer;
    }

    /**
     * The download reply below takes its state as a plain int rather than this enum, so any
     * mapping between the two is left to the caller.
     */
    public  enum DOWNLOAD_STATE {
        STA_DOWNLOAD_IDEL ,        /*下载空闲*/
        STA_DOWNLOADING,           /*下载中*/
        STA_DOWNLOAD_SUCCESS,      /*下载成功*/
        STA_DOWNLOAD_FAIL
    }

    /**
     * INSTALL_STATE also declares STA_DOWNLOADING, so the name exists in both enums and references
     * must be qualified with the enum type.
     */
    public enum INSTALL_STATE {
        STA_DOWNLOADING,           /*下载中*/
        STA_UNINSTALLING,          /*卸载中*/
        STA_INSTALLING,            /*安装中*/
        STA_INSTALL_SUCCESS,       /*安装成功*/
        STA_INSTALL_FAIL,          /*安装失败*/
    }



    /**
     * @Description 产测连接应答
     */
    public static void sendProductConnectReply(String addr, int port, byte[]cid, byte rst, String model) {
        // Payload is one result byte, then the model as a US-ASCII string ending in NUL. For model
        // "AB" the frame is 4+1+2+1+2+1 = 11 bytes, so buff[5] becomes 0x0B and buff[6] becomes 0.
        int len = 0;
        int len_buff = 0;
        byte[] buff_tmp;
        // The array's capacity caps a frame at 1500 bytes. A payload too long to fit makes
        // System.arraycopy throw ArrayIndexOutOfBoundsException before anything is sent.
        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductConnectReply...");
        // cid must hold at least four bytes. Only the first four are echoed, and the requester can
        // use them to match this reply to its request.
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = PRODUCT_CMD_CONNECT_REPLY;
        // Placeholders for the length field, overwritten at offsets 5 and 6 once the payload size
        // is known.
        buff[len++] = 0;
        buff[len++] = 0;
        buff[len++] = rst;
        try {
            // US-ASCII is a charset every Java platform must support, so the catch is not reached
            // for this name. Characters outside ASCII are encoded as '?'. A null model throws
            // NullPointerException, which this catch does not handle.
            buff_tmp = model.getBytes("US-ASCII");
            System.arraycopy(buff_tmp,0,buff,len,buff_tmp.length);
            len += buff_tmp.length;
            buff[len++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The length counts the whole frame including the seven header bytes, not only the
        // payload.
        len_buff = len;
        // Low byte first, then high byte. A frame of 300 bytes is written as 0x2C then 0x01.
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        // Marks how many leading bytes of the 1500-byte array make up the frame. The rest of the
        // array stays zero.
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测通用应答
     */
    public static void sendProductCommonReply(String addr, int port, byte[]cid, byte cmd, byte rst, byte[] tmp_buff, int tmp_len) {
        // Generic reply for any command code: the header with the given cmd, one result byte, then
        // tmp_len raw bytes from tmp_buff. When tmp_buff is null, only the result byte follows,
        // the frame is 8 bytes, and tmp_len is ignored.
        int len = 0;
        int len_buff = 0;
        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductCommonReply..." + cmd);
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = cmd;
        buff[len++] = 0;
        buff[len++] = 0;
        buff[len++] = rst;
        if(tmp_buff != null) {
            // tmp_len is used as given. It must not exceed tmp_buff.length or push the frame past
            // 1500 bytes, or arraycopy throws. No terminator is appended, so a receiver can only
            // find the end through the length field.
            System.arraycopy(tmp_buff, 0, buff, len, tmp_len);
            len += tmp_len;
        }
        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description  实例绑定应答
     */
    public static void sendActiveReply(String addr, int port, byte[]cid, byte rst, String model) {
        // The byte at offset 4 is the rst argument itself, and no separate result byte follows.
        // The payload is the model in US-ASCII with no NUL after it. A null model yields a bare
        // 7-byte frame. For model "X1" the frame is 9 bytes.
        int len = 0;
        int len_buff = 0;
        byte[] buff_tmp;
        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductCommonReply..." + rst);
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = rst;
        buff[len++] = 0;
        buff[len++] = 0;
        if(model != null) {
            try {
                buff_tmp = model.getBytes("US-ASCII");
                System.arraycopy(buff_tmp, 0, buff, len, buff_tmp.length);
                len += buff_tmp.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description  通用命令回复，只有头
     */
    public static void sendProductCommon(String addr, int port, byte[]cid, byte cmd) {
        // Sends only the seven-byte header with the given command byte. No length is written here,
        // so bytes 5 and 6 keep the zero they got when the array was allocated.
        int len = 0;
        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductCommon..." + cmd);
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = cmd;
        buff[len++] = 0;
        buff[len++] = 0;

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        // len ends at 7 here, so exactly the header bytes are handed to the bean.
        udpInfo.setLen(len);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测MAC读应答
     */
    public static void sendProductMacReadReply(String addr, int port, byte[]cid, byte[] mac) {
        // The MAC bytes follow the header directly, with no result byte and no terminator. A
        // six-byte MAC gives len_buff 13. len itself is not advanced past the header; the total is
        // computed straight into len_buff instead.
        int len = 0;
        int len_buff = 0;
        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductMacReadReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = PRODUCT_CMD_MAC_READ_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        // mac must be non-null, and its whole length is copied whatever that length is.
        System.arraycopy(mac,0,buff,len,mac.length);
        len_buff = len + mac.length;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测版本信息读取应答
     */
    public static void sendProductVersionReadReply(String addr, int port, byte[]cid, String sw_ver, String hw_ver) {
        // Payload is the software and hardware versions joined by ';' and ended by NUL. For "1.2"
        // and "A" the payload is "1.2;A" plus NUL, 6 bytes, giving a frame length of 13.
        int len = 0;
        int len_buff = 0;
        byte[] buff_tmp;
        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductVersionReadReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = PRODUCT_CMD_VERSION_READ_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        try {
            buff_tmp = sw_ver.getBytes("US-ASCII");
            System.arraycopy(buff_tmp,0,buff,len,buff_tmp.length);
            len += buff_tmp.length;
            // The separator splits the two versions for the reader, so a ';' inside sw_ver would
            // make the boundary ambiguous.
            buff[len++] = (byte)';';
            buff_tmp = hw_ver.getBytes("US-ASCII");
            System.arraycopy(buff_tmp,0,buff,len,buff_tmp.length);
            len += buff_tmp.length;
            buff[len++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        len_buff = len;
        buff[5] = (byte)(len_buff & 0xff);
        buff[6] = (byte)((len_buff >> 8) & 0xff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        // len and len_buff hold the same value at this point, so passing len gives the same frame
        // length the other senders pass.
        udpInfo.setLen(len);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测测试控制应答
     */
    public static void sendProductTestControlReply(String addr, int port, byte[]cid, byte rst, byte type, byte add1, String info) {
        // Payload layout: result, type, add1, then a one-byte count of the info bytes, the info
        // bytes themselves, and a NUL. The count excludes the NUL. For info "OK" the tail is 0x02
        // 'O' 'K' 0x00, and the frame totals 7+3+1+2+1 = 14 bytes.
        int len = 0;
        int len_buff = 0;
        byte[] buff_tmp;
        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductTestControlReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = PRODUCT_CMD_TESTCONTROL_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        buff[len++] = rst;
        buff[len++] = type;
        buff[len++] = add1;
        try {
            buff_tmp = info.getBytes("US-ASCII");
            // The cast keeps only the low eight bits of the length. An info of 256 bytes would be
            // announced as 0, while the length field at offsets 5-6 still counts every byte
            // copied.
            buff[len++] = (byte)buff_tmp.length;
            System.arraycopy(buff_tmp, 0, buff, len, buff_tmp.length);
            len += buff_tmp.length;
            buff[len++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测终端查找应答
     */
    public static void sendProductSearchReply(String addr, int port, byte[]cid, String info) {
        // Payload is info encoded in GBK followed by NUL, with no result byte. GBK uses two bytes
        // for each Chinese character, so "测试" takes four bytes and gives a 12-byte frame. If the
        // runtime lacks GBK, the exception is only printed and a 7-byte header-only frame is still
        // sent.
        int len = 0;
        int len_buff = 0;
        byte[] buff_tmp;
        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductSearchReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = PRODUCT_CMD_SEARCH_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        try {
            buff_tmp = info.getBytes("GBK");
            System.arraycopy(buff_tmp, 0, buff, len, buff_tmp.length);
            len += buff_tmp.length;
            buff[len++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测自定义命令应答
     */
    public static void sendProductCustomCmdReply(String addr, int port, byte[]cid, List<CustomCmd> cmdList) {
        // The result byte is fixed at 1, whatever the contents of cmdList.
        int len = 0;
        int len_buff = 0;

        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductCustomCmdReply...");
        System.arraycopy(cid, 0, buff, 0, 4);
        len += 4;
        buff[len++] = PRODUCT_CMD_CUSTOMCMD_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        // Each command's text follows in GBK, separated by ';' with a NUL after the last. Commands
        // "a" and "bc" give "a;bc" plus NUL and a 13-byte frame. An empty list leaves an 8-byte
        // frame with no terminator.
        buff[len++] = 1;

        try {
            for (int i = 0; i < cmdList.size(); i++) {
                // Text comes from getCmd on each element. A ';' inside one command's text cannot
                // be told apart from the separator on the receiving side.
                byte[] buff_tmp = cmdList.get(i).getCmd().getBytes("GBK");
                System.arraycopy(buff_tmp, 0, buff, len, buff_tmp.length);
                len += buff_tmp.length;
                // Only the last element is followed by NUL instead of ';', so the list is
                // terminated exactly once.
                if(i != cmdList.size() - 1)
                    buff[len++] = (byte)';';
                else
                    buff[len++] = (byte)0;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测自定义指令应答
     */
    public static void sendProductCoustomDealReply(String addr, int port, byte[]cid, byte result, String coustomCmd) {
        // Payload is the result byte, then coustomCmd in GBK and a NUL. For result 0 and command
        // "ab" the frame is 7+1+2+1 = 11 bytes. A null coustomCmd throws NullPointerException,
        // which the catch does not handle.
        int len = 0;
        int len_buff = 0;
        byte[] buff_tmp;
        byte[] buff = new byte[1500];
        LogUtil.d(TAG, "sendProductCoustomDealReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = PRODUCT_CMD_CUSTOMDEAL_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        buff[len++] = result;
        try {
            buff_tmp = coustomCmd.getBytes("GBK");
            System.arraycopy(buff_tmp, 0, buff, len, buff_tmp.length);
            len += buff_tmp.length;
            buff[len++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测寄生模块配置应答
     */
    public static void sendProductHeadConfigReply(String addr, int port, byte[]cid, byte rst, byte[]sn){
        byte[] buff;
        // With no cid the header cannot be built, so the call returns silently and nothing is
        // sent.
        if(cid == null)
            return;
        int len = 0;
        int len_buff = 0;
        buff = new byte[1500];
        LogUtil.d(TAG, "sendProductHeadConfigReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = PRODUCT_CMD_HEAD_CONFIG_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        // The result byte is followed by the raw sn bytes with no terminator, so sn must be
        // non-null. An 8-byte sn gives a 16-byte frame.
        buff[len++] = rst;
        System.arraycopy(sn,0,buff,len,sn.length);
        len+=sn.length;
        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }
    /**
     * @Description 产测寄生模块读取应答
     */
    public static void sendProductHeadReadReply(String addr, int port, byte[]cid, byte rst, byte[]sn){
        byte[] buff;
        // Returns silently when cid is null, as the configuration reply does.
        if(cid == null)
            return;
        int len = 0;
        int len_buff = 0;
        buff = new byte[1500];
        LogUtil.d(TAG, "sendProductHeadReadReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        // Same layout as the configuration reply above; only the command byte differs.
        buff[len++] = PRODUCT_CMD_HEAD_READ_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        buff[len++] = rst;
        System.arraycopy(sn,0,buff,len,sn.length);
        len+=sn.length;
        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测读取应答
     */
    public static void sendProductReadReply(String addr, int port, byte cmd ,byte[]cid, String sn){
        byte[] buff;
        // A null cid ends the call with nothing sent.
        if(cid == null)
            return;
        int len = 0;
        int len_buff = 0;
        buff = new byte[1500];
        LogUtil.d(TAG, "sendProductReadReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        // The command byte comes from the caller, so this one sender can build any reply whose
        // payload is only a string. No result byte is written; the GBK text and a NUL follow the
        // header directly.
        buff[len++] = cmd;
        buff[len++] = 0;
        buff[len++] = 0;

        byte[] buff_tmp;
        try {
            // A 12-character ASCII sn encodes to 12 GBK bytes, giving a frame of 7+12+1 = 20
            // bytes.
            buff_tmp = sn.getBytes("GBK");
            System.arraycopy(buff_tmp, 0, buff, len, buff_tmp.length);
            len += buff_tmp.length;
            buff[len++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }


    /**
     * @Description 产测UDP安装包应答
     */
    public static void sendProductInstallApkReply(String addr, int port, byte[]cid, byte result, byte percent, String message){
        byte[] buff;
        // A null cid ends the call with nothing sent.
        if(cid == null)
            return;
        int len = 0;
        int len_buff = 0;
        buff = new byte[1500];
        LogUtil.d(TAG, "sendProductInstallApkReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = PRODUCT_CMD_INSTALL_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        // Payload is result, percent, then message in GBK ending in NUL. percent is a single byte,
        // so values above 127 are negative as a Java byte but go out as the same bit pattern, e.g.
        // 200 becomes 0xC8.
        buff[len++] = result;
        buff[len++] = percent;
        byte[] buff_tmp;
        try {
            buff_tmp = message.getBytes("GBK");
            System.arraycopy(buff_tmp, 0, buff, len, buff_tmp.length);
            len += buff_tmp.length;
            buff[len++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        len_buff = len;
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }

    /**
     * @Description 产测升级文件发送应答
     */
    public static void sendProductDownloadFileReply(String addr, int port, byte[]cid, int state, int process, String message){
        byte[] buff;
        // A null cid ends the call with nothing sent.
        if(cid == null)
            return;
        int len = 0;
        int len_buff = 0;
        buff = new byte[1500];
        LogUtil.d(TAG, "sendProductInstallApkReply...");
        System.arraycopy(cid,0,buff,0,4);
        len+=4;
        buff[len++] = PRODUCT_CMD_DOWMLOAD_FILE_REPLY;
        buff[len++] = 0;
        buff[len++] = 0;
        // Payload is the text of a JSON object with keys state, process and message, GBK-encoded
        // and NUL-terminated. Key order follows JSONObject and is not fixed, so a reader must
        // parse the object rather than match a layout.
        try {
            JSONObject json = new JSONObject();
            json.put("state", state);
            json.put("process", process);
            json.put("message", message);

            // The JSON text is built into a String first, so its byte count in GBK, not its
            // character count, decides whether the frame stays within 1500 bytes.
            byte[] buff_tmp = json.toString().getBytes("GBK");
            System.arraycopy(buff_tmp, 0, buff, len, buff_tmp.length);
            len += buff_tmp.length;

            buff[len++] = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        len_buff = len;
        // Written after the try block, so the length field always matches whatever payload was
        // actually copied, including the header-only case.
        buff[5] = (byte)(len_buff & 0x00ff);
        buff[6] = (byte)((len_buff >> 8) & 0x00ff);

        UDPDataBean udpInfo = new UDPDataBean();
        udpInfo.setDestIp(addr);
        udpInfo.setDestPort(port);
        udpInfo.setModuleName(ProductManage.MODULE_NAME);
        udpInfo.setSrcPort(PRODUCT_CMD_PORT);
        udpInfo.setSrcIp(null);
        udpInfo.setBuff(buff);
        udpInfo.setLen(len_buff);
        udpService.sendData(udpInfo);
    }
}
