/*
 * Holds the fields of one outgoing datagram: destination, sending socket (source address or
 * module) and payload. Each field is set through its own setter with no checks between them.
 */
package com.rensanex.www.systemservera.udp;

/**
 * One datagram to send: where to, from which socket (source ip/port or module), and the bytes.
 */
public class UDPDataBean {
    private String destIp;
    private int destPort;
    /**
     * Names a module in place of srcIp and srcPort when picking the sending socket.
     */
    private String moduleName;
    private String srcIp;
    private int srcPort;
    /**
     * Stored by reference; the setter does not copy, so later changes to the caller's array change
     * what is sent.
     */
    private byte[] buff;
    /**
     * The byte count to send, kept apart from buff so only part of the array can be sent. Nothing
     * here keeps it within buff.length.
     */
    private int len;

    public String getDestIp() {
        return destIp;
    }

    public void setDestIp(String destIp) {
        this.destIp = destIp;
    }

    public int getDestPort() {
        return destPort;
    }

    public void setDestPort(int destPort) {
        this.destPort = destPort;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getSrcIp() {
        return srcIp;
    }

    public void setSrcIp(String srcIp) {
        this.srcIp = srcIp;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public void setSrcPort(int srcPort) {
        this.srcPort = srcPort;
    }

    public byte[] getBuff() {
        return buff;
    }

    public void setBuff(byte[] buff) {
        this.buff = buff;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }
}
