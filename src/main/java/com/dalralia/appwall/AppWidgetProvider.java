/*
 * Fills each home-screen widget instance with the wall image from the file appwall.png in the
 * app's cache directory. onUpdate gets the ids to refresh and hands each one to updateAppWidget.
 * For every id, updateAppWidget builds fresh RemoteViews and decodes the file again. It then
 * replaces that widget's whole view, so the file always needs to be written before an update
 * arrives.
 */
package com.dalralia.appwall;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.io.File;

/**
 * The home-screen widget: shows the screenshot of the AppWall that
 * ConfigActivity saved as appwall.png in the app's cache directory.
 */
public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

	/**
	 * Called by the AppWidgetManager for every widget instance that needs an
	 * update.
	 */
	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		// No shared state is kept between ids, so an empty array does nothing and a repeated id is
		// decoded and pushed twice.
		for( int appWidgetId : appWidgetIds ) {
			updateAppWidget( context, appWidgetManager, appWidgetId );
		}
	}

	/**
	 * Shows the saved screenshot in the widget with the given id.
	 * @param context Current Context.
	 * @param appWidgetManager The manager of the home screen's widgets.
	 * @param appWidgetId The id of the widget instance.
	 */
	static void updateAppWidget( Context context, AppWidgetManager appWidgetManager, int appWidgetId ) {
		// Every call builds the layout from scratch, so the widget shows only what is set below.
		RemoteViews views = new RemoteViews( context.getPackageName( ), R.layout.appwidget );
		// The bitmap itself is handed on, since the home screen can't read our cache directory.
		views.setImageViewBitmap( R.id.ivAppWall, BitmapFactory.decodeFile( 
				new File( context.getCacheDir( ), "appwall.png" ).getPath( ) ) );
		// Handing over the RemoteViews replaces the widget's view entirely instead of merging it
		// with the last one.
		appWidgetManager.updateAppWidget( appWidgetId, views );
	}
}
