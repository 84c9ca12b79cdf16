/*
 * Tests starts after the game is installed. installed() lays out the external install folder with
 * its marker files, so a launch skips the download and starts the engine and splashSi. Other tests
 * cover a second launch while the game runs, which resumes into main, and the SD card being
 * unmounted or coming back. They also cover splashLegal's 3500 ms wait and the secure ID handed to
 * the engine.
 */
package com.evsavo.fmh2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.evsavo.fmh2014.stubs.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** An installed game starts, a running game resumes, the legal splash. */
public class StartTest extends OnDevice {

	/** An external install with its markers, and the game data when with_data. */
	private void installed(boolean with_data) throws Exception {
		// Mounts 1024 MB so the storage checks pass.
		File install = new File(Device.mountStorage(1024), "fmh2014_data");
		// new File(install, "") is the install folder itself, so without data only that folder is
		// made.
		new File(install, with_data ? "data" : "").mkdirs();
		for (String marker : new String[] { ".nomedia", "fmh2014_update1.txt", "sd_installed.txt" })
			new File(install, marker).createNewFile();
	}

	private void start(Class<?> activity) throws Exception {
		// NEW_TASK is needed to start an activity from the application context.
		Device.context().startActivity(new Intent(Device.context(), activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// step runs the started activity and any activity it starts in turn.
		device.step();
	}

	@Test
	public void installedGameStartsTheEngineAndShowsTheLegalSplash() throws Exception {
		installed(true);

		device.launch();
		assertEquals("activity splashSi", last());
		String engine = device.engine();
		assertTrue(engine.contains("PISDSetupDir(" + Environment.getExternalStorageDirectory().getAbsolutePath() + ")"));
		assertTrue(engine.contains("PISDSetAndroidVersion(35)"));
		assertTrue(engine.contains("PISDInitialise(320, 470) -> started"));

		// showing an activity takes the device 30 ms, so the wait began at most that long ago
		device.after(3400);
		assertEquals("activity splashSi", last());
		// The remaining 100 ms completes splashSi's 3500 ms wait.
		device.after(100);
		assertEquals("activity splashLegal", last());
	}

	@Test
	public void installWithoutGameDataGetsTheStartupWarning() throws Exception {
		installed(false);

		device.launch();
		// With no data folder the startup warning appears once the splash wait is over, instead of
		// splashLegal.
		device.after(3500);

		assertTrue(last(), last().startsWith("dialog FMH 2014 unable to start | Common reasons for this are:"));
		assertTrue(last(), last().endsWith("| [Ok]"));
	}

	@Test
	public void runningGameResumesStraightToMain() throws Exception {
		installed(true);
		device.launch();
		// settle runs all timed work, so the game is left running in main.
		device.settle();
		assertEquals("activity main", last());
		// Log entries from the first launch are left out of the later check.
		int seen = device.log.size();

		device.launch();
		start(splashSi.class);

		// The second launch goes straight to main, and a restarted splashSi also returns to main
		// with a resume.
		assertEquals(List.of("activity fmh2014", "activity main", "activity splashSi", "activity main"),
				device.log.subList(seen, device.log.size()));
		assertTrue(device.engine().contains("PISDResume()"));
	}

	@Test
	public void runningGameWithoutItsSdCardWarns() throws Exception {
		installed(true);
		device.launch();
		device.settle();
		// The storage goes away only after the game is running.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		device.launch();

		assertTrue(last(), last().startsWith("dialog Unable to access SD Card | The app is currently unable to access"));
		assertTrue(last(), last().endsWith("| [Ok]"));
	}

	@Test
	public void runningGameWaitsForItsSdCardToWake() throws Exception {
		installed(true);
		device.launch();
		device.settle();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Remounts the storage from another thread after one second while the launch is waiting,
		// which should then reach main, not the warning.
		ScheduledExecutorService disk = Executors.newSingleThreadScheduledExecutor();
		disk.schedule(() -> ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED), 1, TimeUnit.SECONDS);
		// shutdown still lets the scheduled remount run, then ends the thread.
		disk.shutdown();

		device.launch();

		assertEquals("activity main", last());
	}

	@Test
	public void legalSplashHandsOverToMainAfterItsWait() throws Exception {
		start(splashLegal.class);

		device.after(3400);
		assertEquals("activity splashLegal", last());
		device.after(100);
		assertEquals("activity main", last());
	}

	@Test
	public void secureIdIsAndroidIdOrBuiltFromTheBuildStrings() throws Exception {
		installed(true);

		device.launch();
		// With no ANDROID_ID set, the ID must be 41 followed by twelve digits.
		assertTrue(Pattern.compile("PISDSetSecureId\\(41\\d{12}\\)").matcher(device.engine()).find());

		// ANDROID_ID is a 64-bit number written in hexadecimal
		Settings.Secure.putString(Device.context().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// Starting splashSi again makes the engine get the ID anew.
		start(splashSi.class);
		// The top bit of this literal is set, so as a long it is negative and the expected text
		// carries a minus sign.
		assertTrue(device.engine().contains("PISDSetSecureId(" + 0x9774d56d682e549cL + ")"));
		// The ID must not fall back to zero.
		assertFalse(device.engine().contains("PISDSetSecureId(0)"));
	}
}
