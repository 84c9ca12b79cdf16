/*
 * Stand-in for the phone and its user under Robolectric. It sets the storage and the network,
 * launches the app as the launcher icon does, starts each activity that the app asks for, runs its
 * background and timed work, and taps dialog buttons. What shows is kept in log, and printed when a
 * stream is given; what the engine prints on standard error is kept too (engine()).
 */
package com.evsavo.fmh2014.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.evsavo.fmh2014.Language;
import com.evsavo.fmh2014.installState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Device implements AutoCloseable {

	private static final int[] BUTTONS = {
		DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };

	public final List<String> log = new ArrayList<>();
	public Activity activity;

	private final PrintStream out;
	private final PrintStream standard_error = System.err;
	private final ByteArrayOutputStream engine_lines = new ByteArrayOutputStream();
	private int dialogs_seen = 0;

	public Device(PrintStream out) throws ReflectiveOperationException {
		this.out = out;
		// The app's singletons outlive a test in this JVM; a device starts with none
		set(installState.class, "instance", null);
		set(installState.class, "download_file_string", null);
		set(installState.class, "file_url", null);
		set(installState.class, "install_dir_location", null);
		set(installState.class, "install_base_dir_location", null);
		set(installState.class, "skin_check_file_string", "sd_installed.txt");
		set(Language.class, "instance", null);
		ShadowPausedAsyncTask.overrideExecutor(Device::background);
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				standard_error.write(b);
				engine_lines.write(b);
			}
			public void write(byte[] b, int off, int len) {
				standard_error.write(b, off, len);
				engine_lines.write(b, off, len);
			}
		}, true, StandardCharsets.UTF_8));
	}

	/** Runs background work on a thread of its own, as the device does, and waits for it. */
	private static void background(Runnable work) {
		Thread thread = new Thread(work);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Mounts the external storage with free_mb free on it. */
	public static File mountStorage(int free_mb) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return freeSpace(Environment.getExternalStorageDirectory(), free_mb);
	}

	public static File freeSpace(File volume, int free_mb) {
		int blocks = free_mb * (1048576 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(volume, blocks, blocks, blocks);
		return volume;
	}

	public static void network(boolean wifi, boolean mobile) {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network_info(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network_info(ConnectivityManager.TYPE_MOBILE, mobile));
	}

	private static NetworkInfo network_info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Starts the app from its launcher icon, then runs what is due. */
	public void launch() throws ClassNotFoundException {
		start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
		step();
	}

	/** Runs what is due now on the main thread and starts each activity that the app asks for. */
	public void step() throws ClassNotFoundException {
		for (;;) {
			ShadowLooper.idleMainLooper();
			note_dialogs();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null)
				return;
			start(next);
		}
	}

	/** Lets time_ms pass on the device. */
	public void after(long time_ms) throws ClassNotFoundException {
		ShadowLooper.idleMainLooper(time_ms, TimeUnit.MILLISECONDS);
		step();
	}

	/** Lets all timed work run. */
	public void settle() throws ClassNotFoundException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		step();
		for (int i = 0; i < 100 && !looper.getNextScheduledTaskTime().equals(Duration.ZERO); i++) {
			looper.runToNextTask();
			step();
		}
	}

	/** Presses the button labelled label on the newest showing dialog that has one. */
	public void tap(String label) throws ClassNotFoundException {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
				for (Button button : buttons((AlertDialog) shown.get(i))) {
					if (label.contentEquals(button.getText())) {
						say("tap " + label);
						button.performClick();
						step();
						return;
					}
				}
			}
		}
		throw new AssertionError("No dialog shows a button " + label + "; seen: " + log);
	}

	/** The newest dialog shown. */
	public AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** What the engine has printed so far. */
	public String engine() {
		return new String(engine_lines.toByteArray(), StandardCharsets.UTF_8);
	}

	private void start(Intent intent) throws ClassNotFoundException {
		String name = intent.getComponent().getClassName();
		say("activity " + name.substring(name.lastIndexOf('.') + 1));
		activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		note_dialogs();
	}

	private void note_dialogs() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs_seen < shown.size(); dialogs_seen++) {
			AlertDialog dialog = (AlertDialog) shown.get(dialogs_seen);
			StringBuilder line = new StringBuilder("dialog " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " |");
			for (Button button : buttons(dialog))
				line.append(" [").append(button.getText()).append(']');
			say(line.toString());
		}
	}

	/** The buttons that the dialog shows, positive, neutral, then negative. */
	private static List<Button> buttons(AlertDialog dialog) {
		List<Button> buttons = new ArrayList<>();
		for (int which : BUTTONS) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == Button.VISIBLE)
				buttons.add(button);
		}
		return buttons;
	}

	private void say(String line) {
		log.add(line);
		if (out != null)
			out.println(line);
	}

	@Override
	public void close() {
		System.setErr(standard_error);
	}
}
