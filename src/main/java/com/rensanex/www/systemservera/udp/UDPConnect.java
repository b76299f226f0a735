/*
 * Opens one UDP socket on a port and shares it between the modules registered for that address and
 * port; the socket joins the multicast group when the address is a group address. A receive thread
 * blocks on the socket and hands every datagram to each registered module's Handler as a Message
 * whose what is the port. A send thread drains a queue filled by sendData and waits on its own
 * Thread object when the queue is empty. destory stops the send thread first, then the receive
 * thread, and then closes the socket.
 */
package com.rensanex.www.systemservera.udp;

import android.os.Handler;
import android.os.Message;

import com.rensanex.www.systemservera.util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 本类通过UDP socket接收数据，并将接收到的数据发往每个module等待去处理
 */

public class UDPConnect {
    private final static String TAG = UDPConnect.class.getSimpleName();

    private String ip;
    private int port;
    private int priority;
    /**
     * Datagrams longer than this are cut to this many bytes by DatagramPacket, and the rest is
     * discarded.
     */
    private static final Integer RECV_BUFF_SIZE = 1500;//传输数据大小
    private byte[] recvBuff = null;
    private DatagramPacket mInPacket = null;
    private DatagramSocket mSocket = null;
    /**
     * Copy-on-write, so the receive thread can loop over the modules while register or unregister
     * change the list from other threads without a ConcurrentModificationException.
     */
    private List<ModuleInfo> moduleInfos = null;
    private List<UDPDataBean> sendDataList = null;
    private Thread recvThread = null;
    private Thread sendThread = null;
    /**
     * Volatile so the send thread sees destory clearing it without holding a lock.
     */
    private volatile boolean sendFlag = true;

    private static class ModuleInfo {
        public String moduleName;
        public Handler handler;

        public ModuleInfo(String moduleName, Handler handler) {
            this.moduleName = moduleName;
            this.handler = handler;
        }
    }

