/*
 * Keeps one process-wide list of UDPConnect objects, one for each IP and port pair, all guarded by
 * udpLock. register opens a connection for a pair not seen before or adds the module to the
 * existing one. unregister drops the module, and it destroys and removes the connection once no
 * modules are left. sendData picks the connection to send through by falling back from the exact
 * source pair to looser matches.
 */
package com.rensanex.www.systemservera.udp;

import com.rensanex.www.systemservera.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 本类用于和UDP进行连接的服务类，可以提供注册，收发数据功能，如果接收的数据，系统异步分发给各模块
 */
public class UDPService {
    private static final String TAG = UDPService.class.getSimpleName();

    private static UDPService udpService = null;
    private List<UDPConnect> mConnectList = null;
    private Object udpLock = new Object();

    private UDPService() {
        mConnectList = new ArrayList<UDPConnect>();
    }

    /**
     * Lazy singleton; creation happens under the class lock, so concurrent first calls get the
     * same instance.
     */
    public static UDPService getInstance() {
        synchronized (UDPService.class) {
            if(udpService == null)
                udpService = new UDPService();
        }
        return udpService;
    }

    /**
     * Returns the first connection in registration order whose IP string and port both match, or
     * null. IPs are compared as strings, so two spellings of one address count as different.
     */
    private UDPConnect getUdpConnect(String IP, int Port) {
        UDPConnect bestConnect = null;
        synchronized (udpLock) {
            for(int i = 0; i < mConnectList.size(); i ++){
                if(mConnectList.get(i).getIp().equals(IP) && mConnectList.get(i).getPort() == Port){
                    bestConnect = mConnectList.get(i);
                    return bestConnect;
                }
            }
        }
        return bestConnect;
    }

    private UDPConnect getUdpConnect(String IP) {
        UDPConnect bestConnect = null;
        synchronized (udpLock) {
            for(int i = 0; i < mConnectList.size(); i ++) {
                if(mConnectList.get(i).getIp().equals(IP)){
                    bestConnect = mConnectList.get(i);
                    return bestConnect;
                }
            }
        }
        return bestConnect;
    }

    private UDPConnect getUdpConnect(int Port) {
        UDPConnect bestConnect = null;
        synchronized (udpLock) {
            for(int i = 0; i < mConnectList.size(); i ++){
                if(mConnectList.get(i).getPort() == Port){
                    bestConnect = mConnectList.get(i);
                    return bestConnect;
                }
            }
        }
        return bestConnect;
    }

    private UDPConnect getModuleUdpConnect(String moduleName) {
        UDPConnect bestConnect = null;
        synchronized (udpLock) {
            for(int i = 0; i < mConnectList.size(); i ++){
                if(mConnectList.get(i).getModuleInfo(moduleName) != null){
                    bestConnect = mConnectList.get(i);
                    return bestConnect;
                }
            }
        }
        return bestConnect;
    }

    public void printfConnectList() {
        synchronized (udpLock) {
            LogUtil.d(TAG, "Connected List size:" + mConnectList.size());
            for(int i = 0; i < mConnectList.size(); i ++) {
                LogUtil.d(TAG, "connect" + i + ": " + mConnectList.get(i).getIp() + " " + mConnectList.get(i).getPort());
                mConnectList.get(i).printfModuleInfoList();
            }
        }
    }

    public boolean register(UDPRegisterBean item) {
        synchronized (udpLock) {
            UDPConnect udpConnect;
            // udpLock is re-entrant, so the lookups that lock it again inside this block do not
            // deadlock.
            udpConnect = getUdpConnect(item.getIp(), item.getPort());
            if (udpConnect == null) {
                // Constructing the connection opens its socket and starts both of its threads.
                udpConnect = new UDPConnect(item);
                mConnectList.add(udpConnect);
            } else {
                udpConnect.register(item);
            }
            return true;
        }
    }

    public boolean unregister(UDPRegisterBean item) {
        synchronized (udpLock) {
            UDPConnect udpConnect;
            boolean result;
            udpConnect = getUdpConnect(item.getIp(), item.getPort());
            if (udpConnect == null) {
                return false;
            }
            result = udpConnect.unregister(item.getModuleName());
            if (result != true) {
                return false;
            }
            // destory joins the send thread while udpLock is held, so other calls to the service
            // wait until that thread has ended.
            if (udpConnect.getModuleCount() == 0) {
                udpConnect.destory();
                mConnectList.remove(udpConnect);
            }
            return true;
        }
    }

    /**
     * Searches in four passes, and each pass takes the first hit: source IP and port, then source
     * IP alone, then source port alone, then any connection with the module registered. Example:
     * with connections A:5000 and B:6000, an item from B:7000 matches no pair but matches B by IP,
     * so it goes out through the socket bound to 6000. True means a connection was found and given
     * the item.
     */
    public boolean sendData(UDPDataBean item) {
        UDPConnect udpConnect = null;
        synchronized (udpLock) {
            udpConnect = getUdpConnect(item.getSrcIp(), item.getSrcPort());
            if (udpConnect != null) {
                udpConnect.sendData(item);
                return true;
            }
            udpConnect = getUdpConnect(item.getSrcIp());
            if (udpConnect != null) {
                udpConnect.sendData(item);
                return true;
            }
            udpConnect = getUdpConnect(item.getSrcPort());
            if (udpConnect != null) {
                udpConnect.sendData(item);
                return true;
            }
            udpConnect = getModuleUdpConnect(item.getModuleName());
            if (udpConnect != null) {
                udpConnect.sendData(item);
                return true;
            }
            return false;
        }
    }

}
