/*
 * Runs the device side of a UDP production and maintenance protocol: packets arriving on the
 * product command port are decoded and dispatched to per-command branches that read or write
 * device data through an IProductCallBack and answer through ProductProtocol. A background thread
 * with its own Looper receives packets from UDPService as Messages and hands each to messageDeal,
 * so packets are handled one at a time in arrival order. One peer at a time may hold a session,
 * opened by a connect packet carrying the security code; most commands act only for that peer's
 * address and 4-byte cid, and a repeating handshake timer ends the session when the peer stops
 * answering. Batch commands skip the session and instead require an 8-byte batch code sent earlier
 * and later cleared by a timer. Session, batch and install state live in static fields shared by
 * the timer callbacks, the packet thread and the public setters.
 */
package com.rensanex.www.systemservera.product;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rensanex.www.systemservera.timer.ExTimerManage;
import com.rensanex.www.systemservera.udp.UDPRegisterBean;
import com.rensanex.www.systemservera.udp.UDPService;
import com.rensanex.www.systemservera.util.ChangNumUtils;
import com.rensanex.www.systemservera.util.LogUtil;
import com.rensanex.www.systemservera.util.PrintUtil;
import com.rensanex.www.systemservera.util.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Meant to be obtained through getInstance; because the session fields and the custom command list
 * are static, every constructor call resets them for all users of the class and starts another
 * receive thread.
 */
public class ProductManage {
    /**
     * Used as the name this module registers under with UDPService.
     */
    public static final String MODULE_NAME = ProductManage.class.getSimpleName();
    private static final String TAG = ProductManage.class.getSimpleName();
    /**
     * Wildcard code that only the search command accepts, alongside the configured securityCode.
     */
    private static final String SECURITYCODE_DEFAULT = "ALL";
    /**
     * Session states; every guarded command below treats any value other than STA_DISCONNECT as
     * connected, and the shown code switches only between STA_DISCONNECT and STA_IDEL.
     */
    protected static final int STA_DISCONNECT = 0x00;
    protected static final int STA_IDEL = 0x01;
    protected static final int STA_BUSY = 0x02;
    /**
     * Code a peer must send in connect and batch-code packets, and one of the two codes search
     * accepts; replaced through setSecurityCode.
     */
    protected static String securityCode = "H-GVS";
    protected static int currentState = STA_DISCONNECT;
    /**
     * Handshake ticks since the session peer last sent PRODUCT_CMD_HAND; the timer increments it
     * and a matching handshake packet sets it back to 0.
     */
    protected static int handCount ;
    /**
     * 4-byte client id of the peer holding the session, taken from bytes 0..3 of its connect
     * packet; null while disconnected.
     */
    protected static byte[] currentCid ;
    /**
     * Address of the session peer; the handshake timer and reportApkInstallState send here rather
     * than to the source of any later packet.
     */
    protected static String currentDestIp = null ;
    protected static int currentPort ;
    /**
     * Last install state recorded by reportApkInstallState; a new install request is refused while
     * this is neither success nor fail.
     */
    protected static ProductProtocol.INSTALL_STATE installState = ProductProtocol.INSTALL_STATE.STA_INSTALL_SUCCESS ;

    /**
     * 8-byte code set by PRODUCT_CMD_BATCHCODE_ASK; batch commands act only when the first 8
     * payload bytes equal it, and the batch timer sets it back to null.
     */
    protected static byte[] batchCode = null ;

    private static ProductManage productManage = null ;
    /**
     * Commands registered through registerCustomCmd, with unique names; listed to the peer by
     * PRODUCT_CMD_CUSTOMCMD_ASK and searched by findCustomCmd.
     */
    private static List<CustomCmd> customCmdList = null ;
    /**
     * Device-side hooks; when null, read commands answer with placeholder values, most write
     * commands answer 0, and the MAC and hardware version writes and all batch commands send
     * nothing.
     */
    private static IProductCallBack productCallBack = null ;

    /**
     * Created on mMessageDealThread, so it stays null until that thread has run far enough and may
     * not be set yet when the constructor returns.
     */
    private Handler mHandler = null ;
    private Thread mMessageDealThread ;

    /**
     * Creates the shared instance lazily under the class lock, so concurrent first calls still
     * build one instance and start one receive thread.
     */
    public static ProductManage getInstance() {
        synchronized (ProductManage.class){
            if(productManage == null) {
                productManage = new ProductManage() ;
            }
        }
        return productManage;
    }

