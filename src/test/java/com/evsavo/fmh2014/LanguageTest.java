/*
 * Checks that launcher dialogs follow the device locale set through Robolectric qualifiers, and
 * how Language picks its text. German expects the English text with the English buttons.
 */
package com.evsavo.fmh2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The messages follow the device language. */
public class LanguageTest extends OnDevice {

	@Test
	public void launcherDialogReadsInTheDeviceLanguage() throws Exception {
		String[][] cases = {
			{ "fr", "L'appareil ne dispose pas", "[Forcer] [Ok]" },
			{ "it", "Il dispositivo non contiene", "[Forza] [Ok]" },
			{ "es", "El dispositivo no tiene", "[Fuerza] [Vale]" },
			{ "de", "The device does not have", "[Force install.] [Ok]" },
		};
		for (String[] language : cases) {
			RuntimeEnvironment.setQualifiers(language[0]);
			device.launch();
			// With no storage mounted each launch ends at the out-of-space dialog, whose text and
			// buttons are compared.
			assertTrue(last(), last().startsWith("dialog  | " + language[1]) && last().endsWith(language[2]));
		}
	}

	@Test
	public void languageRules() throws Exception {
		RuntimeEnvironment.setQualifiers("fr");
		device.launch();
		Language language = Language.get_instance();

		// After null the text stays in the device's French.
		language.set_language(null);
		assertEquals("Confirmer le téléchargement des données", language.get_translation(2));
		// Index 36 gives the same string as index 0.
		assertEquals(language.get_translation(0), language.get_translation(36));
		// This name gives English text, not Italian.
		language.set_language("ITALIANO");
		assertEquals("Confirm Data Download", language.get_translation(2));
	}
}
