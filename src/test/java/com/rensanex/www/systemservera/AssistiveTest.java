/*
 * Drives the floating button service (AssistiveTouch) and the centre it opens through the device's
 * own entry points. These are AssistiveTouchEvent codes on the default EventBus, the button's
 * remote interface bound through TestDevice, touch events dispatched to its windows, and the app
 * list content provider. Windows are found by scanning the views TestDevice reports as added,
 * matching a child id: iv for the button and back for the centre. Every test relies on setUp
 * having installed a main app, faked a running task, started the launcher, hidden the button and
 * drained the record of started activities, so later checks see only new starts.
 */
package com.rensanex.www.systemservera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rensanex.www.systemservera.event.AssistiveTouchEvent;
import com.rensanex.www.systemservera.util.DbHeplerUtil;
import com.rensanex.www.systemservera.view.AssistiveCenter;
import com.rensanex.www.systemservera.view.AssistiveTouch;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The floating button and the assistive centre it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistiveTest {
    /**
     * Installed in setUp with a main-app tag, so several tests expect it in the app grid or as the
     * home target.
     */
    private static final String MAIN = "com.example.main";
    /**
     * Points at AppListProvider, which lets tests read and write the app table without going
     * through DbHeplerUtil.
     */
    private static final Uri APP_LIST = Uri.parse("content://com.rensanex.www.systemservera.util.AppListProvider");
    /**
     * A binder proxy for AssistiveTouch's remote interface, used to show and hide the button as a
     * client process would.
     */
    private AssistiveTouchInterface button;

    /**
     * A main app that runs behind another app's window, so the keeper stays quiet; the button's
     * static state is reset from earlier tests.
     */
    @Before
    public void setUp() {
        // The second argument is the tag that makes MAIN a main app; null installs an ordinary
        // launchable app.
        TestDevice.installApp(MAIN, "com.rensanex.main.p1");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(MAIN, MAIN + ".MainActivity");
        task.topActivity = new ComponentName("com.example.settings", "com.example.settings.MainActivity");
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        tasks.add(task);
        shadowOf((ActivityManager) TestDevice.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
        TestDevice.startApp();
        // Code 0 removes any button shown during start-up, so every test starts with no floating
        // window.
        post(0);
        button = AssistiveTouchInterface.Stub.asInterface(TestDevice.bindRemote(AssistiveTouch.class));
        // Discards the starts recorded so far; each later startedPackages call returns only the
        // starts made since the previous call.
        TestDevice.startedPackages();
    }

    @Test
    public void miniModeAndEventCodesAddAndRemoveTheButton() throws Exception {
        button.showMiniMode();
        // The window change is checked only after the main looper has run, because the test does
        // not rely on it happening inside the binder call.
        TestDevice.idle();
        assertNotNull(floatingButton());
        button.hideMiniMode();
        TestDevice.idle();
        assertNull(floatingButton());

        // Codes 1 and 2 both add the button and code 0 removes it.
        post(1);
        assertNotNull(floatingButton());
        post(0);
        assertNull(floatingButton());
        post(2);
        assertNotNull(floatingButton());

        // While the centre is open, code 1 removes only the button and the centre stays; code 0
        // then closes the centre as well.
        View centre = openCentre();
        post(1);
        assertNull(floatingButton());
        assertTrue(TestDevice.windowViews().contains(centre));
        post(0);
        assertNull(centre());
    }

    @Test
    public void dragStaysOnScreenIsSavedAndRestoredAndATapOpensTheCentre() throws Exception {
        button.showMiniMode();
        TestDevice.idle();
        View view = floatingButton();
        int width = TestDevice.app().getResources().getDisplayMetrics().widthPixels;
        int height = TestDevice.app().getResources().getDisplayMetrics().heightPixels;

        // A drag far past the bottom-right corner is clamped, so x stops at the screen width minus
        // the button width and y at the screen height minus 30 minus the button height; on a
        // 320-pixel-wide screen with a 48-pixel button, x ends at 272.
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 50 + 10000, 50 + 10000);
        touch(view, MotionEvent.ACTION_UP, 50 + 10000, 50 + 10000);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(width - view.getWidth(), params.x);
        assertEquals(height - 30 - view.getHeight(), params.y);

        // The first move pins the button at 0,0. The next move of +40,+60 counts from the last
        // touch point and not from the down point, so the button lands at 40,60 even though the
        // finger overshot by 10000.
        touch(view, MotionEvent.ACTION_DOWN, 500, 500);
        touch(view, MotionEvent.ACTION_MOVE, 500 - 10000, 500 - 10000);
        touch(view, MotionEvent.ACTION_MOVE, 500 - 10000 + 40, 500 - 10000 + 60);
        touch(view, MotionEvent.ACTION_UP, 500 - 10000 + 40, 500 - 10000 + 60);
        assertEquals(40, params.x);
        assertEquals(60, params.y);

        // Hiding and showing again builds a new window that starts at the saved 40,60.
        button.hideMiniMode();
        button.showMiniMode();
        TestDevice.idle();
        WindowManager.LayoutParams restored = (WindowManager.LayoutParams) floatingButton().getLayoutParams();
        assertEquals(40, restored.x);
        assertEquals(60, restored.y);

        // A down and up at the same spot with no move counts as a tap, which swaps the button
        // window for the centre.
        touch(floatingButton(), MotionEvent.ACTION_DOWN, 70, 80);
        touch(floatingButton(), MotionEvent.ACTION_UP, 70, 80);
        TestDevice.idle();
        assertNull(floatingButton());
        assertNotNull(centre());
    }

    @Test
    public void applicationsListsTheLaunchableTypeOneApps() {
        TestDevice.installApp("com.example.alpha", null);
        TestDevice.installApp("com.example.beta", null);
        DbHeplerUtil db = DbHeplerUtil.getInstance(TestDevice.app());
        db.insert(app("com.example.removed", 1));
        db.insert(app("com.example.beta", 1));
        db.update("com.example.beta", 0, 1);

        View centre = openCentre();
        centre.findViewById(R.id.ll_application).performClick();
        GridView grid = centre.findViewById(R.id.gv_applist);
        assertEquals(View.VISIBLE, grid.getVisibility());
        List<String> listed = listed(grid.getAdapter());
        assertTrue(listed.containsAll(List.of(MAIN, "com.example.alpha")));
        assertTrue(!listed.contains("com.example.beta") && !listed.contains("com.example.removed"));
        // The app's own package must never be offered in the grid.
        assertTrue(!listed.contains(TestDevice.app().getPackageName()));
        // Building the list also syncs the table: installed alpha is added and the uninstalled
        // removed is dropped.
        assertTrue(stored().contains("com.example.alpha"));
        assertTrue(!stored().contains("com.example.removed"));
    }

    @Test
    public void applicationsWithNoOtherLaunchableAppShowsTheMessage() {
        // With MAIN deleted, no other launchable app is left, so the grid is hidden and the
        // message is shown instead.
        shadowOf(TestDevice.app().getPackageManager()).deletePackage(MAIN);
        View centre = openCentre();
        centre.findViewById(R.id.ll_application).performClick();
        TextView message = centre.findViewById(R.id.tv_applist);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, centre.findViewById(R.id.gv_applist).getVisibility());
        assertEquals(TestDevice.app().getString(R.string.no_other_applications), message.getText().toString());
    }

    @Test
    public void gridTapLaunchesLongPressUninstallsAndAMissingAppIsReported() {
        TestDevice.installApp("com.example.alpha", null);
        TestDevice.installApp("com.example.gone", null);
        View centre = openCentre();
        centre.findViewById(R.id.ll_application).performClick();
        ListAdapter adapter = ((GridView) centre.findViewById(R.id.gv_applist)).getAdapter();

        // The adapter was filled before the delete, so it still holds gone and the tap below
        // reaches the missing-app path; the centre stays open and shows a message.
        shadowOf(TestDevice.app().getPackageManager()).deletePackage("com.example.gone");
        item(adapter, "com.example.gone").findViewById(R.id.ll_layout).performClick();
        assertEquals(TestDevice.app().getString(R.string.application_does_not_exist),
                ((TextView) centre.findViewById(R.id.tv_applist)).getText().toString());
        assertNotNull(centre());

        // A long press asks to uninstall with ACTION_DELETE and a package: uri, then closes the
        // centre and brings the button back.
        item(adapter, "com.example.alpha").findViewById(R.id.ll_layout).performLongClick();
        Intent uninstall = shadowOf(TestDevice.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.alpha", uninstall.getDataString());
        TestDevice.idle();
        assertNull(centre());
        assertNotNull(floatingButton());

        // A new centre is opened because the first one closed after the long press.
        View again = openCentre();
        again.findViewById(R.id.ll_application).performClick();
        ListAdapter list = ((GridView) again.findViewById(R.id.gv_applist)).getAdapter();
        item(list, "com.example.alpha").findViewById(R.id.ll_layout).performClick();
        assertEquals(List.of("com.example.alpha"), TestDevice.startedPackages());
        TestDevice.idle();
        assertNull(centre());
        assertNotNull(floatingButton());
    }

    @Test
    public void homeRunsTheMainAppOrTheSystemHomeAndBackCloses() throws Exception {
        // The launcher's poll thread must first hand MAIN to the centre, otherwise home would take
        // the fallback path.
        waitForHomePackage(MAIN);
        openCentre().findViewById(R.id.ll_home).performClick();
        assertEquals(List.of(MAIN), TestDevice.startedPackages());
        TestDevice.idle();
        assertNull(centre());

        // Once MAIN is gone, the poll resets the home package to null and home sends a
        // CATEGORY_HOME intent instead.
        shadowOf(TestDevice.app().getPackageManager()).deletePackage(MAIN);
        waitForHomePackage(null);
        openCentre().findViewById(R.id.ll_home).performClick();
        Intent home = shadowOf(TestDevice.app()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // The poll is stopped so it cannot overwrite the value set next; a home package that is
        // not installed then starts nothing.
        TestDevice.stopPollThread();
        AssistiveCenter.setHomePackageName("com.example.absent");
        openCentre().findViewById(R.id.ll_home).performClick();
        assertTrue(TestDevice.startedPackages().isEmpty());

        // Back closes the centre and brings the floating button back.
        openCentre().findViewById(R.id.back).performClick();
        TestDevice.idle();
        assertNull(centre());
        assertNotNull(floatingButton());
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesByPackage() {
        ContentResolver resolver = TestDevice.app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("packageName", "com.example.p");
        values.put("appName", "P");
        values.put("type", 1);
        values.put("picture", new byte[]{1, 2});
        values.put("systemFlag", 1);
        // A non-null uri means the insert produced a row id and did not fail.
        assertNotNull(resolver.insert(APP_LIST, values));
        ContentValues change = new ContentValues();
        change.put("type", 3);
        assertEquals(1, resolver.update(APP_LIST, change, "packageName=?", new String[]{"com.example.p"}));
        try (Cursor cursor = resolver.query(APP_LIST, null, "packageName=?", new String[]{"com.example.p"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("P", cursor.getString(cursor.getColumnIndex("appName")));
            assertEquals(3, cursor.getInt(cursor.getColumnIndex("type")));
            // The two-byte picture comes back as a blob of the same length.
            assertEquals(2, cursor.getBlob(cursor.getColumnIndex("picture")).length);
        }
        assertEquals(1, resolver.delete(APP_LIST, "packageName=?", new String[]{"com.example.p"}));
        // A second delete of the same package matches no row and returns 0.
        assertEquals(0, resolver.delete(APP_LIST, "packageName=?", new String[]{"com.example.p"}));
    }

    private static void post(int code) {
        EventBus.getDefault().post(new AssistiveTouchEvent(code));
        // Idling after the post runs any work the subscriber queued on the main looper, so callers
        // can check windows straight away.
        TestDevice.idle();
    }

    private static View floatingButton() {
        return findWindow(R.id.iv);
    }

    private static View centre() {
        return findWindow(R.id.back);
    }

    /**
     * Returns the first window view containing the id, or null when no window does.
     */
    private static View findWindow(int id) {
        for (View view : TestDevice.windowViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Shows the button and taps it.
     */
    private View openCentre() {
        try {
            button.showMiniMode();
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        TestDevice.idle();
        // A down and up at 10,10 with no move in between is the tap that opens the centre.
        touch(floatingButton(), MotionEvent.ACTION_DOWN, 10, 10);
        touch(floatingButton(), MotionEvent.ACTION_UP, 10, 10);
        TestDevice.idle();
        return centre();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // dispatchTouchEvent hands the event straight to the view; both its down time and event
        // time are the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static ApplicationPoBean app(String packageName, int type) {
        // The app name is set to the package name; only the type differs between the rows the
        // listing test stores.
        ApplicationPoBean po = new ApplicationPoBean();
        po.setPackage_name(packageName);
        po.setApp_name(packageName);
        po.setType(type);
        po.setUninstallFlag(1);
        return po;
    }

    private static List<String> listed(ListAdapter adapter) {
        List<String> packages = new ArrayList<>();
        // Names are kept in adapter order, so indexOf on this list gives the position to pass to
        // getView.
        for (int i = 0; i < adapter.getCount(); i++) {
            packages.add(((ApplicationPoBean) adapter.getItem(i)).getPackage_name());
        }
        return packages;
    }

    private static View item(ListAdapter adapter, String packageName) {
        // Builds a new item view with no recycled view and no parent, so its click listeners can
        // be fired directly.
        return adapter.getView(listed(adapter).indexOf(packageName), null, null);
    }

    private static List<String> stored() {
        List<String> packages = new ArrayList<>();
        // Reads every stored packageName straight from the provider, not through DbHeplerUtil.
        try (Cursor cursor = TestDevice.app().getContentResolver().query(APP_LIST, null, null, null, null)) {
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(cursor.getColumnIndex("packageName")));
            }
        }
        return packages;
    }

    /**
     * The launcher's poll thread hands the main app to the centre.
     */
    private static void waitForHomePackage(String packageName) throws ReflectiveOperationException {
        // homePackageName is a private static of AssistiveCenter, so it is read by reflection;
        // Objects.equals also lets the wait succeed when the expected value is null.
        Field field = AssistiveCenter.class.getDeclaredField("homePackageName");
        field.setAccessible(true);
        TestDevice.waitFor("the centre's home package", 5000, () -> {
            try {
                return Objects.equals(packageName, field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
