/*
 * Drives each pin by building one shell command that writes text into a sysfs file. It returns
 * SuperServer's shell result as the success flag. A pin's gpio<N> directory appears only after
 * export, so callers export before setting direction or value, and unexport when done.
 */
package com.rensanex.www.systemservera;

import com.rensanex.www.systemservera.super_server.SuperServer;

/**
 * Drives GPIO pins through the Linux sysfs files under /sys/class/gpio, as root.
 */
public class GpioControl {
    private static final String GPIO_PATH = "/sys/class/gpio";

    public static boolean gpio_export(int pin) {
        // Writing the pin number to export asks the kernel to create /sys/class/gpio/gpio<pin>.
        return SuperServer.getInstance().shell("echo " + pin + " > " + GPIO_PATH + "/export");
    }

    /**
     * direction 1 is out, 0 is in.
     */
    public static boolean gpio_direction(int pin, int direction) {
        // Any direction other than 1 writes "in"; for example, direction 2 still makes the pin an
        // input.
        return SuperServer.getInstance().shell("echo " + (direction == 1 ? "out" : "in") + " > " + GPIO_PATH + "/gpio" + pin + "/direction");
    }

    public static boolean gpio_write(int pin, int value) {
        // The value is written as decimal text; for example, value 1 on pin 5 becomes "echo 1 >
        // /sys/class/gpio/gpio5/value".
        return SuperServer.getInstance().shell("echo " + value + " > " + GPIO_PATH + "/gpio" + pin + "/value");
    }

    public static boolean gpio_unexport(int pin) {
        return SuperServer.getInstance().shell("echo " + pin + " > " + GPIO_PATH + "/unexport");
    }
}
