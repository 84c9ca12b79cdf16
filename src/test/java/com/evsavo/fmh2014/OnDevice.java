package com.evsavo.fmh2014;

import com.evsavo.fmh2014.stubs.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on a fresh device. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {

	protected Device device;

	@Before
	public void setUpDevice() throws Exception {
		device = new Device(null);
	}

	@After
	public void closeDevice() {
		device.close();
	}

	/** The last thing that the device showed. */
	protected String last() {
		return device.log.get(device.log.size() - 1);
	}
}
