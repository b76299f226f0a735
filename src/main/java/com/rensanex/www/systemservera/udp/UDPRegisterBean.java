package com.rensanex.www.systemservera.udp;

import android.os.Handler;

/**
 * A module's registration with UDPService: the socket's ip and port, and the handler that gets
 * each datagram received there.
 */
public class UDPRegisterBean {
    private String moduleName;
    private String ip;
    private int port;
    private int priority;
    private Handler handler;

    public UDPRegisterBean(String moduleName, String ip, int port, int priority, Handler handler) {
        this.moduleName = moduleName;
        this.ip = ip;
        this.port = port;
        this.priority = priority;
        this.handler = handler;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getPriority() {
        return priority;
    }

    public Handler getHandler() {
        return handler;
    }
}
