package com.dalralia.appwall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;

/**
 * ShareActivity. Handels a smale Screen which shows different share-ways
 * for a created AppWall.
 */
public class ShareActivity extends Activity implements OnClickListener {

	/** Buttons for different share ways */
	private Button btnShareByMail = null;
	private Button btnShareByFile = null;
	private Button btnShareByFB = null;
	private Button btnShareByTwitter = null;
	
	/** The upload last started by this screen, if any */
	private AsyncTask<Void, Void, Void> mTask = null;
	
	/**
	 * Called when activity is first created.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.share );
		
		// blur everything behind this window
		getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
							   WindowManager.LayoutParams.FLAG_BLUR_BEHIND );
		
		btnShareByMail = ( Button ) findViewById( R.id.btnShareByMail );
		btnShareByMail.setOnClickListener( this );
		btnShareByFile = ( Button ) findViewById( R.id.btnShareByFile );
		btnShareByFile.setOnClickListener( this );
		btnShareByFB = ( Button ) findViewById( R.id.btnShareByFacebook );
		btnShareByFB.setOnClickListener( this );
		btnShareByTwitter = ( Button ) findViewById( R.id.btnShareByTwitter );
		btnShareByTwitter.setOnClickListener( this );
	}
	
	/**
	 * An upload still running when this screen goes, as on rotation, is cancelled, so it never
	 * dismisses the dialog of the destroyed screen.
	 */
	@Override
	protected void onDestroy( ) {
		if( mTask != null ) {
			mTask.cancel( false );
		}
		super.onDestroy( );
	}
	
	/**
	 * Handels button clicked events.
	 */
	@Override
	public void onClick(View v) {
		
		switch( v.getId( ) ) {
		
		case R.id.btnShareByMail:
			
			// The attachment is appwall.jpg in the external storage root, the same file the upload
			// tasks send.
			Intent i = new Intent( Intent.ACTION_SEND );
			i.putExtra( Intent.EXTRA_SUBJECT, "Check out my AppWall :)" );
			i.putExtra( Intent.EXTRA_TEXT, "See my AppWall in the mail attachment." );
			i.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( 
					Environment.getExternalStorageDirectory( ), "appwall.jpg" ) ) );
			// The MIME type, that of the attached image, decides which apps the chooser offers.
			i.setType( "image/jpeg" );
			
			startActivity( Intent.createChooser( i, "Share AppWall by mail:" ) );
			break;
			
		case R.id.btnShareByFile:
			
			Toast.makeText( this, "Saved 'appwall.jpg' to SD-Card.", Toast.LENGTH_SHORT ).show( );
			break;
			
		case R.id.btnShareByFacebook:
			// A new task is needed on every click, because an AsyncTask instance can execute only
			// once.
			mTask = new FacebookShareTask( this ).execute( );
			break;
			