    /**
     * Compares only the text before the first ':' with the registered names; for example
     * "volume:5" finds the command registered as "volume", and a string without ':' is compared
     * whole. Returns null when nothing matches, and the caller passes the full string, arguments
     * included, to the handler.
     */
    protected static CustomCmd findCustomCmd(String cmd){
        String[] tmpStr = cmd.split(":");
        for(int i=0;i<customCmdList.size();i++){
            if (tmpStr[0].equals(customCmdList.get(i).getCmd())) {
                return customCmdList.get(i) ;
            }
        }
        return null;
    }
    /**
     * Destroys any running handshake timer before registering a new one and restarts the miss
     * counter, so a reconnect never leaves two timers counting.
     */
    protected static void startHand(){
        ExTimerManage.destoryExTimer("Product_Hand");
        handCount = 0 ;

        ExTimerManage.registerExTimer("Product_Hand",0,2000,2000 , new ExTimerManage.TimerRun() {
            @Override
            public void run(String timer_content, int timer) {
                // Each tick counts as a miss until the peer's handshake resets handCount; with no
                // replies, ticks 1 to 4 each send a handshake and tick 5 ends the session.
                handCount ++ ;
                if (handCount >= 5) {
                    LogUtil.w(TAG, "Product hand timeout...");
                    disconnected(); //断开连接
                }else {
                    // Uses the stored session address, port and cid, which disconnected clears
                    // only after stopping this timer.
                    ProductProtocol.sendProductCommon(currentDestIp, currentPort, currentCid, ProductProtocol.PRODUCT_CMD_HAND);
                }
            }
        });
    }

    /**
     * Only removes the timer; the session fields and handCount are left as they are.
     */
    protected static void stopHand() {
        ExTimerManage.destoryExTimer("Product_Hand");
    }

    /**
     * Stops the handshake timer first so no further ticks are scheduled for a session whose fields
     * are being cleared. currentPort keeps its old value until the next connect overwrites it.
     */
    protected static void disconnected(){
        LogUtil.d(TAG, "Product disconnected!");
        stopHand(); //停止握手定时器
        currentCid = null;
        currentDestIp = null;
        currentState = STA_DISCONNECT;
    }

