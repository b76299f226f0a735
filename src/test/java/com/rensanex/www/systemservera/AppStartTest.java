/*
 * Robolectric tests of process start-up: the indexed event bus and wake lock, then the one-pixel
 * launcher with its services, broadcasts and production-test module, then the device config. The
 * config tests check that DeviceConfigHelper syncs /data/device.xml and SuperServer's system
 * properties in either direction, depending on whether the file exists. DeviceConfigParser's save,
 * serialize and parse are also checked on their own. Because the helper is a process-wide
 * singleton, its static field is cleared by reflection so that each config test can rerun the
 * start-up sync against a prepared file or prepared properties.
 */
package com.rensanex.www.systemservera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.rensanex.eventbus.MyEventBusIndex;
import com.rensanex.www.systemservera.config.DeviceConfigBean;
import com.rensanex.www.systemservera.config.DeviceConfigHelper;
import com.rensanex.www.systemservera.config.DeviceConfigParser;
import com.rensanex.www.systemservera.event.AssistiveTouchEvent;
import com.rensanex.www.systemservera.product.ProductProtocol;
import com.rensanex.www.systemservera.proxy.A23ServiceProxy;
import com.rensanex.www.systemservera.super_server.SuperServer;
import com.rensanex.www.systemservera.view.AssistiveTouch;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The file that the config tests either write or delete before rerunning the sync.
     */
    private static final String DEVICE_XML = "/data/device.xml";

    @Test
    public void applicationStartsTheIndexedBusAndHoldsTheWakeLock() {
        // The generated index must already list AssistiveTouch's subscriber methods before start,
        // so the check below tests the registration made during start and not a fallback.
        assertNotNull(new MyEventBusIndex().getSubscriberInfo(AssistiveTouch.class));
        TestDevice.startApp();
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(AssistiveTouchEvent.class));
        // The latest wake lock recorded by Robolectric must still be held once start-up returns.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void launcherStartsAsOnePixelWithItsServicesAndTheProductModule() {
        // Cleared first so that the wait below can only match commands issued by this start.
        TestDevice.clearSuLog();
        // persist.mac is set before start; the test expects the launcher to pass it to eth0
        // through a root shell command, which is recorded in the su log.
        SuperServer.getInstance().setSystemProperty(DeviceConfigHelper.SYSTEM_MAC, "02:11:22:33:44:55");
        OnePiexlActivity activity = TestDevice.startApp();

        // The launcher's window must be exactly one pixel wide and high.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(1, params.width);
        assertEquals(1, params.height);
        assertNotNull(TestDevice.service(A23ServiceProxy.class));
        assertNotNull(TestDevice.service(AssistiveTouch.class));
        // Start-up must both send the systemService broadcast and register a receiver for the
        // input-monitor action.
        assertTrue(shadowOf(TestDevice.app()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.rensanex.www.systemservera.systemService".equals(intent.getAction())));
        assertTrue(shadowOf(TestDevice.app()).hasReceiverForIntent(new Intent("custom.intent.systemserver.inputmonitor")));
        // Applying the MAC and creating the production-test module happen asynchronously, so both
        // are polled with a 10 s limit instead of being asserted at once.
        TestDevice.waitFor("the MAC from persist.mac", 10000,
                () -> TestDevice.suLog().contains("ifconfig eth0 hw ether 02:11:22:33:44:55\n"));
        TestDevice.waitFor("the production-test module", 10000, () -> ProductProtocol.udpService != null);
    }

    @Test
    public void deviceXmlAtStartRestoresTheProperties() throws Exception {
        DeviceConfigBean bean = new DeviceConfigBean();
        bean.setDeviceId("dev-7");
        bean.setTenantId("tenant-7");
        bean.setActiveCode("ABCDE");
        // The file is written before the sync runs, so the start-up path reads it instead of
        // writing it.
        DeviceConfigParser.save(bean, DEVICE_XML);

        startDeviceConfig();

        SuperServer superServer = SuperServer.getInstance();
        assertEquals("dev-7", superServer.getSystemProperty(DeviceConfigHelper.SYSTEM_DEVICEID));
        assertEquals("tenant-7", superServer.getSystemProperty(DeviceConfigHelper.SYSTEM_TENANT_ID));
        // A field the bean leaves unset comes back as an empty property, not null.
        assertEquals("", superServer.getSystemProperty(DeviceConfigHelper.SYSTEM_SERIAL_NUMBER));
        // The five-character active code is split across two properties: "ABCDE" gives "AB" in the
        // first and "CDE" in the second.
        assertEquals("AB", superServer.getSystemProperty(DeviceConfigHelper.SYSTEM_ACTIVE_CODE));
        assertEquals("CDE", superServer.getSystemProperty(DeviceConfigHelper.SYSTEM_ACTIVE_CODE2));
    }

    @Test
    public void withoutDeviceXmlThePropertiesWriteIt() throws Exception {
        // With no file, the sync runs the other way and builds device.xml from the properties.
        new File(DEVICE_XML).delete();
        SuperServer superServer = SuperServer.getInstance();
        superServer.setSystemProperty(DeviceConfigHelper.SYSTEM_SERIAL_NUMBER, "SN-42");
        superServer.setSystemProperty(DeviceConfigHelper.SYSTEM_ACTIVE_CODE, "XY");
        superServer.setSystemProperty(DeviceConfigHelper.SYSTEM_ACTIVE_CODE2, "ZW1");

        startDeviceConfig();

        DeviceConfigBean saved = DeviceConfigParser.parse(new FileInputStream(DEVICE_XML));
        assertEquals("SN-42", saved.getSerialNumBer());
        // The two active-code properties are joined again: "XY" plus "ZW1" gives "XYZW1".
        assertEquals("XYZW1", saved.getActiveCode());
    }

    @Test
    public void parserReadsBackWhatItWritesAndNeedsTheRootElement() throws Exception {
        DeviceConfigBean bean = new DeviceConfigBean();
        bean.setMac("02:00:00:00:00:01");
        bean.setHardwardVersion("HW-3");
        DeviceConfigBean read = DeviceConfigParser.parse(
                new ByteArrayInputStream(DeviceConfigParser.serialize(bean).getBytes(StandardCharsets.UTF_8)));
        assertEquals("02:00:00:00:00:01", read.getMac());
        assertEquals("HW-3", read.getHardwardVersion());
        // A field that was never set stays null after a serialize and parse round trip.
        assertNull(read.getDeviceId());

        // A well-formed document whose root element is not the expected one parses to null, not to
        // an empty bean.
        assertNull(DeviceConfigParser.parse(new ByteArrayInputStream(
                "<?xml version='1.0'?><Other><name>x</name></Other>".getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Runs the device-config start that MyApplication runs once a process.
     */
    private static void startDeviceConfig() {
        // Nulling the cached instance makes the next getInstance build a new helper, which repeats
        // its start-up work.
        TestDevice.setStatic(DeviceConfigHelper.class, "deviceConfigHelper", null);
        DeviceConfigHelper.getInstance();
    }
}
