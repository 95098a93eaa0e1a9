package com.dalralia.appwall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An Activity providing a GUI for the user to review and configure the widget.
 * It also takes a screenshot of the wallpaper and stores it in the app's cache
 * directory.<br />
 * This Activity is meant to be called by the AppWidgetManager when user adds an
 * instance of this widget to his current homescreen.
 * 
 */
public class ConfigActivity extends Activity implements View.OnClickListener {
	/**
	 * The GridView in layout containing the list of apps
	 */
	private GridView gvApps;
	/**
	 * OK button.
	 */
	private Button btnOk;
	/**
	 * CANCEL button.
	 */
	private Button btnCancel;
	/**
	 * UPDATE button
	 */
	private Button btnUpdate;
	/**
	 * Wrapper layout for update options
	 */
	private View llOptions;
	
	/**
	 * The list of installed applications.
	 */
	private List<ResolveInfo> mApps;
	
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
	 * The app widget id delivered by the AppWidgetManager when calling this
	 * activity.
	 */
	private int mAppWidgetId;

	/**
	 * Here's our root element which is eligible for a screenshot. We do
	 * actually make a screenshot of this element and save it to the cache
	 * directory.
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

		setContentView(R.layout.config);

		// Screenshot wrapper for p33ts.
		wrapper = findViewById(R.id.wrapper);

		// GridView itself.
		gvApps = (GridView) findViewById(R.id.gvApps);

		// Initialize and add ClickListener to Buttons.
		btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnUpdate = (Button)findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(this);
		
		llOptions = findViewById(R.id.llOptions);
		
		// Load the cached apps, if any.
		mInfos = AppInfo.fromCache(this);
		
		// Needed as a "unique" identifier for this widget instance.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// INVALID_APPWIDGET_ID stays when no id was sent. The id is echoed in both the OK and
			// the cancel result.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
        
	}

	/**
	 * When we first got the focus, we know the width of our GridView and we're
	 * now able to calculate the width and height of our cells, so that the
	 * amount of columns fits perfect onto the screen.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain; cached entries get a new adapter, an empty cache starts a full
		// scan.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk: {
                // Make a screenshot for the widget and update it.
                takeScreenshot();
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(this);
                AppWidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId);
                // The result of this Activity is this widget. Prepare the output :)
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // The host keeps a newly added widget only after RESULT_OK with its id;
                // RESULT_CANCELED makes it drop the widget.
                setResult(RESULT_OK, resultValue);
                finish();
                break;
            }
        
            case R.id.btnUpdate:{
                //Refresh AppWall
                mTask = new AppTask();
                mTask.execute();
                break;
            }
            case R.id.btnCancel:{
                // The user wants to leave by force, just set result to cancel and finish
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_CANCELED, resultValue);
                finish();
                break;
            }
        }
    }

	/**
	 * A scan still running when this instance goes, as on rotation, is cancelled and its dialog
	 * closed; the new instance scans again while the cache is empty.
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
		// Launcher activities only; an app with several of them appears once per activity.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mApps = getPackageManager().queryIntentActivities(mainIntent, 0);
	}

	/**
	 * This function makes a screenshot of our wrapper container holding the
	 * GridView and stores it to the cache directory in a png-formatted file.
	 */
	private void takeScreenshot() {
		// Remove update frame.
		llOptions.setVisibility(View.GONE);
		// Now take screenshot
		wrapper.setDrawingCacheEnabled(true);
		Bitmap bmp = wrapper.getDrawingCache(false);
		try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(),
				"appwall.png"))) {
			// PNG is lossless, so 90 has no effect. A failed write is only logged and OK still
			// updates the widget.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
		}
	}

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
            // Full replace: the table ends up holding exactly this list. Icons that are no
            // BitmapDrawable, such as adaptive or vector ones, are drawn into a bitmap.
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
                b.compress(Bitmap.CompressFormat.PNG,100,baos);
                byte[] ba = baos.toByteArray();
                DBAdapter.getInstance(c).insert(appInfo.appName,appInfo.appPackage,appInfo.appLabel,ba);
            }
        }

        /**
         * Column names must match what DBAdapter stores; an empty table gives an empty list.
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
	 * Custom BaseAdapter for our GridView: display app icons and labels.
	 * 
	 */
	public class AppsAdapter extends BaseAdapter {
		private int mWidthHeight = 0;

		public AppsAdapter() {
			final int ELEMENTS = mInfos.size();
			// Needs the laid-out size, so the adapter is only built once the window has focus;
			// before layout both values read 0.
			final int WIDTH = gvApps.getWidth();
			final int HEIGHT = gvApps.getHeight();
			int iWidth = WIDTH / mIPR;
			// Rounds up, so a partly filled last row counts; 10 apps at 4 per row give 3 rows.
			int rows = ELEMENTS / mIPR + (ELEMENTS % mIPR != 0 ? 1 : 0);
			int iHeight = iWidth;
			// We need now to compute the space total and make some columns fit
			// into this width number
			Log.d(getClass().getName(), "Calculating items per row.");
			int whiletimes = 0;
			// Same fitting as in AppWall: one more column at a time until rows times cell height
			// is below the grid height. A 480x700 px grid with 40 apps ends at 6 columns of 80 px
			// in 7 rows. Gives up after about a hundred tries.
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
			Log.d(getClass().getName(), "items per Row: " + mIPR
					+ " | cell width/height: " + iHeight + " | rows: " + rows
					+ " | height: " + HEIGHT + " | width: " + WIDTH);
			mWidthHeight = iHeight;
			gvApps.setNumColumns(mIPR);
		}

		/**
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i;
			// Only new views get their square size; recycled views keep theirs.
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				i = new ImageView(ConfigActivity.this);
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
			// Plain positions, not stable across a refresh.
			return position;
		}
	}

	private class AppTask extends AsyncTask<Void, Integer, Void>{

		ProgressDialog mProgress;

		/**
		 * Filled off the UI thread; the grid gets it only in onPostExecute.
		 */
		private List<AppInfo> mScanned;
		
		/**
		 * UI thread: mApps is filled before doInBackground and sets the progress maximum.
		 */
		protected void onPreExecute() {
			loadApps();
			mProgress = new ProgressDialog(ConfigActivity.this);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setMax(mApps.size());
			mProgress.setMessage("Building your AppWall...");
			mProgress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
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
			// The new list replaces the shown one and is cached before the adapter is rebuilt for
			// the new count.
			mProgress.dismiss();
			mInfos = mScanned;
			AppInfo.cache(ConfigActivity.this, mInfos);
			gvApps.setAdapter(new AppsAdapter());
			gvApps.setVisibility(View.VISIBLE);
		}
	}

}