    /**
     * Resets the shared command list and state, then starts the thread that owns the Handler
     * receiving UDP packets for this module.
     */
    public ProductManage(){
        customCmdList = new ArrayList<CustomCmd>() ;
        currentState = STA_DISCONNECT ;

        mMessageDealThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //创建一个handler关联该线程的messageQueue,注意handleMessage方法的处理
                Looper.prepare();

                mHandler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        // Every packet for this module is processed here, on this single thread,
                        // one after another, so the branches in messageDeal never run concurrently
                        // with each other.
                        messageDeal(msg);
                    }
                };

                // Registration comes only after mHandler exists, because UDPService is given this
                // handler to deliver received packets to.
                UDPRegisterBean comPort = new UDPRegisterBean(MODULE_NAME, "10.0.0.100", ProductProtocol.PRODUCT_CMD_PORT, 5, mHandler);
                UDPService.getInstance().register(comPort);
                //让当前线程的messagequeue循环起来，不停的取消息处理消息。
                Looper.loop(); //当前线程死循环
            }
        });

        // The constructor returns while the thread is still starting, so registration with
        // UDPService happens shortly afterwards rather than before this call returns.
        mMessageDealThread.start();
    }

    /**
     * Takes effect for the next connect, search or batch-code packet; an already open session is
     * not closed or checked again.
     */
    public void setSecurityCode(String securityCode) {
        ProductManage.securityCode = securityCode;
    }

    /**
     * Replaces any earlier callback; it is read on the packet thread each time a command needs it,
     * so setting it later still applies to following packets.
     */
    public void setProductCallBack(IProductCallBack callBack) {
        ProductManage.productCallBack = callBack ;
    }

    /**
     * Returns false for a null or empty name, a null handler, or a name already registered; names
     * are compared whole, while findCustomCmd compares only the part before ':', so a name
     * containing ':' can never be found.
     */
    public boolean registerCustomCmd(CustomCmd customCmd) {
        if ((customCmd.getCmd() == null) || customCmd.getCmd().equals("") || (customCmd.getHandler() == null)) {
            return false;
        }
        for(int i=0;i<customCmdList.size();i++){
            if (customCmdList.get(i).getCmd().equals(customCmd.getCmd())) {
                return false ;
            }
        }
        customCmdList.add(customCmd) ;
        return true ;
    }
    /**
     * Removes the first entry whose name equals cmd exactly; since registration keeps names
     * unique, at most one entry can match.
     */
    public boolean removeCustomCmd(String cmd) {
        for(int i=0;i<customCmdList.size();i++){
            if (customCmdList.get(i).getCmd().equals(cmd)) {
                customCmdList.remove(i);
                return true ;
            }
        }
        return false ;
    }
    /**
     * Records the state before sending so the install guard in messageDeal sees it, then reports
     * to the peer stored in the session fields; the state travels as its enum ordinal, so
     * reordering INSTALL_STATE changes the value sent.
     */
    public void reportApkInstallState(ProductProtocol.INSTALL_STATE state,byte progress,String description) {
        installState = state ;
        ProductProtocol.sendProductInstallApkReply(currentDestIp, currentPort, currentCid, (byte) state.ordinal(), progress, description);
    }

    /**
     * Decodes one received datagram and answers it; a wrong security code, a failed session check
     * or an unknown command ends with no reply.
     */
    private void messageDeal(Message msg) {
        try {
            DatagramPacket datagramPacket = (DatagramPacket)msg.obj;
            // getData returns the whole receive buffer, so only the first getLength bytes belong
            // to this packet.
            byte[] recvCombineDataBuf = Arrays.copyOfRange(datagramPacket.getData(), 0, datagramPacket.getLength());

            String destIp = datagramPacket.getAddress().getHostAddress();
            int destPort = datagramPacket.getPort();

            // Header layout used by every branch: bytes 0..3 client id, byte 4 command, bytes 5..6
            // a length in little-endian order; payload lengths below subtract PRODUCT_HEAD_LEN
            // from it, so the length counts the header bytes as well.
            byte cmd = recvCombineDataBuf[4] ;
            byte[] cid = Arrays.copyOfRange(recvCombineDataBuf, 0, 4) ;
            int recvLen = bytes2IntSmallEnd(recvCombineDataBuf,5,2);

            LogUtil.d(TAG, String.format("recv cmd: 0x%x, len: %d", cmd, recvLen));
            switch (cmd){
                case ProductProtocol.PRODUCT_CMD_CONNECT_ASK: //连接/断开
                    // The payload is one flag byte followed by the security code; flag 0x01 opens
                    // a session and any other value closes it. The code is copied from fixed
                    // offset 8, the byte after the flag.
                    byte flag = recvCombineDataBuf[ProductProtocol.PRODUCT_HEAD_LEN] ;
                    int strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN - 1 ;
                    byte[] tbytes = new byte[strLength] ;
                    System.arraycopy(recvCombineDataBuf,8,tbytes,0,strLength);
                    String code = StringUtil.asciiByteToString(tbytes,strLength) ;

                    LogUtil.d(TAG, "connect securityCode:" + code);
                    // A wrong code gets no reply, for both connect and disconnect requests.
                    if (!code.equals(securityCode)) {
                        return ;
                    }
                    if(flag == 0x01) { //连接信号
                        // A new session takes the cid, address and source port of this packet and
                        // becomes STA_IDEL; the handshake timer starts only after the connect
                        // reply has been sent.
                        if(currentState == STA_DISCONNECT) {
                            currentCid = cid ;
                            currentDestIp = destIp ;
                            currentPort = destPort ;
                            currentState = STA_IDEL ;
                            ProductProtocol.sendProductConnectReply(destIp, destPort, cid, flag, code);
                            startHand();
                        }else {
                            // Only the cid is compared, so the same client connecting again gets a
                            // fresh reply without resetting the handshake counter or changing the
                            // stored address and port.
                            if (ChangNumUtils.bytesCompare(cid, 0, currentCid, 0, 4)) { //重复连接
                                ProductProtocol.sendProductConnectReply(destIp, destPort, cid, flag, code);
                            }else { //同时其他手机连接
                                // A connect from a different cid while a session is open is logged
                                // and gets no reply.
                                LogUtil.d(TAG, "Product Module is connecting!");
                            }
                        }
                    }else { //断接信号
                        // Closing needs both the session cid and the session address to match; the
                        // session is cleared before the reply goes out, to this packet's source.
                        if((currentState != STA_DISCONNECT) && (ChangNumUtils.bytesCompare(cid, 0, currentCid, 0,
                                4) && currentDestIp.equals(destIp))){
                            disconnected();
                            ProductProtocol.sendProductConnectReply(destIp, destPort, cid, flag, code);
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_HAND: //握手
                    // A matching handshake only resets the miss counter and sends nothing back.
                    // This guard, repeated by the session commands below, checks state, sender
                    // address and cid, but not the sender port.
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        handCount = 0 ;
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_PRESET_ASK: //预置
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // The reply goes to this packet's source port, not currentPort, and is
                        // sent before the preset callback runs.
                        ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_PRESET_REPLY, (byte) 1, null, 0);

                        if (productCallBack != null) {
                            productCallBack.preset();
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_MAC_READ_ASK: //读MAC地址
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        byte[] macAddr = null ;
                        if (productCallBack != null) {
                            macAddr = productCallBack.readMacAddr();
                        }
                        // With no callback or a null result, the reply carries six 0xFF bytes in
                        // place of an address.
                        if (macAddr == null) { //无回调或获取失败
                            macAddr = new byte[6] ;
                            for (int i = 0; i < 6; i++) {
                                macAddr[i] = (byte)0xFF;
                            }
                        }
                        ProductProtocol.sendProductMacReadReply(destIp, destPort, cid, macAddr);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_MAC_CONFIG_ASK: //写MAC地址
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // The payload is the six MAC bytes to store, copied from the start of the
                        // payload.
                        byte[] macAddr = new byte[6] ;
                        System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN, macAddr, 0, 6);
                        PrintUtil.printBufferHex(TAG, macAddr, 6);
                        if (productCallBack != null) {
                            // Success is reported only when the write returns true and an
                            // immediate read-back equals all 6 written bytes; the break skips the
                            // failure reply below.
                            if (productCallBack.writeMacAddr(macAddr)) {
                                byte[] macTemp = productCallBack.readMacAddr() ;
                                if (ChangNumUtils.bytesCompare(macAddr,0,macTemp,0,6)) {
                                    ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_MAC_CONFIG_REPLY, (byte) 1, macAddr, 6);
                                    break;
                                }
                            }

                            // Sent when the write fails or the read-back differs, echoing the
                            // requested MAC; with no callback set, neither reply is sent.
                            ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_MAC_CONFIG_REPLY, (byte) 0, macAddr, 6);
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_VERSION_READ_ASK: //读版本号
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        String hardwareVersion = null ;
                        String softwareVersion = null ;
                        if (productCallBack != null) {
                            hardwareVersion = productCallBack.readHardwareVersion();
                            softwareVersion = productCallBack.readSoftwareVersion();
                        }
                        // Missing values are sent as the text "null" so the reply always carries
                        // both fields; note the reply takes software before hardware.
                        if (softwareVersion == null) { //无回调或获取失败
                            softwareVersion = "null" ;
                        }
                        if (hardwareVersion == null) { //无回调或获取失败
                            hardwareVersion = "null" ;
                        }
                        ProductProtocol.sendProductVersionReadReply(destIp, destPort, cid, softwareVersion, hardwareVersion);
                    }
                    break;
                case ProductProtocol.PRODUCT_CMD_HWVERSION_CONFIG_ASK: //烧写硬件版本号
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        String hardwareVersion = "" ;
                        // The whole payload is copied, but the converted length is one short of
                        // it, leaving out the last payload byte; an empty payload leaves the
                        // version as an empty string.
                        int strLength1 = recvLen - ProductProtocol.PRODUCT_HEAD_LEN ;
                        byte[] tbytes1 = new byte[strLength1] ;
                        if(strLength1 > 0) {
                            System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN, tbytes1, 0, strLength1);
                            hardwareVersion = StringUtil.asciiByteToString(tbytes1,strLength1-1) ;
                        }
                        LogUtil.d(TAG, "write hardwareVersion:" + hardwareVersion);
                        if (productCallBack != null) {
                            if (productCallBack.writeHardwareVersion(hardwareVersion)) {
                                String hwTemp = productCallBack.readHardwareVersion() ;
                                // As with the MAC write, success needs both a true write result
                                // and a read-back equal to the requested version; the reply echoes
                                // the raw payload bytes with their full length.
                                if (hardwareVersion.equals(hwTemp)) {
                                    ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_HWVERSION_CONFIG_REPLY, (byte) 1, tbytes1, strLength1);
                                    break;
                                }
                            }

                            ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_HWVERSION_CONFIG_REPLY, (byte) 0, tbytes1, strLength1);
                        }
                    }
                    break;
                case ProductProtocol.PRODUCT_CMD_SEARCH_ASK: //IOT设备发现命令
                    // Discovery has no session check, so any peer can find the device even while
                    // another peer holds the session.
                    int strLen = recvLen - ProductProtocol.PRODUCT_HEAD_LEN ;
                    byte[] tbyte = new byte[strLen] ;
                    System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,tbyte,0,strLen);
                    String searchCode = StringUtil.asciiByteToString(tbyte,strLen) ;

                    LogUtil.d(TAG, "search securityCode:" + searchCode);
                    // Accepts either the configured code or the wildcard; anything else is dropped
                    // without a reply.
                    if ((!searchCode.equals(securityCode)) && (!searchCode.equals(SECURITYCODE_DEFAULT))) {
                        return ;
                    }

                    String describe = null ;
                    if (productCallBack != null) {
                        describe = productCallBack.readDevInfo() ;
                    }
                    // Without a callback or description, a fixed default text is sent so the
                    // search reply is never empty.
                    if (describe == null) {
                        describe = "android设备" ;
                    }
                    ProductProtocol.sendProductSearchReply(destIp, destPort, cid, describe);
                    break ;
                case ProductProtocol.PRODUCT_CMD_BATCHCODE_ASK: //写入批量识别码
                    // Payload layout: 8 bytes of batch code, then the security code in the
                    // remaining bytes.
                    strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN - 8;
                    tbytes = new byte[strLength] ;
                    System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN + 8,tbytes,0,strLength);
                    String securitycode = StringUtil.asciiByteToString(tbytes,strLength) ;

                    LogUtil.d(TAG, "batch securityCode:" + securitycode);
                    if (!securitycode.equals(securityCode)) {
                        return ;
                    }
                    // The batch code is stored only after the security code has matched, and
                    // replaces any earlier batch code.
                    batchCode = Arrays.copyOfRange(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN, ProductProtocol.PRODUCT_HEAD_LEN + 8);
                    PrintUtil.printBufferHex("BatchCode:", batchCode, 8);

                    // A repeated batch-code packet while the timer exists refreshes that timer
                    // instead of registering a second one; no reply is sent either way.
                    if (ExTimerManage.exTimers_find("Product Batch Code") != null) {
                        ExTimerManage.refreshExTimer("Product Batch Code");
                        break ;
                    }
                    ExTimerManage.registerExTimer("Product Batch Code", 1, 90000, 90000, new ExTimerManage.TimerRun() {
                        @Override
                        public void run(String timer_content, int timer) {
                            // batchCode is cleared only when the callback is given 1 as its timer
                            // argument, which ends batch mode until another batch-code packet
                            // arrives.
                            if (1 == timer) { //定时退出
                                batchCode = null ;
                                LogUtil.d(TAG, "exit batch model!");
                            }
                        }
                    });
                    break;
                case ProductProtocol.PRODUCT_CMD_AUTOSETROOMNUMBER_ASK: //批量自动设置房号
                    // Batch commands need no session and send no reply; they act only when the
                    // payload's first 8 bytes equal the stored batchCode.
                    if(ChangNumUtils.bytesCompare(batchCode,0,recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,8)){
                        if (productCallBack != null) {
                            productCallBack.batchAutoSetRoomNumber();
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_BATCHRESET_ASK: //批量恢复出厂
                    if(ChangNumUtils.bytesCompare(batchCode,0,recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,8)){
                        if (productCallBack != null) {
                            productCallBack.reset();
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_BATCHPRESET_ASK: //批量预置
                    if(ChangNumUtils.bytesCompare(batchCode,0,recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,8)){
                        if (productCallBack != null) {
                            productCallBack.preset();
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_BATCHREBOOT_ASK: //批量重启
                    if(ChangNumUtils.bytesCompare(batchCode,0,recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,8)){
                        if (productCallBack != null) {
                            productCallBack.reboot();
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_BATCHHWVERSIONCONFIG_ASK: //批量写硬件版本号
                    if(ChangNumUtils.bytesCompare(batchCode,0,recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,8)){
                        // After the 8-byte batch code comes the version text, converted with one
                        // byte left out; it is written without a read-back check or reply.
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN - 8;
                        tbytes = new byte[strLength] ;
                        System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN + 8,tbytes,0,strLength);
                        String hardwareVersion = StringUtil.asciiByteToString(tbytes,strLength - 1) ;
                        LogUtil.d(TAG, "batch write hardwareVersion:" + hardwareVersion);
                        if (productCallBack != null) {
                            productCallBack.writeHardwareVersion(hardwareVersion);
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_BATCHCUSTOMCMD_ASK: //批量自定义命令
                    // The command text is extracted only when a callback exists, then handed to it
                    // whole, with the last payload byte left out of the conversion.
                    if(ChangNumUtils.bytesCompare(batchCode,0,recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,8)) {
                        if (productCallBack != null) {
                            strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN - 8;
                            tbytes = new byte[strLength];
                            System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN + 8, tbytes, 0, strLength);
                            String batchCmd = StringUtil.asciiByteToString(tbytes, strLength - 1) ;
                            LogUtil.d(TAG, "batch custom cmd:" + batchCmd);
                            productCallBack.batchCustomCmdDeal(batchCmd);
                        }
                    }
                    break ;

                case ProductProtocol.PRODUCT_CMD_CUSTOMCMD_ASK: //自定义命令列表
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // Sends the whole registered command list so the peer can choose what to
                        // run.
                        ProductProtocol.sendProductCustomCmdReply(destIp, destPort, cid, customCmdList);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_CUSTOMDEAL_ASK: //执行自定义命令
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // The payload is the command text; the conversion leaves out the last
                        // byte, and the lookup below uses only the part before ':'.
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN ;
                        tbytes = new byte[strLength] ;
                        System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,tbytes,0,strLength);
                        String common = StringUtil.asciiByteToString(tbytes,strLength - 1) ;
                        LogUtil.d(TAG, "Custom Cmd:" + common);

                        CustomCmd customCmd = findCustomCmd(common);
                        if (customCmd != null) {
                            // A handler result of 0 counts as success and is answered with 1; any
                            // other value is answered with 0.
                            if (customCmd.getHandler().handler(destIp, common) == 0) {
                                ProductProtocol.sendProductCoustomDealReply(destIp, destPort, cid, (byte) 1, common);
                            }else{
                                ProductProtocol.sendProductCoustomDealReply(destIp, destPort, cid, (byte) 0, common);
                            }
                        }else {
                            // An unknown command name is answered with 0 and the received text,
                            // just like a failed handler.
                            ProductProtocol.sendProductCoustomDealReply(destIp, destPort, cid, (byte) 0, common);
                        }
                    }

                    break ;
                case ProductProtocol.PRODUCT_CMD_WRITE_SERIALNUMBER_ASK: //写序列号
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // An empty payload leaves the serial number as an empty string, which is
                        // still passed to the callback; the reply is 1 only when the callback
                        // returns true.
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN ;
                        String deviceId = "" ;
                        if (strLength > 0) {
                            tbytes = new byte[strLength] ;
                            System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,tbytes,0,strLength);
                            deviceId = StringUtil.asciiByteToString(tbytes,strLength - 1) ;
                        }
                        boolean result = false ;
                        if (productCallBack != null) {
                            if (productCallBack.writeSerialNumber(deviceId)) {
                                result = true ;
                            }
                        }

                        ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_WRITE_SERIALNUMBER_REPLY,
                                result ? (byte) 1 : (byte) 0, null, 0);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_READ_SERIALNUMBER_ASK: //读序列号
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        String sn = null ;
                        if (productCallBack != null) {
                            sn = productCallBack.readSerialNumber() ;
                        }
                        // A missing value is sent as the text "null" rather than an empty reply.
                        if (sn == null)
                            sn = "null";
                        ProductProtocol.sendProductReadReply(destIp, destPort, ProductProtocol.PRODUCT_CMD_READ_SERIALNUMBER_REPLY, cid, sn);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_RESET_CONFIG_ASK: //重置配置
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        boolean result = false;
                        // The first payload byte selects the reset mode and is passed to the
                        // callback unchanged.
                        byte resetModel = recvCombineDataBuf[ProductProtocol.PRODUCT_HEAD_LEN];
                        if (productCallBack != null) {
                            if (productCallBack.resetConfig(resetModel)) { //重置成功
                                result = true ;
                            }
                        }
                        //回复重置结果
                        ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_RESET_CONFIG_REPLY, result ? (byte) 1 : (byte) 0, null, 0);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_RESET_ASK: //一键恢复出厂
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // The acknowledgement is sent before reset runs, so it goes out regardless
                        // of what the reset does to the device.
                        ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_RESET_REPLY, (byte) 1, null, 0);

                        if (productCallBack != null) {
                            productCallBack.reset();
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_REBOOT_ASK: //重启设备
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // As with reset, the reply is sent before the reboot callback is invoked.
                        ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_REBOOT_REPLY, (byte) 1, null, 0);

                        if (productCallBack != null) {
                            productCallBack.reboot();
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_WRITE_DEVICEID_ASK: //写IOT设备ID
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){

                        // Same pattern as the serial number: an empty payload gives an empty
                        // string, the last payload byte is left out of the conversion, and the
                        // reply reports the callback's boolean result.
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN ;
                        String iotDeviceId = "" ;
                        if (strLength > 0) {
                            tbytes = new byte[strLength] ;
                            System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,tbytes,0,strLength);
                            iotDeviceId = StringUtil.asciiByteToString(tbytes,strLength - 1) ;
                        }
                        boolean result = false ;
                        if (productCallBack != null) {
                            if (productCallBack.writeDeviceId(iotDeviceId)) {
                                result = true ;
                            }
                        }
                        ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_WRITE_DEVICEID_REPLY, result ? (byte) 1 : (byte) 0, null, 0);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_READ_DEVICEID_ASK: //读IOT设备ID
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        String deviceId = null ;
                        if (productCallBack != null) {
                            deviceId = productCallBack.readDeviceId() ;
                        }
                        if (deviceId == null)
                            deviceId = "null";
                        // Replies carry the "null" text when no callback is set or the callback
                        // returns null.
                        ProductProtocol.sendProductReadReply(destIp, destPort, ProductProtocol.PRODUCT_CMD_READ_DEVICEID_REPLY, cid, deviceId);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_WRITE_SECRETKEY_ASK: //写IOT密钥
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // Decoded like the device id; the key text is passed to the callback and
                        // only the success byte is sent back, never the key itself.
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN ;
                        String secretKey = "" ;
                        if (strLength > 0) {
                            tbytes = new byte[strLength] ;
                            System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,tbytes,0,strLength);
                            secretKey = StringUtil.asciiByteToString(tbytes,strLength - 1) ;
                        }
                        boolean result = false ;
                        if (productCallBack != null) {
                            if (productCallBack.writeSecretKey(secretKey)) {
                                result = true ;
                            }
                        }
                        ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_WRITE_SECRETKEY_REPLY, result ? (byte) 1 : (byte) 0, null, 0);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_READ_SECRETKEY_ASK: //读IOT密钥
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        String secretKey = null ;
                        if (productCallBack != null) {
                            secretKey = productCallBack.readSecretKey() ;
                        }
                        if (secretKey == null)
                            secretKey = "null";
                        // Unlike the write branch, this reply carries the stored key text, or
                        // "null" when none is available.
                        ProductProtocol.sendProductReadReply(destIp, destPort, ProductProtocol.PRODUCT_CMD_READ_SECRETKEY_REPLY, cid, secretKey);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_WRITE_APPID_ASK: //写租户ID
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // Decoded like the other ID writes; the result byte reflects only the
                        // callback's boolean return.
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN ;
                        String tenantId = "" ;
                        if (strLength > 0) {
                            tbytes = new byte[strLength] ;
                            System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,tbytes,0,strLength);
                            tenantId = StringUtil.asciiByteToString(tbytes,strLength - 1) ;
                        }
                        boolean result = false ;
                        if (productCallBack != null) {
                            if (productCallBack.writeTenantId(tenantId)) {
                                result = true ;
                            }
                        }
                        ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_WRITE_APPID_REPLY, result ? (byte) 1 : (byte) 0, null, 0);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_READ_APPID_ASK: //读租户ID
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        String tenantId = null ;
                        if (productCallBack != null) {
                            tenantId = productCallBack.readTenantId() ;
                        }
                        if (tenantId == null)
                            tenantId = "null";
                        ProductProtocol.sendProductReadReply(destIp, destPort, ProductProtocol.PRODUCT_CMD_READ_APPID_REPLY, cid, tenantId);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_ACTIVE_ASK: //激活设备
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // The activation code uses the full payload length, with no byte left out,
                        // and the reply depends only on whether a callback is set.
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN;
                        String activeCode = "";
                        if (strLength > 0) {
                            tbytes = new byte[strLength];
                            System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN, tbytes, 0, strLength);
                            activeCode = StringUtil.asciiByteToString(tbytes, strLength);
                        }
                        if (productCallBack != null) {
                            productCallBack.activeDevice(activeCode);

                            ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_ACTIVE_REPLY, (byte) 1, null, 0);
                        }else {
                            ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_ACTIVE_REPLY, (byte) 0, null, 0);
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_INSTALL_ASK: //安装APK
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        boolean isUninstall = false ;
                        // A first payload byte of 1 sets isUninstall; the URL follows from fixed
                        // offset 8 to the end of the payload.
                        if (recvCombineDataBuf[ProductProtocol.PRODUCT_HEAD_LEN] == 1) {
                            isUninstall = true ;
                        }
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN - 1;
                        tbytes = new byte[strLength];
                        System.arraycopy(recvCombineDataBuf, 8, tbytes, 0, strLength);
                        String url = StringUtil.asciiByteToString(tbytes, strLength);

                        // While an install is still in progress, the request is answered through
                        // reportApkInstallState with a busy failure instead of starting another.
                        if ((installState != ProductProtocol.INSTALL_STATE.STA_INSTALL_SUCCESS) && (installState != ProductProtocol.INSTALL_STATE.STA_INSTALL_FAIL)) {
                            reportApkInstallState(ProductProtocol.INSTALL_STATE.STA_INSTALL_FAIL, (byte)0, "device busy now!");
                            break;
                        }
                        // A missing callback or an empty URL is reported as a failure; on the
                        // accepted path nothing is sent here, and later progress goes through
                        // reportApkInstallState.
                        if (productCallBack != null && !StringUtil.isEmpty(url)) {
                            productCallBack.installAPK(url, isUninstall);
                        }else{
                            reportApkInstallState(ProductProtocol.INSTALL_STATE.STA_INSTALL_FAIL, (byte)0, "invalid url or unsupport");
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_WRITE_DEVINFO_ASK: //写设备信息
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // The device info uses the full payload length, with no byte left out, and
                        // the reply is 1 only when the callback returns true.
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN ;
                        tbytes = new byte[strLength] ;
                        System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,tbytes,0,strLength);
                        String devInfo = StringUtil.asciiByteToString(tbytes,strLength) ;

                        boolean result = false ;
                        if (productCallBack != null) {
                            if (productCallBack.writeDevInfo(devInfo)) {
                                result = true ;
                            }
                        }
                        ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_WRITE_DEVINFO_REPLY, result ? (byte) 1 : (byte) 0, null, 0);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_READ_DEVINFO_ASK: //读设备信息
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        String devInfo = null ;
                        if (productCallBack != null) {
                            devInfo = productCallBack.readDevInfo() ;
                        }
                        if (devInfo == null)
                            devInfo = "null";
                        // A missing value is sent as the text "null"; the same readDevInfo value
                        // also serves as the search reply's description.
                        ProductProtocol.sendProductReadReply(destIp, destPort, ProductProtocol.PRODUCT_CMD_READ_DEVINFO_REPLY, cid, devInfo);
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_ACTIVE_INFO_ASK: //获取激活信息
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        String info = null ;
                        if (productCallBack != null) {
                            info = productCallBack.getDeviceActiveInfo() ;
                        }

                        // Success needs non-empty text, which is sent as its ASCII bytes; null or
                        // empty is answered with 0 and no data.
                        if(info != null && info.length() > 0){
                            try {
                                // US-ASCII is a charset every Java platform must support, so the
                                // catch below is not expected to run.
                                byte[] arg = info.getBytes("US-ASCII");
                                ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_ACTIVE_INFO_REPLY, (byte) 1, arg, arg.length);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else {
                            ProductProtocol.sendProductCommonReply(destIp, destPort, cid, ProductProtocol.PRODUCT_CMD_ACTIVE_INFO_REPLY, (byte) 0, null, 0);
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_DOWMLOAD_FILE_ASK: //下载文件
                    // The download callbacks may fire after this packet has been handled, even
                    // after the session changes, so their replies go to this packet's sender,
                    // captured here as final copies.
                    final String destIpTmp = destIp ;
                    final int destPortTmp = destPort ;
                    final byte[] cidTmp = cid;
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // The last payload byte is not copied, and the remaining bytes are parsed
                        // as JSON.
                        strLength = recvLen - ProductProtocol.PRODUCT_HEAD_LEN - 1 ;
                        tbytes = new byte[strLength] ;
                        System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN,tbytes,0,strLength);
                        String json = StringUtil.asciiByteToString(tbytes,strLength) ;
                        Log.e(TAG, "PRODUCT_CMD_DOWMLOAD_FILE_ASK: "+json);
                        try {
                            // The JSON must hold an integer "fileType" and a string "url"; bad
                            // JSON or a missing key throws, and the catch below answers with 0.
                            JSONObject jsonObject = new JSONObject(json);
                            byte fileType = (byte)jsonObject.getInt("fileType");
                            String url = jsonObject.getString("url") ;

                            if(productCallBack != null){
                                productCallBack.downloadFile(fileType, url, new IResultCallBack() {
                                    @Override
                                    public void onResult(boolean result, String msg) {
                                        if(result){
                                            // The final result is sent as a DOWNLOAD_STATE ordinal
                                            // with progress fixed at 100, whether the download
                                            // succeeded or failed.
                                            ProductProtocol.sendProductDownloadFileReply(destIpTmp, destPortTmp, cidTmp, ProductProtocol.DOWNLOAD_STATE.STA_DOWNLOAD_SUCCESS.ordinal(), 100, msg);
                                        }else{
                                            ProductProtocol.sendProductDownloadFileReply(destIpTmp, destPortTmp, cidTmp, ProductProtocol.DOWNLOAD_STATE.STA_DOWNLOAD_FAIL.ordinal(), 100, msg);
                                        }
                                    }

                                    @Override
                                    public void onProcess(int state, int process, String msg) {
                                        // Progress updates are forwarded with the state, progress
                                        // and message exactly as the callback gives them.
                                        ProductProtocol.sendProductDownloadFileReply(destIpTmp, destPortTmp, cidTmp, state, process, msg);
                                    }
                                });
                            }else{
                                ProductProtocol.sendProductCommonReply(destIpTmp, destPortTmp, cidTmp, ProductProtocol.PRODUCT_CMD_DOWMLOAD_FILE_REPLY, (byte) 0, null, 0);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            ProductProtocol.sendProductCommonReply(destIpTmp, destPortTmp, cidTmp, ProductProtocol.PRODUCT_CMD_DOWMLOAD_FILE_REPLY, (byte) 0, null, 0);
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_HEAD_CONFIG_ASK: //配置头部
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        // Payload layout: 6 bytes of the current head followed by 6 bytes of the
                        // new head.
                        byte[] oldHead = new byte[6] ;
                        System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN, oldHead, 0, 6);

                        byte[] newHead = new byte[6] ;
                        System.arraycopy(recvCombineDataBuf, ProductProtocol.PRODUCT_HEAD_LEN + oldHead.length, newHead, 0, 6);

                        if(productCallBack != null && productCallBack.configHead(oldHead,newHead)){
                            // currentCid equals this packet's cid here, since the guard above has
                            // already compared them; the reply echoes the new head whether or not
                            // the change succeeded.
                            ProductProtocol.sendProductHeadConfigReply(destIp, destPort, currentCid, (byte) 1, newHead);
                        }else{
                            ProductProtocol.sendProductHeadConfigReply(destIp, destPort, currentCid, (byte) 0, newHead);
                        }
                    }
                    break ;
                case ProductProtocol.PRODUCT_CMD_HEAD_READ_ASK: //读头部
                    if((currentState != STA_DISCONNECT) && (destIp.equals(currentDestIp) && ChangNumUtils.bytesCompare
                            (cid, 0, currentCid, 0, 4))){
                        if(productCallBack != null){
                            byte[] head = productCallBack.readHead();
                            if(head != null){
                                // A non-null head from the callback is sent with success; the
                                // break skips the failure reply.
                                ProductProtocol.sendProductHeadReadReply(destIp, destPort, currentCid, (byte) 1, head);
                                break ;
                            }
                        }
                        // Failure, from no callback or a null head, is answered with six zero
                        // bytes.
                        byte[] head = new byte[6];
                        ProductProtocol.sendProductHeadReadReply(destIp, destPort, currentCid, (byte) 0, head);
                    }
                    break ;
                default:
                    break ;
            }

        } catch(Exception e){
            // Any exception, such as a truncated packet, a negative payload length or an
            // unexpected message object, drops this packet after printing the trace; the Looper
            // keeps running for the next one.
            e.printStackTrace();
        }
    }

    /**
     * Reads length bytes starting at start as an unsigned little-endian integer; for bytes 0x34
     * 0x12 the loop adds 0x34 then 0x12 << 8, giving 0x1234 = 4660. Lengths up to 4 fit an int; a
     * fifth byte would shift by 32, which Java reduces to a shift of 0.
     */
    public static int bytes2IntSmallEnd(byte[] args, int start, int length) {
        int result = 0 ;
        int end = start + length ;
        for (int i=start;i<end;i++) {
            int value = args[i] & 0xff ; //byte数值值转换成正整数
            value = value << ((i-start)*8);
            result += value ;
        }
        return result ;
    }
}
