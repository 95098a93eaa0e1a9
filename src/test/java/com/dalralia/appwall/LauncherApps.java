package com.dalralia.appwall;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: launcher apps in Robolectric's package manager, and AsyncTasks that tests can wait for. */
final class LauncherApps {
    private LauncherApps() {}

    /** Adds launcher activities "App 0".."App n-1" in packages com.example.app0.. with bitmap icons. */
    static void install(Context context, int n) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        for (int i = 0; i < n; i++) {
            ComponentName cn = new ComponentName("com.example.app" + i, "com.example.app" + i + ".Main");
            ActivityInfo info = pm.addActivityIfNotPresent(cn);
            info.nonLocalizedLabel = "App " + i;
            info.icon = 0x7f010000 + i;
            pm.addDrawableResolution(cn.getPackageName(), info.icon,
                    new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(cn, filter);
        }
    }

    /** AsyncTasks run on the calling thread; their progress and results arrive on idle(). */
    static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs what is posted to the main thread, such as an AsyncTask's progress and result. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
