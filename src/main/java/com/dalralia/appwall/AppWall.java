package com.dalralia.appwall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A wallpaper of all installed applications.<br />
 *
 */
public class AppWall extends Activity implements View.OnTouchListener {
    /**
     * The GridView in layout containing the list of apps
     */
    private GridView gvApps;
    /**
     * The list of installed applications.
     */
    private List<ResolveInfo> mApps;
    /**
     * The TextView which is shown when user touches an app and which contains
     * the apps label.
     */
    private TextView tvOverlay;
    /**
     * Index of the currently "touched" app.
     */
    private int mCurrentPosition = -1;

    /**
     * The list of AppInfo-instances which are used by the GridView Adapter to
     * show the apps + labels.
     */
    private List<AppInfo> mInfos;

    /**
     * Items Per Row. Number of columns for the GridView layout.
     */
    private int mIPR = 4;

    /**
     * Here's our root element which is eligible for a screenshot. We do
     * actually make a screenshot of this element and save it to the sdcard.
     *
     * @see ShareActivity
     */
    private View wrapper;

    /**
     * The scan last started by this instance, if any.
     */
    private AppTask mTask;

    /**
     * Called when the Activity is first loaded.<br />
     * Since we need to know the width of our GridView, we just call the
     * required functions to initialize it when the we got the window-focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blur whatever is behind this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        setContentView(R.layout.main);

        // Screenshot wrapper for p33ts.
        wrapper = findViewById(R.id.wrapper);

        // GridView itself.
        gvApps = (GridView) findViewById(R.id.gvApps);
        gvApps.setOnTouchListener(this);

        // TextView which shows when user touches an app.
        tvOverlay = (TextView) findViewById(R.id.tvOverlay);

        // Load the cached apps, if any.
        mInfos = AppInfo.fromCache(this);
    }

    /**
     * When we first got the focus, we know the width of our GridView and we're
     * now able to calculate the width and height of our cells, so that the
     * amount of columns fits perfect onto the screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain, not only the first, and only by now is the GridView size
        // known. Cached entries get a new adapter that recomputes the columns; an empty cache
        // starts a full scan instead.
        if (hasFocus) {
            if(mInfos.size() > 0){
                gvApps.setVisibility(View.VISIBLE);
                gvApps.setAdapter(new AppsAdapter());
            }else{
                mTask = new AppTask();
                mTask.execute();
            }
        }
    }

    /**
     * A scan still running when this instance goes, as on rotation, is cancelled and its dialog
     * closed, so it never touches the old dialog or views; the new instance scans again while the
     * cache is empty.
     */
    @Override
    protected void onDestroy() {
        if (mTask != null) {
            mTask.cancel(false);
            mTask.mProgress.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Actually load all installed apps.
     */
    private void loadApps() {
        // Lists launcher activities, so an app with several of them appears once per activity.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mApps = getPackageManager().queryIntentActivities(mainIntent, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 0, 1 and 2 are the cases in onOptionsItemSelected and must stay in step with them.
        menu.add(Menu.NONE, 0, 0, "Share").setIcon(
                android.R.drawable.ic_menu_share);
        menu.add(Menu.NONE, 1, 1, "About").setIcon(
                android.R.drawable.ic_menu_info_details);
        menu.add(Menu.NONE, 2, 2, "Refresh").setIcon(
                android.R.drawable.ic_menu_revert);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case 0: {
                // User wants to share his awesomeness.
                takeScreenshot();
                Intent shareIntent = new Intent(this, ShareActivity.class);
                startActivity(shareIntent);
                ret = true;
                break;
            }
            case 1: {
                // User wants to know more about me!
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                ret = true;
                break;
            }
            case 2:{
                //Refresh AppWall
                mTask = new AppTask();
                mTask.execute();
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Data class for an installed application.
     *
     */
    private static class AppInfo {
        /**
         * Application Name
         */
        public String appName;
        /**
         * Application Package name
         */
        public String appPackage;
        /**
         * Application Label (human readable)
         */
        public String appLabel;
        /**
         * The application icon as Drawable.
         */
        public Drawable appIcon;

        public static void cache(Context c, List<AppInfo> data){
            // Full replace, not a merge: the table ends up holding exactly this list. Icons that
            // are no BitmapDrawable, such as adaptive or vector ones, are drawn into a bitmap.
            DBAdapter.getInstance(c).delete();
            for (AppInfo appInfo : data) {
                Bitmap b;
                if (appInfo.appIcon instanceof BitmapDrawable) {
                    b = ((BitmapDrawable)appInfo.appIcon).getBitmap();
                } else {
                    b = Bitmap.createBitmap(Math.max(1, appInfo.appIcon.getIntrinsicWidth()),
                            Math.max(1, appInfo.appIcon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                    appInfo.appIcon.setBounds(0, 0, b.getWidth(), b.getHeight());
                    appInfo.appIcon.draw(new Canvas(b));
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value has no effect.
                b.compress(Bitmap.CompressFormat.PNG,100,baos);
                byte[] ba = baos.toByteArray();
                DBAdapter.getInstance(c).insert(appInfo.appName,appInfo.appPackage,appInfo.appLabel,ba);
            }
        }

        /**
         * Column names must match what DBAdapter stores. An empty table gives an empty list, which
         * onWindowFocusChanged treats as no cache.
         */
        public static List<AppInfo> fromCache(Context c){
            List<AppInfo> result = new ArrayList<AppInfo>();
            Cursor infos = DBAdapter.getInstance(c).get();
            while(infos.moveToNext()){
                AppInfo ai = new AppInfo();
                ai.appName = infos.getString(infos.getColumnIndex("name"));
                ai.appLabel = infos.getString(infos.getColumnIndex("label"));
                ai.appPackage = infos.getString(infos.getColumnIndex("package"));
                byte[] ba = infos.getBlob(infos.getColumnIndex("icon"));
                ai.appIcon = new BitmapDrawable(BitmapFactory.decodeByteArray(ba, 0, ba.length));
                result.add(ai);
            }
            if(infos!=null){
                infos.close();
            }
            return result;
        }
    }

    /**
     * Show app label and icon when user touches our GridView.
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on every event is what keeps MOVE and UP arriving after DOWN, and keeps
        // the GridView from handling the touch itself.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            tvOverlay.setVisibility(View.VISIBLE);
            showAppByPosition(v, event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            showAppByPosition(v, event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            tvOverlay.setVisibility(View.GONE);
            // Covers the -1 left by touches outside the icons and a list that changed since the
            // last move.
            if (mCurrentPosition >= 0 && mCurrentPosition < mInfos.size()) {
                try{
                    // The cache is only rebuilt by Refresh or when it is empty, so the stored
                    // activity may no longer exist; the failed launch is then swallowed.
                    Intent i = new Intent();
                    i.setClassName(mInfos.get(mCurrentPosition).appPackage, mInfos
                            .get(mCurrentPosition).appName);
                    // Starts the chosen app in its own task instead of on top of AppWall.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }catch (Exception ex){
                    // Apps that can't be launched are ignored.
                }
            }
        }
        return true;
    }

    /**
     * Show the label and icon of the app depending on the user touch position.
     *
     * @param v
     * @param event
     */
    private void showAppByPosition(View v, MotionEvent event) {
        // Mirrors the adapter's layout of square cells of width / mIPR with no spacing, so the
        // index is column + mIPR * row. Example: 480 px wide with 6 columns, a touch at (250, 170)
        // gives cell 80, column 3, row 2 and index 15. This must change whenever the cell size in
        // AppsAdapter does.
        final int itemWidth = v.getWidth() / mIPR;
        final int posX = ((int) event.getX() / itemWidth);
        final int posY = ((int) event.getY() / itemWidth);
        final int absPos = posX + (mIPR * posY);
        // A touch in the lower half puts the overlay at the top, and the reverse, so it stays away
        // from the finger.
        final boolean showOverlayOnTop = (v.getHeight() / 2 < event.getY());
        if (absPos >= 0 && absPos < mInfos.size()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvOverlay
                    .getLayoutParams();
            if (showOverlayOnTop) {
                // The opposite rule is cleared before the new one is set, since both together
                // would pin the overlay to both edges.
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            }
            tvOverlay.setLayoutParams(lp);
            tvOverlay.setText(mInfos.get(absPos).appLabel);
            tvOverlay.setCompoundDrawables(null, mInfos.get(absPos).appIcon,
                    null, null);
            mCurrentPosition = absPos;
        } else {
            // Touches outside any app reset the selection to -1, so lifting the finger there
            // launches nothing.
            tvOverlay.setText("Do nothing.");
            tvOverlay.setCompoundDrawables(null, null, null, null);
            mCurrentPosition = -1;
        }
    }

    /**
     * This function makes a screenshot of our wrapper container holding
     * the GridView and stores it to the sdcard in a jpeg-formatted file.
     */
    private void takeScreenshot() {
        // The drawing cache must be enabled before getDrawingCache returns the wrapper's current
        // content.
        wrapper.setDrawingCacheEnabled(true);
        Bitmap bmp = wrapper.getDrawingCache(false);
        try (FileOutputStream out = new FileOutputStream(new File(
                Environment.getExternalStorageDirectory(), "appwall.jpg"))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage());
        }
    }

    /**
     * Custom BaseAdapter for our GridView: display app icons and labels.
     *
     */
    public class AppsAdapter extends BaseAdapter {
        private int mWidthHeight = 0;

        /**
         * Reads the GridView's measured size, so it must run after layout; before that width and
         * height read 0.
         */
        public AppsAdapter() {
            final int ELEMENTS = mInfos.size();
            final int WIDTH = gvApps.getWidth();
            final int HEIGHT = gvApps.getHeight();
            int iWidth = WIDTH / mIPR;
            // Rounds up, so a partly filled last row still counts; 10 apps at 4 per row give 3
            // rows.
            int rows = ELEMENTS / mIPR + (ELEMENTS % mIPR != 0 ? 1 : 0);
            int iHeight = iWidth;
            // We need now to compute the space total and make some columns fit
            // into this width number
            Log.d(getClass().getName(), "Calculating items per row.");
            int whiletimes = 0;
            // Widens the grid one column at a time until the square cells no longer fill the
            // GridView height, so every icon fits without scrolling. Example: a 480x700 px grid
            // with 40 apps starts at 4 columns of 120 px in 10 rows (1200 px), then 5 columns of
            // 96 px in 8 rows (768 px), and stops at 6 columns of 80 px in 7 rows (560 px). After
            // about a hundred extra columns the loop gives up and keeps the last count.
            while (iHeight * rows >= HEIGHT) {
                Log
                        .d(getClass().getName(), "items per Row: " + mIPR
                                + " | cell width/height: " + iHeight
                                + " | rows: " + rows + " | height: " + HEIGHT
                                + " | width: " + WIDTH);
                // just add more columns (items per row)
                mIPR++;
                // we now have more width available
                iWidth = WIDTH / mIPR;
                // having less rows now, because of width available
                rows = ELEMENTS / mIPR + (ELEMENTS % mIPR != 0 ? 1 : 0);
                // the square is now having neew width
                iHeight = iWidth;
                // just end the endless loop if we tried out 100 times and still
                // didn't found a proper solution.
                if (whiletimes++ > 100) {
                    Log
                            .d(getClass().getName(),
                                    "Stop mIPR calculation, there seems to be an error.");
                    break;
                }
            }
            Log
                    .d(getClass().getName(), "items per Row: " + mIPR
                            + " | cell width/height: " + iHeight + " | rows: "
                            + rows + " | height: " + HEIGHT + " | width: "
                            + WIDTH);
            mWidthHeight = iHeight;
            gvApps.setNumColumns(mIPR);
        }

        /**
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new views get their size; recycled ones keep the square they were made with,
            // and FIT_XY stretches each icon to fill it.
            ImageView i;
            if (convertView == null) { // if it's not recycled, initialize some
                // attributes
                i = new ImageView(AppWall.this);
                i.setAdjustViewBounds(true);
                i.setScaleType(ImageView.ScaleType.FIT_XY);
                i.setLayoutParams(new AbsListView.LayoutParams(mWidthHeight,
                        mWidthHeight));
            } else {
                i = (ImageView) convertView;
            }
            i.setImageDrawable(mInfos.get(position).appIcon);
            return i;
        }

        /**
         * @see android.widget.ListAdapter#getCount()
         */
        public final int getCount() {
            return mInfos.size();
        }

        /**
         * @see android.widget.ListAdapter#getItem(int)
         */
        public final Object getItem(int position) {
            return mInfos.get(position);
        }

        /**
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public final long getItemId(int position) {
            // Ids are plain positions, so they do not stay stable across a refresh.
            return position;
        }
    }

    private class AppTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog mProgress;

        /**
         * Filled off the UI thread; the grid gets it only in onPostExecute.
         */
        private List<AppInfo> mScanned;

        /**
         * Runs on the UI thread before doInBackground, so mApps is filled and its size can set the
         * progress maximum.
         */
        protected void onPreExecute() {
            loadApps();
            mProgress = new ProgressDialog(AppWall.this);
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setMax(mApps.size());
            mProgress.setMessage("Building your AppWall...");
            mProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Labels and icons load off the UI thread; progress runs from 0 to size - 1.
            mScanned = new ArrayList<AppInfo>();
            int i = 0;
            for (ResolveInfo info : mApps) {
                AppInfo ai = new AppInfo();
                ai.appName = info.activityInfo.name;
                ai.appLabel = info.activityInfo.loadLabel(getPackageManager()).toString();
                ai.appPackage = info.activityInfo.packageName;
                ai.appIcon = info.activityInfo.loadIcon(getPackageManager());
                mScanned.add(ai);
                publishProgress(i++);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Back on the UI thread: the new list replaces the shown one and is cached for the next
            // start, then the adapter is rebuilt so the columns fit the new count.
            mProgress.dismiss();
            mInfos = mScanned;
            AppInfo.cache(AppWall.this, mInfos);
            gvApps.setAdapter(new AppsAdapter());
            gvApps.setVisibility(View.VISIBLE);
        }
    }

}
