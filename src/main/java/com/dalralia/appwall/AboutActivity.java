/*
 * Shows the about layout in a window that has FLAG_BLUR_BEHIND set, so whatever lies behind it is
 * blurred; nothing else happens when it is created.
 */
package com.dalralia.appwall;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * AboutActivity. Shows a small screen about AppWall and its makers.
 */
public class AboutActivity extends Activity {

	/**
	 * Called when activity is first created.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.about );
		
		// blur everything behind this window
		getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
							   WindowManager.LayoutParams.FLAG_BLUR_BEHIND );
	}
}
