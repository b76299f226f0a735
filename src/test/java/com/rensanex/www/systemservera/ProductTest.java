/*
 * Plays the production-test tester over loopback UDP. Each Tester owns a socket and a 4-byte cid;
 * Tester.send builds frames for the module's port, and receiveOrNull returns the next reply with a
 * given command, skipping handshakes. setUp starts the app and waits for the module's UDP service.
 * tearDown disconnects, then waits for a discovery reply so that the next test starts unconnected.
 * Replies usually carry the request command plus one, with either a status byte at index 7 (1
 * success, 0 failure) or NUL-ended GBK text starting there. Most commands follow connect, but the
 * batch test never connects.
 */
package com.rensanex.www.systemservera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rensanex.www.systemservera.config.DeviceConfigHelper;
import com.rensanex.www.systemservera.product.CustomCmd;
import com.rensanex.www.systemservera.product.ProductManage;
import com.rensanex.www.systemservera.product.ProductProtocol;
import com.rensanex.www.systemservera.super_server.SuperServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The production-test protocol as a tester on this machine sees it: frames to 127.0.0.1:20000.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    /**
     * The tester's id, which the connect reply echoes in bytes 0-3.
     */
    private static final byte[] CID = {1, 2, 3, 4};
    /**
     * Reply text is decoded as GBK, which matters for non-ASCII text such as the default device
     * name.
     */
    private static final Charset GBK = Charset.forName("GBK");
    private Tester tester;

    @Before
    public void setUp() throws IOException {
        TestDevice.startApp();
        // The module answers frames only once its UDP service field is set, so setUp waits for
        // that.
        TestDevice.waitFor("the production-test module", 10000, () -> ProductProtocol.udpService != null);
        tester = new Tester(CID);
    }

    /**
     * The module's looper is cleared when a test ends: a later frame's reply shows that it took
     * the disconnect first.
     */
    @After
    public void tearDown() throws IOException {
        // This is sent even when the test never connected. Its 0x01 reply is not awaited, because
        // receive filters by command and skips it while waiting for 0x14.
        tester.send(0x00, concat(new byte[]{0}, ascii("H-GVS")));
        tester.send(0x13, ascii("ALL"));
        tester.receive(0x14);
        // Closing frees this tester's port; setUp builds a new Tester for each test.
        tester.socket.close();
    }

    @Test
    public void discoveryAnswersTheSecurityCodesWithTheDeviceInfo() throws IOException {
        tester.send(0x13, ascii("ALL"));
        // Before any name is written, discovery with ALL answers with the default name.
        assertEquals("android设备", text(tester.receive(0x14)));

        connect(tester);
        // 0x9a writes the name that discovery then returns; the 0x9b reply carries status 1 at
        // index 7.
        tester.send(0x9a, ascii("room 101"));
        assertEquals(1, tester.receive(0x9b)[7]);
        tester.send(0x13, ascii("H-GVS"));
        assertEquals("room 101", text(tester.receive(0x14)));

        tester.send(0x13, ascii("WRONG"));
        // An unknown security code gets no reply, so the 1.5 s wait ends with null.
        assertNull(tester.receiveOrNull(0x14, 1500));
    }

    @Test
    public void connectHandshakeAndDisconnect() throws IOException {
        tester.send(0x00, concat(new byte[]{0x01}, ascii("WRONG")));
        // A wrong code on connect is ignored, not refused with a reply.
        assertNull(tester.receiveOrNull(0x01, 1000));
        connect(tester);
        // Once connected, the module sends handshake frames with command 0x10 on its own.
        assertEquals(0x10, tester.receive(0x10)[4]);

        Tester other = new Tester(new byte[]{9, 9, 9, 9});
        other.send(0x00, concat(new byte[]{0x01}, ascii("H-GVS")));
        // A second cid is ignored while the first tester holds the connection; after disconnect it
        // can connect.
        assertNull(other.receiveOrNull(0x01, 1000));

        disconnect(tester);
        connect(other);
        disconnect(other);
        other.socket.close();
    }

    @Test
    public void answeredHandshakesKeepTheConnectionAndFiveMissedDropIt() throws IOException {
        connect(tester);
        int hands = 0;
        // Each handshake is awaited for up to 3 s, and the loop ends at the first 3 s gap. Only
        // the first two are answered, so the expected 6 is 2 answered plus 4 that went unanswered
        // before the module stopped.
        while (tester.receiveOrNull(0x10, 3000) != null) {
            if (++hands <= 2) {
                tester.send(0x10, new byte[0]);
            }
        }
        assertEquals(2 + 4, hands);
        // A new cid can connect, which shows that the first connection was dropped.
        Tester other = new Tester(new byte[]{7, 7, 7, 7});
        connect(other);
        disconnect(other);
        other.socket.close();
    }

    @Test
    public void identityFieldsAreWrittenThenReadBack() throws IOException {
        connect(tester);
        // Each pair is a write command and a read command; the value goes out NUL-ended and comes
        // back as reply text.
        writeThenRead(0x88, 0x8a, "DEV-0001");
        writeThenRead(0x8c, 0x8e, "secret-key");
        writeThenRead(0x90, 0x92, "tenant-9");
        writeThenRead(0x20, 0x22, "SN-20261217");

        byte[] mac = {0x02, 0x1a, 0x2b, 0x3c, 0x4d, (byte) 0xef};
        // The MAC is sent as six raw bytes, not text, and the read reply carries them at indexes 7
        // to 12.
        tester.send(0x04, mac);
        assertEquals(1, tester.receive(0x05)[7]);
        tester.send(0x06, new byte[0]);
        assertArrayEquals(mac, Arrays.copyOfRange(tester.receive(0x07), 7, 13));
        // The property stores the MAC as upper-case hex pairs joined by colons.
        assertEquals("02:1A:2B:3C:4D:EF", SuperServer.getInstance().getSystemProperty(DeviceConfigHelper.SYSTEM_MAC));

        tester.send(0x9a, ascii("floor 3"));
        assertEquals(1, tester.receive(0x9b)[7]);
        tester.send(0x98, new byte[0]);
        assertEquals("floor 3", text(tester.receive(0x99)));
    }

    @Test
    public void unsetFieldsReadAsNullAndAnEmptyWriteClears() throws IOException {
        // Emptying these properties gives the unset state, whatever earlier tests wrote.
        SuperServer.getInstance().setSystemProperty(DeviceConfigHelper.SYSTEM_TENANT_ID, "");
        SuperServer.getInstance().setSystemProperty(DeviceConfigHelper.SYSTEM_MAC, "");
        connect(tester);
        tester.send(0x92, new byte[0]);
        // An unset text field reads back as the literal text null.
        assertEquals("null", text(tester.receive(0x93)));
        tester.send(0x06, new byte[0]);
        // An unset MAC reads as six 0xFF bytes.
        assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1}, Arrays.copyOfRange(tester.receive(0x07), 7, 13));
        tester.send(0x98, new byte[0]);
        assertEquals("null", text(tester.receive(0x99)));
        tester.send(0x1c, new byte[0]);
        // In this unset state, 0x1c answers with status 0.
        assertEquals(0, tester.receive(0x1d)[7]);

        writeThenRead(0x20, 0x22, "SN-1");
        // A lone NUL is an empty value: the write reports success, and the field then reads as
        // unset.
        tester.send(0x20, new byte[]{0});
        assertEquals(1, tester.receive(0x21)[7]);
        tester.send(0x22, new byte[0]);
        assertEquals("null", text(tester.receive(0x23)));
    }

    @Test
    public void activationIsStoredSplitAndReadWhole() throws IOException {
        connect(tester);
        // The 9-character code is stored as its first 4 characters in one property and its
        // remaining 5 in a second.
        tester.send(0x94, ascii("ACT-12345"));
        assertEquals(1, tester.receive(0x95)[7]);
        assertEquals("ACT-", SuperServer.getInstance().getSystemProperty(DeviceConfigHelper.SYSTEM_ACTIVE_CODE));
        assertEquals("12345", SuperServer.getInstance().getSystemProperty(DeviceConfigHelper.SYSTEM_ACTIVE_CODE2));
        tester.send(0x9c, new byte[0]);
        byte[] reply = tester.receive(0x9d);
        assertEquals(1, reply[7]);
        // The 0x9d reply puts the status at index 7 and the joined code from index 8 to the frame
        // length, with no trailing NUL counted.
        assertEquals("ACT-12345", new String(reply, 8, length(reply) - 8, StandardCharsets.US_ASCII));

        // An empty write clears the code, after which the read reports status 0.
        tester.send(0x94, new byte[0]);
        tester.receive(0x95);
        tester.send(0x9c, new byte[0]);
        assertEquals(0, tester.receive(0x9d)[7]);
    }

    @Test
    public void versionsAreTheMainAppsAndTheHardwares() throws IOException {
        TestDevice.installApp("com.example.mainapp", "com.rensanex.main.p2");
        connect(tester);
        // The hardware version is sent NUL-ended and becomes the second part of the 0x09 reply.
        tester.send(0x02, ascii("HW-1.2\0"));
        assertEquals(1, tester.receive(0x03)[7]);
        tester.send(0x08, new byte[0]);
        byte[] versions = tester.receive(0x09);
        // The reply text joins two versions with a semicolon; the second is the hardware version
        // just written.
        assertEquals("3.4.5;HW-1.2", text(versions));
        // The length field in the header covers the whole datagram.
        assertEquals(versions.length, length(versions));
        // An empty hardware version is refused with status 0.
        tester.send(0x02, ascii("\0"));
        assertEquals(0, tester.receive(0x03)[7]);
    }

    @Test
    public void customCommandsAreListedAndRun() throws IOException {
        List<String> handled = new CopyOnWriteArrayList<>();
        // The third argument is what the handler returns: 0 for lamp and 1 for fail.
        register("lamp", handled, 0);
        register("fail", handled, 1);
        connect(tester);

        tester.send(0x15, new byte[0]);
        byte[] list = tester.receive(0x16);
        assertEquals(1, list[7]);
        // After the status byte comes GBK text of names joined by semicolons; length - 9 drops the
        // 7-byte header, the status byte and the trailing NUL.
        assertTrue(Arrays.asList(new String(list, 8, length(list) - 9, GBK).split(";")).containsAll(List.of("lamp", "fail")));

        tester.send(0x17, ascii("lamp:on\0"));
        byte[] ok = tester.receive(0x18);
        assertEquals(1, ok[7]);
        // The reply echoes the command text. The handler stored the whole text as data, so argv
        // did not equal the name on this path.
        assertEquals("lamp:on", new String(ok, 8, length(ok) - 9, GBK));
        assertTrue(handled.contains("lamp:on"));
        tester.send(0x17, ascii("fail\0"));
        // A nonzero handler result and an unknown name both give status 0.
        assertEquals(0, tester.receive(0x18)[7]);
        tester.send(0x17, ascii("unknown\0"));
        assertEquals(0, tester.receive(0x18)[7]);
    }

    @Test
    public void batchCommandsNeedTheBatchCodeFirst() throws IOException {
        List<String> handled = new CopyOnWriteArrayList<>();
        register("scene", handled, 0);
        register("led", handled, 0);
        byte[] code = {8, 7, 6, 5, 4, 3, 2, 1};
        // The payload is the 8-byte batch code followed by comma-separated entries, each
        // name;data. The commas inside the JSON value do not split it.
        byte[] batch = concat(code, ascii("scene;{\"a\":1,\"b\":[2,3]},led;blink\0"));
        // With no earlier 0x80 carrying this code and the right security text, the batch is
        // ignored.
        tester.send(0x86, batch);
        sleep(1000);
        assertTrue(handled.isEmpty());

        // The code together with ALL does not enable the batch.
        tester.send(0x80, concat(code, ascii("ALL")));
        tester.send(0x86, batch);
        sleep(1000);
        assertTrue(handled.isEmpty());

        // The batch runs only after 0x80 with the code and H-GVS; no connect is needed.
        tester.send(0x80, concat(code, ascii("H-GVS")));
        tester.send(0x86, batch);
        TestDevice.waitFor("the batch commands", 5000, () -> handled.size() == 2);
        // Here argv equals the command name, so each entry is recorded as name|data, in the order
        // given.
        assertEquals(List.of("scene|{\"a\":1,\"b\":[2,3]}", "led|blink"), handled);
    }

    @Test
    public void rebootAndFactoryResetReachTheRootShell() throws IOException {
        // Clearing the root-shell log means the later contains checks see only this test's
        // commands.
        TestDevice.clearSuLog();
        connect(tester);
        tester.send(0x0c, new byte[0]);
        assertEquals(1, tester.receive(0x0d)[7]);
        tester.send(0x0a, new byte[0]);
        assertEquals(1, tester.receive(0x0b)[7]);
        // Both commands must reach the root shell: a plain reboot and the master-clear broadcast.
        TestDevice.waitFor("reboot and reset", 5000, () -> TestDevice.suLog().contains("reboot\n")
                && TestDevice.suLog().contains("am broadcast -a android.intent.action.MASTER_CLEAR\n"));
    }

    @Test
    public void apkIsDownloadedAndInstalledOrUninstalled() throws IOException {
        HttpServer server = fileServer();
        try {
            TestDevice.clearSuLog();
            connect(tester);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/app.apk";
            // Payload byte 0 selects the action: 0 installs from the URL that follows, and 1
            // uninstalls the named package.
            tester.send(0x96, concat(new byte[]{0}, ascii(url)));
            assertEquals(ProductProtocol.INSTALL_STATE.STA_DOWNLOADING.ordinal(), tester.receive(0x97)[7]);
            // 0x97 frames carry an INSTALL_STATE ordinal at index 7. Further downloading frames
            // may come first, so skipUntil reads past them.
            byte[] installing = skipUntil(0x97, ProductProtocol.INSTALL_STATE.STA_INSTALLING.ordinal());
            // The installing frame holds the local path from index 9 up to the frame length, minus
            // the trailing NUL.
            String path = new String(installing, 9, length(installing) - 10, GBK);
            assertTrue(path.endsWith("app.apk"));
            assertEquals(ProductProtocol.INSTALL_STATE.STA_INSTALL_SUCCESS.ordinal(), tester.receive(0x97)[7]);
            // The install runs through the root shell as pm install with the quoted downloaded
            // path.
            assertTrue(TestDevice.suLog().contains("pm install -r -d '" + path + "'\n"));

            tester.send(0x96, concat(new byte[]{0}, ascii("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk")));
            // A 404 from the server goes straight to INSTALL_FAIL.
            assertEquals(ProductProtocol.INSTALL_STATE.STA_INSTALL_FAIL.ordinal(), tester.receive(0x97)[7]);

            tester.send(0x96, concat(new byte[]{1}, ascii("com.example.old")));
            assertEquals(ProductProtocol.INSTALL_STATE.STA_UNINSTALLING.ordinal(), tester.receive(0x97)[7]);
            assertEquals(ProductProtocol.INSTALL_STATE.STA_INSTALL_SUCCESS.ordinal(), tester.receive(0x97)[7]);
            assertTrue(TestDevice.suLog().contains("pm uninstall 'com.example.old'\n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileIsDownloadedWithProgressOrFails() throws Exception {
        HttpServer server = fileServer();
        try {
            connect(tester);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The request is NUL-ended JSON; every 0x9f reply is NUL-ended JSON with state,
            // process and message fields.
            tester.send(0x9e, ascii("{\"fileType\":1,\"url\":\"" + base + "/files/data.bin\"}\0"));
            JSONObject progress = json(tester.receive(0x9f));
            assertEquals(ProductProtocol.DOWNLOAD_STATE.STA_DOWNLOADING.ordinal(), progress.getInt("state"));
            JSONObject done = progress;
            // Progress frames are read until the state leaves DOWNLOADING.
            while (done.getInt("state") == ProductProtocol.DOWNLOAD_STATE.STA_DOWNLOADING.ordinal()) {
                done = json(tester.receive(0x9f));
            }
            assertEquals(ProductProtocol.DOWNLOAD_STATE.STA_DOWNLOAD_SUCCESS.ordinal(), done.getInt("state"));
            assertEquals(100, done.getInt("process"));
            // message holds the saved file's path, and its size must match the server's 64 KiB
            // body.
            assertEquals(64 * 1024, new java.io.File(done.getString("message")).length());

            tester.send(0x9e, ascii("{\"fileType\":1,\"url\":\"" + base + "/nothing.bin\"}\0"));
            // A missing file ends in DOWNLOAD_FAIL as the first reply.
            assertEquals(ProductProtocol.DOWNLOAD_STATE.STA_DOWNLOAD_FAIL.ordinal(), json(tester.receive(0x9f)).getInt("state"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Write replies use writeCmd + 1 and read replies use readCmd + 1; for example, 0x88 is
     * answered with 0x89.
     */
    private void writeThenRead(int writeCmd, int readCmd, String value) throws IOException {
        tester.send(writeCmd, ascii(value + "\0"));
        assertEquals(1, tester.receive(writeCmd + 1)[7]);
        tester.send(readCmd, new byte[0]);
        assertEquals(value, text(tester.receive(readCmd + 1)));
    }

    /**
     * Payload 0x01 plus the security code asks to connect. Success is status 1 with the tester's
     * cid echoed in bytes 0-3.
     */
    private static void connect(Tester tester) throws IOException {
        tester.send(0x00, concat(new byte[]{0x01}, ascii("H-GVS")));
        byte[] reply = tester.receive(0x01);
        assertEquals(1, reply[7]);
        assertArrayEquals(tester.cid, Arrays.copyOf(reply, 4));
    }

    /**
     * Payload 0x00 plus the code disconnects, and the module answers 0x01 with status 0.
     */
    private static void disconnect(Tester tester) throws IOException {
        tester.send(0x00, concat(new byte[]{0x00}, ascii("H-GVS")));
        assertEquals(0, tester.receive(0x01)[7]);
    }

    /**
     * The handler records name|data when argv equals the name, otherwise data alone, and returns
     * result. Any earlier registration of the name is removed on the ProductManage singleton
     * first, and the new registration must return true.
     */
    private static void register(String name, List<String> handled, int result) {
        CustomCmd customCmd = new CustomCmd();
        customCmd.setCmd(name);
        customCmd.setHandler((argv, data) -> {
            handled.add(argv.equals(name) ? name + "|" + data : data);
            return result;
        });
        ProductManage.getInstance().removeCustomCmd(name);
        assertTrue(ProductManage.getInstance().registerCustomCmd(customCmd));
    }

    /**
     * Reads 0x97 frames until the status byte equals state. Each read may wait up to 10 s and
     * fails the test if nothing arrives.
     */
    private byte[] skipUntil(int cmd, int state) throws IOException {
        byte[] reply;
        do {
            reply = tester.receive(cmd);
        } while (reply[7] != state);
        return reply;
    }

    /**
     * Serves 64 KiB under /files/, 404 elsewhere.
     */
    private static HttpServer fileServer() throws IOException {
        // Port 0 on loopback makes the OS pick a free port, which the tests read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[64 * 1024];
            boolean found = exchange.getRequestURI().getPath().startsWith("/files/");
            // A found body is 64 KiB of zeros; otherwise -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Little-endian: frame[5] = 0x0a and frame[6] = 0x00 give 10. The masks stop sign extension
     * for bytes above 0x7f.
     */
    private static int length(byte[] frame) {
        return (frame[5] & 0xff) | (frame[6] & 0xff) << 8;
    }

    /**
     * The NUL-ended text after the header.
     */
    private static String text(byte[] frame) {
        int end = 7;
        // Scans from index 7 to the first NUL; for example, room 101 followed by 0 gives 8 bytes
        // decoded as GBK.
        while (frame[end] != 0) {
            end++;
        }
        return new String(frame, 7, end - 7, GBK);
    }

    private static JSONObject json(byte[] frame) throws Exception {
        return new JSONObject(text(frame));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps the interruption visible to the test runner.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A tester's socket: frames are cid, cmd, a little-endian length of the whole frame, payload.
     */
    private static class Tester {
        final byte[] cid;
        final DatagramSocket socket;

        Tester(byte[] cid) throws IOException {
            this.cid = cid;
            // Binding to loopback on a free port gives each tester its own source address, which
            // the module replies to.
            this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        }

        void send(int cmd, byte[] payload) throws IOException {
            byte[] frame = new byte[7 + payload.length];
            System.arraycopy(cid, 0, frame, 0, 4);
            frame[4] = (byte) cmd;
            // The length counts the 7-byte header: an ALL payload makes 10, stored as 0x0a, 0x00.
            frame[5] = (byte) frame.length;
            frame[6] = (byte) (frame.length >> 8);
            System.arraycopy(payload, 0, frame, 7, payload.length);
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), ProductProtocol.PRODUCT_CMD_PORT));
        }

        byte[] receive(int cmd) throws IOException {
            byte[] frame = receiveOrNull(cmd, 10000);
            if (frame == null) {
                throw new AssertionError(String.format("no reply 0x%02x", cmd));
            }
            return frame;
        }

        /**
         * The next frame with this command, others (handshakes) skipped; null after timeout.
         */
        byte[] receiveOrNull(int cmd, int timeoutMillis) throws IOException {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (true) {
                // The remaining time is recomputed on each pass, so skipped frames do not extend
                // the deadline.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                socket.setSoTimeout((int) left);
                // The buffer holds 1500 bytes; a longer datagram is cut to that size.
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    return null;
                }
                // Commands above 0x7f arrive as negative bytes, so cmd is cast to byte before
                // comparing.
                if (packet.getData()[4] == (byte) cmd) {
                    // The copy is cut to the datagram's length, so the array length equals the
                    // frame length.
                    return Arrays.copyOf(packet.getData(), packet.getLength());
                }
            }
        }
    }
}
