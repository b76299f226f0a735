package com.rensanex.www.systemservera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.rensanex.www.systemservera.view.AssistiveTouch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the device does, and reaches what the tests look at: the stand-in root
 * shell's log, fake installed apps, the services the app started.
 */
public final class TestDevice {
    public static final Path SU_LOG = Paths.get(System.getenv("SU_LOG"));
    private static final Map<String, Service> services = new HashMap<>();
    private static Thread pollThread;

    private TestDevice() {
    }

    /**
     * The manifest's MyApplication is already up; this creates OnePiexlActivity, then creates and
     * starts each service that it started, as the host would. What an earlier test left in the
     * process is cleared first: its launcher poll thread, which runs until the activity is
     * destroyed, and the floating button's windows, which belonged to that test's window manager.
     */
    public static OnePiexlActivity startApp() {
        stopPollThread();
        services.clear();
        setStatic(AssistiveTouch.class, "showFlag", false);
        setStatic(AssistiveTouch.class, "view", null);
        setStatic(AssistiveTouch.class, "windowManager", null);
        setStatic(AssistiveTouch.class, "assistiveCenter", null);
        OnePiexlActivity activity = Robolectric.buildActivity(OnePiexlActivity.class).setup().get();
        pollThread = getField(activity, "startMainThread");
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.put(type.getName(), Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        return activity;
    }

    /**
     * Stops the launcher poll thread that startApp started, which would otherwise go on posting
     * to the app's bus.
     */
    @SuppressWarnings({"deprecation", "removal"})
    static void stopPollThread() {
        if (pollThread != null) {
            pollThread.stop();
            pollThread = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T getField(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A service that startApp started, or null.
     */
    public static <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    /**
     * Binds a started service as another app does: calls go through Parcels, not to the object.
     */
    public static IBinder bindRemote(Class<? extends Service> type) {
        IBinder binder = service(type).onBind(new Intent(app(), type));
        return (IBinder) java.lang.reflect.Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, args) -> method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args));
    }

    /**
     * The windows added through the window manager, such as the floating button.
     */
    public static List<View> windowViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns the main looper and waits, up to timeout of real time, until the condition holds.
     */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * What the stand-in root shell received, one command a line.
     */
    public static String suLog() {
        try {
            return Files.exists(SU_LOG) ? new String(Files.readAllBytes(SU_LOG), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void clearSuLog() {
        try {
            Files.deleteIfExists(SU_LOG);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fakes an installed app with a launcher activity; sharedUserId may be null.
     */
    public static PackageInfo installApp(String packageName, String sharedUserId) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.sharedUserId = sharedUserId;
        info.versionName = "3.4.5";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        return info;
    }

    /**
     * The packages of the activities the app started since the last call, in order.
     */
    public static List<String> startedPackages() {
        List<String> packages = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            packages.add(intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage());
        }
        return packages;
    }
}
