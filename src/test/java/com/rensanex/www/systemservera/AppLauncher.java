package com.rensanex.www.systemservera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rensanex.www.systemservera.product.ProductProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: boots the app as the device does (MyApplication, then OnePiexlActivity and its
 * services) on Robolectric, the stand-in host, and keeps it running for -Dlauncher.seconds
 * (300 by default). Left out of the plain test run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws InterruptedException {
        long seconds = Long.getLong("launcher.seconds", 300);
        TestDevice.startApp();
        TestDevice.waitFor("the production-test module", 10000, () -> ProductProtocol.udpService != null);
        System.out.println("SystemServer is up: production test on UDP port " + ProductProtocol.PRODUCT_CMD_PORT
                + ", running for " + seconds + " s");
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
