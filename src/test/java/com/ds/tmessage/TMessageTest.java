/*
 * Robolectric tests for the TMessage app, which reads incoming SMS aloud through a DemoService
 * bound to MainActivity. Each test calls open to build the service and screen, then initEngine to
 * finish the speech engine's start-up, and then acts through views, SMS broadcasts or lifecycle
 * calls. Robolectric shadows stand in for the engine, the binder, the broadcasts and the started
 * or stopped services. Assertions read back what the engine spoke, what the views show and what
 * DemoService reports. Tests that look up a contact also install the Contacts provider first.
 */
package com.ds.tmessage;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The jobs of TMessage, with Robolectric as its host: it plays the speech engine, SMS and contacts. */
@RunWith(RobolectricTestRunner.class)
public class TMessageTest {
    /**
     * The test application context: it sends the SMS broadcasts, gives the AudioManager and holds
     * the shadow records of bound, started and stopped services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each call to open; tests read its repeat settings directly, and the last test ends it
     * by hand.
     */
    private DemoService service;
    /**
     * Kept so a test can drive the screen through pause, stop and destroy; open replaces it.
     */
    private ActivityController<MainActivity> screen;

    /**
     * Creates DemoService, with an engine that knows no language before onInit as on a device,
     * hands its binder to the screen's bindService and opens MainActivity.
     */
    private MainActivity open() {
        // Clears the engine shadow's languages and last instance, so a second open starts with an
        // engine that knows nothing until initEngine.
        ShadowTextToSpeech.reset();
        service = Robolectric.buildService(DemoService.class).create().get();
        // Without this, the screen's bindService would get no binder and mService would stay
        // unset.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DemoService.class), service.onBind(null));
        // setup runs create, start and resume, so the screen binds and fills its views before the
        // test looks.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    /** The speech engine reports onInit, knowing these languages. */
    private void initEngine(Locale... locales) {
        for (Locale locale : locales) {
            ShadowTextToSpeech.addLanguageAvailability(locale);
        }
        // Languages must be added before onInit fires, since the availability checks run in
        // response to it.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        // Runs any work posted to the main thread during onInit, such as filling the spinner.
        shadowOf(getMainLooper()).idle();
    }

    private List<String> spoken() {
        // Each spoken utterance is one entry; an SMS is spoken as three entries: header, sender
        // name or number, and body.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** The phone receives an SMS of these parts, one SMS-DELIVER PDU each. */
    private void receiveSms(String sender, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(sender, parts[i]);
        }
        // One broadcast carries every part, and the app joins them in order, so "Hello " and
        // "world" are spoken as "Hello world".
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
        // Lets the receiver and the speech calls it triggers run before the test reads spoken().
        shadowOf(getMainLooper()).idle();
    }

    /** No service centre, a national number in BCD, a time stamp and the text in UCS-2. */
    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third byte is the count of digits, not of bytes: 7 for "5551234".
        out.writeBytes(new byte[] {0, 4, (byte) sender.length(), (byte) 0x81});
        for (int i = 0; i < sender.length(); i += 2) {
            // Digits are packed two to a byte with the first digit in the low nibble; an odd count
            // pads the last high nibble with F, so "5551234" becomes 0x55, 0x15, 0x32, 0xF4. The
            // sender must hold only decimal digits.
            int next = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            out.write(next << 4 | sender.charAt(i) - '0');
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The last byte is the body's length in bytes, so each part stays at 127 characters or
        // fewer; "Hello " in UTF-16 is 12 bytes.
        out.writeBytes(new byte[] {0, 8, 0x62, 0x21, 0x71, 0, 0, 0, 0, (byte) body.length});
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** The Contacts app: 5551234 is Alice, no other number has a name. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row below has two values, so the caller's projection must name exactly two
            // columns or MatrixCursor rejects it.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other number gets an empty cursor, which the app treats as no contact and speaks
            // the number itself.
            if ("5551234".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] {1, "Alice"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // The remaining methods do nothing; the app only queries this provider.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(MainActivity screen, int id) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // result is assigned.
        return (T) screen.findViewById(id);
    }

    private static List<Object> items(Spinner spinner) {
        // Copies the adapter's entries so tests can search them as display names.
        Adapter adapter = spinner.getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private static void select(Spinner spinner, Locale locale) {
        // Items are English display names, so the locale is matched by its Locale.US display name,
        // such as "German (Germany)".
        spinner.setSelection(items(spinner).indexOf(locale.getDisplayName(Locale.US)));
        // Lets the spinner's selection listener run and set the engine language.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void openingShowsTheSettingsAndStopAndBindsTheService() {
        MainActivity screen = open();
        assertEquals(View.VISIBLE, find(screen, R.id.planets_spinner).getVisibility());
        assertEquals(View.VISIBLE, find(screen, R.id.checkbox_repeat).getVisibility());
        assertEquals(View.INVISIBLE, find(screen, R.id.repeat_num).getVisibility());
        assertEquals(View.VISIBLE, find(screen, R.id.btn_stop_service).getVisibility());
        assertEquals(View.INVISIBLE, find(screen, R.id.btn_start_service).getVisibility());
        // Shows the binder from open reached the screen's connection.
        assertEquals(service, screen.mService);
    }

    @Test
    public void theSpinnerListsTheFullySupportedLanguagesWithUsEnglishSelected() {
        Spinner spinner = find(open(), R.id.planets_spinner);
        initEngine(Locale.GERMANY, Locale.US);
        // "en" needs the language alone, "en_US" its country too; "en_GB" is only partly supported.
        List<Object> items = items(spinner);
        assertTrue(items.containsAll(asList("English", "English (United States)", "German", "German (Germany)")));
        assertFalse(items.contains("English (United Kingdom)"));
        assertEquals("English (United States)", spinner.getSelectedItem());
    }

    @Test
    public void anIncomingSmsIsSpokenWithHeaderContactNameAndBody() {
        // Registers the Contacts stub under the contacts authority, so the app's lookup of the
        // sender reaches query above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        open();
        initEngine(Locale.US);
        receiveSms("5551234", "Hello ", "world");
        assertEquals(asList("New message from", "Alice", "Hello world"), spoken());
    }

    @Test
    public void aSenderWithoutContactIsSpokenAsTheNumber() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        open();
        initEngine(Locale.US);
        receiveSms("5550000", "Hi");
        assertEquals(asList("New message from", "5550000", "Hi"), spoken());
    }

    @Test
    public void nothingIsSpokenInSilentMode() {
        // Set before open so the service finds silent mode from the first message.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        open();
        initEngine(Locale.US);
        receiveSms("5550000", "Hi");
        assertEquals(asList(), spoken());
    }

    @Test
    public void choosingALanguageSetsTheEngineAndTheHeader() {
        Spinner spinner = find(open(), R.id.planets_spinner);
        initEngine(Locale.US, Locale.GERMANY, Locale.forLanguageTag("es-ES"), Locale.ITALY, Locale.FRANCE);
        String[][] headers = {{"de-DE", "Neue Nachricht von"}, {"es-ES", "Nuevo mensaje de"},
                {"it-IT", "Nuovo messaggio da"}, {"fr-FR", "Nouveau message de"}, {"en-US", "New message from"}};
        for (String[] header : headers) {
            Locale locale = Locale.forLanguageTag(header[0]);
            select(spinner, locale);
            assertEquals(locale, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
            receiveSms("5550000", "Hi");
            // Each SMS adds three entries, so size minus 3 is the header of the newest message.
            assertEquals(header[1], spoken().get(spoken().size() - 3));
        }
    }

    @Test
    public void theCountSetsHowOftenAMessageIsSpoken() {
        MainActivity screen = open();
        initEngine(Locale.US);
        find(screen, R.id.checkbox_repeat).performClick();
        EditText count = find(screen, R.id.repeat_num);
        assertEquals(View.VISIBLE, count.getVisibility());
        count.setText("2");
        receiveSms("5550000", "Hi");
        // A count of 2 repeats the three-entry message twice, giving 6.
        assertEquals(6, spoken().size());
    }

    @Test
    public void theCountIsClampedKeptOnBadTextOneWhenEmptyAndResetOnUncheck() {
        MainActivity screen = open();
        initEngine(Locale.US);
        CheckBox repeat = find(screen, R.id.checkbox_repeat);
        repeat.performClick();
        EditText count = find(screen, R.id.repeat_num);
        // The count field caps input at 5: "9" is rewritten to "5" and the service gets 5.
        count.setText("9");
        assertEquals("5", count.getText().toString());
        assertEquals(5, service.getRepeatTimes());
        // Text that is not a number leaves the last good count in place.
        count.setText("x");
        assertEquals(5, service.getRepeatTimes());
        // An empty field counts as one.
        count.setText("");
        assertEquals(1, service.getRepeatTimes());
        count.setText("3");
        // Unchecking resets the count to 1 and hides the field, whatever it held.
        repeat.performClick();
        assertEquals(1, service.getRepeatTimes());
        assertFalse(service.getRepeatChecked());
        assertEquals(View.INVISIBLE, count.getVisibility());
    }

    @Test
    public void stopEndsTheServiceAndStartStartsItAgain() {
        MainActivity screen = open();
        View start = find(screen, R.id.btn_start_service);
        View stop = find(screen, R.id.btn_stop_service);
        stop.performClick();
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.INVISIBLE, stop.getVisibility());
        // A recorded unbound connection shows stop also unbound the screen.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertEquals(DemoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        start.performClick();
        assertEquals(View.INVISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(DemoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The bind made by start completes on the main thread, so mBound is only true after
        // idling.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.mBound);
    }

    @Test
    public void theSettingsComeBackWhenScreenAndServiceAreMadeAnew() {
        MainActivity screen = open();
        initEngine(Locale.US, Locale.GERMANY);
        select(find(screen, R.id.planets_spinner), Locale.GERMANY);
        find(screen, R.id.checkbox_repeat).performClick();
        ((EditText) find(screen, R.id.repeat_num)).setText("2");
        // Uses the field, not the local screen, because the controller drives the lifecycle;
        // destroy must unregister the receiver and unbind.
        this.screen.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DemoService.SOME_ACTION)).isEmpty());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        // Ends the first service by hand; open then builds a new DemoService and MainActivity, so
        // what the asserts below find was carried over from the first pair.
        service.onDestroy();

        screen = open();
        initEngine(Locale.US, Locale.GERMANY);
        assertEquals("German (Germany)", ((Spinner) find(screen, R.id.planets_spinner)).getSelectedItem());
        assertTrue(((CheckBox) find(screen, R.id.checkbox_repeat)).isChecked());
        assertEquals("2", ((EditText) find(screen, R.id.repeat_num)).getText().toString());
        receiveSms("5550000", "Hi");
        // German header and a count of 2 both came back: two three-entry messages in German.
        assertEquals(asList("Neue Nachricht von", "5550000", "Hi", "Neue Nachricht von", "5550000", "Hi"), spoken());
    }
}