    public UDPConnect(UDPRegisterBean item) {
        moduleInfos = new CopyOnWriteArrayList<>();
        sendDataList = new ArrayList<>();
        ip = item.getIp();
        port = item.getPort();
        priority = item.getPriority();
        ModuleInfo moduleInfo = new ModuleInfo(item.getModuleName(), item.getHandler());
        moduleInfos.add(moduleInfo);
        // If the address cannot be resolved or the socket cannot bind or join the group, the
        // socket made so far is closed and the constructor returns before starting any thread.
        // mSocket and sendThread then stay null, so sendData returns false.
        try {
            InetAddress ipTemp = InetAddress.getByName(ip);
            if(ipTemp.isMulticastAddress()) {
                LogUtil.d(TAG, "Creat multicast socket:" + ip + ":" + port);
                mSocket = new MulticastSocket(port);
                ((MulticastSocket) mSocket).joinGroup(ipTemp);
            } else {
                LogUtil.d(TAG, "Creat udp socket:" + ip + ":" + port);
                mSocket = new DatagramSocket(port);
            }
        }catch (Exception e){
            if (mSocket != null) {
                mSocket.close();
            }
            mSocket = null;
            LogUtil.e(TAG, "Creat udp socket erro " + ip + ":" + port);
            e.printStackTrace();
            return;
        }

        recvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if(mSocket != null){
                            // A fresh buffer for each datagram, because the packet is handed to
                            // the handlers and read later on their threads; one reused buffer
                            // would be overwritten by the next receive.
                            recvBuff = new byte[RECV_BUFF_SIZE];
                            mInPacket = new DatagramPacket(recvBuff, recvBuff.length);
                            // Blocks until a datagram arrives. After destory closes the socket
                            // this throws, and the loop then sees the interrupt that destory set
                            // first and ends.
                            mSocket.receive(mInPacket);
                            recvPackDeal(mInPacket);
                        }
                    } catch (IOException e) {
                        LogUtil.e(TAG, " udp recv erro " + ip + ":" + port);
                        e.printStackTrace();
                    }
                }
            }
        });
        recvThread.start();

        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                UDPDataBean sendData = null;
                while (sendFlag == true) {
                    if(mSocket != null){
                        if(sendDataList.size() > 0){
                            synchronized(sendDataList){
                                sendData = sendDataList.get(0);
                                if(sendData != null){
                                    try {
                                        LogUtil.d(TAG, "udp " + ip + ":" + port + " send data");
                                        InetAddress ip = InetAddress.getByName(sendData.getDestIp());
                                        DatagramPacket outPacket = new DatagramPacket(sendData.getBuff(), sendData.getLen(), ip, sendData.getDestPort());
                                        mSocket.send(outPacket);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        LogUtil.d(TAG, "bug__udp " + ip + ":" + port + " send data");
                                    }
                                    // The head is removed even when the send failed, so one bad
                                    // destination or buffer does not hold up the rest of the
                                    // queue.
                                    sendDataList.remove(sendData);
                                    sendData = null;
                                }
                            }
                        } else {
                            try {
                                // Waits on the thread object; sendData and destory notify on this
                                // same monitor, after they add data or clear the flag, so both are
                                // checked under it: a notify that came first is not lost.
                                synchronized (sendThread) {
                                    if (sendDataList.size() == 0 && sendFlag) {
                                        sendThread.wait();
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        sendThread.start();
    }

    /**
     * Sends each module a copy made by Message.obtain(msg), which copies what and obj; the
     * template itself is never sent. All copies point to the same DatagramPacket, so every handler
     * shares it and its buffer.
     */
    private void recvPackDeal(DatagramPacket packet) {
        Message msg = Message.obtain();
        msg.obj = packet;
        msg.what = this.port;
        for(ModuleInfo moduleInfo : moduleInfos){
            // each handler needs its own Message instance
            moduleInfo.handler.sendMessage(Message.obtain(msg));
        }
    }

    public String getIp() { return ip; }
    public int getPort() { return port; }
    public ModuleInfo getModuleInfo(String moduleName){
        for(int i = 0; i < moduleInfos.size(); i ++) {
            if(moduleInfos.get(i).moduleName.equals(moduleName)){
                return moduleInfos.get(i);
            }
        }
        return null;
    }

    public void printfModuleInfoList() {
        LogUtil.d(TAG, "ModuleInfo List size:" + moduleInfos.size());
        for(int i = 0; i < moduleInfos.size(); i ++){
            LogUtil.d(TAG, "module" + i + ": " + moduleInfos.get(i).moduleName + " " + moduleInfos.get(i).handler);
        }
    }

    /**
     * A name that is already known only has its handler replaced, so each name is listed once;
     * always returns true.
     */
    public boolean register(UDPRegisterBean item) {
        ModuleInfo registedInfo = getModuleInfo(item.getModuleName());
        if(registedInfo == null) {
            ModuleInfo registerInfo = new ModuleInfo(item.getModuleName(), item.getHandler());
            moduleInfos.add(registerInfo);
        } else {
            registedInfo.handler = item.getHandler();
        }
        return true;
    }

    /**
     * Returns false for an unknown name; UDPService uses the remaining module count to decide
     * whether to destroy the connection.
     */
    public boolean unregister(String moduleName) {
        ModuleInfo moduleInfo = getModuleInfo(moduleName);
        if(moduleInfo == null) return false;
        moduleInfos.remove(moduleInfo);
        return true;
    }

    public int getModuleCount() { return moduleInfos.size(); }

    /**
     * Returns false if the socket never opened or after destory; otherwise it queues the data and
     * wakes the send thread. True means queued, not sent.
     */
    public boolean sendData(UDPDataBean data) {
        if(mSocket == null){
            return false;
        }
        if(sendThread == null){
            return false;
        }
        synchronized (sendDataList) {
            sendDataList.add(data);
            synchronized (sendThread) {
                sendThread.notify();
            }
        }
        return true;
    }

    /**
     * The send thread is joined before the socket closes, so a send in progress can finish. The
     * receive thread is interrupted before the close, so when its blocked receive then fails, the
     * loop sees the flag and exits. If the join is interrupted, sendThread stays set and the
     * remaining steps still run.
     */
    public void destory() {
        LogUtil.d(TAG, "udp connect " + ip + ":" + port + " disconnected!");
        if(null != sendThread) {
            try {
                sendFlag = false;
                synchronized (sendThread) {
                    sendThread.notify();
                }
                sendThread.join();
                sendThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(null != recvThread) {
            recvThread.interrupt();
            recvThread = null;
        }
        if(null != mSocket) {
            mSocket.close();
            mSocket = null;
        }
    }
}
