/*
 * Robolectric tests for the launcher activity. They cover the first start that scans installed
 * apps into the grid and the DBAdapter cache, and a later start that only reads the cache. They
 * also cover the touch overlay that names the app under the finger and launches it on lift, and
 * the Refresh, Share and About menu items. AsyncTasks run on the test thread, but their progress
 * and results wait on the paused main looper until LauncherApps.idle. This lets a test look at the
 * grid both before and after a scan lands. The test and the activity both get their DBAdapter
 * through getInstance, and tearDown closes it after every test.
 */
package com.dalralia.appwall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // It has to run before any activity starts, or the first scan would go to the real
        // executor.
        LauncherApps.runTasksInline();
    }

    @After
    public void tearDown() {
        // The activity and the test both reach the database through getInstance; closing it here
        // keeps one test's adapter from staying open into the next.
        DBAdapter.getInstance(context).close();
    }

    /** Starts AppWall as the launcher does: the manifest's launcher intent, resolved. */
    @SuppressWarnings("unchecked")
    private Activity start() throws Exception {
        // Resolving the manifest's launcher intent checks that the launcher entry really names the
        // activity under test, instead of naming that class here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, resume and the first layout, and window focus is given after
        // it. idle then delivers the scan's progress and result that were posted to the main
        // thread.
        Activity activity = Robolectric.buildActivity(main, launch).setup().windowFocusChanged(true).get();
        LauncherApps.idle();
        return activity;
    }

    /**
     * Builds the options menu in a RoboMenu and selects every item whose title matches. A title
     * that doesn't exist selects nothing, and two items with the same title would both be
     * selected.
     */
    private static void select(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    /**
     * The coordinates are relative to the view. The down time and event time are the same, and no
     * meta keys are set; the event goes straight to the view, not through the window.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * This is ceiling division: 21 apps in 5 columns gives (21 + 4) / 5 = 5 rows.
     */
    private static int rows(int apps, int columns) {
        return (apps + columns - 1) / columns;
    }

    @Test
    public void firstStartScansShowsAndCachesApps() throws Exception {
        LauncherApps.install(context, 20);
        // App 0 gets an AdaptiveIconDrawable, which is not a BitmapDrawable, so the scan has to
        // turn that kind of icon into a bitmap too.
        LauncherApps.adaptiveIcon(context, 0);
        Activity activity = start();
        GridView gv = activity.findViewById(R.id.gvApps);
        // 20 apps and AppWall itself, in as many columns as make every square cell fit.
        assertEquals(21, gv.getAdapter().getCount());
        assertEquals(View.VISIBLE, gv.getVisibility());
        int columns = gv.getNumColumns();
        assertTrue(columns > 4);
        // Both checks use square cells as wide as width / columns. For example, with width 480 and
        // height 500, 5 columns give cells of 96 and 5 rows, which is 480 < 500 and fits. 4
        // columns give cells of 120 and 6 rows, which is 720 >= 500 and does not fit. So the
        // column count must be the fewest that fit.
        assertTrue(gv.getWidth() / columns * rows(21, columns) < gv.getHeight());
        assertTrue(gv.getWidth() / (columns - 1) * rows(21, columns - 1) >= gv.getHeight());
        // The scan showed a ProgressDialog, and that dialog has been dismissed by the time the
        // result is delivered.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(21, DBAdapter.getInstance(context).getCount());
    }

    @Test
    public void secondStartShowsCachedAppsWithoutScan() throws Exception {
        // The cached icon is stored as PNG bytes, so the grid and the overlay have to decode it
        // again; its width of 12 can be seen again in the overlay.
        Bitmap icon = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        DBAdapter.getInstance(context).insert("org.cached.Main", "org.cached", "Cached", png.toByteArray());
        // No apps are installed, so a scan would list AppWall itself; seeing the cached "Cached"
        // row and no dialog shows the cache was used instead.
        Activity activity = start();
        GridView gv = activity.findViewById(R.id.gvApps);
        TextView overlay = activity.findViewById(R.id.tvOverlay);
        assertEquals(1, gv.getAdapter().getCount());
        assertNull(ShadowDialog.getLatestDialog());

        touch(gv, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("Cached", overlay.getText().toString());
        // Index 1 of the compound drawables is the top one, which holds the icon decoded from the
        // cached PNG.
        assertEquals(12, overlay.getCompoundDrawables()[1].getIntrinsicWidth());
        touch(gv, MotionEvent.ACTION_UP, 10, 10);
        // Lifting the finger launches the app stored in the cached row, from its package and class
        // columns.
        assertEquals(new ComponentName("org.cached", "org.cached.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void touchShowsAppUnderFingerAndLaunchesItOnLift() throws Exception {
        LauncherApps.install(context, 15);
        Activity activity = start();
        GridView gv = activity.findViewById(R.id.gvApps);
        TextView overlay = activity.findViewById(R.id.tvOverlay);
        // The test expects the grid to keep the order in which the package manager lists launcher
        // activities.
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        int columns = gv.getNumColumns();
        // The cells are square, so one cell width also works as the row height.
        int cell = gv.getWidth() / columns;
        RelativeLayout.LayoutParams lp;

        // Upper half: second app of the first row, overlay at the bottom.
        touch(gv, MotionEvent.ACTION_DOWN, cell + cell / 2, cell / 2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(apps.get(1).loadLabel(context.getPackageManager()).toString(), overlay.getText().toString());
        lp = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
        // When the finger is in the upper half, the overlay is aligned to the parent's bottom, in
        // the opposite half.
        assertEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertNotEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        // Moving into the lower half: the first app of the last row, overlay at the top.
        int last = (rows(16, columns) - 1) * columns;
        int lastRowY = (rows(16, columns) - 1) * cell + cell / 2;
        // This guards the premise, since the overlay only flips to the top for touches below the
        // middle.
        assertTrue(lastRowY > gv.getHeight() / 2);
        touch(gv, MotionEvent.ACTION_MOVE, cell / 2, lastRowY);
        assertEquals(apps.get(last).loadLabel(context.getPackageManager()).toString(), overlay.getText().toString());
        lp = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
        assertNotEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        touch(gv, MotionEvent.ACTION_UP, cell / 2, lastRowY);
        assertEquals(View.GONE, overlay.getVisibility());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(apps.get(last).activityInfo.packageName, apps.get(last).activityInfo.name),
                started.getComponent());
        // The launch intent must have FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Below the last icon: nothing to launch.
        touch(gv, MotionEvent.ACTION_DOWN, cell / 2, gv.getHeight() - 1);
        // A touch on a cell with no app shows the "Do nothing." label.
        assertEquals("Do nothing.", overlay.getText().toString());
        touch(gv, MotionEvent.ACTION_UP, cell / 2, gv.getHeight() - 1);
        // getNextStartedActivity has already used up the launch checked above, so null here means
        // this lift started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refreshRescansAndReplacesCache() throws Exception {
        // The stale "Gone" row is all the first start shows; the two apps are installed only after
        // that start, so only Refresh can find them.
        DBAdapter.getInstance(context).insert("org.gone.Main", "org.gone", "Gone", new byte[] {1});
        Activity activity = start();
        LauncherApps.install(context, 2);
        select(activity, "Refresh");
        GridView gv = activity.findViewById(R.id.gvApps);
        // Scanned, but until the result is back on the UI thread the grid keeps its list.
        assertEquals(1, gv.getAdapter().getCount());
        LauncherApps.idle();
        // 2 installed apps plus AppWall make 3, and the cache is replaced instead of being added
        // to.
        assertEquals(3, gv.getAdapter().getCount());
        assertEquals(3, DBAdapter.getInstance(context).getCount());
        Cursor cached = DBAdapter.getInstance(context).get();
        while (cached.moveToNext()) {
            // The row from before the refresh must not survive it.
            assertNotEquals("Gone", cached.getString(cached.getColumnIndex("label")));
        }
        cached.close();
    }

    @Test
    public void rotationDuringScanRestartsIt() throws Exception {
        LauncherApps.install(context, 2);
        // ConfigActivity is given the same check in WidgetTest.
        Activity activity = LauncherApps.rotateDuringScan(AppWall.class);
        // 2 installed apps plus AppWall make 3, even though the first instance's scan was
        // interrupted.
        assertEquals(3, ((GridView) activity.findViewById(R.id.gvApps)).getAdapter().getCount());
    }

    @Test
    public void shareSavesScreenshotAndOpensShareActivity() throws Exception {
        Activity activity = start();
        select(activity, "Share");
        // Share writes appwall.jpg to the external storage root, at the width of the wrapper view,
        // before it opens ShareActivity.
        Bitmap shot = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "appwall.jpg").getPath());
        assertEquals(activity.findViewById(R.id.wrapper).getWidth(), shot.getWidth());
        assertEquals(new ComponentName(context, ShareActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void aboutOpensAboutScreen() throws Exception {
        Activity activity = start();
        select(activity, "About");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(context, AboutActivity.class), intent.getComponent());
        Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The content frame's first child is the root of the about layout, which has to start with
        // an image followed by the app name.
        ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof ImageView);
        assertEquals(context.getString(R.string.app_name), ((TextView) layout.getChildAt(1)).getText().toString());
    }
}
