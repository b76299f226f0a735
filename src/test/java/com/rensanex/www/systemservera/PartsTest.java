/*
 * Drives the timer registry, the shared UDP service and the byte, address and time helpers against
 * real threads and loopback sockets, and waits for asynchronous results with TestDevice.waitFor
 * polling instead of guessing delays. Timers live in a static registry keyed by name, so each test
 * uses its own name and either destroys its timer or lets it expire. The UDP test shares one port
 * between two modules, then checks that one datagram reaches both handlers and that the port is
 * released after the last module leaves.
 */
package com.rensanex.www.systemservera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rensanex.www.systemservera.timer.ExTimerManage;
import com.rensanex.www.systemservera.udp.UDPDataBean;
import com.rensanex.www.systemservera.udp.UDPRegisterBean;
import com.rensanex.www.systemservera.udp.UDPService;
import com.rensanex.www.systemservera.util.ChangNumUtils;
import com.rensanex.www.systemservera.util.TimeUtil;
import com.rensanex.www.systemservera.util.utils.IPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The parts the jobs rest on: timers, the UDP service, and the byte, address and time rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @Test
    public void timerRunsItsLifeThenDestroysItself() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        // With a life of 3 the test expects exactly three callbacks, after which the timer leaves
        // the registry.
        assertEquals(ExTimerManage.EXTIMER_SUCCESS, ExTimerManage.registerExTimer("life3", 3, 0, 50, (name, count) -> runs.incrementAndGet()));
        // A name already registered is refused with EXTIMER_NAME_EXIST, and the first timer keeps
        // its callback, so runs counts only its calls.
        assertEquals(ExTimerManage.EXTIMER_NAME_EXIST, ExTimerManage.registerExTimer("life3", 1, 0, 50, (name, count) -> { }));
        TestDevice.waitFor("the timer's end", 3000, () -> ExTimerManage.exTimers_find("life3") == null);
        // The pause after the timer disappears gives any late callback time to land, so a count of
        // 3 is a real ceiling and not a snapshot.
        Thread.sleep(200);
        assertEquals(3, runs.get());
        // Once the timer has removed itself, operations by that name report EXTIMER_NO_EXIST.
        assertEquals(ExTimerManage.EXTIMER_NO_EXIST, ExTimerManage.refreshExTimer("life3"));
    }

    @Test
    public void stoppedTimerRefreshedThenStartedRunsOneTaskThatStopEnds() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        // A life of 0 passes the argument checks; the stop, refresh, start sequence below must
        // still produce a callback within 3 s.
        ExTimerManage.registerExTimer("restart", 0, 1000, 50, (name, count) -> runs.incrementAndGet());
        ExTimerManage.stopExTimer("restart");
        ExTimerManage.refreshExTimer("restart");
        ExTimerManage.startExTimer("restart");
        TestDevice.waitFor("a run", 3000, () -> runs.get() > 0);
        // After stop, 100 ms lets a callback already under way finish; the count must then stay
        // fixed for 300 ms, which fails if start left a second task running that stop did not
        // cancel.
        ExTimerManage.stopExTimer("restart");
        Thread.sleep(100);
        int stopped = runs.get();
        Thread.sleep(300);
        assertEquals(stopped, runs.get());
        ExTimerManage.destoryExTimer("restart");
    }

    @Test
    public void timerArgumentsAreChecked() {
        ExTimerManage.TimerRun run = (name, count) -> { };
        // Each call breaks one rule: a null name, a negative second or third argument, a zero
        // fourth argument, or a null callback.
        assertEquals(ExTimerManage.EXTIMER_ARG_ERRO, ExTimerManage.registerExTimer(null, 0, 0, 10, run));
        assertEquals(ExTimerManage.EXTIMER_ARG_ERRO, ExTimerManage.registerExTimer("bad", -1, 0, 10, run));
        assertEquals(ExTimerManage.EXTIMER_ARG_ERRO, ExTimerManage.registerExTimer("bad", 0, -1, 10, run));
        assertEquals(ExTimerManage.EXTIMER_ARG_ERRO, ExTimerManage.registerExTimer("bad", 0, 0, 0, run));
        assertEquals(ExTimerManage.EXTIMER_ARG_ERRO, ExTimerManage.registerExTimer("bad", 0, 0, 10, null));
        assertEquals(ExTimerManage.EXTIMER_SUCCESS, ExTimerManage.registerExTimer("endless", 0, 1000, 1000, run));
        // A life of 0 is allowed at registration, yet setExTimerLife refuses it, and
        // setExTimerPeriod refuses a zero period.
        assertEquals(ExTimerManage.EXTIMER_ARG_ERRO, ExTimerManage.setExTimerLife("endless", 0));
        assertEquals(ExTimerManage.EXTIMER_ARG_ERRO, ExTimerManage.setExTimerPeriod("endless", 0));
        assertEquals(ExTimerManage.EXTIMER_SUCCESS, ExTimerManage.destoryExTimer("endless"));
        // Destroy succeeds only once; after that, both destroy and stop find nothing by that name.
        assertEquals(ExTimerManage.EXTIMER_NO_EXIST, ExTimerManage.destoryExTimer("endless"));
        assertEquals(ExTimerManage.EXTIMER_NO_EXIST, ExTimerManage.stopExTimer("endless"));
    }

    @Test
    public void modulesOnOnePortShareTheSocketUntilTheLastLeaves() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, and the probe closes at once so that the
        // service can bind the same number.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        List<String> received = new CopyOnWriteArrayList<>();
        UDPRegisterBean first = new UDPRegisterBean("first", "127.0.0.1", port, 1, recorder("first", received));
        UDPRegisterBean second = new UDPRegisterBean("second", "127.0.0.1", port, 1, recorder("second", received));
        UDPService service = UDPService.getInstance();
        assertTrue(service.register(first));
        // The second registration on the same port also succeeds, so both modules share one
        // socket.
        assertTrue(service.register(second));

        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(5000);
            // A single datagram must reach both handlers, and each records its name with the first
            // byte, 42.
            peer.send(new DatagramPacket(new byte[]{42}, 1, InetAddress.getLoopbackAddress(), port));
            TestDevice.waitFor("both modules", 5000, () -> received.size() == 2);
            assertTrue(received.containsAll(List.of("first:42", "second:42")));

            UDPDataBean data = new UDPDataBean();
            data.setDestIp("127.0.0.1");
            data.setDestPort(peer.getLocalPort());
            // srcPort selects the shared socket to send from, and the peer confirms this through
            // the packet's source port.
            data.setSrcPort(port);
            data.setBuff(new byte[]{7, 8, 9});
            // A len of 2 on a 3-byte buffer sends only the first two bytes, so the peer receives a
            // 2-byte datagram.
            data.setLen(2);
            assertTrue(service.sendData(data));
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            peer.receive(packet);
            assertEquals(2, packet.getLength());
            assertEquals(port, packet.getPort());

            assertTrue(service.unregister(first));
            // A second unregister of the same bean returns false.
            assertFalse(service.unregister(first));
            received.clear();
            peer.send(new DatagramPacket(new byte[]{43}, 1, InetAddress.getLoopbackAddress(), port));
            // After the first module leaves, the next datagram reaches only the second, so the
            // list must be exactly one entry.
            TestDevice.waitFor("the module left", 5000, () -> received.equals(List.of("second:43")));
        }
        assertTrue(service.unregister(second));
        // The receive thread still blocked in the kernel holds the port until it wakes.
        TestDevice.waitFor("the port released", 5000, () -> {
            // Binding succeeds only after the service has closed its socket on this port; until
            // then the constructor throws and the poll tries again.
            try (DatagramSocket again = new DatagramSocket(port)) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
    }

    @Test
    public void bytesCompareIsFalseForANullArray() {
        byte[] frame = {0, 1, 2, 3, 4};
        // Compares 2 bytes of the first array from offset 0 with frame from offset 2: {2,3}
        // matches frame[2..3], while {2,4} differs at the second byte.
        assertTrue(ChangNumUtils.bytesCompare(new byte[]{2, 3}, 0, frame, 2, 2));
        assertFalse(ChangNumUtils.bytesCompare(new byte[]{2, 4}, 0, frame, 2, 2));
        // A null array on either side gives false, not an exception.
        assertFalse(ChangNumUtils.bytesCompare(null, 0, frame, 0, 2));
        assertFalse(ChangNumUtils.bytesCompare(frame, 0, null, 0, 2));
    }

    @Test
    public void addressesAndMasksAreParsedOnlyInDottedForm() {
        assertNotNull(IPUtil.getIPv4Address("192.168.1.254"));
        // 256 does not fit in an octet, three octets are too few, a host name is not accepted, and
        // null gives null.
        assertNull(IPUtil.getIPv4Address("192.168.1.256"));
        assertNull(IPUtil.getIPv4Address("192.168.1"));
        assertNull(IPUtil.getIPv4Address("localhost"));
        assertNull(IPUtil.getIPv4Address(null));
        assertEquals(24, IPUtil.maskStr2InetMask("255.255.255.0"));
        assertEquals(20, IPUtil.maskStr2InetMask("255.255.240.0"));
        assertEquals(32, IPUtil.maskStr2InetMask("255.255.255.255"));
        assertEquals(0, IPUtil.maskStr2InetMask("255.0.255.0"));
        assertEquals(0, IPUtil.maskStr2InetMask("255.255.255"));
    }

    @Test
    public void timeTextIsLocalTimeAndABadOneIsNull() {
        // The text is read in the system default zone, so the expected millis are built the same
        // way.
        assertEquals(LocalDateTime.of(2031, 5, 6, 7, 8, 9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                (long) TimeUtil.timeStrToMillis("2031-05-06 07:08:09"));
        // An out-of-range month and free text both give null, not an exception.
        assertNull(TimeUtil.timeStrToMillis("2031-13-06 07:08:09"));
        assertNull(TimeUtil.timeStrToMillis("yesterday"));
    }

    /**
     * Each module's handler runs on the main looper and records its name with the first byte of
     * the DatagramPacket carried in msg.obj.
     */
    private static Handler recorder(String name, List<String> received) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(name + ":" + ((DatagramPacket) msg.obj).getData()[0]);
            }
        };
    }
}