		case R.id.btnShareByTwitter:
			mTask = new TwitterShareTask( this ).execute( );
			break;
		}
	}
	
	/**
	 * This class provides a Task which is processed in the background,
	 * so we don't start only one Auto-Share activity from another,
	 * we perform the upload on FacebookShareTask with a ProgressDialog.
	 */
    private class FacebookShareTask extends AsyncTask<Void, Void, Void> {
    	
    	private Context mContext = null;
    	private ProgressDialog mDialog = null;
    	private boolean uploadSucceded = false;
    	private String urlToShare = "http://uploads.example/wall/?id=";
    	
    	public FacebookShareTask( Context c ) {
    		mContext = c;
    	}

		@Override
		protected void onPreExecute( ) {
			// Shown on the UI thread before the upload starts. It cannot be cancelled, so it stays
			// up until onPostExecute, or until the screen goes and onDestroy cancels the task.
			mDialog = ProgressDialog.show( mContext, "Share via Facebook", "Preparing. Please wait...", true );
		}

		@Override
		protected Void doInBackground( Void... params ) {

			try {
				String response = HTTPUploader.upload( "http://uploads.example/wall/upload.php", 
						new File( Environment.getExternalStorageDirectory( ), 
						"appwall.jpg" ), "appwall.jpg" );
		    	
		    	// Counts as success only for at least 38 characters starting with "0", e.g. "0", a
		    	// tab and 36 more characters. Every "0\t" is removed and whitespace is trimmed,
		    	// leaving the id.
		    	if( response != null && response.startsWith( "0" ) && response.length( ) >= 38 ) {
		    		uploadSucceded = true;
		    		// attach upload-id to url to share
		    		urlToShare += response.replace( "0\t", "" ).trim( );
		    	}
			} catch( Exception e ) {
				// Any failure leaves uploadSucceded false, so onPostExecute shows the error toast.
				Log.e( getClass( ).getName( ), e.getMessage( ) );
			}
	    	
			return null;
		}
		
		@Override
		protected void onPostExecute( Void result ) {
			// Dismissed before the branch so the dialog closes on both outcomes.
			mDialog.dismiss( );
			if( uploadSucceded ) {
		    	// start facebook share activity
				Intent i = new Intent( Intent.ACTION_VIEW );
				String url = "http://www.facebook.com/share.php?u=<Url>";
				// The share URL is percent-encoded so its own "?" and "=" stay inside the single u
				// value.
				i.setData( Uri.parse( url.replace( "<Url>", URLEncoder.encode( urlToShare ) ) ) );
				startActivity( i );
		    } else {
		    	Toast.makeText( mContext, "An error appeared. Your AppWall could not be prepared " + 
		    			"for facebook sharing.", Toast.LENGTH_LONG ).show( );
		    }
		}
    }
	
	/**
	 * This class provides a Task which is processed in the background,
	 * so we don't start only one Auto-Share activity from another,
	 * we perform the upload on TwitterShareTask with a ProgressDialog.
	 */
    private class TwitterShareTask extends AsyncTask<Void, Void, Void> {
    	
    	private Context mContext = null;
    	private ProgressDialog mDialog = null;
    	private boolean uploadSucceded = false;
    	private String urlToShare = "http://uploads.example/wall/?id=";
    	
    	public TwitterShareTask( Context c ) {
    		mContext = c;
    	}

		@Override
		protected void onPreExecute( ) {
			mDialog = ProgressDialog.show( mContext, "Share via Twitter", "Preparing. Please wait...", true );
		}

		@Override
		protected Void doInBackground( Void... params ) {

			try {
				String response = HTTPUploader.upload( "http://uploads.example/wall/upload.php", 
						new File( Environment.getExternalStorageDirectory( ), 
						"appwall.jpg" ), "appwall.jpg" );
		    	
		    	// Same upload and response check as FacebookShareTask.
		    	if( response != null && response.startsWith( "0" ) && response.length( ) >= 38 ) {
		    		uploadSucceded = true;
		    		// attach upload-id to url to share
		    		urlToShare += response.replace( "0\t", "" ).trim( );
		    	}
			} catch( Exception e ) {
				Log.e( getClass( ).getName( ), e.getMessage( ) );
			}
	    	
			return null;
		}
    	
    	@Override
		protected void onPostExecute( Void result ) {
    		mDialog.dismiss( );
			if( uploadSucceded ) {
		   		// start twitter share activity
				Intent i = new Intent( Intent.ACTION_VIEW );
				String twitterUrl = "http://twitter.com/share?count=none&text=<Text>&url=<Url>";
				// Encoding turns the text into "This+is+my+%23AppWall", so the "#" is not read as
				// a URL fragment.
				twitterUrl = twitterUrl.replace( "<Text>", URLEncoder.encode( "This is my #AppWall" ) );
				// The upload URL is encoded so its "?" and "=" do not split the twitter query.
				i.setData( Uri.parse( twitterUrl.replace( "<Url>", URLEncoder.encode( urlToShare ) ) ) );
				startActivity( i );
		    } else {
		    	Toast.makeText( mContext, "An error appeared. Your AppWall could not be prepared " + 
		    			"for twitter sharing.", Toast.LENGTH_LONG ).show( );
		    }
		}
    }
}
