/*
 * Tests installState directly, without launching the app. Each test sets up storage through
 * Device, runs checkInstallSituation on the application context and reads the flags and paths it
 * leaves behind. The Device that OnDevice builds resets the singleton and its static strings
 * before each test, so results depend only on the storage set up here.
 */
package com.evsavo.fmh2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evsavo.fmh2014.stubs.Device;

import org.junit.Test;

import java.io.File;

/** Where the game installs, whether it needs installing, and what it downloads. */
public class InstallStateTest extends OnDevice {

	/**
	 * The base every download URL shares; the skin folder and archive name follow it.
	 */
	private static final String URL = "http://downloads.example/game/fmh2014/android/510/";

	private final Context context = Device.context();

	@Test
	public void mountedStorageWithSpaceGivesAnExternalInstall() {
		File external = Device.mountStorage(1024);
		installState state = installState.getInstance();

		// The getters report the last check, so it must run before them.
		state.checkInstallSituation(context);

		assertTrue(state.get_needs_install());
		assertFalse(state.get_install_local());
		assertFalse(state.get_unable_to_find_disk_space());
		// The install base is fmh2014_data on the external storage.
		assertEquals(external.getAbsolutePath() + "/fmh2014_data", installState.get_install_base_dir_string());
	}

	@Test
	public void storageChoiceFallsBackToInternalThenToNone() {
		installState state = installState.getInstance();
		// Nothing is mounted and no free space is registered, so no location qualifies.
		state.checkInstallSituation(context);
		assertTrue(state.get_unable_to_find_disk_space());

		// 200 MB on the internal files folder makes it the fallback, and the install dir is then
		// that folder itself.
		Device.freeSpace(context.getFilesDir(), 200);
		state.checkInstallSituation(context);
		assertFalse(state.get_unable_to_find_disk_space());
		assertTrue(state.get_install_local());
		assertEquals(context.getFilesDir().getAbsolutePath(), installState.get_install_dir_string());
	}

	@Test
	public void installNeedsTheNoMediaAndUpdateMarkers() throws Exception {
		File install = new File(Device.mountStorage(1024), "fmh2014_data");
		install.mkdirs();
		// .nomedia alone still needs an install; fmh2014_update1.txt must also be present.
		new File(install, ".nomedia").createNewFile();
		installState state = installState.getInstance();

		state.checkInstallSituation(context);
		assertTrue(state.get_needs_install());

		new File(install, "fmh2014_update1.txt").createNewFile();
		state.checkInstallSituation(context);
		assertFalse(state.get_needs_install());
		assertFalse(state.get_install_local());
	}

	@Test
	public void roomForPicturesOnlyAboveTheSkinsThreshold() {
		// 180 MB is too little for pictures and 181 MB is enough, so the threshold lies between
		// them.
		Device.mountStorage(180);
		installState state = installState.getInstance();
		state.checkInstallSituation(context);
		assertFalse(state.get_is_room_to_install_pics());

		Device.mountStorage(181);
		state.checkInstallSituation(context);
		assertTrue(state.get_is_room_to_install_pics());

		// For a 960x640 screen with pictures, 181 MB is not enough and 541 MB is; the test pins no
		// exact threshold.
		installState.set_download_file_strings(960, 640, true);
		assertFalse(state.is_truck_loads_free_space(false));
		Device.mountStorage(541);
		assertTrue(state.is_truck_loads_free_space(false));
	}

	@Test
	public void downloadFileFollowsTheScreenSize() {
		installState.getInstance().checkInstallSituation(context);
		// Each row holds width, height, skin check file, server folder and archive base name;
		// 320x470 gets the hvga files.
		String[][] cases = {
			{ "960", "640", "retina_installed.txt", "retina_data/retina", "retina" },
			{ "800", "480", "wvga_installed.txt", "wvga_data/wvga", "wvga" },
			{ "320", "470", "sd_installed.txt", "hvga_data/hvga", "hvga" },
		};
		for (String[] screen : cases) {
			int width = Integer.parseInt(screen[0]), height = Integer.parseInt(screen[1]);
			assertTrue(installState.set_download_file_strings(width, height, false));
			assertEquals(screen[2], installState.get_skin_check_file_string());
			assertEquals(screen[4] + ".zip", installState.get_download_file_string());
			assertEquals(URL + screen[3] + "/" + screen[4] + ".zip", installState.get_file_url());

			// Pictures add _pics to the folder and the archive, e.g.
			// retina_data/retina_pics/retina_pics.zip.
			installState.set_download_file_strings(width, height, true);
			assertEquals(screen[4] + "_pics.zip", installState.get_download_file_string());
			assertEquals(URL + screen[3] + "_pics/" + screen[4] + "_pics.zip", installState.get_file_url());
		}
	}
}
