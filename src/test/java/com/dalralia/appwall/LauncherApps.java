/*
 * Test helpers that shape Robolectric's package manager and the way AsyncTasks run. install and
 * adaptiveIcon register launcher activities with bitmap or adaptive icons under ids that both of
 * them compute the same way. runTasksInline makes tasks run on the calling thread, and idle drains
 * the paused main looper, where their progress and results wait. rotateDuringScan holds the first
 * scan back, recreates the activity, and only then runs every held scan. The executor override it
 * leaves behind stays in force for the rest of the test.
 */
package com.dalralia.appwall;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: launcher apps in Robolectric's package manager, and AsyncTasks that tests can wait for. */
final class LauncherApps {
    /**
     * It has only static helpers and is never instantiated.
     */
    private LauncherApps() {}

    /** Adds launcher activities "App 0".."App n-1" in packages com.example.app0.. with bitmap icons. */
    static void install(Context context, int n) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        for (int i = 0; i < n; i++) {
            ComponentName cn = new ComponentName("com.example.app" + i, "com.example.app" + i + ".Main");
            // If the activity is already present it is reused, so installing the same n again
            // changes the label and icon of the existing entries.
            ActivityInfo info = pm.addActivityIfNotPresent(cn);
            info.nonLocalizedLabel = "App " + i;
            // Each app gets its own icon id, offset by i; adaptiveIcon uses the same formula to
            // replace that drawable.
            info.icon = 0x7f010000 + i;
            pm.addDrawableResolution(cn.getPackageName(), info.icon,
                    new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // Without this MAIN/LAUNCHER filter, the launcher query would not return the activity.
            pm.addIntentFilterForActivity(cn, filter);
        }
    }

    /** Gives app i an adaptive icon, as most apps have now, in place of its bitmap. */
    static void adaptiveIcon(Context context, int i) {
        // The same 108x108 bitmap is used as both the background and the foreground layer.
        Drawable layer = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888));
        shadowOf(context.getPackageManager()).addDrawableResolution("com.example.app" + i, 0x7f010000 + i,
                new AdaptiveIconDrawable(layer, layer));
    }

    /** AsyncTasks run on the calling thread; their progress and results arrive on idle(). */
    static void runTasksInline() {
        // Tasks run on the calling thread, but what they post to the UI still waits on the paused
        // main looper until idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Turns the screen while the activity's first scan runs, then lets every scan finish; the
     * destroyed instance's progress dialog must already be closed.
     */
    static <T extends Activity> T rotateDuringScan(Class<T> type) {
        List<Runnable> scans = new ArrayList<>();
        // The scans are collected here instead of being run, so the first scan is still pending
        // when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ActivityController<T> controller = Robolectric.buildActivity(type).setup().windowFocusChanged(true);
        Dialog first = ShadowDialog.getLatestDialog();
        controller.recreate();
        // Recreating has to dismiss the destroyed instance's progress dialog before any scan
        // finishes.
        assertFalse(first.isShowing());
        controller.windowFocusChanged(true);
        // This runs every held scan in order, both the destroyed instance's and the new
        // instance's.
        scans.forEach(Runnable::run);
        idle();
        // The latest dialog belongs to the new instance, and it has to be closed once the results
        // are delivered.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return controller.get();
    }

    /** Runs what is posted to the main thread, such as an AsyncTask's progress and result. */
    static void idle() {
        // This runs everything queued on the paused main looper, so the delivery of progress and
        // results happens here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
