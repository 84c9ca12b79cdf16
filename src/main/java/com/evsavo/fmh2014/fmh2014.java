/*
 * Acts as the launch activity that decides where the app goes next: onCreate loads native
 * libraries and, if they are incomplete, shows a blocking notice and repairs them in an
 * installNDKLibrary task before moving on to return_server. Otherwise it passes device facts
 * (tablet size, network, heap class) to PISDLIB and sets the display language. If the native side
 * reports no display width or a startup error, it checks the install state. It then starts
 * splashSi, warns about screen size or disk space, or opens the download dialogs. When the native
 * side is already running, it resumes it and starts main once the install disk responds. Download
 * choices flow from showDownloadAlert through startDownload and downloadFile to downloadFileAsync.
 * That task reads the base_directory, download_file_name and file_url fields that the installState
 * singleton filled in. On success it sets the unpack flag and starts splashSi; on failure it
 * offers a retry.
 */
package com.evsavo.fmh2014;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class fmh2014 extends Activity
{
   public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
   private static final String APP_TAG = "EvsaVo";
   /**
    * Created by showDialog in downloadFileAsync.onPreExecute, advanced by onProgressUpdate and
    * dismissed in onPostExecute; it is null until the first download starts.
    */
   private ProgressDialog progress_dialog;
   private Language language;
   /**
    * Application context stored in onCreate before the native loader runs, so the
    * installNDKLibrary background task can reach it without holding the activity.
    */
   public static Context local_context;
   /**
    * Kept as a field so installNDKLibrary.onPostExecute can dismiss the notice that
    * showNDKInstallWarning opened; the dialog has no buttons of its own.
    */
   AlertDialog ndk_alert;
   NativeLibLoader native_lib_loader;
   /**
    * Display size in pixels, captured in onCreate's first-start branch and passed again to
    * installState.set_download_file_strings by each download dialog button, so every choice builds
    * its file names from the same screen size.
    */
   private int width, height;
   
   fmh2014 instance;
   
   /**
    * Picks exactly one of several paths: native library repair, a resolution error, a jump to
    * splashSi, a free-space or download prompt, a disk warning, or a resume into main. Each path
    * either starts another activity and finishes, or leaves the splashscreen layout up behind a
    * dialog whose buttons decide what follows.
    */
   public void onCreate(Bundle savedInstanceState)
   {
      if (display_debug)
         Log.i(APP_TAG, "fmh2014::onCreate() - Started");
      
      // Cleared before anything else so a value left over from an earlier download in this
      // instance cannot affect the next onPostExecute.
      download_error = false;
      
      super.onCreate(savedInstanceState);
                  
      local_context = getApplicationContext();

      // Load and install native library
      native_lib_loader = new NativeLibLoader();
      // Both the application context and this activity are handed over; is_process_completed is
      // read straight afterwards to decide whether a repair is needed.
      native_lib_loader.loadNativeLibs(local_context, this);
      
      if (native_lib_loader.is_process_completed() == false)
      {
         if (display_debug)
           Log.i(APP_TAG, "fmh2014::onCreate() - displaying NDK lib install warning dialog");
         
         // Set the layout
         setContentView(R.layout.splashscreen);
         
         // The notice must exist before the task runs, because installNDKLibrary.onPostExecute
         // looks for ndk_alert to dismiss it.
         showNDKInstallWarning();
         
         new installNDKLibrary().execute();
      }
      else
      {
         
         // Clears the native exit request before any other native call in this branch, so a
         // request left from a previous session does not stop the new one.
         PISDLIB.PISDClearExitRequested();
         
         // Get device metrics
         DisplayMetrics dm = new DisplayMetrics();
         // These metrics are filled in once here and used later by the 320-pixel resolution check.
         getWindowManager().getDefaultDisplay().getMetrics(dm);
         
         if (isTablet())
            PISDLIB.PISDSetAsTablet();
   
         // Test if a network connection is available
         if (testNetworkConnection() == -1)
            PISDLIB.PISDClearNetworkAvailable();
         else
            PISDLIB.PISDSetNetworkAvailable();
         
         // Get the heap size and save to the PISDLIB
         int memorySize = 32;
         ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
         if (am != null)
         {
            // getMemoryClass gives the per-app heap limit in megabytes, for example 64 or 128, and
            // this replaces the default of 32.
            memorySize = am.getMemoryClass();
            if (display_debug)
            {
               Log.i(APP_TAG, "fmh2014::onCreate() - Heap Size: " + Integer.toString(memorySize) + "Mb");
               int ndk_memory_usage = (int)(Debug.getNativeHeapAllocatedSize() / 1024);
               Log.i(APP_TAG, "fmh2014::onCreate() - NDK Memory Usage: " + Integer.toString(ndk_memory_usage) + "Mb");
               int ndk_memory_size = (int)(Debug.getNativeHeapSize() / 1024);
               Log.i(APP_TAG, "fmh2014::onCreate() - NDK Memory Size: " + Integer.toString(ndk_memory_size) + "Mb");
            }
         }
         else
         {
            if (display_debug)
               Log.i(APP_TAG, "fmh2014::onCreate() - Unable to retrieve true memorySize defaulting to: " + Integer.toString(memorySize) + "Mb");
         }
         // The heap size is set on both branches, so the native side gets either the real memory
         // class or 32.
         PISDLIB.PISDSetHeapSize(memorySize);
         
         // getDisplayLanguage returns the language name as shown in the default locale, for
         // example "English", and that name is what Language.set_language receives.
         String local_language = Locale.getDefault().getDisplayLanguage();
         
         language = Language.get_instance();
         language.set_language(local_language);      
         
         // Keeps the screen on for as long as this activity's window is shown.
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   
         // Check the display width as well as the global is finished variable
         if ((PISDLIB.PISDGetDisplayWidth() == -1)||(PISDLIB.PISDHasStartupErrorOccurred()!=0))
         {
            if (display_debug)
                Log.i(APP_TAG, "fmh2014::onCreate() - About to check installState");
            instance = this;
            
            // checkInstallSituation must run before any of the get_ calls below, because they read
            // the state it works out.
            installState install_state = installState.getInstance();
            install_state.checkInstallSituation(getApplicationContext());
            
            if (display_debug)
                Log.i(APP_TAG, "fmh2014::onCreate() - installState checked");
            
            Display display = getWindowManager().getDefaultDisplay(); 
            width = display.getWidth();
            height = display.getHeight();
            
            // Passing false builds the file strings for a download without pictures; the download
            // dialogs call this again with the user's actual choice.
            installState.set_download_file_strings(width, height, false);
            
            // Get data stored in the installState instance
            needs_install = install_state.get_needs_install();
            unable_to_find_disk_space = install_state.get_unable_to_find_disk_space();
            room_to_install_pics = install_state.get_is_room_to_install_pics();
            
            base_directory = install_state.get_install_base_dir_string();
            download_file_name = install_state.get_download_file_string();
            file_url = install_state.get_file_url();
            
            // Check the device resolution
            if ((dm.widthPixels<320)||(dm.heightPixels<320))
            {
               if (display_debug)
                  Log.i(APP_TAG, "fmh2014::onCreate() - Device resolution too small for game to operate");
               
               // Set the layout
               setContentView(R.layout.splashscreen);
             
               // Display warning to the user
               displayInvalidDeviceResolutionError();
               
            }
           
            else
            {
   
               // Check for installation
               if ((needs_install == false) && (install_state.is_skin_already_installed() == true))
               {
                  Intent nextIntent = new Intent(this, splashSi.class);
   
                  startActivity(nextIntent);
                  // Finishing after starting splashSi removes this activity from the back stack,
                  // so Back cannot return to the launcher screen.
                  finish();
                  
                  if (display_debug)
                     Log.i(APP_TAG, "fmh2014::onCreate() - Moved to next Intent (splashSi)");
               }
               else
               {
                  // Set the layout
                  setContentView(R.layout.splashscreen);
                  
                  // Check if we can find free space to install
                  if (unable_to_find_disk_space)
                  {
                     if (display_debug)
                        Log.i(APP_TAG, "OnCreate() - no free space available");
                     
                     // User doesn't have enough free space available to install and run the game
                     StatFs stat = new StatFs(installState.get_install_dir_string());
                     // Free bytes are block size times available blocks, turned into whole
                     // megabytes; for example, 4096-byte blocks × 51,200 free blocks = 209,715,200
                     // bytes, / 1,048,576 = 200 MB. The casts to long keep large cards from
                     // overflowing int.
                     spaceToFree = ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()) / 1048576;
                     // Alert id 0 is the variant that shows spaceToFree in its message.
                     showFreeSpaceAlert(0);
                  }   
                  else
                  {
                     if (display_debug)
                        Log.i(APP_TAG, "OnCreate() - about to start download");
                     // Start the download process
                     showDownloadAlert();
                  }
               }
            }
         }
         else
         {
            // Resumes the native side that is already running before waiting on the disk and
            // switching to main.
            PISDLIB.PISDResume();
            
            if (display_debug)
               Log.i(APP_TAG, "fmh2014::OnCreate() - Program already running, jumping to main class instance");
            
            // Attempt to get access to the install disk
            if (!waitOnDiskWakeUp())
            {
               if (display_debug)
                  Log.i(APP_TAG, "fmh2014::OnCreate() - Disk didn't wake up, warn user and then exit");
               
               // Set the layout
               setContentView(R.layout.splashscreen);
               
               displayStartupDiskIOWarning();
            }
            else
            {
               PISDLIB.PISDForceBlit();
               
               Intent nextIntent = new Intent (this, main.class);
               
               startActivity(nextIntent);
               
               PISDLIB.PISDForceBlit();
               
               // Finishes only after main has been started, so the task is never left without an
               // activity.
               finish();
            }
         }
      }
      
   }
   
   @Override
   public void onConfigurationChanged(Configuration newConfig){
      super.onConfigurationChanged(newConfig);
   }
      
  
	/**
	 * Creates the install base directory first, then checks connectivity. WiFi goes straight to
	 * downloadFile, mobile-only asks first through showWifiAlert, and no connection shows
	 * showNetworkAlert, which can only close the app.
	 */
	public void startDownload()
	{
	    // Create the directory to store the skin file
	    installState install_state = installState.getInstance();
		// The directory exists before any network prompt, so a later downloadFile call from
		// showWifiAlert or a retry finds it already there.
		checkAndCreateDirectory(install_state.get_install_base_dir_string());
	   
	    if (display_debug)
	    	Log.i(APP_TAG, "startDownload() - about to testNetworkConnection()");
       int test_network_connection_result = testNetworkConnection();
		
		if (test_network_connection_result!=-1)
		{
			// Test if only a mobile connection is available
			if (test_network_connection_result==0)
			{
				// Mobile connection only, check if user wants to download over it
				showWifiAlert();
			}
			else
			{
				// Wifi is being used so start the download
				downloadFile();
			}
		}
		else
		{
			// No connection available, show alert
			showNetworkAlert();
		}				
	}
	   
   public void downloadFile()
   {
	      if (display_debug)
	    	  Log.i(APP_TAG, "downloadFile() - about to execute Async download");
	 
	      // Each call creates a fresh task, since an AsyncTask instance can be executed only once;
	      // this is what lets the retry and free-space buttons call downloadFile again.
	      new downloadFileAsync().execute(file_url);

   }
   
   // Returns 1 for WiFi, 0 for mobile, -1 when no connection is available
   protected int testNetworkConnection()
   {   
      // Stays -1 only when neither network is found; a match returns early. WiFi is tested first,
      // so a device with both WiFi and mobile connected reports 1.
      int network_available = -1;
      
      
      // Get a connectivity manager
      ConnectivityManager connectivity_manager;
      // getSystemService may return null here; in that case none of the checks run and the method
      // reports no connection.
      connectivity_manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity_manager!=null)
      {
         // Test if a wireless connection is available
         NetworkInfo wifi_info = connectivity_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
         if (wifi_info!=null)
         {
            // isConnectedOrConnecting also counts a network that is still connecting as available,
            // so a download can start before the link is fully up.
            boolean is_wifi = wifi_info.isConnectedOrConnecting();
            if (is_wifi)
            {
               if (display_debug)
            	   Log.i(APP_TAG, "testNetworkConnection() - WiFi");
               
               return 1;
            }
         }
         
         // Test if a mobile connection is available   
         NetworkInfo mobile_info = connectivity_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
         if (mobile_info!=null)
         {
            boolean network_connected = mobile_info.isConnectedOrConnecting();
            if (network_connected)
            {
               if (display_debug)
            	   Log.i(APP_TAG, "testNetworkConnection() - 3g");
               
               return 0;
            }
         }
         
         if (display_debug)
            Log.i(APP_TAG, "testNetworkConnection() - Connection not available");
      }         
   
   
      return network_available;
   }
   	   
   /**
    * Shows a non-cancelable space warning. The neutral button closes the activity, and the
    * positive button clears the installState space flag and starts the download anyway. The
    * alertID chooses the message text: 0 adds the free space in megabytes, 1 uses a fixed
    * translation.
    */
   public void showFreeSpaceAlert(int alertID)
   {
	   if (display_debug)
	      Log.i(APP_TAG, "showFreeSpaceAlert() - Called");
	   
	   // 1) Create AlertDialog
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   
	   // 2) Set title
	   builder.setTitle("");
	   
	   // Stop the alert from being cancelable
	   builder.setCancelable(false);
	   
	   // Any alertID other than 0 or 1 leaves the builder without a message, so only the title and
	   // buttons appear.
	   switch (alertID)
	   {
		   case 0:
			   final String warning_string = Language.get_instance().get_translation(0);
			   
			   // With a translated warning W and spaceToFree of 200, the message becomes "W (200MB
			   // free)"; %d accepts the long value.
			   final String final_warning_string = String.format("%s (%dMB free)", warning_string, spaceToFree);
			   
			   builder.setMessage(final_warning_string);
			   break;
		   case 1:
			   final String warning_string1 = Language.get_instance().get_translation(1);
			   
			   builder.setMessage(warning_string1);
			   break;
	   }
	
	   final String ok_button_string = Language.get_instance().get_translation(16);
	   final String for_button_string = Language.get_instance().get_translation(27);
   
	   // Create, setup and display the alert dialog
	   fmh2014.this.runOnUiThread(new Runnable()
	   {
		   public void run()
		   {
			   builder.setNeutralButton(ok_button_string, new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog,int id)
				   {
					   // Close the game
					   fmh2014.this.finish();
				   }
			   });
			   builder.setPositiveButton(for_button_string, new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int which)
				   {   	 
					   // Clear the unable to allocate disk space flag in installState
					   installState install_state = installState.getInstance();
					   // The flag is cleared before downloadFile, so installState no longer
					   // reports the space shortage once the user has chosen to go on.
					   install_state.clear_unable_to_find_disk_space();
					   
					   // Call the download file function
					   downloadFile();
				   }
			   });
			
			   // Create the dialog
			   AlertDialog alert = builder.create();
			   alert.show();
		   }
	   });
   }
   
   /**
    * room_to_install_pics chooses between two dialogs. Without room, the user can only confirm a
    * picture-free download or close the app. With room, the positive button downloads with
    * pictures and the negative button downloads without them, so in that variant neither button
    * closes the app.
    */
   public void showDownloadAlert()
   {
	   if (display_debug)
	      Log.i(APP_TAG, "showDownloadAlert() - Called");
	   
	   if (room_to_install_pics == false)
	   {
		   // 1) Create AlertDialog
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);

		   // 2) Set title
		   final String title_string = Language.get_instance().get_translation(2);
      
		   builder.setTitle(title_string);

		   // 3) Set message
		   final String message_string = Language.get_instance().get_translation(3);
      
		   builder.setMessage(message_string);

		   // Stop the alert from being cancelable
		   builder.setCancelable(false);
   
		   final String confirm_button_string = Language.get_instance().get_translation(15);
		   final String cancel_button_string = Language.get_instance().get_translation(17);
   
		   // Create, setup and display the alert dialog
		   fmh2014.this.runOnUiThread(new Runnable()
		   {
			   public void run()
			   {
				   builder.setPositiveButton(confirm_button_string, new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int which)
					   {
						   // Clear the request for pictures to be installed
						   installState install_state = installState.getInstance();
						   // Clearing the picture request before rebuilding the file strings keeps
						   // installState's request flag in line with the false passed just after.
						   install_state.clear_should_install_pics();
						   
						   // Set up the parameters required to download the file
						   installState.set_download_file_strings(width, height, false);
					       // The fields are re-read after set_download_file_strings because that
					       // call changes what the installState getters return, and
					       // downloadFileAsync uses only the fields.
					       base_directory = install_state.get_install_base_dir_string();
					 	   download_file_name = install_state.get_download_file_string();
						   file_url = install_state.get_file_url();

						   // Start the download
						   startDownload();
					   }
				   });
				   builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int which)
					   {
						   // Close the game
						   fmh2014.this.finish();
					   }
				   });
   
				   // Create the dialog
				   AlertDialog alert = builder.create();
				   alert.show();
			   }
		   });
	   }
	   else
	   {
		   // 1) Create AlertDialog
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);

		   // 2) Set title
		   final String title_string = Language.get_instance().get_translation(2);
      
		   builder.setTitle(title_string);

		   // 3) Set message
		   final String message_string = Language.get_instance().get_translation(33);
      
		   builder.setMessage(message_string);

		   // Stop the alert from being cancelable
		   builder.setCancelable(false);
   
		   final String confirm_button_string = Language.get_instance().get_translation(34);
		   final String cancel_button_string = Language.get_instance().get_translation(35);
   
		   // Create, setup and display the alert dialog
		   fmh2014.this.runOnUiThread(new Runnable()
		   {
			   public void run()
			   {
				   builder.setPositiveButton(confirm_button_string, new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int which)
					   {
						   // Request that pictures be installed
						   installState install_state = installState.getInstance();
						   // Setting the picture request is paired with passing true to
						   // set_download_file_strings, so the flag and the chosen file agree.
						   install_state.set_should_install_pics();
						   
						   // Set up the parameters required to download the file
						   installState.set_download_file_strings(width, height, true);
					       base_directory = install_state.get_install_base_dir_string();
					 	   download_file_name = install_state.get_download_file_string();
						   file_url = install_state.get_file_url();
						   
						   if (display_debug)
						   {
							   // Logged only in the picture branch, showing which file name the
							   // picture download will use.
							   Log.i(APP_TAG, "downloadFile() - download file name");
							   Log.i(APP_TAG, download_file_name);
						   }

						   // Start the download
						   startDownload();
					   }
				   });
				   // In this dialog the negative choice is a download without pictures, not a
				   // cancel; it repeats the same steps as the confirm button of the no-room
				   // dialog.
				   builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int which)
					   {
						   // Clear the request for pictures to be installed
						   installState install_state = installState.getInstance();
						   install_state.clear_should_install_pics();
						   
						   // Set up the parameters required to download the file
						   installState.set_download_file_strings(width, height, false);
					       base_directory = install_state.get_install_base_dir_string();
					 	   download_file_name = install_state.get_download_file_string();
						   file_url = install_state.get_file_url();
						   
						   // Start the download
						   startDownload();
					   }
				   });
   
				   // Create the dialog
				   AlertDialog alert = builder.create();
				   alert.show();
			   }
		   });
	   }
   }
   
   /**
    * The only way out of this dialog is the OK button, which finishes the activity; the user has
    * to reconnect and relaunch to try again.
    */
   public void showNetworkAlert()
   {
	   if (display_debug)
	      Log.i(APP_TAG, "showNetworkAlert() - Called");
	   
	   // 1) Create AlertDialog
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   
	   // 2) Set title
	   final String title_string = Language.get_instance().get_translation(4);
	   builder.setTitle(title_string);
	
	   // 3) Set message
	   final String message_string = Language.get_instance().get_translation(5);
	   builder.setMessage(message_string);
	
	   // Stop the alert from being cancelable
	   builder.setCancelable(false);
   
	   final String ok_button_string = Language.get_instance().get_translation(16);
   
	   // Create, setup and display the alert dialog
	   fmh2014.this.runOnUiThread(new Runnable()
	   {
		   public void run()
		   {
			   builder.setNeutralButton(ok_button_string, new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   // Close the game
					   fmh2014.this.finish();
				   }
			   });
			
			   // Create the dialog
			   AlertDialog alert = builder.create();
			   alert.show();
		   }
	   });
   }
   
   /**
    * Continue calls downloadFile directly, not startDownload, so the connection is not tested
    * again; startDownload has already created the directory. Cancel finishes the activity.
    */
   public void showWifiAlert()
   {
	   if (display_debug)
	      Log.i(APP_TAG, "showWifiAlert() - Called");
	   // 1) Create AlertDialog
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   
	   // 2) Set title
	   final String title_string = Language.get_instance().get_translation(18);
	   builder.setTitle(title_string);
	
	   // 3) Set message
	   final String message_string = Language.get_instance().get_translation(19);
	   builder.setMessage(message_string);
	
	   // Stop the alert from being cancelable
	   builder.setCancelable(false);
   
	   final String continue_button_string = Language.get_instance().get_translation(20);
	   final String cancel_button_string = Language.get_instance().get_translation(17);
   
	   // Create, setup and display the alert dialog
	   fmh2014.this.runOnUiThread(new Runnable()
	   {
		   public void run()
		   {
			   builder.setPositiveButton(continue_button_string, new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {   	 
					   // Continue with download
					   downloadFile();
				   }
			   });
		   builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{	   					
					// Close the game
					fmh2014.this.finish();
					
				}
			});
			
			// Create the dialog
			AlertDialog alert = builder.create();

			alert.show();
		   }
	   });
   }
   
   /**
    * Retry calls downloadFile with whatever base_directory, download_file_name and file_url hold
    * now, so it repeats the same download with the same picture choice.
    */
   public void showFailureAlert()
   {
	   if (display_debug)
	      Log.i(APP_TAG, "showFailureAlert() - Called");
	
	   // 1) Create AlertDialog
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   
	   // 2) Set title
	   final String title_string = Language.get_instance().get_translation(6);
	   builder.setTitle(title_string);
	
	   // 3) Set message
	   final String message_string = Language.get_instance().get_translation(7);
	   builder.setMessage(message_string);
	
	   // Stop the alert from being cancelable
	   builder.setCancelable(false);
   
	   final String retry_button_string = Language.get_instance().get_translation(21);
	   final String cancel_button_string = Language.get_instance().get_translation(17);
   
	   // Create, setup and display the alert dialog
	   fmh2014.this.runOnUiThread(new Runnable()
	   {
		   public void run()
		   {
	   
			builder.setPositiveButton(retry_button_string, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{		
					// Retry the download
					downloadFile();
				}
			});
			
			builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{	   					
					// Close the game
					fmh2014.this.finish();
				}
			});
			
			// Create the dialog
			AlertDialog alert = builder.create();
			alert.show();
		   }
	   });
   }
   
   /**
    * Unlike the other dialogs, its title and message are fixed English strings, not Language
    * translations. It has no buttons and cannot be cancelled, so it closes only when
    * installNDKLibrary.onPostExecute dismisses ndk_alert.
    */
   public void showNDKInstallWarning()
   {
	   if (display_debug)
	      Log.i(APP_TAG, "showFailureAlert() - Called");
	   
	   // 1) Create AlertDialog
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   
	   // 2) Set title
	   final String title_string = "Installing required NDK component";
	   builder.setTitle(title_string);
	
	   // 3) Set message
	   final String message_string = "Please wait required NDK component installing";
	   builder.setMessage(message_string);
	
	   // Stop the alert from being cancelable
	   builder.setCancelable(false);
	   
	   // The dialog is created and shown directly, not through runOnUiThread, so this must be
	   // called on the UI thread, as onCreate does.
	   ndk_alert = builder.create();
	   
	   ndk_alert.show();	
   }
   
   /**
    * mkdirs also creates missing parent directories.
    */
   public void checkAndCreateDirectory(String dir_name)
   {
      
    /* create directory if it doesn't exist */
      File my_new_folder = new File(dir_name);
      // An existing path is left as it is; mkdirs is not called in that case even if the path is a
      // file and not a directory.
      if (!my_new_folder.exists()) {
         my_new_folder.mkdirs();
      }
   }
   
   /**
    * Runs in downloadFileAsync.onPreExecute on the UI thread. The maximum of 100 matches the
    * whole-number percentages sent by doInBackground, and a new dialog replaces the reference each
    * time a download starts.
    */
   public void showDialog()
   {   
	   if (display_debug)
	      Log.i(APP_TAG, "showDialog() - Called");
	   
	   progress_dialog = new ProgressDialog(this);
	   final String message_string = Language.get_instance().get_translation(8);
   
	   progress_dialog.setMessage(message_string);
	   progress_dialog.setIndeterminate(false);
	   progress_dialog.setMax(100);
	   progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	   progress_dialog.setCancelable(false);
	   progress_dialog.show();
   }
   
   /**
    * Checks is_install_disk_awake up to 100 times, 500 ms apart, and returns true on the first
    * awake result, otherwise false.
    */
   public boolean waitOnDiskWakeUp()
   {
      // Polls installState up to 100 times and returns true as soon as the disk reports awake; the
      // first check happens with no wait at all.
      installState install_state = installState.getInstance();
      
      int i;
      int retry_times = 100;
      
      for (i=0;i<retry_times;i++)
      {
         if (install_state.is_install_disk_awake())
            return true;
         
         // The wait runs in a separate thread that is joined at once, so the caller still blocks
         // for about 500 ms each time. An interrupt in either place is only printed, and the loop
         // goes on to the next try.
         Thread disk_sleep = new Thread()
         {
            public void run()
            {
                try
                {
                  sleep(500);
                } catch(InterruptedException e)
               {
                  e.printStackTrace();
               }
            }
         };
         disk_sleep.start();   
         try
         {
            disk_sleep.join();
         } catch(InterruptedException e)
         {
            e.printStackTrace();
         }
      }
      
      // Reached only after all 100 checks fail, about 50 seconds of waiting in total.
      return false;
   }
   
   /**
    * The dialog's only button finishes the activity and then calls System.exit(0), which ends the
    * whole process, including native state, instead of just closing this screen.
    */
   public void displayStartupDiskIOWarning()
   {
     AlertDialog alertDialog = new AlertDialog.Builder(fmh2014.this).create();
      
     final String title_string = Language.get_instance().get_translation(24);
     alertDialog.setTitle(title_string);

     final String message_string = Language.get_instance().get_translation(25);
     alertDialog.setMessage(message_string);

     final String ok_button_string = Language.get_instance().get_translation(16);

     fmh2014.this.runOnUiThread(new Runnable()
     {
        public void run()
        {
            // Adding a button to alert dialog.
            alertDialog.setButton(ok_button_string, new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog,int which)
               {
               	// finish comes before System.exit, which terminates the process once it is called.
               	fmh2014.this.finish();
                  System.exit(0);
               }
            });
            alertDialog.show();
        }
     });
   }
   
   /**
    * This is shown when the screen is smaller than 320 pixels on either side; its OK button ends
    * the process in the same way as the disk warning.
    */
   public void displayInvalidDeviceResolutionError()
   {
     AlertDialog alertDialog = new AlertDialog.Builder(this).create();
   
     final String title_string = Language.get_instance().get_translation(11);
     alertDialog.setTitle(title_string);
   
     final String message_string = Language.get_instance().get_translation(26);
     alertDialog.setMessage(message_string);
   
     final String ok_button_string = Language.get_instance().get_translation(16);
   
     this.runOnUiThread(new Runnable()
     {
        public void run()
        {
           // Adding a button to alert dialog. 
          alertDialog.setButton(ok_button_string, new DialogInterface.OnClickListener()
          {
             public void onClick(DialogInterface dialog,int which)
             {
                fmh2014.this.finish();
                System.exit(0);
             }
          });
           alertDialog.show();
        }
     });
   }
      
   /**
    * Takes the screen diagonal in inches from the pixel size and the physical dpi, and counts it
    * as a tablet above 6.0. For example, 720x1280 at 320 dpi gives 2.25 by 4.0 inches, a diagonal
    * of about 4.59, so it is not a tablet. 1600x2560 at 300 dpi gives about 5.33 by 8.53 inches, a
    * diagonal of about 10.06, so it is a tablet.
    */
   public boolean isTablet()
   {
      boolean is_tablet = false;

      try
      {
         // Device metrics test
           DisplayMetrics dm = new DisplayMetrics();
           getWindowManager().getDefaultDisplay().getMetrics(dm);

           // Logic Test
           float xInches = dm.widthPixels / dm.xdpi;
           float yInches = dm.heightPixels / dm.ydpi;

           if (Math.sqrt(Math.pow(xInches,2) + Math.pow(yInches,2)) > 6.0)
              is_tablet =  true;
           else
              is_tablet =  false;
      }
      catch (Throwable t)
      {
         // Any failure while measuring leaves is_tablet false, and this message is logged whether
         // display_debug is on or off.
         Log.i(APP_TAG, "isTablet() - Failed to compute screen size", t);
      }

      return is_tablet;
   }
   
   // Async Task to install NDK library
   class installNDKLibrary extends AsyncTask<String, String, String>
   {
      /**
       * Written on the background thread and read in onPostExecute; AsyncTask runs onPostExecute
       * after doInBackground has returned, so the UI thread sees the final value.
       */
      boolean install_completed = false;
      
      @Override
      protected void onPreExecute() {
      }

      
      @Override
      protected String doInBackground(String... aurl)
      {        
         try
         {          
            // The boolean from repairInstall is the task's real result; the String return value is
            // not used.
            install_completed = native_lib_loader.repairInstall(local_context);
         }
         catch (NullPointerException ex)
         {
            if (display_debug)
            {
               Log.i(APP_TAG, "NativeLibLoader::doInBackground() - NULL POINTER Exception occurred -");
               if (ex.getMessage()!=null)
                  Log.i(APP_TAG, ex.getMessage());
            }
            
            // A failed or interrupted repair is treated the same as a repair that returned false.
            install_completed = false;
         } 
         catch (Exception ex)
         {
            if (display_debug)
            {
               Log.i(APP_TAG, "NativeLibLoader::doInBackground() - Exception occurred -");
               if (ex.getMessage()!=null)
                  Log.i(APP_TAG, ex.getMessage());
            }
            
            install_completed = false;
         }
            
         return null;
      }

      /**
       * Runs on the UI thread. It logs the result, dismisses the NDK notice, starts return_server
       * only when the repair succeeded, and finishes the activity in either case, so a failed
       * repair simply closes the app.
       */
      protected void onPostExecute(String unused)
      {
         if (install_completed)
         {
            if (display_debug)
               Log.i(APP_TAG, "NativeLibLoader::Thread::run() - install completed");
         }
         else
         {
            // This failure line is logged even when display_debug is false.
            Log.i(APP_TAG, "NativeLibLoader::Thread::run() - Problem with install, aborting");
         }
         
         // Dismiss the NDK install alert
         runOnUiThread(new Runnable()
         {
         public void run()
            {
             if((ndk_alert!=null) && (ndk_alert.isShowing()))
                ndk_alert.dismiss();
            }         
         });
         
         // After a failed repair no next activity is started, and the finish call below ends the
         // app.
         if (install_completed)
         {
            // Start the return_server.class
            Intent nextIntent = new Intent(fmh2014.this, return_server.class);
         
            startActivity(nextIntent);
         }
         
         finish();
     }
   }
   
   // Async Task to access a server and download the file
   class downloadFileAsync extends AsyncTask<String, String, String>
   {
      
      /**
       * Resets download_error and opens the progress dialog on the UI thread before doInBackground
       * starts.
       */
      @Override
      protected void onPreExecute() {
         // Set download_error to false
         download_error = false;
         
         super.onPreExecute();
         
         showDialog();
      }

      @Override
      protected String doInBackground(String... aurl)
      {         
         try
         {
            int count;
            
            if (display_debug)
               Log.i(APP_TAG, "doInBackground() - Connecting to: " + file_url);

            // Connect to the remote file
            URL url = new URL(file_url);
            // openConnection plus connect sends a plain GET request to file_url; no timeouts are
            // set, so a stalled server holds the background thread.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            
            // connecting
            connection.setRequestMethod("GET");
            connection.connect();
            
            if (display_debug)
               Log.i(APP_TAG, "doInBackground() - Connection established");

            // getting file length
            long lenghtOfFile = connection.getContentLength();

            // Trap the file length if the received file length is less than 0
            if (lenghtOfFile<0)
            {
               // An unknown length is taken as 120 × 1024 × 1024 = 125,829,120 bytes; this value
               // is only the divisor for the progress percentage and does not limit how much is
               // read.
               lenghtOfFile = 120*1024*1024;
            }
            // A declared length of zero is an error; no file is created or deleted in that case.
            if (lenghtOfFile == 0)
            {
               if (display_debug)
                  Log.i(APP_TAG, "doInBackground() - Zero length file for download?");
               
               download_error = true;
               
               connection.disconnect();
            }
            else
            {
               if (display_debug)
                  Log.i(APP_TAG, "doInBackground() - Download target file: (" + base_directory + ") " + download_file_name);
               // The target file sits in base_directory under download_file_name, both set from
               // installState before the task started.
               File download_file = new File(base_directory,download_file_name);
               
               // The parent folder is created here too, in case it is missing, for example on a
               // retry after it was removed.
               if (download_file.getParentFile().exists() == false)
               {
                  download_file.getParentFile().mkdirs();
                  
                  if (display_debug)
                     Log.i(APP_TAG, "doInBackground() - making parent directory");
               }
               
               
               // Any earlier file at this path is removed before the new one is written.
               if (download_file.exists())
               {
                  download_file.delete();
                  
                  if (display_debug)
                     Log.i(APP_TAG, "doInBackground() - deleted existing instance of file");
               }
               
               // The output file is opened before the input stream, so the file exists even if
               // reading from the server fails.
               FileOutputStream output = new FileOutputStream(download_file);
               
               if (display_debug)
                  Log.i(APP_TAG, "doInBackground() - output stream created");
               
               // input stream to read file
               InputStream input = connection.getInputStream();
               
               if (display_debug)
                  Log.i(APP_TAG, "doInBackground() - input stream created");

               // Data is copied in 1 KB blocks, and progress is published after each one.
               byte data[] = new byte[1024];

               long total = 0;

               // read returns -1 at the end of the stream; the loop also stops if a read returns
               // 0.
               while ((count = input.read(data, 0, 1024)) > 0)
               {
                  total += count;
                  
                  // Publish the progress which triggers onProgressUpdate method
                  int percentage = (int)((total*100F) / lenghtOfFile);
                  
                  if (display_debug)
                     Log.i(APP_TAG, "progress bar: " + percentage + "(total - " + total*100 + ", length - " + lenghtOfFile);

                  // publishProgress sends the value as text to onProgressUpdate on the UI thread,
                  // where Integer.parseInt turns it back into a number.
                  publishProgress("" + percentage);

                  output.write(data, 0, count);
               }

               output.close();
                 
               connection.disconnect();
               
               if (display_debug)
               {
                  Log.i(APP_TAG, "doInBackground() - Download completed ok");
               }
              
               // The error flag is cleared only after the whole stream has been written and
               // closed.
               download_error = false; 
            }
            
         }
         catch (NullPointerException ex)
         {
            // This catch, like each one below, only sets download_error; onPostExecute then shows
            // the retry dialog.
            if (display_debug)
            {
               Log.i(APP_TAG, "doInBackground() - NULL POINTER Exception occurred -");
               if (ex.getMessage()!=null)
                  Log.i(APP_TAG, ex.getMessage());
            }
            
            download_error = true;
         }
         catch (FileNotFoundException ex)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught before the
            // IOException handler to be reported on its own.
            if (display_debug)
            {
               Log.i(APP_TAG, "doInBackground() - FILE NOT FOUND Exception occurred -");
               if (ex.getMessage()!=null)
                  Log.i(APP_TAG, ex.getMessage());
            }
            
            download_error = true;
         } 
         catch (IOException ex)
         {
            if (display_debug)
            {
               Log.i(APP_TAG, "doInBackground() - IO Exception occurred -");
               if (ex.getMessage()!=null)
                  Log.i(APP_TAG, ex.getMessage());
            }
            
            download_error = true;
         }
         catch (Exception ex)
         {
            if (display_debug)
            {
               Log.i(APP_TAG, "doInBackground() - Exception occurred -");
               if (ex.getMessage()!=null)
                  Log.i(APP_TAG, ex.getMessage());
            }
            
            download_error = true;
         }

         return null;
      }

      /**
       * Runs on the UI thread for each value published. It moves the bar and resets the same
       * translated message every time.
       */
      protected void onProgressUpdate(String... progress)
      {
         if (display_debug)
            Log.d(APP_TAG, progress[0]);
         
         progress_dialog.setProgress(Integer.parseInt(progress[0]));
         final String message_string = Language.get_instance().get_translation(8);
   
         progress_dialog.setMessage(message_string);
      }

      @Override
      protected void onPostExecute(String unused)
      {
         // Close the download alert
         fmh2014.this.runOnUiThread(new Runnable()
         {
         // onPostExecute already runs on the UI thread, so runOnUiThread runs this dismissal at
         // once, before the failure or success handling below.
         public void run()
         {
            if((progress_dialog!=null) && (progress_dialog.isShowing()))
               progress_dialog.dismiss();
            }         
         });
         
         // On failure the activity stays open and the retry dialog offers downloadFile again or
         // closes the app.
         if (download_error == true)
         {
            if (display_debug)
               Log.i(APP_TAG, "onPostExecute() - download failed");
            
            // Show failure
            showFailureAlert();
         }
         else
         {
          	
            if (display_debug)
               Log.i(APP_TAG, "onPostExecute() - download completed");
          	
          	// Set the unpack required flag in installState
          	installState instance = installState.getInstance();
           
          	// The unpack flag is set in installState before splashSi starts, so it is already set
          	// when the next activity begins.
          	instance.set_unpack_download_required();
          	
          	if (display_debug)
          	   Log.i(APP_TAG, "onPostExecute() - unpack required set");
          	
          	// Create an activity to unpack the download and move to next activity
          	Intent nextIntent = new Intent(fmh2014.this, splashSi.class);
          	startActivity(nextIntent);
          	
          	// The launcher finishes after handing over to splashSi, like the other paths that move
          	// to the next activity.
          	finish();
          }
      }
   }
   
   
   // Class members
   long spaceToFree = 0;
   /**
    * Install base directory, download file name and server URL, copied from installState in
    * onCreate and again by each download dialog button; downloadFileAsync reads these fields, not
    * the task argument, to decide where to connect and write.
    */
   public String base_directory;
   public String download_file_name;
   public String file_url;
   public static final int FREE_SPACE_REQUIRED = 270;
   /**
    * Written by downloadFileAsync on both the background and UI threads, and read in onPostExecute
    * to choose between the retry alert and moving on to splashSi.
    */
   boolean download_error = false;
   /**
    * With this false, every guarded Log call is skipped; only the isTablet catch and the failed
    * NDK repair message still log.
    */
   boolean display_debug = false;
   File rootDir;
   /**
    * Copied from installState in onCreate: needs_install chooses between splashSi and the download
    * flow, and unable_to_find_disk_space chooses between the space alert and the download alert.
    */
   boolean needs_install = false;
   boolean unable_to_find_disk_space = false;
   /**
    * Decides which of the two showDownloadAlert dialogs appears, and so whether a download with
    * pictures can be offered.
    */
   boolean room_to_install_pics = false;
}
