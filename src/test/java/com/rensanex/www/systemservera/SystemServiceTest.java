/*
 * Calls the system service as a client app would, through the stub interface over a bound binder.
 * Each test then checks what the call left behind: Settings values, root-shell commands in the su
 * log, system properties, the device XML, and configurations passed to a recording ethernet
 * service or to the shadowed activity manager. setUp starts the app, installs the ethernet proxy
 * before binding, and clears the su log, so each test sees only its own effects. Asynchronous
 * calls are settled with TestDevice.idle or waitFor before asserting.
 */
package com.rensanex.www.systemservera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.net.EthernetManager;
import android.net.IEthernetManager;
import android.net.IpConfiguration;
import android.net.StaticIpConfiguration;
import android.provider.Settings;

import com.rensanex.www.systemservera.config.DeviceConfigBean;
import com.rensanex.www.systemservera.config.DeviceConfigHelper;
import com.rensanex.www.systemservera.config.DeviceConfigParser;
import com.rensanex.www.systemservera.proxy.A23ServiceProxy;
import com.rensanex.www.systemservera.super_server.SuperServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystem;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * ISystemServerInterface as another app calls it: bound, through Parcels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemServiceTest.ShadowHostActivityManager.class)
public class SystemServiceTest {
    /**
     * Filled by the ethernet proxy with each eth0 configuration; several tests expect exactly one
     * entry.
     */
    private final List<IpConfiguration> ethernetConfigs = new CopyOnWriteArrayList<>();
    private ISystemServerInterface service;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        TestDevice.startApp();
        // the host's ethernet service, which Robolectric lacks
        IEthernetManager ethernet = (IEthernetManager) Proxy.newProxyInstance(IEthernetManager.class.getClassLoader(),
                new Class<?>[]{IEthernetManager.class}, (proxy, method, args) -> {
                    // Only setConfiguration for eth0 is recorded; every method returns null.
                    if (method.getName().equals("setConfiguration") && "eth0".equals(args[0])) {
                        ethernetConfigs.add((IpConfiguration) args[1]);
                    }
                    return null;
                });
        // Registered as the app's ethernet service, so the service reaches the proxy through
        // EthernetManager.
        shadowOf(TestDevice.app()).setSystemService(Context.ETHERNET_SERVICE, new EthernetManager(TestDevice.app(), ethernet));
        service = ISystemServerInterface.Stub.asInterface(TestDevice.bindRemote(A23ServiceProxy.class));
        resolver = TestDevice.app().getContentResolver();
        TestDevice.clearSuLog();
    }

    @Test
    public void systemTimeStopsAutomaticTimeAndSetsTheClock() throws Exception {
        // Both automatic settings start at 1, so their switch to 0 is observable.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 1);
        assertTrue(service.setSystemTime("2030-01-02 03:04:05"));
        assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME));
        assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME_ZONE));
        long expected = LocalDateTime.of(2030, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The shadowed clock must lie within 1 s of the requested local time.
        assertTrue(Math.abs(ShadowSystem.currentTimeMillis() - expected) < 1000);

        service.openAutomaticTime();
        // After reopening, only AUTO_TIME is checked.
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME));
    }

    @Test
    public void gpioIsDrivenThroughSysfsAsRoot() throws Exception {
        assertTrue(service.setSystemGPIO(new GPIODataBean(17, 1, 1)));
        // Only the sysfs lines are kept, in order: export, set direction out, write value 1,
        // unexport.
        List<String> gpio = TestDevice.suLog().lines().filter(line -> line.contains("/sys/class/gpio")).collect(Collectors.toList());
        assertEquals(List.of("echo 17 > /sys/class/gpio/export", "echo out > /sys/class/gpio/gpio17/direction",
                "echo 1 > /sys/class/gpio/gpio17/value", "echo 17 > /sys/class/gpio/unexport"), gpio);
    }

    @Test
    public void staticIpIsValidatedThenGivenToTheEthernetService() throws Exception {
        // Four invalid requests: an octet of 300, a mask with ones after zeros, a gateway that is
        // not an address, and an empty address. None of them may reach the ethernet service.
        service.setSystemIP(new IPBean("192.168.1.300", "255.255.255.0", "192.168.1.1", "8.8.4.4"));
        service.setSystemIP(new IPBean("192.168.1.50", "255.0.255.0", "192.168.1.1", "8.8.4.4"));
        service.setSystemIP(new IPBean("192.168.1.50", "255.255.255.0", "gateway", "8.8.4.4"));
        service.setSystemIP2(new IPBean2("", "255.255.255.0", "8.8.4.4", "8.8.8.8", "", "192.168.1.1"));
        // idle runs queued work, so a late configuration would be recorded before the check.
        TestDevice.idle();
        assertTrue(ethernetConfigs.isEmpty());

        service.setSystemIP(new IPBean("192.168.1.50", "255.255.255.0", "192.168.1.1", "bad"));
        TestDevice.idle();
        StaticIpConfiguration config = onlyStaticConfig();
        assertEquals("192.168.1.50/24", config.getIpAddress().toString());
        assertEquals("192.168.1.1", config.getGateway().getHostAddress());
        assertEquals("114.114.114.114", config.getDnsServers().get(0).getHostAddress());

        ethernetConfigs.clear();
        service.setSystemIP2(new IPBean2("10.1.2.3", "255.255.0.0", "1.1.1.1", "", "", "10.1.0.1"));
        TestDevice.idle();
        config = onlyStaticConfig();
        assertEquals("10.1.2.3/16", config.getIpAddress().toString());
        assertEquals("1.1.1.1", config.getDnsServers().get(0).getHostAddress());
        assertEquals("8.8.8.8", config.getDnsServers().get(1).getHostAddress());
    }

    @Test
    public void staticIp3AlsoSetsTheInterfaceAndMacAsRoot() throws Exception {
        service.setSystemIP3(new IPBean2("10.0.5.9", "255.255.255.0", "10.0.5.2", "10.0.5.3", "02:AA:BB:CC:DD:EE", "10.0.5.1"));
        // The route command is awaited as the point by which the shell commands have run; the
        // ethernet configuration and the other commands are checked after it.
        TestDevice.waitFor("the route", 10000, () -> TestDevice.suLog().contains("route add default gw 10.0.5.1\n"));
        assertEquals("10.0.5.9/24", onlyStaticConfig().getIpAddress().toString());
        assertTrue(TestDevice.suLog().contains("ifconfig eth0 hw ether 02:AA:BB:CC:DD:EE\n"));
        assertTrue(TestDevice.suLog().contains("ifconfig eth0 10.0.5.9 netmask 255.255.255.0\n"));

        TestDevice.clearSuLog();
        service.setSystemIP3(new IPBean2("10.0.5.9", "255.255.255.0", "10.0.5.2", "10.0.5.3", "not-a-mac", "10.0.5.1"));
        TestDevice.waitFor("the route", 10000, () -> TestDevice.suLog().contains("route add default gw 10.0.5.1\n"));
        // An invalid MAC is left out of the shell commands, while the rest still run up to the
        // route.
        assertFalse(TestDevice.suLog().contains("not-a-mac"));
    }

    @Test
    public void dhcpIsGivenToTheEthernetService() throws Exception {
        service.openDHCP();
        TestDevice.idle();
        assertEquals(1, ethernetConfigs.size());
        // openDHCP records a single DHCP assignment.
        assertEquals(IpConfiguration.IpAssignment.DHCP, ethernetConfigs.get(0).getIpAssignment());
    }

    @Test
    public void touchVoiceIsTurnedOnAndOff() throws Exception {
        // Starting from 0 makes the switch to 1 observable.
        Settings.System.putInt(resolver, Settings.System.SOUND_EFFECTS_ENABLED, 0);
        service.openTouchVoice();
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SOUND_EFFECTS_ENABLED));
        service.closeTouchVoice();
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SOUND_EFFECTS_ENABLED));
    }

    @Test
    public void brightnessManualSetsLevelAndModeAutomaticOnlyTheModeAndIsKept() throws Exception {
        // Mode 0 writes both the level and the mode.
        service.setSystemScreenBrightness(new ScreenBrightnessBean(0, 120));
        assertEquals(120, Settings.System.getInt(resolver, "screen_brightness"));
        assertEquals(0, Settings.System.getInt(resolver, "screen_brightness_mode"));

        service.setSystemScreenBrightness(new ScreenBrightnessBean(1, 30));
        // Mode 1 changes only the mode and leaves the level at 120, while SettingsBean keeps the
        // requested pair, 1 and 30.
        assertEquals(120, Settings.System.getInt(resolver, "screen_brightness"));
        assertEquals(1, Settings.System.getInt(resolver, "screen_brightness_mode"));
        ScreenBrightnessBean kept = SettingsBean.getInstance(TestDevice.app()).getSystemBrightness();
        assertEquals(1, kept.getmMode());
        assertEquals(30, kept.getmBrightness());
    }

    @Test
    public void macAndDeviceConfigGoToPropertyAndDeviceXml() throws Exception {
        service.writeMac("02:00:00:12:34:56");
        service.writeDeviceConfig(DeviceConfigHelper.SYSTEM_DEVICEID, "dev-99");
        service.writeDeviceConfig(DeviceConfigHelper.SYSTEM_ACTIVE_CODE, "123456789");
        // An unknown key is not written, so its property reads as empty.
        service.writeDeviceConfig("persist.unknown", "x");

        SuperServer superServer = SuperServer.getInstance();
        assertEquals("02:00:00:12:34:56", superServer.getSystemProperty(DeviceConfigHelper.SYSTEM_MAC));
        assertEquals("dev-99", superServer.getSystemProperty(DeviceConfigHelper.SYSTEM_DEVICEID));
        // The 9-character activation code is split across two properties, 4 characters and then 5,
        // while device.xml holds all 9.
        assertEquals("1234", superServer.getSystemProperty(DeviceConfigHelper.SYSTEM_ACTIVE_CODE));
        assertEquals("56789", superServer.getSystemProperty(DeviceConfigHelper.SYSTEM_ACTIVE_CODE2));
        assertEquals("", superServer.getSystemProperty("persist.unknown"));
        DeviceConfigBean saved = DeviceConfigParser.parse(new FileInputStream("/data/device.xml"));
        assertEquals("02:00:00:12:34:56", saved.getMac());
        assertEquals("dev-99", saved.getDeviceId());
        assertEquals("123456789", saved.getActiveCode());
    }

    @Test
    public void languageUpdatesTheConfigurationLocale() throws Exception {
        service.updateSystemLanguage(new SystemLanguageBean("_ZH"));
        // _ZH maps to Locale.CHINA and _DE to Locale.GERMAN, as read from the configuration the
        // shadow recorded.
        assertEquals(Locale.CHINA, ShadowHostActivityManager.updated.locale);
        service.updateSystemLanguage(new SystemLanguageBean("_DE"));
        assertEquals(Locale.GERMAN, ShadowHostActivityManager.updated.locale);

        Map<String, Object> language = new HashMap<>();
        language.put("language", Locale.JAPAN);
        // The map's language entry is a Locale object, and it is applied as given.
        service.updateMultipleLanguage(new MultipleLanguageBean(language));
        assertEquals(Locale.JAPAN, ShadowHostActivityManager.updated.locale);
    }

    @Test
    public void startMainAppLaunchesThatPackage() throws Exception {
        TestDevice.installApp("com.example.kiosk", null);
        // The first result is discarded; only the later call must list exactly the launched
        // package.
        TestDevice.startedPackages();
        service.startMainApp("com.example.kiosk");
        assertEquals(List.of("com.example.kiosk"), TestDevice.startedPackages());
    }

    private StaticIpConfiguration onlyStaticConfig() {
        // Requires exactly one recorded configuration, with a STATIC assignment.
        assertEquals(1, ethernetConfigs.size());
        assertEquals(IpConfiguration.IpAssignment.STATIC, ethernetConfigs.get(0).getIpAssignment());
        return ethernetConfigs.get(0).getStaticIpConfiguration();
    }

    /**
     * The host's activity manager, whose configuration Robolectric returns as null.
     */
    @Implements(ActivityManagerNative.class)
    public static class ShadowHostActivityManager {
        /**
         * Holds the last configuration passed to updateConfiguration. It is static, so a value can
         * remain from an earlier test.
         */
        static Configuration updated;

        @Implementation
        protected static IActivityManager getDefault() {
            // Builds a new proxy on each call. getConfiguration returns a fresh Configuration,
            // updateConfiguration records its argument and returns true, and other methods return
            // null.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getConfiguration":
                                return new Configuration();
                            case "updateConfiguration":
                                updated = (Configuration) args[0];
                                return true;
                            default:
                                return null;
                        }
                    });
        }
    }
}
