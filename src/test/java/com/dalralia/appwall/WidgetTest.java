/*
 * Tests the widget flow. ConfigActivity scans apps for a widget id, and its OK button writes
 * appwall.png to the cache directory, pushes that image into the widget and finishes with the id.
 * Cancel finishes with the id as well. A separate update broadcast makes AppWidgetProvider read
 * the saved file into every widget. As in AppWallTest, tasks run inline and their results wait for
 * LauncherApps.idle, and the DBAdapter is closed after each test.
 */
package com.dalralia.appwall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The Robolectric widget host, which creates widget ids and holds the views the provider
     * pushes to them.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        LauncherApps.runTasksInline();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        DBAdapter.getInstance(context).close();
    }

    /** Starts ConfigActivity as the widget host does for a new widget. */
    private ConfigActivity configure(int widgetId) {
        // A configure intent carrying the widget id, which is the same intent a widget host sends.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        LauncherApps.idle();
        return activity;
    }

    private static int count(Activity activity) {
        return ((GridView) activity.findViewById(R.id.gvApps)).getAdapter().getCount();
    }

    /**
     * Returns null when the widget's ImageView holds no BitmapDrawable, for example when no bitmap
     * has been pushed.
     */
    private Bitmap widgetBitmap(int widgetId) {
        ImageView view = widgets.getViewFor(widgetId).findViewById(R.id.ivAppWall);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void configurationShowsWall() {
        LauncherApps.install(context, 3);
        // 3 installed apps plus AppWall make 4, and all of them are cached as well.
        assertEquals(4, count(configure(7)));
        assertEquals(4, DBAdapter.getInstance(context).getCount());
    }

    @Test
    public void updateRescansApps() {
        DBAdapter.getInstance(context).insert("org.gone.Main", "org.gone", "Gone", new byte[] {1});
        ConfigActivity activity = configure(7);
        // At first only the stale cached row is shown.
        assertEquals(1, count(activity));
        LauncherApps.install(context, 2);
        LauncherApps.adaptiveIcon(context, 1);
        activity.findViewById(R.id.btnUpdate).performClick();
        // The click starts the scan, but the grid keeps its list until idle delivers the result.
        assertEquals(1, count(activity));
        LauncherApps.idle();
        assertEquals(3, count(activity));
        assertEquals(3, DBAdapter.getInstance(context).getCount());
    }

    @Test
    public void rotationDuringScanRestartsIt() {
        // No apps are installed, so the scan finds only AppWall itself.
        assertEquals(1, count(LauncherApps.rotateDuringScan(ConfigActivity.class)));
    }

    @Test
    public void okSavesWallAndUpdatesWidget() {
        // The widget must be registered with AppWidgetProvider so that an update has a view to
        // fill.
        int widgetId = widgets.createWidget(AppWidgetProvider.class, R.layout.appwidget);
        ConfigActivity activity = configure(widgetId);
        activity.findViewById(R.id.btnOk).performClick();
        // The options bar is hidden by the time OK has finished.
        assertEquals(View.GONE, activity.findViewById(R.id.llOptions).getVisibility());
        // appwall.png in the cache directory is the file that AppWidgetProvider reads.
        assertTrue(new File(context.getCacheDir(), "appwall.png").length() > 0);
        assertEquals(activity.findViewById(R.id.wrapper).getWidth(), widgetBitmap(widgetId).getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent has to carry the configured widget id back to the host.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelReturnsCanceledWithId() {
        ConfigActivity activity = configure(7);
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancel returns the widget id too, with RESULT_CANCELED.
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateBroadcastShowsSavedWallInEveryWidget() throws Exception {
        int[] ids = widgets.createWidgets(AppWidgetProvider.class, R.layout.appwidget, 2);
        // Writing the PNG directly tests the provider on its own; its width of 30 is what each
        // widget must show.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "appwall.png"))) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The broadcast is limited to this package and lists both ids, so onUpdate visits each
        // one.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // The broadcast is delivered on the main looper, so nothing is updated before idle.
        LauncherApps.idle();
        for (int id : ids) {
            assertEquals(30, widgetBitmap(id).getWidth());
        }
    }
}
