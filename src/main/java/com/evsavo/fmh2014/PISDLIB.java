package com.evsavo.fmh2014;

/**
 * JNI binding to the native game engine, libpisdlib. NativeLibLoader loads the library, which
 * registers these methods when it is loaded.
 */
public class PISDLIB
{
	public static native void PISDSetSecureId(long secure_id);
	public static native void PISDSetupDir(String setup_dir);
	public static native void PISDSetAndroidVersion(int sdk_version);
	public static native void PISDSetAndroidLanguage(String language);
	public static native void PISDInitialise(int width, int height);
	public static native int PISDGetDisplayWidth();
	public static native int PISDHasStartupErrorOccurred();
	public static native void PISDForceBlit();
	public static native void PISDResume();
	public static native void PISDClearExitRequested();
	public static native void PISDSetAsTablet();
	public static native void PISDSetNetworkAvailable();
	public static native void PISDClearNetworkAvailable();
	public static native void PISDSetHeapSize(int heap_size_mb);
}
