/*
 * Reads incoming text messages aloud with the platform TextToSpeech engine, as a service that
 * clients can both start and bind to. onCreate creates the engine, registers MyReceiver with the
 * in-process LocalBroadcastManager for the action SmsReceiver sends, and builds the language list,
 * which onInit builds again once the engine reports success. Each received payload is split into
 * sender and body, the sender is swapped for a contact name when one is found, and the
 * announcement is queued repeatTimes times unless the ringer was silent at creation. Clients reach
 * the instance through LocalBinder to read and set the language index and repeat settings. The
 * SOME_ACTION broadcast tells them the list may have changed.
 */
package com.ds.tmessage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DemoService extends Service implements TextToSpeech.OnInitListener {
	private static final String TAG = "DemoService";
	/**
	 * 60000 ms, used as the period of the Timer task scheduled in onStartCommand.
	 */
	private final int INTERVAL = 1000 * 60 * 1; // 1 minute
	private Timer timer = new Timer();
	/**
	 * Captured once in onCreate from the ringer mode, so changing the ringer later has no effect
	 * until the service is recreated.
	 */
	private boolean silentMode = false;
	private TextToSpeech tts = null;
	private boolean ttsIsInit = false;
	private static int TTS_DATA_CHECK = 1;
	final static String MY_ACTION = "MY_ACTION";
	final static String SOME_ACTION = "SOME_ACTION";
	MyReceiver myReceiver;

	/**
	 * Filled together with langNames2Locales by initLocales; the spinner in MainActivity shows
	 * this exact list, so a spinner position is an index here.
	 */
	ArrayList<String> languages = new ArrayList<String>();
	private HashMap<String, Locale> langNames2Locales;
	int currentLangIndex = 0;

	/**
	 * How many times speak() queues the whole announcement; MainActivity caps what it sets at 5.
	 */
	int repeatTimes = 1;
	boolean repeatChecked = false;

	boolean isInit = false;

	public boolean getRepeatChecked() {
		return repeatChecked;
	}

	public void setRepeatChecked(final boolean value) {
		repeatChecked = value;
	}

	public int getRepeatTimes() {
		return repeatTimes;
	}

	public void setRepeatTimes(final int value) {
		repeatTimes = value;
	}

	public ArrayList<String> getLanguages() {
		return languages;
	}

	public int getCurrentLanguageSelected() {
		return currentLangIndex;
	}

	public void setCurrentLanguageSelected(final int value) {
		// currentLangIndex is assigned before the lookup, so it keeps the new value even when the
		// lookup or setLanguage throws and the exception is swallowed.
		try {
			currentLangIndex = value;
			mLocale = langNames2Locales.get(languages.get(value));
			tts.setLanguage(mLocale);
			getMsgHeader();
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps only locales the engine supports at their full detail. A language-only locale needs
	 * LANG_AVAILABLE, one with a country but no variant needs LANG_COUNTRY_AVAILABLE, and
	 * LANG_COUNTRY_VAR_AVAILABLE is accepted for any. For example, en_US answered with plain
	 * LANG_AVAILABLE is dropped.
	 */
	private void initLocales() {
		if (tts != null) {
			Locale[] allLocales = Locale.getAvailableLocales();

			// Counts accepted locales; its value becomes currentLangIndex when a name matches
			// mLocale.
			int ii = 0;
			for (Locale locale : allLocales) {
				if (locale != null) {
					try {
						int res = tts.isLanguageAvailable(locale);

						boolean hasVariant = locale.getVariant() != null
								&& locale.getVariant().length() > 0;
						boolean hasCountry = locale.getCountry() != null
								&& locale.getCountry().length() > 0;

						boolean fullySupported = (!hasVariant && !hasCountry && res == TextToSpeech.LANG_AVAILABLE)
								|| (!hasVariant && hasCountry && res == TextToSpeech.LANG_COUNTRY_AVAILABLE)
								|| res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;

						if (fullySupported) {
							String loc = locale.getDisplayName(Locale.US);
							loc.trim();
							if (loc != null && !TextUtils.isEmpty(loc)) {
								languages.add(loc);
								// Marks the entry matching the current locale so the spinner can
								// preselect it.
								if (loc.equalsIgnoreCase(mLocale
										.getDisplayName(Locale.US)))
									currentLangIndex = ii;
								langNames2Locales.put(loc, locale);
							}
							ii++;
						}
					} catch (Exception e) {
					}
				}
			}
			// After the scan the current locale is applied, with pitch 0.8 and rate 1.1 against
			// the normal 1.0.
			tts.setLanguage(mLocale);
			tts.setPitch(0.8f);
			tts.setSpeechRate(1.1f);
			getMsgHeader();
		}
	}

	@Override
	public void onInit(int status) {

		if (status == TextToSpeech.SUCCESS) {
			ttsIsInit = true;
			initLocales();

		}
		// Sent whether or not initialisation succeeded; MainActivity reacts by loading saved
		// settings and refilling its spinner.
		Intent i = new Intent(SOME_ACTION);
		i.putExtra("testdata", "Some result");
		sendBroadcast(i);

	}

	String msgHeader;

	/**
	 * Picks the spoken header by the English name of mLocale's language. For a language outside
	 * these five, msgHeader keeps its previous value, or null if none was ever set.
	 */
	private void getMsgHeader() {
		if (mLocale == null)
			mLocale = Locale.US;
		if (mLocale.getDisplayLanguage(Locale.US).trim()
				.compareTo("English") == 0)
			msgHeader = getString(R.string.new_message_text_en);
		else if (mLocale.getDisplayLanguage(Locale.US).trim()
				.compareTo("German") == 0)
			msgHeader = getString(R.string.new_message_text_ge);
		else if (mLocale.getDisplayLanguage(Locale.US).trim()
				.compareTo("Spanish") == 0)
			msgHeader = getString(R.string.new_message_text_es);
		else if (mLocale.getDisplayLanguage(Locale.US).trim()
				.compareTo("Italian") == 0)
			msgHeader = getString(R.string.new_message_text_it);
		else if (mLocale.getDisplayLanguage(Locale.US).trim()
				.compareTo("French") == 0)
			msgHeader = getString(R.string.new_message_text_fr);
	}

	String msgToSpeak;

	private void speak() {
		if (tts != null && ttsIsInit == true) {
			Toast.makeText(this, String.valueOf(repeatTimes), Toast.LENGTH_LONG).show();
			// Each pass queues header, sender, 1 s silence, body and 3 s silence with QUEUE_ADD,
			// so repeatTimes 2 appends ten items after whatever is already playing.
			for (int i = 0; i < repeatTimes; i++) {
				tts.speak(msgHeader, TextToSpeech.QUEUE_ADD, null);
				tts.speak(msgSender, TextToSpeech.QUEUE_ADD, null);
				tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
				tts.speak(msgToSpeak, TextToSpeech.QUEUE_ADD, null);
				tts.playSilence(3000, TextToSpeech.QUEUE_ADD, null);
			}
		}
	}

	Locale mLocale;

	@Override
	public IBinder onBind(final Intent arg0) {

		return mBinder;
	}

	/**
	 * A single binder instance is handed to every client.
	 */
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		DemoService getService() {
			// Return this instance so clients can call public methods
			return DemoService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		silentMode = am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
		if (mLocale == null)
			mLocale = Locale.US;
		langNames2Locales = new HashMap<String, Locale>();
		// Construction returns at once; onInit is called later with the result.
		tts = new TextToSpeech(getApplicationContext(), this);
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SmsReceiver.MY_ACTION);
		// Registered with the local manager, so only broadcasts sent through the same
		// LocalBroadcastManager, as SmsReceiver does, reach MyReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, intentFilter);
		initLocales();
		Intent i = new Intent(SOME_ACTION);
		i.putExtra("testdata", "Some result");
		sendBroadcast(i);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Each start command adds another fixed-rate task to the same Timer, first run immediately
		// and then every INTERVAL; the task body is empty.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0, INTERVAL);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		if (timer != null) {
			timer.cancel();
		}
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		// Must match the registration in onCreate; the engine is shut down first so no queued
		// speech outlives the service.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	String msgSender;

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Payload is "sender;message" as built by SmsReceiver
			String dataPassed = intent.getStringExtra("DATAPASSED");
			if (dataPassed != null) {
				// Splits at the first ';' only: "555;Hi; there" gives sender "555" and body "Hi;
				// there". Without a ';' the whole text is the body and msgSender keeps its earlier
				// value.
				int pos = dataPassed.indexOf(";");
				if (pos != -1) {
					msgSender = dataPassed.substring(0, pos);
					msgToSpeak = dataPassed.substring(pos + 1);
				} else {
					msgToSpeak = dataPassed;
				}
				// The lookup returns "?" when no contact matches, and the number is then kept.
				String displayedName = getContactDisplayNameByNumber(msgSender);
				if (displayedName == null || displayedName == "?")
					;
				else
					msgSender = displayedName;
				if (silentMode == false)
					speak();
			}
		}
	}

	/**
	 * Queries the PhoneLookup filter URI for the number and reads the display name of the first
	 * row. It returns "?" when there are no rows or the read throws; the cursor is closed in
	 * finally on every path.
	 */
	public String getContactDisplayNameByNumber(final String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String name = "?";

		ContentResolver contentResolver = getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup
						.getString(contactLookup
								.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} catch (Exception e) {

		}

		finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return name;
	}

}
