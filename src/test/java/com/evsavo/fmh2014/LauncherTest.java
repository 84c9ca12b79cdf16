/*
 * Tests the launcher activity fmh2014. A fresh launch copies libpisdlib.so into natives under the
 * app's data folder, starts return_server and is launched again. The relaunched activity passes
 * device facts to the engine through PISDLIB calls, and the test reads those from the
 * standard-error output that Device captures.
 */
package com.evsavo.fmh2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import com.evsavo.fmh2014.stubs.Device;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** The native library, the device checks and the messages' language. */
public class LauncherTest extends OnDevice {

	/**
	 * The message ends in "|" because the dialog has no buttons.
	 */
	private static final String NDK_DIALOG = "dialog Installing required NDK component | Please wait required NDK component installing |";

	@Test
	public void freshLaunchRepairsTheLibraryFromTheApkAndComesBack() throws Exception {
		device.launch();

		// Order matters: launcher, NDK dialog, return_server, then the launcher again.
		assertEquals(List.of("activity fmh2014", NDK_DIALOG, "activity return_server", "activity fmh2014"), device.log.subList(0, 4));
		ApplicationInfo info = Device.context().getApplicationInfo();
		assertTrue(new File(info.dataDir, "natives/libpisdlib.so").isFile());
		// the relaunched fmh2014 has gone past the library check to the install checks
		assertTrue(device.engine().contains("PISDClearExitRequested()"));
		// No storage is mounted, so the relaunch stops at the out-of-space dialog.
		assertTrue(device.log.get(4).startsWith("dialog  | The device does not have enough free space"));
	}

	@Test
	public void failedRepairFinishesTheLauncherAndStartsNothing() throws Exception {
		ApplicationInfo info = shadowOf(Device.context().getPackageManager())
				.getInternalMutablePackageInfo(Device.context().getPackageName()).applicationInfo;
		// A source APK path that does not exist makes the copy fail.
		info.sourceDir = new File(info.dataDir, "missing.apk").getPath();

		device.launch();

		// Compares the whole log, so nothing may start after the NDK dialog.
		assertEquals(List.of("activity fmh2014", NDK_DIALOG), device.log);
		assertTrue(device.activity.isFinishing());
		assertFalse(device.dialog().isShowing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void deviceChecksReachTheEngine() throws Exception {
		// Both networks off, which the engine should hear as PISDClearNetworkAvailable.
		Device.network(false, false);

		device.launch();

		String engine = device.engine();
		assertTrue(engine.contains("PISDSetAsTablet()"));
		assertTrue(engine.contains("PISDClearNetworkAvailable()"));
		assertTrue(engine.contains("PISDSetHeapSize("));
		assertTrue(engine.contains("PISDSetAndroidLanguage(English)"));
	}

	@Test
	@Config(qualifiers = "w240dp-h320dp")
	public void screenUnder320PixelsGetsTheResolutionDialog() throws Exception {
		device.launch();

		assertTrue(last(), last().startsWith("dialog FMH 2014 unable to start | This device does not have a high enough resolution"));
		assertTrue(last(), last().endsWith("| [Ok]"));
		assertFalse(device.engine().contains("PISDSetAsTablet()"));
	}
}
