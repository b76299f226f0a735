/*
 * Mutable holder that pairs a command string with the ICustomCmd handler meant to process it. Both
 * fields start as null.
 */
package com.rensanex.www.systemservera.product;

public class CustomCmd {
    private String cmd;
    private ICustomCmd handler;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public ICustomCmd getHandler() {
        return handler;
    }

    public void setHandler(ICustomCmd handler) {
        this.handler = handler;
    }
}
