/*
 * Exercises the download-and-install flow on a simulated device. Each test puts archives in a
 * temporary folder that DownloadServer serves over HTTP, sets free storage and network through
 * Device, launches the app and taps dialog buttons. It then checks the device log and the files in
 * the install folder. setUp turns Wi-Fi on before every test, so a test that needs another network
 * calls Device.network itself. The free space picks the first dialog: 100 MB gives the
 * out-of-space dialog, 150 MB the basic-data prompt and 1024 MB the choice with player pictures.
 */
package com.evsavo.fmh2014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsavo.fmh2014.stubs.Device;
import com.evsavo.fmh2014.stubs.DownloadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The download prompt, free space, network, the download and the install. */
public class DownloadInstallTest extends OnDevice {

	/**
	 * A fresh root per test, deleted afterwards, so archives served in one test never reach the
	 * next.
	 */
	@Rule
	public TemporaryFolder server_folder = new TemporaryFolder();

	private DownloadServer server;

	@Before
	public void setUp() throws Exception {
		// The constructor points http.proxyHost and http.proxyPort at this server, so the app's
		// download URLs reach it unchanged.
		server = new DownloadServer(server_folder.getRoot());
		Device.network(true, false);
	}

	@After
	public void tearDown() {
		// Clears the proxy properties as well as stopping the server; without it later HTTP would
		// go to a closed port.
		server.close();
	}

