package com.rensanex.www.systemservera;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Statics outlive a test while each test gets a new Application, whose installDefaultEventBus()
 * throws once a default bus exists: before each application starts, the last test's launcher poll
 * thread (which would make a default bus again) is stopped and the default bus cleared.
 */
public class EventBusResetPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        TestDevice.stopPollThread();
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
