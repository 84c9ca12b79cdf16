/*
 * Loads the pisdlib native library, first from the standard library path, then from a copy under
 * the app's data directory at natives/libpisdlib.so. loadNativeLibs records the outcome in
 * process_completed rather than in its return value. When both loads fail, a caller can run
 * repairInstall, which uses decompressFile and extractFile to pull the ABI-matching library out of
 * the APK, read as a zip file, into that directory and load it. repairInstall reads the static
 * local_context, which only the fallback branch of loadNativeLibs sets, so it must follow a failed
 * first load.
 */
package com.evsavo.fmh2014;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeLibLoader
{

	private static final String APP_TAG = "EvsaVo";
	private static boolean display_debug = false;

	private static final int BUFFER_SIZE = 0x10000; // 64K.
	
	private static final String armeabi_apk_path = "lib/armeabi/libpisdlib.so";  
	private static final String armeabiv7_apk_path = "lib/armeabi-v7a/libpisdlib.so";
	
	/**
	 * Static, so the context stored by one loader is shared by all instances and read by
	 * repairInstall.
	 */
	public static Context local_context;
	public Activity current_activity;
	
	public NativeLibLoader me = null;
	
	/**
	 * Set true by any successful load; is_process_completed exposes it.
	 */
	public boolean process_completed = false;
			
	
	boolean is_process_completed()
	{
		return process_completed;
	}
	
	//Tries the standard library location first, then falls back to the copy under the app data directory
	boolean loadNativeLibs(Context context, Activity activity )
	{
	    
		// Returns true whichever load path runs, so callers must check is_process_completed to
		// know whether the library is loaded.
		try
		{
			System.loadLibrary("pisdlib");
			process_completed = true;
		}
	    catch ( UnsatisfiedLinkError e )
	    {
	    	if ( display_debug )
		    	Log.i (APP_TAG, "nativeLibLoader::loadNativeLibs() - Unable to load NDK lib from normal location");
	    	
	    	//Store the activity and its context
	    	local_context = context;
			current_activity = activity;
			me = this;
			
	    	try 
			{
	    		if ( display_debug )
	    			Log.i (APP_TAG, "nativeLibLoader::loadNativeLibs() - about to check out package manager path");
	    		
	    		// dataDir/natives/libpisdlib.so is the same file repairInstall writes, so a
	    		// library extracted on an earlier run is found here without unpacking again.
	    		String native_lib_dir = local_context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir;
				File libFile = new File(native_lib_dir + "/natives/libpisdlib.so");
				System.load(libFile.getAbsolutePath());
				if ( display_debug )
				{
					Log.i (APP_TAG, "nativeLibLoader::loadNativeLibs() - lib already installed on package manager path");
					Log.i (APP_TAG, "nativeLibLoader::loadNativeLibs() - lib has been loaded");
				}
		    	process_completed = true;
			} 
			catch ( UnsatisfiedLinkError e1 ) 
			{
				if ( display_debug )
				{
					Log.i (APP_TAG, "nativeLibLoader::loadNativeLibs() - NDK lib is missing, indicating this to activity");
				}
				process_completed = false;
			}
			catch (PackageManager.NameNotFoundException e1) 
			{
				e1.printStackTrace();
				process_completed = false;
				if ( display_debug )
					Log.i (APP_TAG, "nativeLibLoader::repairInstall() - Unable to install or load NDK library, aborting");
			}
		}
	    
		return true;
	}
	
	
	/**
	 * Returns false only when the package lookup fails. IOException from extraction propagates to
	 * the caller. If no entry matches and no earlier copy exists, the System.load below throws
	 * UnsatisfiedLinkError, which is not caught here.
	 */
	boolean repairInstall(Context context) throws IOException
	{
		try {
		
			String apk_location = local_context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
			String native_lib_dir = local_context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir + "/natives" ;
			File pisdlib_file = new File ( native_lib_dir + "/libpisdlib.so" );
			if ( display_debug )
			{
				Log.i (APP_TAG, "nativeLibLoader::repairInstall() - lib NOT installed on package manager path");
			}

			//Pick the library build from the APK that matches the device ABI
			if ( Build.CPU_ABI.equals("armeabi-v7a") )
			{
				decompressFile (apk_location, armeabiv7_apk_path, native_lib_dir);
			}
			else if ( Build.CPU_ABI.equals("armeabi") )
			{
				decompressFile (apk_location, armeabi_apk_path, native_lib_dir);
			}
			else if ( Build.CPU_ABI2.equals("armeabi-v7a") )
			{
				decompressFile (apk_location, armeabiv7_apk_path, native_lib_dir);
			}
			else if ( Build.CPU_ABI2.equals("armeabi") )
			{
				decompressFile (apk_location, armeabi_apk_path, native_lib_dir);
			}
			else
			{
				// Any other ABI, including non-ARM ones, gets the armeabi build.
				decompressFile (apk_location, armeabi_apk_path, native_lib_dir);
			}
			
			if ( display_debug )
				Log.i (APP_TAG, "nativeLibLoader::repairInstall() - lib unpacked to package manager path");
			System.load( pisdlib_file.getAbsolutePath() );
	    	process_completed = true;
	    	if ( display_debug )
	    		Log.i (APP_TAG, "nativeLibLoader::repairInstall() - NDK lib loaded from new installation");
			
		}
		catch (PackageManager.NameNotFoundException e1) 
		{
			e1.printStackTrace();
			process_completed = false;
			if ( display_debug )
				Log.i (APP_TAG, "nativeLibLoader::repairInstall() - Unable to install or load NDK library, aborting");
			return false;
		}
		
		return true;
	}
	
	void extractFile(ZipInputStream zipIn, String filePath) throws IOException 
	{

	    // FileOutputStream truncates, so a library already at the destination is overwritten.
	    // ZipInputStream.read returns -1 at the end of the current entry, so the loop copies only
	    // that entry, BUFFER_SIZE bytes at a time.
	    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
	    byte[] bytesIn = new byte[BUFFER_SIZE];
	    int read = 0;
	    try
	    {
	        while ((read = zipIn.read(bytesIn)) != -1)
	        {
	            bos.write(bytesIn, 0, read);
	        }
	    }
	    finally
	    {
	        bos.close();
	    }
	}
	
	public void decompressFile(String apkPath, String zipFilePath, String destDirectory) throws IOException 
	{
		File destDir = new File(destDirectory);
		if (!destDir.exists()) 
		{
		    // A mkdirs failure is only logged; the later FileOutputStream then fails with an
		    // IOException.
		    if ( !destDir.mkdirs() )
		    {
		    	Log.i (APP_TAG, "nativeLibLoader::decompressFile() - mkdir( ) failed: "+destDir.getAbsolutePath());
		    }
		}
		// The APK is read as a zip stream entry by entry, so finding the library means passing
		// over every entry stored before it.
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(apkPath));
		ZipEntry zipEntry = zipIn.getNextEntry();
		if ( display_debug )
			Log.i (APP_TAG, "nativeLibLoader::decompressFile() - ZipInputStream opened: "+apkPath+", destDirectory "+destDirectory);
		// Iterate over the entries until the requested one is found
		boolean isFound = false;
		while ( zipEntry != null ) 
		{
			if ( zipEntry.getName().equals( zipFilePath ) )
			{
				File zipEntryFile = new File(zipEntry.getName());
				// Only the base name is kept: 'lib/armeabi-v7a/libpisdlib.so' becomes
				// destDirectory/libpisdlib.so, the path repairInstall loads.
				File libDestFile = new File(destDirectory + "/" + zipEntryFile.getName());
				String libDestPath = libDestFile.getAbsolutePath();
				if ( display_debug )
					Log.i (APP_TAG, "nativeLibLoader::decompressFile() - About to call extractFile() with "+libDestPath);
				isFound = true;
				extractFile(zipIn, libDestPath);
				
				// Stops at the first matching entry; if none matches, isFound stays false and
				// nothing is written.
				break;
			}
			
			zipEntry = zipIn.getNextEntry();
		}

		if ( display_debug )
			Log.i (APP_TAG, "nativeLibLoader::decompressFile() - isFound: "+isFound);
		
		zipIn.close();
	}
}
