/*
 * Keeps one shared record of where the game's data lives and whether it must be installed, and
 * performs that install by unpacking zip archives. checkInstallSituation must run first: it stores
 * the Context and settles install_local, needs_install and the two static directory paths. The
 * later steps all read that state, including the space checks, the marker-file helpers and
 * attemptInstall. An install counts as present when the data folder holds a .nomedia file and, for
 * an update, the update marker file as well. attemptInstall writes those markers only after every
 * archive has unpacked.
 */
package com.evsavo.fmh2014;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Singleton holding install flags shared by every caller; instance fields describe this run, while
 * the static strings describe the chosen skin and directories.
 */
public class installState {
	/**
	 * Gates the verbose Log.i calls in the location, marker and space helpers; errors and key
	 * outcomes are logged regardless.
	 */
	private boolean display_debug = false;
	/**
	 * Gates the per-entry logging inside both zip extraction loops, which would otherwise log
	 * every archive entry.
	 */
	private boolean display_install_debug = false;
	private boolean setup = false;
	/**
	 * Set by checkInstallSituation whenever data or its update marker is missing; cleared only at
	 * the end of a fully successful attemptInstall.
	 */
	boolean needs_install = false;
	/**
	 * While true, an existing install also needs the update marker file to count as current, and
	 * attemptInstall writes that marker on success.
	 */
	private boolean this_is_an_update = true;
	private boolean install_completed = false;
	/**
	 * Set when either extraction stage in attemptInstall throws; a later checkInstallSituation
	 * clears it and re-evaluates instead of exiting early.
	 */
	private boolean unable_to_install = false;
	/**
	 * The caller raises this once a skin archive has been downloaded; attemptInstall unpacks that
	 * archive only while it is set.
	 */
	private boolean unpack_download_required = false;
	private boolean should_install_pics = false;
	/**
	 * Set by checkInstallSituation when the chosen storage passes is_truck_loads_free_space;
	 * nothing here resets it to false.
	 */
	private boolean is_room_to_install_pics = false;
	/**
	 * True when neither storage had more than INSTALL_SPACE_REQUIRED_MB free; needs_install is
	 * then still true so the caller can report the problem.
	 */
	boolean unable_to_find_disk_space = false;
	/**
	 * True selects the app's private files directory, false selects the external storage root, for
	 * every path built in this class.
	 */
	boolean install_local = false;
	
	/**
	 * Archive name chosen by set_download_file_strings; attemptInstall expects the downloaded file
	 * under that name inside the install folder.
	 */
	static String download_file_string;
	static String file_url;
	/**
	 * Storage root chosen by checkInstallSituation (files dir or external root), without the data
	 * folder suffix; the skin check file paths append INSTALL_DIR to it.
	 */
	static String install_dir_location;
	/**
	 * Storage root plus INSTALL_DIR, i.e. the folder the archives are unpacked into.
	 */
	static String install_base_dir_location;
	private final static String INSTALL_DIR = "/fmh2014_data";
	private final static String APP_TAG = "GameInstaller";

	/**
	 * Presence of this empty file in the data folder marks that the current update's data has been
	 * unpacked there.
	 */
	static String UPDATE_MARKER_FILE_NAME = "fmh2014_update1.txt";
	/**
	 * Starts as the SD skin marker and is replaced by set_download_file_strings;
	 * is_truck_loads_free_space also uses it to size the picture space it needs.
	 */
	static String skin_check_file_string = "sd_installed.txt";
	
	/**
	 * Free space, in whole MB, that a storage must exceed before a fresh base install is placed
	 * there.
	 */
	private final int INSTALL_SPACE_REQUIRED_MB = 110;
	/**
	 * Base free space, in MB, for the optional picture pack; is_truck_loads_free_space scales it
	 * up for larger skins.
	 */
	private final int LOADSA_MB = 180;

	/**
	 * Stored by checkInstallSituation; the internal-storage paths and the asset archive both need
	 * it, so those calls must come after.
	 */
	private Context this_context;

	public boolean get_unpack_download_required() {
		return unpack_download_required;
	}
	/**
	 * Called once a download has finished so that the next attemptInstall unpacks it before the
	 * bundled assets.
	 */
	public void set_unpack_download_required() {
		unpack_download_required = true;
	}
	public void clear_unpack_download_required() {
		unpack_download_required = false;
	}
	
	public boolean get_install_local() {return install_local;}
	
	public boolean get_needs_install() {
		return needs_install;
	}
	
	public void clear_unable_to_find_disk_space() {
		unable_to_find_disk_space = false;
	}
	
	public boolean get_unable_to_find_disk_space() {
		return unable_to_find_disk_space;
	}
	
	public static String get_install_dir_string() {
		return install_dir_location;
	}
	
