package com.evsavo.fmh2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.math.BigInteger;
import java.util.Locale;

public class splashSi  extends Activity {

	// Splash screen display timer
    private final int SPLASH_DISPLAY_LENGTH = 3500;
	private final int INSTALL_EXPECTATION_LENGTH = 30000;
	
	// control debug code within this file
	private boolean display_debug = false;	
	private boolean display_install_debug = false;
	
	// Private constants
	private static final String APP_TAG = "EvsaVo";
	private static final String INSTALL_DIR = "/fmh2014_data";
	
	// Public objects accessed from other classes
	public ProgressDialog dialog = null;			// if displayed then install is ongoing
	public boolean install_completed = false;

	// private objects
	private Language language;
	private installState install_state;
	private boolean unable_to_install = false;
	private boolean install_local = false;

	public void set_secure_id() {
		// create secure id
		if (display_debug) Log.i( APP_TAG, "splashSi::set_secure_id() - About to create SecureID");
		// ANDROID_ID is a 64-bit number written in hexadecimal. 0 stays when it is absent or cannot
		// be read, so both cases take the fallback below.
		long secure_id = 0;
		try {
			secure_id = new BigInteger(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), 16).longValue();
		} catch (NullPointerException | NumberFormatException e) {
		}
		if(secure_id==0) {			
			// No android id available, so build a fallback id from the lengths of the build properties
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				// Fallback id is "41" followed by one digit per build string, each its length mod
				// 10. For example, a BOARD of length 7 adds "7" and a MODEL of length 12 adds "2".
				// The "41" prefix keeps the value non-zero and fixes its digit count, so parseLong
				// always succeeds and fits a long: 14 digits here, 13 without SERIAL.
				String id_string = "41" 	+ Build.BOARD.length()%10+ Build.BRAND.length()%10
				+ Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10
				+ Build.DISPLAY.length()%10 + Build.ID.length()%10
				+ Build.MANUFACTURER.length()%10 
				+ Build.MODEL.length()%10 + Build.PRODUCT.length()%10
				+ Build.TYPE.length()%10 + Build.SERIAL.length()%10
				+ Build.USER.length()%10 ;
				if (display_debug) Log.i( APP_TAG, "splashSi::set_secure_id() - Backup SecureId (string format / using SERIAL): "+ id_string);
				secure_id = Long.parseLong(id_string);
				}
			else
			{
				// Build.SERIAL is not available before API level 9
				String id_string = "41" 	+ Build.BOARD.length()%10+ Build.BRAND.length()%10
						+ Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10
						+ Build.DISPLAY.length()%10 + Build.ID.length()%10
						+ Build.MANUFACTURER.length()%10 
						+ Build.MODEL.length()%10 + Build.PRODUCT.length()%10
						+ Build.TYPE.length()%10 
						+ Build.USER.length()%10 ;					
				if (display_debug) Log.i( APP_TAG, "splashSi::set_secure_id() - Backup SecureId (string format / No SERIAL): "+ id_string);
				secure_id = Long.parseLong(id_string);
			}
		}
		PISDLIB.PISDSetSecureId(secure_id);
		if (display_debug) Log.i( APP_TAG, "splashSi::set_secure_id() - SecureId: "+ secure_id);
		
	}
	
	public void showDialog() {
		if (display_debug) Log.i( APP_TAG, "showDialog() - Called");
		
		String title_string = Language.get_instance().get_translation(9);
		String description_string= Language.get_instance().get_translation(10);
		dialog = ProgressDialog.show(this,title_string,description_string, true);	
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
		// Not cancellable, so the dialog stays up for the whole install and only onPostExecute
		// dismisses it.
		dialog.setCancelable(false);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (display_debug) Log.i( APP_TAG, "splashSi::onCreate() - Entered");			
		set_secure_id();

		/******************************************************************************/
		/*** Required for Language Translations                                     ***/
		// The language name is in the device's own locale, e.g. "Deutsch" on a German device, so
		// set_language receives that form.
		String display_language = Locale.getDefault().getDisplayLanguage();		
		language = Language.get_instance();
		language.set_language(display_language);
		if (display_debug) Log.i( APP_TAG, "splashSi::onCreate() - set language completed");
		/******************************************************************************/
		
		super.onCreate(savedInstanceState);

		// If the shared library already reports a display width and no startup error,
		//   the game is already running, so jump straight to the main activity
		if((PISDLIB.PISDGetDisplayWidth()!=-1) && (PISDLIB.PISDHasStartupErrorOccurred()==0)) {
			if (display_debug) Log.i( APP_TAG, "splashSi::OnCreate() - Program already running, jumping to main class instance");
			
			PISDLIB.PISDForceBlit();
			
			Intent nextIntent = new Intent(splashSi.this, main.class);
			startActivity(nextIntent);
			finish();
			PISDLIB.PISDForceBlit();
		}
		else {
			// keep the screen on while installing / starting up
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		

			// Create an install object which will check the state of the install
			if (display_debug) Log.i( APP_TAG, "splashSi::OnCreate() - About to check install state");

			installState install_state = installState.getInstance();

			install_state.checkInstallSituation(this.getApplicationContext());
			boolean needs_install = install_state.get_needs_install();
			boolean unable_to_find_disk_space = install_state.get_unable_to_find_disk_space();
			
			if (display_debug) Log.i( APP_TAG, "splashSi::Storage Location used = "+installState.get_install_dir_string());
			
			// communicate the destination that the app will start from to the main loader application 
			PISDLIB.PISDSetupDir(installState.get_install_dir_string());
			
			if (display_debug) Log.i( APP_TAG, "splashSi::OnCreate() - After check install state");
			if (display_debug) Log.i( APP_TAG, "splashSi::OnCreate() - initial install state: needs_install (" + needs_install + "), unable_to_find_disk_space (" + unable_to_find_disk_space + ")");

			// Even with a complete install, downloaded data that still needs unpacking forces the
			// install path.
			if(!needs_install)
			{
				// downloaded data still has to be unpacked
				if (install_state.get_unpack_download_required()) {
					needs_install = true;
				}
			} else if (needs_install && install_state.get_unpack_download_required()) {
				// check the install state a second time
				install_state.checkInstallSituation(this.getApplicationContext());
				needs_install = install_state.get_needs_install();
				unable_to_find_disk_space = install_state.get_unable_to_find_disk_space();
				if (display_debug) Log.i( APP_TAG, "splashSi::OnCreate() - secondary install state: needs_install (" + needs_install + "), unable_to_find_disk_space (" + unable_to_find_disk_space + ")");
			}

			// Lack of disk space takes priority over needs_install: only the warning is shown, and
			// nothing is installed or launched.
			if(unable_to_find_disk_space) {
				// Keep displaying warning
				setContentView(R.layout.splashscreen);
				displayStartupWarning();
			}
			else if(needs_install) {
				setContentView(R.layout.splashscreen);

				// Not installed: launch the AsyncTask which performs the install
				new unzipFilesAsync().execute();
			}
			else {
				setContentView(R.layout.splashscreen);

				// Try to start game up
				if (display_debug)  Log.i( APP_TAG, "splashSi::OnCreate() - Install Present starting game");
				int sdk_version = android.os.Build.VERSION.SDK_INT;
				PISDLIB.PISDSetAndroidVersion(sdk_version);
				new displaySplashPageUntilLaunchCompleted().execute();
			}
		} //else for already loaded game data
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
	}

	public void displayStartupWarning() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		String title_string = Language.get_instance().get_translation(11);
		String message_string = Language.get_instance().get_translation(12);
		alertDialog.setTitle(title_string);	
		alertDialog.setMessage(message_string);	
		String ok_string = Language.get_instance().get_translation(16);
		runOnUiThread(new Runnable() {
			public void run() {
				alertDialog.setButton(ok_string,
						  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// exit method
								splashSi.this.finish();
								System.exit(0);
							}
						  });

				//display warning screen
				alertDialog.show();  
			}
		});
	}	
	
	/**
	 * attemptInstall reaches this from the AsyncTask's background thread, which has no message
	 * loop, so the dialog is created and shown on the UI thread.
	 */
	public void displayInstallFailureWarning() {
		String title_string = Language.get_instance().get_translation(13);
		String message_string = Language.get_instance().get_translation(14);		
		String ok_string = Language.get_instance().get_translation(16);
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(splashSi.this).create();
				alertDialog.setTitle(title_string);	
				alertDialog.setMessage(message_string);	
				alertDialog.setButton(ok_string,
						  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// exit method
								splashSi.this.finish();
								System.exit(0);
							}
						  });

				//display warning screen
				alertDialog.show();  
			}
		});
	}
	
	/**
	 * In the install path this runs on the background thread and only passes the SDK level and
	 * reads the display metrics.
	 */
	public void completeLaunchAfterInstall() {
		if (display_debug) Log.i( APP_TAG, "splashSi::completeLaunchAfterInstall() - active");
		
		// pass the android version number to the lib
		int sdk_version = android.os.Build.VERSION.SDK_INT;
		PISDLIB.PISDSetAndroidVersion(sdk_version);

		// find out the display size in pixels
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (display_debug) Log.i( APP_TAG, "splashSi::completeLaunchAfterInstall() - Real Width: " + dm.widthPixels 
						+ ", Real Height: " + dm.heightPixels);
	}

	/**
	 * Runs on the install task's background thread. It returns false only after the failure dialog
	 * has been queued.
	 */
	public boolean attemptInstall() {
		
		boolean result = true;
		
		if (display_debug) Log.i( APP_TAG, "splashSi::attemptInstall() - Started");

		installState install_state = installState.getInstance();
		boolean install_completed = install_state.attemptInstall();

		if (install_completed) {
			// extraction worked
			if (display_debug) Log.i( APP_TAG, "splashSi::attemptInstall() - Install Completed");

			completeLaunchAfterInstall();
		}
		else {
			// extraction failed
			if (display_debug) Log.i( APP_TAG, "splashSi::attemptInstall() - Install Failed");

			displayInstallFailureWarning();			
			result = false;
		}
		
		return(result);		
	}
		
	class unzipFilesAsync extends 
				AsyncTask<String, String, String> {
		
		/**
		 * Hides the activity's own install_completed. onPostExecute reads this one, set in
		 * doInBackground.
		 */
		boolean install_completed = false;
		
	    protected void onPreExecute() {
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			showDialog();
	    		}
	    	});	                
	    }

	    /**
	     * Any exception counts as a failed install and shows the failure dialog. The outcome
	     * travels in install_completed, not in the returned value, which is always null.
	     */
	    protected String doInBackground(String... aurl) {

	    	try {
	    		install_completed = splashSi.this.attemptInstall();
	    	} catch (NullPointerException e) {
	    		if (display_debug) {
	    			Log.i( APP_TAG, "doInBackground() - NULL POINTER Exception occurred -");
	    			if(e.getMessage() != null) Log.i( APP_TAG, e.getMessage());
	    		}
	    		install_completed = false;
	    		displayInstallFailureWarning();
	    	} catch (Exception e) {
	    		if (display_debug) {
	    			Log.i( APP_TAG, "doInBackground() - Exception occurred -");
	    			if(e.getMessage() != null) Log.i( APP_TAG, e.getMessage());
	    		}
	    		install_completed = false;
	    		displayInstallFailureWarning();
	    	}
	    	
	        return null;
	    }

	    protected void onPostExecute(String unused) {	    	

	    		// Called on UI thread once doInBackground has completed
	    		// Hide the install progress dialog
	    		runOnUiThread(new Runnable() {
	    			public void run() {
			    		if(dialog!=null) {
		    				if (dialog.isShowing()) {
			    				dialog.dismiss();
		    				}
			    		}	    				    			
	    		}	    			
	    		});
	    	
	    		// On failure nothing navigates away. The exit path is the failure dialog raised
	    		// inside attemptInstall or by doInBackground.
	    		if (install_completed) {
		    		if (display_debug) Log.i( APP_TAG, "SplashSi::Thread::run() - install completed");
					
	                Intent nextIntent = new Intent(splashSi.this, splashLegal.class);
					startActivity(nextIntent);
					splashSi.this.finish();                
					if (display_debug) Log.i( APP_TAG, "SplashSi::Thread::run() - Moved to next Intent (splashLegal)");    				
	    		}	    			
	    		else {
	    			Log.i( APP_TAG, "SplashSi::Thread::run() - Problem with install, aborting");
	    		}
	    }
	}	

	class displaySplashPageUntilLaunchCompleted extends 
	AsyncTask<String, String, String> {

		
		protected void onPreExecute() {
		}

	    /**
	     * The library is initialised with the screen size in pixels off the UI thread.
	     */
	    protected String doInBackground(String... aurl) {
	    	
	        // pass display data and setup the SDL interface
	    	DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
    		if (display_debug) Log.i( APP_TAG, "splashSi::displaySplashPageUntilLaunchCompleted - doInBackgtound() - Real Width: " + dm.widthPixels 
    				+ ", Real Height: " + dm.heightPixels);
	        PISDLIB.PISDInitialise(dm.widthPixels , dm.heightPixels);
	        
	    	return null;
	    }

	    protected void onProgressUpdate(String... progress) {
	    }
	    
	    /**
	     * The Handler is created on the UI thread, so the delayed check also runs there.
	     */
	    protected void onPostExecute(String unused) {	    	
			final Handler handler = new Handler();
			// The library state is checked only after SPLASH_DISPLAY_LENGTH (3500 ms) has passed
			// since initialisation returned, using the same test as onCreate.
			handler.postDelayed(new Runnable() {  			
				public void run() {
	    			if((PISDLIB.PISDGetDisplayWidth() != -1) && (PISDLIB.PISDHasStartupErrorOccurred()==0)) {
	    				if (display_debug) Log.i( APP_TAG, "splashSi::completeLaunchAfterInstall() - No problems initialising app?");
	    				
		                Intent nextIntent = new Intent(splashSi.this, splashLegal.class);
						startActivity(nextIntent);
						finish();
						if (display_debug) Log.i( APP_TAG, "splashSi::completeLaunchAfterInstall() - Moving to next Intent (splashLegal)");
					}
					else {		
						if (display_debug) Log.i( APP_TAG, "splashSi::completeLaunchAfterInstall() - Big Problems, unable to initialise main game data");
						// On an initialisation failure the startup warning is the only way out;
						// its OK button exits the process.
						displayStartupWarning();
					}
				}
			}, SPLASH_DISPLAY_LENGTH);    		
	    	
	    }	    	
	}	
	
}
