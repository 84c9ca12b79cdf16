/*
 * Maps phrase numbers to user-facing text in one of four languages, using one flat string table in
 * which every phrase takes four consecutive slots. A single shared instance comes from
 * get_instance. set_language takes a system language tag, picks device_language by prefix, and
 * forwards non-empty tags to PISDLIB.PISDSetAndroidLanguage. get_translation then reads the slot
 * for that language. Until set_language picks something else, device_language stays ENGLISH, so
 * lookups made before any call return English text.
 */
package com.evsavo.fmh2014;

import android.util.Log;

public class Language
{
	/**
	 * Log tag for every message this class writes.
	 */
	private static final String APP_TAG = "EvsaVo";

	/**
	 * Created lazily by get_instance and then reused, so the language chosen through set_language
	 * is seen by every caller that goes through get_instance.
	 */
	private static Language instance;
	/**
	 * Gates only the extra debug logging in set_language; the lines that report which language was
	 * detected are logged whatever this flag holds.
	 */
	public boolean display_debug = false;

	/**
	 * Stride of the table: get_translation multiplies the phrase number by this, so it must equal
	 * the number of entries per phrase and the number of LANGUAGE values. Changing it without
	 * regrouping translation_strings makes every lookup land on the wrong entry.
	 */
	public int NUM_LANGUAGES = 4;
	
	/**
	 * Declaration order matches the order of entries inside each phrase group; get_translation
	 * turns each value into an offset of 0 to 3 by hand rather than using ordinal().
	 */
	public enum LANGUAGE { ENGLISH, FRENCH, ITALIAN, SPANISH };
	/**
	 * Stays as the selected language when set_language is never called or is given null.
	 */
	LANGUAGE device_language = LANGUAGE.ENGLISH;
	