	public static String get_install_base_dir_string() {
		return install_base_dir_location;
	}
	
	public boolean isSetup() {
		return setup;
	}
	
	public boolean was_install_completed() {
		return install_completed;
	}
	
	public boolean was_unable_to_install() {
		return unable_to_install;
	}
	
	public static String get_download_file_string() {
		return download_file_string;
	}
	
	public static String get_skin_check_file_string() {
		return skin_check_file_string;
	}
	
	public static String get_file_url() {
		return file_url;
	}

	public boolean get_should_install_pics() {
		return should_install_pics;
	}
	
	public void set_should_install_pics() {
		should_install_pics = true;
	}
	public void clear_should_install_pics() {
		should_install_pics = false;
	}
	
	public boolean get_is_room_to_install_pics() {
		return is_room_to_install_pics;
	}
	
	private static installState instance;
	
	/**
	 * Lazily creates the single instance; synchronized so two threads calling this first cannot
	 * each build their own copy.
	 */
	public static synchronized installState getInstance()
	{
		if (instance == null)
		{
			instance = new installState();
		}
 
		return instance;
	}
	
	/**
	 * Decides where the data should live and whether it must be installed, then records both
	 * directory paths and marks the object as set up.
	 */
	public void checkInstallSituation(Context context) {
		if (this.isSetup())
		{
			// A repeat call only re-runs when the last install failed or is still pending, and it
			// clears the failure flag so a new attempt starts fresh.
			if (unable_to_install || needs_install)
				unable_to_install = false;
			else {
				if (display_debug)
					Log.i(APP_TAG,"installState::checkInstallSituation() - already initialised, early exit");
				return;
			}
		}
		if (display_debug)
			Log.i(APP_TAG,"installState::checkInstallSituation() called");
		
		// Must be stored before the internal-storage checks below, which build their paths from
		// it.
		this_context = context;
		
		// With external storage mounted, preference runs: existing external install, existing
		// internal install, fresh external install with space, fresh internal install with space.
		if (is_external_storage())
		{
			if (display_debug)
				Log.i(APP_TAG,"installState::checkInstallSituation() - Not installed on internal card - external storage present");
			
			if (is_app_installed_externally(false)) {
				if (display_debug)
					Log.i(APP_TAG,"installState::checkInstallSituation() - External Storage Found (already present)");
				
				/*
				 * Check for an update to install
				 */
				if (this_is_an_update && !is_app_installed_externally(true)) {
					install_local = false;
					needs_install = true;
					unable_to_find_disk_space = false;
				}
				else {
					install_local = false;
					needs_install = false;
					unable_to_find_disk_space = false;
				}
			}
			else if (is_app_installed_internally(false)) {
				if (display_debug)
					Log.i(APP_TAG,"installState::checkInstallSituation() - Using Internal Storage (already present)");

				/*
				 * Check for an update to install
				 */
				if (this_is_an_update && !is_app_installed_internally(true)) {
					needs_install = true;
					install_local = true;
					unable_to_find_disk_space = false;
				}
				else {
					needs_install = false;
					install_local = true;
					unable_to_find_disk_space = false;
				}
			}
			else if (is_ample_free_space(false)) {
				if (display_debug)
					Log.i(APP_TAG,"installState::checkInstallSituation() - Using External Storage (ample space)");
				needs_install = true;
				install_local = false;
				unable_to_find_disk_space = false;
			}
			else if (is_ample_free_space(true)) {
				if (display_debug)
					Log.i(APP_TAG,"installState::checkInstallSituation() - Using Internal Storage (ample space)");
				needs_install = true;
				install_local = true;
				unable_to_find_disk_space = false;
			}
			else {
				// Neither storage has room; install_local stays false so the external root is
				// still recorded as the target.
				if (display_debug)
					Log.i(APP_TAG,"installState::checkInstallSituation() - Big Problems, no free space anywhere?");
				unable_to_find_disk_space = true;
				needs_install = true;
				install_local = false;
			}
		}
		else {
			// Without mounted external storage only the files directory is considered, with the
			// same update-marker rule as above.
			if (is_app_installed_internally(false)) {
				if (display_debug)
					Log.i(APP_TAG,"installState::checkInstallSituation() - Using Internal Storage (already present)");
				/*
				 * Check for an update to install
				 */
				if (this_is_an_update && !is_app_installed_internally(true)) {
					needs_install = true;
					install_local = true;
					unable_to_find_disk_space = false;
				}
				else {
					needs_install = false;
					install_local = true;
					unable_to_find_disk_space = false;
				}
			}
			else if (is_ample_free_space(true)) {
				if (display_debug)
					Log.i(APP_TAG,"installState::checkInstallSituation() - Using Internal Storage");
				needs_install = true;
				install_local = true;
				unable_to_find_disk_space = false;
			}
			else {
				// No room internally either; the internal files dir is still recorded as the
				// target.
				if (display_debug)
					Log.i(APP_TAG,"installState::checkInstallSituation() - Big Problems, no disk at all ... how did the app boot?");
				unable_to_find_disk_space = true;
				needs_install = true;
				install_local = true;
			}
		}
		// Passes install_local as the "internal" flag, so the picture-space check is made on the
		// storage just chosen.
		if (is_truck_loads_free_space(install_local)) {
			is_room_to_install_pics = true;
		}
		
		File root_install_storage_folder; 
		File root_storage_folder;
		
		// Paths are derived from the final install_local value, so they always match the storage
		// the branches above settled on.
		if (install_local) {
			root_install_storage_folder = new File(this_context.getFilesDir() + INSTALL_DIR);
			root_storage_folder = this_context.getFilesDir();
		}
		else {
			root_install_storage_folder = new File(Environment.getExternalStorageDirectory() + INSTALL_DIR);
			root_storage_folder = Environment.getExternalStorageDirectory();
		}

		install_dir_location = root_storage_folder.getAbsolutePath();
		install_base_dir_location = root_install_storage_folder.getAbsolutePath();
				
		// Marks the decision as made so a later call can take the early exit when nothing is
		// pending.
		setup = true;
	}
	