	/** Puts the archive that the download server gives for this skin (hvga or hvga_pics). */
	private byte[] serve(String skin, byte[] archive) throws Exception {
		// Mirrors the URL path that the app asks for, e.g. skin hvga_pics is served as
		// game/fmh2014/android/510/hvga_data/hvga_pics/hvga_pics.zip.
		File file = new File(server_folder.getRoot(), "game/fmh2014/android/510/hvga_data/" + skin + "/" + skin + ".zip");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), archive);
		return archive;
	}

	/**
	 * Each entry's content is the UTF-8 bytes of its own name, and a name ending in "/" becomes an
	 * empty directory entry.
	 */
	private static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/"))
					zip.write(name.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads the base directory that installState worked out during launch, so it is only valid
	 * after device.launch.
	 */
	private File install_folder() {
		return new File(installState.get_install_base_dir_string());
	}

	@Test
	public void withoutRoomForPicturesConfirmDownloadsBasicData() throws Exception {
		serve("hvga", zip("hvga/skin.txt"));
		// 150 MB is below the 181 MB that InstallStateTest needs for pictures, so only basic data
		// is offered.
		Device.mountStorage(150);

		device.launch();
		// last() is also the failure message, so a failing assert prints the dialog actually
		// shown.
		assertTrue(last(), last().startsWith("dialog Confirm Data Download | In order to run Football Manager Handheld"));
		assertTrue(last(), last().endsWith("| [Confirm] [Cancel]"));
		device.tap("Confirm");

		// Device runs background work on a thread and joins it, so after the tap the download has
		// finished and the file is already on disk.
		assertTrue(new File(install_folder(), "hvga.zip").isFile());
	}

	@Test
	public void withRoomPlayerPicturesDownloadsThePicturesFile() throws Exception {
		serve("hvga_pics", zip("hvga_pics/skin.txt"));
		Device.mountStorage(1024);

		device.launch();
		assertTrue(last(), last().endsWith("| [Player Pictures] [Basic Data Only]"));
		device.tap("Player Pictures");

		assertTrue(new File(install_folder(), "hvga_pics.zip").isFile());
		// Choosing pictures fetches only the _pics archive.
		assertFalse(new File(install_folder(), "hvga.zip").exists());
	}

	@Test
	public void withRoomBasicDataOnlyDownloadsThePlainFile() throws Exception {
		serve("hvga", zip("hvga/skin.txt"));
		Device.mountStorage(1024);

		device.launch();
		device.tap("Basic Data Only");

		assertTrue(new File(install_folder(), "hvga.zip").isFile());
		assertFalse(new File(install_folder(), "hvga_pics.zip").exists());
	}

	@Test
	public void noFreeSpaceTellsTheRealSpaceAndForceInstallDownloads() throws Exception {
		serve("hvga", zip("hvga/skin.txt"));
		Device.mountStorage(100);

		device.launch();
		assertTrue(last(), last().startsWith("dialog  | The device does not have enough free space"));
		// The message reports the real free space, here the 100 MB registered above.
		assertTrue(last(), last().endsWith("(100MB free) | [Force install.] [Ok]"));
		device.tap("Force install.");

		// splashSi starting shows that Force install went on to a successful download.
		assertTrue(device.log.contains("activity splashSi"));
	}

	@Test
	public void noNetworkShowsTheDownloaderAlert() throws Exception {
		Device.mountStorage(150);
		// Turns off the Wi-Fi that setUp turned on; nothing is served because the download is
		// never attempted.
		Device.network(false, false);

		device.launch();
		device.tap("Confirm");
		// The install folder exists even though the download never starts.
		assertTrue(install_folder().isDirectory());
		assertTrue(last(), last().startsWith("dialog Football Manager Handheld downloader | A problem was encountered"));
		device.tap("Ok");

		// Ok on the downloader alert finishes the launcher.
		assertTrue(device.activity.isFinishing());
	}

	@Test
	public void mobileOnlyWarnsAndContinueDownloads() throws Exception {
		serve("hvga", zip("hvga/skin.txt"));
		Device.mountStorage(150);
		// Mobile data only, so the app warns before downloading.
		Device.network(false, true);

		device.launch();
		device.tap("Confirm");
		assertTrue(last(), last().startsWith("dialog Warning | You are not connected to Wi-Fi"));
		assertTrue(last(), last().endsWith("| [Continue] [Cancel]"));
		device.tap("Continue");

		assertTrue(device.log.contains("activity splashSi"));
	}

	@Test
	public void downloadSavesTheArchiveAndHandsItToSplashSi() throws Exception {
		byte[] archive = serve("hvga", zip("hvga/skin.txt"));
		Device.mountStorage(150);

		device.launch();
		device.tap("Confirm");

		// The progress dialog's title is empty, which gives the double space after "dialog".
		assertTrue(device.log.contains("dialog  | Downloading Football Manager Handheld Data |"));
		// Compares byte for byte, so the saved file is exactly what was served.
		assertArrayEquals(archive, Files.readAllBytes(new File(install_folder(), "hvga.zip").toPath()));
		assertTrue(device.log.contains("activity splashSi"));
		// The installing dialog that splashSi shows has an empty message.
		assertTrue(device.log.contains("dialog Installing Game Data |  |"));
	}

	@Test
	public void missingOrEmptyDownloadOffersRetry() throws Exception {
		Device.mountStorage(150);

		device.launch();
		device.tap("Confirm");
		// Nothing is served yet, so the server answers 404 and the app offers Retry.
		assertTrue(last(), last().startsWith("dialog Download Error | An error occurred while trying to download"));
		assertTrue(last(), last().endsWith("| [Retry] [Cancel]"));

		// An empty file goes out with Content-Length 0, and the app still treats it as a failed
		// download.
		serve("hvga", new byte[0]);
		device.tap("Retry");
		assertTrue(last(), last().startsWith("dialog Download Error |"));

		serve("hvga", zip("hvga/skin.txt"));
		// The third attempt gets a real archive and goes on to splashSi.
		device.tap("Retry");
		assertTrue(device.log.contains("activity splashSi"));
	}

	@Test
	public void installUnpacksTheDownloadAndTheGameDataThenShowsTheLegalSplash() throws Exception {
		// The directory entry checks that folders are created, and the .DS_Store entry checks that
		// such files are skipped.
		serve("hvga_pics", zip("hvga_pics/", "hvga_pics/skin.txt", "hvga_pics/.DS_Store"));
		Device.mountStorage(1024);

		device.launch();
		device.tap("Player Pictures");

		File install = install_folder();
		// data/placeholder.txt is not in the served archive, so it comes from the game data
		// unpacked alongside the download.
		for (String file : new String[] { "hvga_pics/skin.txt", "hvga_pics/.nomedia", "data/placeholder.txt",
				".nomedia", "fmh2014_update1.txt", "sd_installed.txt" })
			assertTrue(file, new File(install, file).isFile());
		assertFalse(new File(install, "hvga_pics/.DS_Store").exists());
		assertEquals("activity splashLegal", last());
		// A successful install leaves the singleton no longer reporting that an install is needed.
		assertFalse(installState.getInstance().get_needs_install());
	}

	@Test
	public void archiveEntryOutsideTheInstallFolderFailsTheInstall() throws Exception {
		// The entry resolves to the install folder's parent, and the test expects the install to
		// refuse it.
		serve("hvga_pics", zip("../outside.txt"));
		Device.mountStorage(1024);

		device.launch();
		device.tap("Player Pictures");

		assertTrue(last(), last().startsWith("dialog FMH 2014 unable to install | Common reasons for this are:"));
		// Looks in the parent folder, where the entry would have landed if it had been extracted.
		assertFalse(new File(install_folder().getParentFile(), "outside.txt").exists());
	}
}