	/**
	 * Phrase n's English text sits at index 4n, and its French, Italian and Spanish texts at 4n+1,
	 * 4n+2 and 4n+3. With 36 groups the table holds 144 entries, indexes 0 to 143. A new phrase
	 * must add all four entries, in that order, at the end so existing phrase numbers keep their
	 * meaning.
	 */
	String[] translation_strings = new String[]
	{
		/*
		 *	One-dimensional table: each phrase takes NUM_LANGUAGES consecutive entries,
		 *	in the order English, French, Italian, Spanish.
		 */

		//Text if out of space on original startup
		"The device does not have enough free space available at present for Football Manager Handheld to fully install",
		"L'appareil ne dispose pas de suffisamment d'espace pour l'installation complète de Football Manager Handheld",
		"Il dispositivo non contiene spazio a sufficienza per installare completamente Football Manager Handheld",
		"El dispositivo no tiene la memoria libre suficiente en este momento para instalar Football Manager Handheld correctamente",

		//Text if original startup on storage that doesn't support a write
		"A mounted storage device is required to install the Football Manager Handheld data", 
		"Un périphérique de stockage externe est nécessaire à l'installation des données de Football Manager Handheld", 
		"Per installare i dati di Football Manager Handheld c'è bisogno di una periferica di memorizzazione", 
		"Se necesita un dispositivo de almacenamiento montado para instalar los datos de Football Manager Handheld.",

		"Confirm Data Download",
		"Confirmer le téléchargement des données", 
		"Conferma download dei dati", 
		"Confirmar descarga de datos",

		"In order to run Football Manager Handheld the game needs to fetch the latest skin data from our servers. Note that your device currently does not have enough free space to allow player pictures to install - please confirm it is OK to download basic skin data:", 
		"Afin de lancer Football Manager Handheld, le jeu doit récupérer les dernières données de nos serveurs. Remarque : votre appareil n'a pas d'espace suffisant pour permettre l'installation des images de joueurs. Veuillez confirmer si vous voulez télécharger les données d'apparence de base :", 
		"Per avviare Football Manager Handheld, il gioco deve poter recuperare i dati più recenti dai nostri server. Il tuo dispositivo non ha abbastanza spazio libero per poter installare le immagini dei giocatori. Confermare il download delle skin di base?", 
		"Para poder iniciar Football Manager Handheld, el juego necesita recopilar los últimos datos de nuestros servidores. Ten en cuenta que tu dispositivo no tiene espacio libre suficiente para instalar imágenes de jugador. Confirma que estás de acuerdo con la descarga de datos de la apariencia básica:",

		"Football Manager Handheld downloader",
		"Téléchargeur Football Manager Handheld", 
		"Procedura di download di Football Manager Handheld", 
		"Descargador de Football Manager Handheld",

		"A problem was encountered while downloading the data, please relaunch the application and try again.", 
		"Une erreur est survenue pendant le téléchargement des données, veuillez relancer l'application et réessayer.", 
		"Si è verificato un problema durante il download dei dati. Riavvia l'applicazione e riprova.", 
		"Se ha producido un problema al descargar los datos. Vuelve a ejecutar la aplicación e inténtalo de nuevo.",

		"Download Error",
		"Erreur de téléchargement", 
		"Errore durante il download", 
		"Error al descargar",

		"An error occurred while trying to download the data, please check your connection and indicate if you wish to try again?",
		"Une erreur est survenue pendant le téléchargement des données. Veuillez vérifer votre connexion et indiquer si vous désirer réessayer.", 
		"Si è verificato un errore durante il download dei dati. Controllare lo stato della connessione. Riprovare?", 
		"Se ha producido un error al intentar descargar los datos; comprueba tu conexión e indica si deseas intentarlo de nuevo.",

		"Downloading Football Manager Handheld Data", 
		"Téléchargement des données de Football Manager Handheld",
		"Download dei dati di Football Manager Handheld", 
		"Descarga de datos de Football Manager Handheld",

		"Installing Game Data",
		"Installation des données de Football Manager Handheld", 
		"Installazione dei dati di gioco", 
		"Instalación de datos de juego",

		"Please wait - unzipping latest skin data to SD Card, this will only happen once but might take a while.",
		"Veuillez patienter. Décompression des dernières données de jeu sur la carte SD en cours. Cela n'arrivera qu'une fois mais peut demander du temps.",
		"Attendere... Estrazione dei dati di gioco più recenti sulla scheda SD. Questa azione si verifica una volta sola ma potrebbe richiedere qualche minuto.", 
		"Espera: descomprimiendo los últimos datos de juego a la tarjeta SD; esto solo ocurre una vez, pero puede llevar un rato.",

		"FMH 2014 unable to start",
		"FMH 2014 impossible de démarrer", 
		"Impossibile avviare FMH 2014", 
		"Imposible iniciar FMH 2014",

		"Common reasons for this are:\n(1) Data was corrupted during download or install - please see the Football Manager Handheld FAQ on the Brightfield Studios website for steps to rectify.\n(2) Device is being used as storage medium for a personal computer.\n(3) Not enough space on device.",
		"Les raisons communes pour ceci sont : \n(1) Les données se sont corrompues durant le téléchargement ou l'installation. Veuillez consulter la FAQ de Football Manager Handheld sur le site de Brightfield Studios pour connaître la marche à suivre.\n(2) L'appareil est en cours d'utilisation comme périphérique de stockage pour un ordinateur personnel.\n(3) L'appareil ne dispose pas d'espace suffisant.",
		"Può essere causato da:\n(1) Dati danneggiati durante il download o l'installazione - consulta la sezione delle domande più frequenti di Football Manager Handheld sul sito di Brightfield Studios per riprovare.\n(2) Il dispositivo è impiegato come periferica di memoria per il PC.\n(3) Spazio libero sul dispositivo insufficiente.",
		"Las causas habituales son:\n(1) los datos se han dañado durante la descarga o la instalación; consulta la sección de preguntas frecuentes de Football Manager Handheld, en el sitio web de Brightfield Studios, para saber cómo solucionarlo.\n(2) Usas tu dispositivo como medio de almacenamiento de un ordenador personal.\n(3) No hay espacio suficiente en el dispositivo.",

		"FMH 2014 unable to install",
		"FMH 2014 impossible d'installer", 
		"Impossibile installare FMH 2014", 
		"Imposible instalar FMH 2014",

		"Common reasons for this are:\n(1) Data was corrupted during download or install - please see the Football Manager Handheld FAQ on the Brightfield Studios website for steps to rectify.\n(2) Device is being used as storage medium for a personal computer.\n(3) Not enough space on device.",
		"Les raisons communes pour ceci sont : \n(1) Les données se sont corrompues durant le téléchargement ou l'installation. Veuillez consulter la FAQ de Football Manager Handheld sur le site de Brightfield Studios pour connaître la marche à suivre.\n(2) L'appareil est en cours d'utilisation comme périphérique de stockage pour un ordinateur personnel.\n(3) L'appareil ne dispose pas d'espace suffisant.",
		"Può essere causato da:\n(1) Dati danneggiati durante il download o l'installazione - consulta la sezione delle domande più frequenti di Football Manager Handheld sul sito di Brightfield Studios per riprovare.\n(2) Il dispositivo è impiegato come periferica di memoria per il PC.\n(3) Spazio libero sul dispositivo insufficiente.",
		"Las causas habituales son:\n(1) los datos se han dañado durante la descarga o la instalación; consulta la sección de preguntas frecuentes de Football Manager Handheld, en el sitio web de Brightfield Studios, para saber cómo solucionarlo.\n(2) Usas tu dispositivo como medio de almacenamiento de un ordenador personal.\n(3) No hay espacio suficiente en el dispositivo.",

		"Confirm",
		"Confirmer",
		"Conferma",
		"Confirmar",

		"Ok",
		"Ok",
		"Ok",
		"Vale",

		"Cancel",
		"Annuler",
		"Annulla",
		"Cancelar",

		"Warning",
		"Avertissement",
		"Attenzione",
		"Aviso",

		"You are not connected to Wi-Fi and will be downloading data using your mobile provider. Please indicate if you want to continue your download (not recommended).",
		"Vous n'êtes pas connecté en Wi-Fi et allez télécharger les données avec votre fournisseur mobile. Veuillez indiquer si vous désirez poursuivre le teléchargement (non recommandé).",
		"Connessione Wi-Fi interrotta. Il download dei dati sarà effettuato tramite il tuo gestore telefonico. Continuare il download (non consigliato)?",
		"No estás conectado a una red Wi-Fi y descargarás los datos a través de tu proveedor de telefonía móvil. Indica si quieres continuar con la descarga (no recomendado).",

		"Continue",
		"Continuer",
		"Continua",
		"Continuar",

		"Retry",
		"Réessayer",
		"Riprova",
		"Reanudar",

		"FMH 2014 Installed",
		"FMH 2014 a été installé",
		"FMH 2014 installato",
		"FMH 2014 Instalado",

		"The game has been installed successfully. Please click 'Ok' and then restart the program.",
		"L'installation du jeu a réussi. Veuillez sélectionner 'Ok' puis relancer le programme.",
		"Il gioco è stato installato con successo. Seleziona 'Ok' e riavvia l'applicazione.",
		"El juego se ha instalado correctamente. Por favor, selecciona 'Ok' y entonces reinicia el programa.",

		"Unable to access SD Card",
		"Impossible d'accéder à la carte SD",
		"Impossibile accedere alla scheda SD",
		"Imposible acceder a la tarjeta SD",

		"The app is currently unable to access the device's SD Card. Please ensure the card is not being shared with a computer and restart the application.",
		"L'application n'arrive pas à accéder à la carte SD de l'appareil. Veuillez vérifier que la carte mémoire n'est pas partagée avec un ordinateur puis relancer l'application.",
		"L'applicazione non può accedere alla scheda SD del dispositivo. Assicurarsi che la scheda  non sia condivisa con un computer e riavviare l'applicazione.",
		"En estos momentos, la aplicación no puede acceder a los dispositivos de las tarjetas SD. Por favor, asegúrate de que la tarjeta no está siendo compartida con un ordenador y reinicia la aplicación.",

		"This device does not have a high enough resolution to support playing the game, 480x320 minimum resolution required. Please contact us via the Brightfield Studios forums to let us know which device you are using so we can make sure it is correctly blocked for purchase.",
		"Cet appareil n'a pas une résolution suffisante pour permettre de jouer au jeu, une résolution minimum de 480x320 étant requise. Veuillez nous faire savoir quel appareil vous utilisez via les forums de Brightfield Studios afin de nous puissions bloquer son achat si besoin est.",
		"Questo dispositivo non ha un alta risoluzione sufficiente a sostenere il gioco, che richiede una risoluzione minima di 480x320. Contattaci nel forum di Brightfield Studios e facci sapere quale dispositivo stai usando, così da permetterci di bloccare l'acquisto.",
		"Este dispositivo no tiene una resolución suficientemente alta para ser compatible con el juego. Se requiere una resolución mínima de 480x320. Ponte en contacto con nosotros a través de los foros de Brightfield Studios y haznos saber el tipo de dispositivo que estás usando para asegurarnos de que bloqueamos las compras desde el mismo.",

		"Force install.",
		"Forcer",
		"Forza",
		"Fuerza",

		"Are you sure you want to exit the game?",
		"Sortir du jeu?",
		"Esci dal gioco?",
		"Salir del juego?",

		"Restoring Transactions",
		"Reprise des transactions",
		"Ripristino Acquisti",
		"Restableciendo transacciones",

		"In-App Transactions not supported on this device",
		"Les achats intégrés ne sont pas compatibles avec cet appareil",
		"Acquisti In-App non disponibili su questo dispositivo",
		"Las compras integradas no son compatibles con este dispositivo",

		"Purchase attempt failed",
		"Échec de l’achat", 
		"Acquisto non riuscito",
		"No se ha completado la compra",

		"Purchase completed", 
		"Achat réussi", 
		"Acquisto completato",
		"Compra completada",

		"In order to run Football Manager Handheld the game needs to fetch the latest skin data from our servers, please indicate whether you wish to include player pictures (large download) or just the basic skin data required for the game.", 
		"Afin de lancer Football Manager Handheld, le jeu doit récupérer les dernières données de nos serveurs. Veuillez indiquer si vous désirez inclure les images des joueurs (téléchargement lourd) ou simplement les données d'apparence de base pour le jeu.", 
		"Per avviare Football Manager Handheld, il gioco deve poter recuperare i dati più recenti dai nostri server. Includere le immagini dei giocatori (download lento) o solo le skin di base richieste dal gioco?", 
		"Para poder iniciar Football Manager Handheld, el juego necesita recopilar los últimos datos de nuestros servidores; indica si deseas incluir imágenes de jugador (descarga pesada) o solo la apariencia básica necesaria para jugar.",
		
		"Player Pictures",
		"Grand téléchargement", 
		"Pacchetto completo", 
		"Descarga grande",
		
		"Basic Data Only",
		"Données de base seulement", 
		"Solo dati essenziali", 
		"Datos necesarios solo",
	};
	/**
	 * With 35 the bound in get_translation is 35 * 4 = 140, which lets phrase 35 reach its Spanish
	 * entry at 143. Appending a 37th phrase without raising this value would make phrase 36
	 * compute 144, exceed the bound and fall back to phrase 0.
	 */
	public int MAX_TANSLATION_STRINGS = 35; //Highest valid phrase number
	
	
/**
 * Private so the only instance is the one get_instance makes.
 */
private Language() 
{

}

/**
 * Synchronized so two threads calling this at once cannot each create an instance and end up
 * holding different language settings.
 */
public static synchronized Language get_instance()
{
	if (instance == null) 
	{
		instance = new Language();
	}
	return instance;
}


/**
 * Returns the text for a phrase number in the current device_language. Worked example: phrase 6 in
 * ITALIAN gives 6 * 4 = 24, plus 2 = 26, the Italian download error title. A phrase number above
 * MAX_TANSLATION_STRINGS is not rejected but redirected to phrase 0, the out-of-space message, in
 * the same language.
 */
String get_translation(int text_number)
{
	//Each phrase occupies NUM_LANGUAGES consecutive entries, English first,
	//so the phrase number times NUM_LANGUAGES gives the English entry and the
	//language offset is added to that
	
	int text_array_offset = 0; 	//Start of translation list to index into
	
	text_array_offset = text_number * NUM_LANGUAGES;
	
	// The bound compares offsets, not phrase numbers: 140 is the largest English offset allowed,
	// and the language offset added afterwards reaches at most 143.
	if ( text_array_offset > (MAX_TANSLATION_STRINGS * NUM_LANGUAGES)  ) // Don't let us index into array elements that don't exist..
		text_array_offset = 0;
	
	// Adds the language's position within its four-entry group, which must follow the table order
	// English, French, Italian, Spanish.
	switch ( device_language )
	{
	case ENGLISH: 
		break;
	case FRENCH:
		text_array_offset++;
		break;
	case ITALIAN:
		text_array_offset += 2;
		break;
	case SPANISH:
		text_array_offset += 3;
		break;
	// A LANGUAGE value without its own case would read the English entry here.
	default:
		break;
	}
	
	return translation_strings[text_array_offset];
}


/**
 * Chooses device_language from a language tag by prefix matching, testing English, French, Italian
 * and Spanish in turn and taking the first match. Matching is case-sensitive, which is why each
 * language has a lowercase and a capitalised prefix; for example 'Esp...' fails the 'esp' test and
 * is caught by the secondary one. A tag matching none of the eight prefixes sets ENGLISH.
 */
void set_language(String lang)
{
	String english_check_string = "en";
	String secondary_english_check_string = "En";
	String french_check_string = "fra";
	String secondary_french_check_string = "Fra";
	String italian_check_string = "it";
	String secondary_italian_check_string = "It";
	String spanish_check_string = "esp";
	String secondary_spanish_check_string = "Esp";
	
	// Null returns before any prefix test, leaving device_language as it was, and is not passed to
	// the native side.
	if (lang == null)
	{
		if ( display_debug )
		{
			Log.i(APP_TAG, "Language::set_language() - System Language: (null)");
			Log.i(APP_TAG, "Language::set_language() - Language not set");
		}
		return;
	}
	else if (lang.length() == 0)
	{
		// An empty tag is not forwarded to PISDLIB and does not return here; it goes on to the
		// prefix checks, matches none of them and ends as ENGLISH.
		if ( display_debug )
		{
			Log.i(APP_TAG, "Language::set_language() - System Language: (empty string)");
			Log.i(APP_TAG, "Language::set_language() - Language not set");
		}
	}
	else
	{		
		// Only a non-empty tag reaches the native setter, and it is passed unchanged before this
		// class picks its own language, so the native side gets the raw tag even when the Java
		// table falls back to English.
		PISDLIB.PISDSetAndroidLanguage(lang);
		if ( display_debug )
			Log.i(APP_TAG, "Language::set_language() - System Language: "+lang );
	}
	
	// English and Italian use two-letter prefixes and French and Spanish use three-letter ones, so
	// 'en_GB' matches here and 'it_IT' matches the Italian test, while French and Spanish tags
	// must begin with 'fra'/'esp' or 'Fra'/'Esp'.
	if (lang.startsWith(english_check_string))
	{
		Log.i(APP_TAG, "Language::set_language() - ENGLISH detected");
		device_language = LANGUAGE.ENGLISH;
	}
	else if (lang.startsWith(secondary_english_check_string))
	{
		Log.i(APP_TAG, "Language::set_language() - ENGLISH detected via secondary string");
		device_language = LANGUAGE.ENGLISH;
	}
	else if (lang.startsWith(french_check_string))
	{
		Log.i(APP_TAG, "Language::set_language() - FRENCH detected");
		device_language = LANGUAGE.FRENCH;
	}
	else if (lang.startsWith(secondary_french_check_string))
	{
		Log.i(APP_TAG, "Language::set_language() - FRENCH detected via secondary string");
		device_language = LANGUAGE.FRENCH;
	}
	else if (lang.startsWith(italian_check_string))
	{
		Log.i(APP_TAG, "Language::set_language() - ITALIAN detected");
		device_language = LANGUAGE.ITALIAN;
	}
	else if (lang.startsWith(secondary_italian_check_string))
	{
		Log.i(APP_TAG, "Language::set_language() - ITALIAN detected via secondary string");
		device_language = LANGUAGE.ITALIAN;
	}
	else if (lang.startsWith(spanish_check_string))
	{
		Log.i(APP_TAG, "Language::set_language() - SPANISH detected");
		device_language = LANGUAGE.SPANISH;
	}
	else if (lang.startsWith(secondary_spanish_check_string))
	{
		Log.i(APP_TAG, "Language::set_language() - SPANISH detected via secondary string");
		device_language = LANGUAGE.SPANISH;
	}
	else
	{
		// Reached for an empty tag and for any tag that starts with none of the eight prefixes, so
		// unmatched languages read the English entries.
		Log.i(APP_TAG, "Language::set_language() - UNKNOWN, using ENGLISH");
		device_language = LANGUAGE.ENGLISH;
	}
}

}