	public boolean is_external_storage()
	{
		// Only a fully mounted, writable state counts; read-only or unmounted media fall back to
		// internal storage.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * True when the external data folder exists and holds .nomedia, and, when asked, also the
	 * update marker. Example: folder and .nomedia present but no marker gives true without the
	 * flag and false with it.
	 */
	public boolean is_app_installed_externally(boolean check_for_update_marker) {

		boolean result = true;
		File root_storage_folder = new File(Environment.getExternalStorageDirectory() + INSTALL_DIR);

		if (!this_is_an_update && check_for_update_marker)
			Log.i(APP_TAG, "installState::is_app_installed_externally() - Checking for update marker when not an update");
		else {
			if (root_storage_folder.exists() && root_storage_folder.isDirectory()) {
				if (display_debug)
					Log.i(APP_TAG, "installState::is_app_installed_externally() - Root directory present on External SD Card, "
							+ root_storage_folder.toString());
				if (check_for_update_marker && !check_for_update_marker_file(root_storage_folder)) {
					if (display_debug)
						Log.i(APP_TAG, "installState::is_app_installed_externally() - Update not installed on External SD Card, "
								+ root_storage_folder.toString());

					result = false;
				} else if (check_for_no_media_marker_file(root_storage_folder)) {
					if (display_debug)
						Log.i(APP_TAG, "installState::is_app_installed_externally() - Files already installed on External SD Card, "
								+ root_storage_folder.toString());
				} else
					result = false;
			} else
				result = false;
		}
		return result;
	}
	
	/**
	 * Same test as the external check but on the files directory; this_context must already be set
	 * by checkInstallSituation.
	 */
	public boolean is_app_installed_internally(boolean check_for_update_marker) {
		boolean result = true;
		
		File root_storage_folder = new File(this_context.getFilesDir() + INSTALL_DIR);
		
		if (!this_is_an_update && check_for_update_marker)
		{
			Log.i(APP_TAG,"installState::is_app_installed_externally() - Checking for update marker when not an update");
		}
		else {
			if (root_storage_folder.exists() && root_storage_folder.isDirectory()) {
				if (display_debug)
					Log.i(APP_TAG,"installState::is_app_installed_internally() - Root directory found on Internal SD Card, "+root_storage_folder.toString());
				if (check_for_update_marker && !check_for_update_marker_file(root_storage_folder)) {
					if (display_debug)
						Log.i(APP_TAG,"installState::is_app_installed_externally() - Update not installed on Internal SD Card, "+root_storage_folder.toString());
					result = false;
				}
				else if (check_for_no_media_marker_file(root_storage_folder))
				{
					if (display_debug)
						Log.i(APP_TAG,"installState::is_app_installed_internally() - Files already installed on Internal SD Card, "+root_storage_folder.toString());
				}
				else result = false;
			}
			else result = false;
		}
		return result;
	}

	
	/**
	 * Says whether the given storage has room for the picture pack, with the need taken from the
	 * current skin marker name.
	 */
	public boolean is_truck_loads_free_space(boolean internal_sd_card) {
		boolean result = false;
		try {
			long mb_required = 0;
			
			long mb_available;
			if (internal_sd_card)
			{
				StatFs stat = new StatFs(this_context.getFilesDir().getPath());
				stat.restat(this_context.getFilesDir().getPath());
				// The operands are widened to long before multiplying so large volumes cannot
				// overflow an int. Example: 4096-byte blocks times 100000 free blocks is 409600000
				// bytes, divided by 1048576 gives 390 MB.
				mb_available = ((long)stat.getBlockSize() *
						(long)stat.getAvailableBlocks()) / 1048576;
				Log.i(APP_TAG,"installState::is_truck_loads_free_space() - Internal Space: " + mb_available+"Mb");
			}
			else {
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
				mb_available = ((long)stat.getBlockSize() *
						(long)stat.getAvailableBlocks()) / 1048576;
				Log.i(APP_TAG,"installState::is_truck_loads_free_space() - External Space: " + mb_available+"Mb");
			}
			
			// Required space by skin: retina needs 180*3 = 540 MB, wvga needs 180+80 = 260 MB, and
			// SD, an empty name or any other name needs 180 MB.
			if (skin_check_file_string == null ||
					skin_check_file_string.length() == 0)
				mb_required = LOADSA_MB;
			else if (skin_check_file_string.equals("retina_installed.txt"))
				mb_required = (LOADSA_MB*3);
			else if (skin_check_file_string.equals("wvga_installed.txt"))
				mb_required = (LOADSA_MB+80);
			else if (skin_check_file_string.equals("sd_installed.txt"))
				mb_required = LOADSA_MB;
			else
				mb_required = LOADSA_MB;
			
			// Strictly greater: exactly 260 MB free on a wvga skin still gives false.
			if (mb_available > mb_required)
				result = true;
			
		} catch (Exception e) {
			Log.e(APP_TAG,"installState::is_truck_loads_free_space() - " + e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Says whether the given storage can take the base install, meaning more than
	 * INSTALL_SPACE_REQUIRED_MB free; failures are logged and return false.
	 */
	public boolean is_ample_free_space(boolean internal_sd_card) {
		boolean result = false;
		try {
			long mb_required = INSTALL_SPACE_REQUIRED_MB;

			long mb_available;
			if (internal_sd_card) {
				StatFs stat = new StatFs(this_context.getFilesDir().getPath());
				stat.restat(this_context.getFilesDir().getPath());
				mb_available = ((long) stat.getBlockSize() * (long) stat
						.getAvailableBlocks()) / 1048576;

				Log.i(APP_TAG, "installState::is_ample_free_space() - Internal Space: "
						+ mb_available + "Mb");
			} else {
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
						stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
				mb_available = ((long) stat.getBlockSize() * (long) stat
						.getAvailableBlocks()) / 1048576;

				Log.i(APP_TAG, "installState::is_ample_free_space() - External Space: "
						+ mb_available + "Mb");
			}

			// Example: 110 MB free fails the strict test, while 111 MB passes.
			if (mb_available > mb_required)
				result = true;

		} catch (Exception e) {
			Log.e(APP_TAG, "checkFreeSpace :" + e.toString());
			e.printStackTrace();
		}
	    return result;
	}

	
	/**
	 * True when the update marker sits in the given folder; when this_is_an_update is false no
	 * file is checked and the result stays true.
	 */
	public boolean check_for_update_marker_file(File base_directory) {
		boolean result = true;
		
		if (!this_is_an_update)
		{
			Log.i(APP_TAG,"installState::check_for_update_marker_file() - Checking for update marker when not an update");
		}
		else {
			String newFileName = base_directory + "/" + UPDATE_MARKER_FILE_NAME;
			File update_marker_file = new File(newFileName);
	
			if (display_debug)
				Log.i(APP_TAG,"installState::check_for_update_marker_file() - Location: "+newFileName);
			if (update_marker_file.exists())
			{
				if (display_debug)
					Log.i(APP_TAG,"installState::check_for_update_marker_file() - File already exists, "+newFileName);
			}
			else { 
					Log.i(APP_TAG,"installState::check_for_update_marker_file() - File not present, "+newFileName);
					result = false;
			}
		}
		return result;
	}		
	
	/**
	 * Creates the empty update marker in the data folder of the current storage; an IOException is
	 * only logged, and only when display_debug is set.
	 */
	private void create_update_marker_file() {
		File update_marker_file; 
		String newFileName;
		/*
		 * Store the file in the same place as the other skin install files are being put
		 */
		if (install_local)
		{
			newFileName = this_context.getFilesDir() + INSTALL_DIR + "/" + UPDATE_MARKER_FILE_NAME;
			update_marker_file = new File(newFileName);
			if (display_debug)
				Log.i(APP_TAG,"installState::create_update_marker_file() - Internal SD: "+newFileName);
		}
		else {
			newFileName = Environment.getExternalStorageDirectory() + INSTALL_DIR + "/" + UPDATE_MARKER_FILE_NAME;
			update_marker_file = new File(newFileName);
			if (display_debug)
				Log.i(APP_TAG,"installState::create_update_marker_file() - External SD: "+newFileName);
		}
	      // An existing marker is left alone, so repeated installs stay idempotent.
	      if (update_marker_file.exists())
	      {
	    		if (display_debug)
	    			Log.i(APP_TAG,"create_update_marker_file() - File already exists"+newFileName);
	      }
	      else {
	    	  try {
	    		  update_marker_file.createNewFile();
		    		if (display_debug)
		    			Log.i(APP_TAG,"create_update_marker_file() - File Created"+newFileName);

	    	  } catch (IOException e) {
		    		if (display_debug)
		    			Log.i(APP_TAG,"create_update_marker_file() - File Creation Error"+newFileName);
	    	  }
	      }
	      
	}
	
	/**
	 * Reports whether the given folder holds .nomedia, the marker that attemptInstall writes only
	 * after both extraction stages succeed.
	 */
	public boolean check_for_no_media_marker_file(File base_directory) {
		boolean result;
		String newFileName = base_directory + "/" + ".nomedia";
		File no_media_marker_file = new File(newFileName);

		if (display_debug)
			Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - Location: "+newFileName);
		if (no_media_marker_file.exists())
		{
			if (display_debug)
				Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - File already exists, "+newFileName);
			result = true;
		}
		else { 
				Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - File not present, "+newFileName);
				result = false;
		}
		return result;
	}
	
	/**
	 * Same test as the overload above, with the folder taken from install_local instead of an
	 * argument.
	 */
	public boolean check_for_no_media_marker_file() {
		boolean result;
		File no_media_marker_file; 
		String newFileName;
		/*
		 * Store the file in the same place as the other skin install files are being put
		 */
		if (install_local)
		{
			newFileName = this_context.getFilesDir() + INSTALL_DIR + "/" + ".nomedia";
			no_media_marker_file = new File(newFileName);
			if (display_debug)
				Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - Internal SD: "+newFileName);
		}
		else {
			newFileName = Environment.getExternalStorageDirectory() + INSTALL_DIR + "/" + ".nomedia";
			no_media_marker_file = new File(newFileName);
			if (display_debug)
				Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - External SD: "+newFileName);
		}

		if (no_media_marker_file.exists())
		{
			if (display_debug)
				Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - File already exists, "+newFileName);
			result = true;
		}
		else { 
				Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - File not present, "+newFileName);
				result = false;
		}
		return result;
	}
	
	/**
	 * Writes .nomedia into the data folder of the current storage; Android's media scanner skips
	 * folders holding this file, and this class also treats it as the completed-install marker.
	 */
	private void create_no_media_marker_file() {
		File no_media_marker_file; 
		String newFileName;
		/*
		 * Store the file in the same place as the other skin install files are being put
		 */
		if (install_local)
		{
			newFileName = this_context.getFilesDir() + INSTALL_DIR + "/" + ".nomedia";
			no_media_marker_file = new File(newFileName);
			if (display_debug)
				Log.i(APP_TAG,"installState::create_no_media_marker_file() - Internal SD: "+newFileName);
		}
		else {
			newFileName = Environment.getExternalStorageDirectory() + INSTALL_DIR + "/" + ".nomedia";
			no_media_marker_file = new File(newFileName);
			if (display_debug)
				Log.i(APP_TAG,"installState::create_no_media_marker_file() - External SD: "+newFileName);
		}
	      if (no_media_marker_file.exists())
	      {
	    		if (display_debug)
	    			Log.i(APP_TAG,"create_no_media_marker_file() - File already exists"+newFileName);
	      }
	      else {
	    	  try {
	    		  no_media_marker_file.createNewFile();
		    		if (display_debug)
		    			Log.i(APP_TAG,"create_no_media_marker_file() - File Created"+newFileName);

	    	  } catch (IOException e) {
		    		if (display_debug)
		    			Log.i(APP_TAG,"create_no_media_marker_file() - File Creation Error"+newFileName);
	    	  }
	      }
	}
	
	/**
	 * Copies a file byte for byte in 1 KB chunks; an existing destination is overwritten because
	 * FileOutputStream truncates it.
	 */
	public void copyFile(String src_name, String dst_name) throws IOException {
		File src = new File(src_name);
		File dst = new File(dst_name);
		
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	
	/**
	 * Deletes everything inside the given folder depth-first, so each subfolder is emptied before
	 * its own delete; the given folder itself is kept.
	 */
	public void trashDirectory(String uri)
	{
		File currentFile = new File(uri);
		File[] files = currentFile.listFiles();
		for (int i=0; i < files.length; i++)
		{
			if (files[i].isDirectory()) trashDirectory(files[i].toString());
			files[i].delete();
		}
	}
	
	/**
	 * Installs into the chosen data folder: unpacks any downloaded skin archive, writes the skin
	 * check file, unpacks the bundled data.zip asset, then writes the completion markers. Returns
	 * false as soon as either unpacking stage throws.
	 */
	public boolean attemptInstall()
	{
		unable_to_install = false;

		if (display_debug)
			Log.i(APP_TAG,"installState::attemptInstall() - Started");

		String this_install_base_dir;
		if (install_local)
			this_install_base_dir = this_context.getFilesDir()+INSTALL_DIR;
		else
			this_install_base_dir = Environment.getExternalStorageDirectory()+INSTALL_DIR;
		File file = new File(this_install_base_dir);
		// The folder must exist before the downloaded archive is read from it and before entries
		// are written into it.
		if (!file.exists()) file.mkdirs();

		if (display_debug)
			Log.i(APP_TAG,"installState::attemptInstall() - Install Location: "+this_install_base_dir);
				
		if (get_unpack_download_required())
		{
		    try {
		    	if (display_debug)
		    		Log.i(APP_TAG,"installState::attemptInstall() - Unpacking downloaded data");

		    	// The downloader must have saved the archive into the data folder under
		    	// download_file_string for this open to succeed.
		    	String stream_file_name = this_install_base_dir+"/"+get_download_file_string();
		    	File downloaded_file = new File(stream_file_name);
		        FileInputStream file_input_stream = new FileInputStream(downloaded_file);
		        
				ZipInputStream inputStream = new ZipInputStream(file_input_stream);
				String rootDirectoryFileName = this_install_base_dir + File.separator
						+ "data";
				File rootDir = new File(rootDirectoryFileName);
				if (!rootDir.exists())
					rootDir.mkdirs();

				// The trailing separator stops a sibling folder from passing the prefix test.
				// Example: a folder named fmh2014_data2 would otherwise match the prefix of
				// fmh2014_data.
				String canonicalBaseDir = new File(this_install_base_dir).getCanonicalPath() + File.separator;

				for (ZipEntry entry = inputStream.getNextEntry(); entry != null; entry = inputStream.getNextEntry()) {
					// Any entry whose path merely contains .DS_Store is skipped, wherever it sits
					// in the archive.
					if (entry.getName().contains(".DS_Store"))
					{
						inputStream.closeEntry();
						if (display_install_debug)
							Log.i(APP_TAG,"installState::attemptInstall() - Skipping problematic .DS_Store files ...");			
					}
					else {
						if (display_install_debug)
							Log.i(APP_TAG,"installState::attemptInstall() - Extracting: "
									+ entry.getName() + "...");			

						// if needed file directory doesn't exist in internal memory, make it
						String innerFileName = this_install_base_dir
								+ File.separator + entry.getName();
		
						// if file is a directory... this code block will be empty
						// because the directory will be made in the following code
						// lines
						File innerFile = new File(innerFileName);

						// refuse entries that would land outside the install directory
						if (!innerFile.getCanonicalPath().startsWith(canonicalBaseDir))
							throw new IOException("Zip entry outside install directory: " + entry.getName());

						// Archives may list a file before its folder, so parent folders are
						// created on demand.
						if (!innerFile.getParentFile().exists()) {
							if (display_install_debug)
								Log.i(APP_TAG,"installState::attemptInstall() - Making parent directories");			
							innerFile.getParentFile().mkdirs();
						}
		
						// overwrite files if they already exist
						if (innerFile.exists()) {
							// Existing folders are kept as they are; continue is safe because
							// getNextEntry closes the current entry before reading the next.
							if (entry.isDirectory()) {
								if (display_install_debug)
									Log.i(APP_TAG,"installState::attemptInstall() - Directory already exists, not a crime in itself, skipping");			
								continue;
							}
							if (display_install_debug)
								Log.i(APP_TAG,"installState::attemptInstall() - Deleting existing instance of file");			
							// An older copy is deleted first, so the new entry fully replaces it.
							innerFile.delete();
						}
		
						// only extract files if they aren't directories
						if (!entry.isDirectory()) {
							FileOutputStream outputStream = new FileOutputStream(
									innerFileName);
							BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
									outputStream, 2048);
							int count;
							byte data[] = new byte[2048];
							// ZipInputStream.read returns -1 at the end of the current entry, not
							// the whole archive, so each loop writes exactly one file.
							while ((count = inputStream.read(data, 0, 2048)) != -1) {
								bufferedOutputStream.write(data, 0, count);
							}
							bufferedOutputStream.flush();
							bufferedOutputStream.close();
						} else {
							// Every folder from the downloaded archive also gets its own .nomedia
							// so its images stay out of the media gallery.
							innerFile.mkdirs();
							
							String markerFileName = innerFileName + "/" + ".nomedia";
							File no_media_marker_file = new File(markerFileName);
							if (!no_media_marker_file.exists())
								no_media_marker_file.createNewFile();
						}
		
						if (display_install_debug)
							Log.i(APP_TAG,"installState::attemptInstall() - Completed");			
						inputStream.closeEntry();
					}
				}
				inputStream.close();
		        Log.i(APP_TAG,"installState::attemptInstall() - Skin data downloaded and installed completely");
		        }
		        catch (IOException e)
		        {
		            // Any I/O failure in this stage marks the install as failed and skips the
		            // bundled asset stage below.
		            Log.i(APP_TAG,"installState::attemptInstall() - Exception occured: " + e.getMessage());
		            unable_to_install = true;
		        }			
		}
		
		if (unable_to_install)
		{
			Log.i(APP_TAG,"installState::attemptInstall() - Unable to install, skin download failed returning false");
			return false;
		}
		else {
			// The skin check file is built from install_dir_location, which names the same folder
			// as this_install_base_dir while install_local is unchanged since
			// checkInstallSituation.
			create_skin_check_file();
		}

		try {
			// The bundled data.zip is unpacked on every install, whether or not a download was
			// unpacked, using the same skip, overwrite and folder rules but without per-folder
			// .nomedia files.
			ZipInputStream inputStream = new ZipInputStream(
					this_context.getAssets().open("data.zip"));
			for (ZipEntry entry = inputStream.getNextEntry(); entry != null; entry = inputStream.getNextEntry()) {
				if (entry.getName().contains(".DS_Store")) {
					inputStream.closeEntry();
					if (display_install_debug)
						Log.i(APP_TAG,
								"installState::attemptInstall() - Skipping problematic .DS_Store files ...");
				} else {
					if (display_install_debug)
						Log.i(APP_TAG,
								"installState::attemptInstall() - Extracting: "
										+ entry.getName() + "...");

					// if needed file directory doesn't exist in internal
					// memory, make it
					String innerFileName = this_install_base_dir
							+ File.separator + entry.getName();

					// if file is a directory... this code block will be
					// empty
					// because the directory will be made in the following
					// code
					// lines
					File innerFile = new File(innerFileName);
					if (!innerFile.getParentFile().exists()) {
						if (display_install_debug)
							Log.i(APP_TAG,
									"installState::attemptInstall() - Making parent directories");
						innerFile.getParentFile().mkdirs();
					}

					// overwrite files if they already exist
					if (innerFile.exists()) {
						if (entry.isDirectory()) {
							if (display_install_debug)
								Log.i(APP_TAG,
										"installState::attemptInstall() - Directory already exists, not a crime in itself, skipping");
							continue;
						}
						if (display_install_debug)
							Log.i(APP_TAG,
									"installState::attemptInstall() - Deleting existing instance of file");
						innerFile.delete();
					}

					// only extract files if they aren't directories
					if (!entry.isDirectory()) {
						FileOutputStream outputStream = new FileOutputStream(
								innerFileName);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
								outputStream, 2048);
						int count;
						byte data[] = new byte[2048];
						while ((count = inputStream.read(data, 0, 2048)) != -1) {
							bufferedOutputStream.write(data, 0, count);
						}
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					} else {
						innerFile.mkdirs();
					}

					if (display_install_debug)
						Log.i(APP_TAG,
								"installState::attemptInstall() - Completed");
					inputStream.closeEntry();
				}
			}
			inputStream.close();
			Log.i(APP_TAG,
					"installState::attemptInstall() - Unzipping complete");
		} catch (IOException e) {
			Log.i(APP_TAG,
					"installState::attemptInstall() - Exception occured: "
							+ e.getMessage());
			unable_to_install = true;
		}
		// A failure here leaves needs_install set and no completion markers written, so the next
		// check still reports an install is needed.
		if (unable_to_install) {
			Log.i(APP_TAG,
					"installState::attemptInstall() - unable to install, returning false");
			return false;
		}
		// Markers are written last, so a partly unpacked folder is never reported as installed by
		// the is_app_installed checks.
		create_no_media_marker_file();
		
		if (this_is_an_update)
			create_update_marker_file();

		// Success clears the pending flags; unable_to_install is already false at this point.
		install_completed = true;
		needs_install = false;
		unpack_download_required = false;
		Log.i(APP_TAG,"installState::attemptInstall() - All is well, returning true");
		return true;
	}
	
	/**
	 * Reports whether the skin check file for the current skin exists under install_dir_location's
	 * data folder.
	 */
	public boolean is_skin_already_installed()
	{
		boolean result;
		String full_skin_check_file_string = install_dir_location + INSTALL_DIR +"/" + skin_check_file_string;
		File skin_check_file = new File(full_skin_check_file_string);
		
		if (skin_check_file.exists())
		{
			Log.i(APP_TAG,"installState::is_skin_already_installed() - Skin already installed: "+full_skin_check_file_string);
			result = true;
		}
		else {
			Log.i(APP_TAG,"installState::is_skin_already_installed() - Skin not installed: "+full_skin_check_file_string);
			result = false;
		}
		return result;
	}
	
	/**
	 * Writes the empty skin check file for the current skin; an existing file is kept, and a
	 * creation failure is only logged when display_debug is set.
	 */
	public void create_skin_check_file() {
		
		File skin_check_file = new File(install_dir_location + INSTALL_DIR +"/" + skin_check_file_string);
		
		if (skin_check_file.exists())
		{
    		if (display_debug)
    			Log.i(APP_TAG,"installState::create_skin_check_file() - File already exists ("+skin_check_file_string+")");
		}
		else {
	    	  try {
	    		  skin_check_file.createNewFile();
		    		if (display_debug)
		    			Log.i(APP_TAG,"installState::create_skin_check_file() - File Created ("+skin_check_file_string+")");

	    		}
	    		catch (IOException e)
	    		{
		    		if (display_debug)
		    			Log.i(APP_TAG,"installState::create_skin_check_file() - File Creation Error unable to create "+skin_check_file_string);
	    		}
		}
	}
	
	/**
	 * Chooses the skin from the screen size and sets the check file, archive name and download URL
	 * to match, with or without pictures. Returns false and changes nothing when the check file is
	 * found at the path built here.
	 */
	public static boolean set_download_file_strings(int width, int height, boolean should_install_pics) {
		boolean result;
		File skin_check_file = new File(install_dir_location + INSTALL_DIR +skin_check_file_string);
		
		if (skin_check_file.exists())
		{
			result = false;
		}
		else {
			// Both sides must meet the bound. Example: 960x540 fails here on height, then passes
			// 800x480 and gets the wvga skin.
			if (width>=960&&height>=640) {
				skin_check_file_string = new String("retina_installed.txt");
				if (should_install_pics) {
					download_file_string = new String("retina_pics.zip");
					file_url = new String("http://downloads.example/game/fmh2014/android/510/retina_data/retina_pics/retina_pics.zip");
				}
				else {
					download_file_string = new String("retina.zip");
					file_url = new String("http://downloads.example/game/fmh2014/android/510/retina_data/retina/retina.zip");
				}
			}
			else if (width>=800&&height>=480) {
				skin_check_file_string = new String("wvga_installed.txt");
				if (should_install_pics) {
					download_file_string = new String("wvga_pics.zip");
					file_url = new String("http://downloads.example/game/fmh2014/android/510/wvga_data/wvga_pics/wvga_pics.zip");
				}
				else {
					download_file_string = new String("wvga.zip");
					file_url = new String("http://downloads.example/game/fmh2014/android/510/wvga_data/wvga/wvga.zip");
				}
			}
			else if (width>=480&&height>=320) {
				skin_check_file_string = new String("sd_installed.txt");
				if (should_install_pics) {
					download_file_string = new String("hvga_pics.zip");
					file_url = new String("http://downloads.example/game/fmh2014/android/510/hvga_data/hvga_pics/hvga_pics.zip");
				}
				else {
					download_file_string = new String("hvga.zip");
					file_url = new String("http://downloads.example/game/fmh2014/android/510/hvga_data/hvga/hvga.zip");
				}
			}
			else {
				Log.i(APP_TAG,"set_download_file_string() - Unsupported resolution, giving HVGA anyway");
				skin_check_file_string = new String("sd_installed.txt");
				if (should_install_pics) {
					download_file_string = new String("hvga_pics.zip");
					file_url = new String("http://downloads.example/game/fmh2014/android/510/hvga_data/hvga_pics/hvga_pics.zip");
				}
				else {
					download_file_string = new String("hvga.zip");
					file_url = new String("http://downloads.example/game/fmh2014/android/510/hvga_data/hvga/hvga.zip");
				}
			}
			if (should_install_pics)
			{
				Log.i(APP_TAG,"installState::set_download_file_strings() - Picture install requested");
				Log.i(APP_TAG,download_file_string);
				Log.i(APP_TAG,file_url);
			}
			else Log.i(APP_TAG,"installState::set_download_file_strings() - No pics");
			result = true;
		}
		return result;
	}

	/**
	 * Internal storage is always reachable, so only an external install depends on the card being
	 * mounted.
	 */
	public boolean is_install_disk_awake()
	{
		return get_install_local() || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

    /**
     * Private so that getInstance is the only way to obtain the shared object.
     */
    private installState()
    {}

}
