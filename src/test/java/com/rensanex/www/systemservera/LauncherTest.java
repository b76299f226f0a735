/*
 * Tests OnePiexlActivity as the device's home: choosing the main app by its tag and starting it
 * when no task runs it, posting AssistiveTouchEvent codes, reacting to system and custom
 * broadcasts, the input monitor's idle timer, and starting boot apps. Running tasks are faked
 * through the shadow ActivityManager, and app starts are read, and cleared, through
 * TestDevice.startedPackages. Some of the launcher's work runs on its own threads in real time, so
 * the tests alternate main-looper idling with real sleeps and poll with TestDevice.waitFor.
 */
package com.rensanex.www.systemservera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rensanex.www.systemservera.event.AssistiveTouchEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OnePiexlActivity as the device's home: the main-app keeper, its broadcasts, the input monitor
 * and the boot apps.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Tagged p12 in most tests, a tag that beats the p1 of main1 in the first test.
     */
    private static final String MAIN = "com.example.main12";

    @Test
    public void highestMainAppIsStartedWhenNotRunning() {
        TestDevice.installApp("com.example.main1", "com.rensanex.main.p1");
        TestDevice.installApp(MAIN, "com.rensanex.main.p12");
        // A tag outside the main-app prefix does not make an app a candidate.
        TestDevice.installApp("com.example.other", "com.example.shared.p99");
        // MAIN is both the base and the top of the running task, so the keeper sees it running and
        // starts nothing for 2.5 s.
        setTask(MAIN, MAIN);
        TestDevice.startApp();
        assertEquals(MAIN, OnePiexlActivity.getMainPackegeInfo().packageName);
        idleRealTime(2500);
        assertTrue(TestDevice.startedPackages().isEmpty());

        // An empty task list means MAIN no longer runs, so the keeper's next pass should start it.
        shadowOf(activityManager()).setTasks(new ArrayList<>());
        TestDevice.waitFor("the main app's start", 5000, () -> TestDevice.startedPackages().contains(MAIN));
    }

    @Test
    public void withoutMainAppTheFloatingButtonIsShown() {
        // Registered before start, so the code posted during start-up is caught.
        Codes codes = new Codes();
        TestDevice.startApp();
        assertNull(OnePiexlActivity.getMainPackegeInfo());
        // With no main app installed, code 1 is expected, which shows the button.
        TestDevice.waitFor("code 1", 5000, () -> codes.received.contains(1));
    }

    @Test
    public void broadcastsDriveTheButtonAndTheMainApp() {
        TestDevice.installApp(MAIN, "com.rensanex.main.p12");
        TestDevice.installApp("com.example.tool", null);
        setTask(MAIN, "com.example.settings");
        TestDevice.startApp();
        TestDevice.startedPackages();
        // Registered after start, so only codes caused by the broadcasts below are recorded.
        Codes codes = new Codes();

        broadcast(new Intent("custom.intent.systemserver.showassistivetouch"));
        broadcast(new Intent("custom.intent.systemserver.hideassistivetouch"));
        assertEquals(List.of(1, 0), codes.received);

        // A home-key close of system dialogs starts the main app only after a delay: nothing at
        // once, then MAIN after one second of looper time.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(TestDevice.startedPackages().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(MAIN), TestDevice.startedPackages());

        // showmainapplication launches the named package, and a package that is not installed
        // starts nothing.
        broadcast(new Intent("custom.intent.systemserver.showmainapplication").putExtra("packName", "com.example.tool"));
        assertEquals(List.of("com.example.tool"), TestDevice.startedPackages());
        broadcast(new Intent("custom.intent.systemserver.showmainapplication").putExtra("packName", "com.example.absent"));
        assertTrue(TestDevice.startedPackages().isEmpty());
    }

    @Test
    public void inputMonitorRunsTheMainAppAfterIdleSecondsUntilStopped() {
        TestDevice.installApp(MAIN, "com.rensanex.main.p12");
        setTask(MAIN, "com.example.settings");
        TestDevice.startApp();
        // Enabling with idelCount 2 adds an overlay window that watches outside touches.
        broadcast(new Intent("custom.intent.systemserver.inputmonitor").putExtra("enable", true).putExtra("idelCount", 2L));
        View overlay = watchingOverlay();
        TestDevice.startedPackages();

        // Six outside touches 500 ms apart keep the user active for 3 s, never idle for 2 s, so
        // nothing starts; once they stop, MAIN must start within 4 s.
        for (int i = 0; i < 6; i++) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            idleRealTime(500);
        }
        assertTrue(TestDevice.startedPackages().isEmpty());
        TestDevice.waitFor("the idle main app", 4000, () -> TestDevice.startedPackages().contains(MAIN));

        // Disabling removes the overlay. Enabling with 1 s and disabling at once must cancel that
        // timer, so nothing has started 2.5 s later.
        broadcast(new Intent("custom.intent.systemserver.inputmonitor").putExtra("enable", false));
        assertFalse(TestDevice.windowViews().contains(overlay));
        broadcast(new Intent("custom.intent.systemserver.inputmonitor").putExtra("enable", true).putExtra("idelCount", 1L));
        broadcast(new Intent("custom.intent.systemserver.inputmonitor").putExtra("enable", false));
        idleRealTime(2500);
        assertTrue(TestDevice.startedPackages().isEmpty());
    }

    @Test
    public void bootAppsStartOnceAndMonitoredOnesAgainHighestFirst() {
        // Two apps have boot tags, two have monitor tags, one has a tag with no number, and one
        // has no launchable activity.
        TestDevice.installApp("com.example.boot5", "com.rensanex.boot.p5");
        TestDevice.installApp("com.example.watch3", "com.rensanex.boot.monitor.p3");
        TestDevice.installApp("com.example.watch1", "com.rensanex.boot.monitor.p1");
        TestDevice.installApp("com.example.badboot", "com.rensanex.boot.pX");
        TestDevice.installApp("com.example.headless", "com.rensanex.boot.p0");
        shadowOf(TestDevice.app().getPackageManager()).removeActivity(new ComponentName("com.example.headless", "com.example.headless.MainActivity"));
        TestDevice.startApp();
        // Ten seconds of looper time lets the start-up posts that are delayed on the main looper
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // a boot thread that an earlier test started may finish its last pass first
        List<String> started = new ArrayList<>();
        // The expected order goes by tag number, highest first, across both boot and monitor tags.
        List<String> byPriority = List.of("com.example.boot5", "com.example.watch3", "com.example.watch1");
        TestDevice.waitFor("the boot apps by priority", 40000, () -> {
            started.addAll(TestDevice.startedPackages());
            return started.size() >= 3 && started.subList(started.size() - 3, started.size()).equals(byPriority);
        });
        // After this delete, watch3 is the only monitored app left to start again.
        shadowOf(TestDevice.app().getPackageManager()).deletePackage("com.example.watch1");

        started.clear();
        TestDevice.waitFor("the monitored app again", 30000, () -> {
            started.addAll(TestDevice.startedPackages());
            return !started.isEmpty();
        });
        // the next would come 5 s after it
        idleRealTime(6000);
        started.addAll(TestDevice.startedPackages());
        // Within 6 s of its restart, watch3 is the only start, so boot5 is not started again and
        // watch1 is not tried.
        assertEquals(List.of("com.example.watch3"), started);
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) TestDevice.app().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * One running task: its base activity's package counts as running, its top one is moved to
     * front.
     */
    private static void setTask(String basePackage, String topPackage) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = 7;
        task.baseActivity = new ComponentName(basePackage, basePackage + ".MainActivity");
        task.topActivity = new ComponentName(topPackage, topPackage + ".MainActivity");
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        tasks.add(task);
        shadowOf(activityManager()).setTasks(tasks);
    }

    /**
     * Idling after the send runs receivers on the main looper before the caller checks.
     */
    private static void broadcast(Intent intent) {
        TestDevice.app().sendBroadcast(intent);
        TestDevice.idle();
    }

    private static View watchingOverlay() {
        for (View view : TestDevice.windowViews()) {
            // The input monitor's overlay is recognised by FLAG_WATCH_OUTSIDE_TOUCH in its layout
            // params.
            if ((((WindowManager.LayoutParams) view.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
                return view;
            }
        }
        throw new AssertionError("no overlay watching touches");
    }

    private static void idleRealTime(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        // Real time passes for the launcher's own threads while the main looper is idled every 50
        // ms, so their posts run; the final idle catches the last ones.
        while (System.currentTimeMillis() < deadline) {
            TestDevice.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        TestDevice.idle();
    }

    /**
     * Records the AssistiveTouchEvent codes posted on the app's bus.
     */
    public static class Codes {
        /**
         * Events may be posted from launcher threads while the test thread reads the list, hence a
         * copy-on-write list.
         */
        final List<Integer> received = new CopyOnWriteArrayList<>();

        Codes() {
            // Registering in the constructor means only codes posted after construction are
            // recorded.
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(AssistiveTouchEvent event) {
            received.add(event.getEventCode());
        }
    }
}
