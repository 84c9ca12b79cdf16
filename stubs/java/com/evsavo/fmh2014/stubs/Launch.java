/*
 * The start: under Robolectric it plays a device with storage mounted, 1 GB free and Wi-Fi on,
 * serves stubs/downloads through the download server stand-in, launches fmh2014 as the launcher
 * icon does and prints each activity that starts and each dialog that shows. Then it taps, in
 * order, the dialog buttons named in -Dtaps (comma separated), letting the work that follows run.
 *   mvn -q test -Dtest=Launch -Dtaps="Player Pictures"
 */
package com.evsavo.fmh2014.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		try (Device device = new Device(System.out);
				DownloadServer server = new DownloadServer(new File("stubs/downloads"))) {
			Device.mountStorage(1024);
			Device.network(true, false);
			device.launch();
			device.settle();
			for (String tap : System.getProperty("taps", "").split(",")) {
				if (!tap.isBlank()) {
					device.tap(tap.trim());
					device.settle();
				}
			}
		}
	}
}
