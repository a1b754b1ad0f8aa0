/*
 * Unit checks for helpers that need no server: area code to country, the cifra transform, purchase
 * signature checks, online spans in TempoPassatoOnline and the Selection record. They run under
 * Robolectric without starting any activity.
 */
package com.callanex.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void countryCodesMapAreaCodesAndFallBackToUS() {
        assertEquals("JM", CountryCodes.getName(876));
        assertEquals("PR", CountryCodes.getName(939));
        // An area code not mapped to another country, such as 212, falls back to US.
        assertEquals("US", CountryCodes.getName(212));
    }

    @Test
    public void cifraXorsTheHexKeyAndKeepsTextThatIsNotHex() {
        // Hex input gives these fixed hex strings; text that is not hex comes back unchanged.
        assertEquals("4b416433ceb82731", StringCripto.cifra("0"));
        assertEquals("4b416433ceb82c75", StringCripto.cifra("abc"));
        assertEquals("not-hex", StringCripto.cifra("not-hex"));
    }

    @Test
    public void verifyPurchaseRefusesEmptyDataAndABadSignature() {
        String key = IAPSecurity.BASE_64_ENCODED_PUBLIC_KEY;
        // Each case must fail: empty data, an empty signature, and a signature that does not match
        // the data.
        assertFalse(IAPSecurity.verifyPurchase(key, "", "c2ln"));
        assertFalse(IAPSecurity.verifyPurchase(key, "{\"productId\":\"1011\"}", ""));
        assertFalse(IAPSecurity.verifyPurchase(key, "{\"productId\":\"1011\"}", "c2lnbmF0dXJl"));
    }

    @Test
    public void tempoMarksTheMinutesOfEachSpan() {
        TempoPassatoOnline tempo = new TempoPassatoOnline();
        // feed takes "start - end" text and marks each minute from start through the end's minute,
        // so 10:00:00 - 10:02:59 covers minutes 600 to 602; with 100f each slot is one minute.
        tempo.feed("10:00:00 - 10:02:59");
        assertTrue(tempo.wasOnline(600, 100f));
        assertTrue(tempo.wasOnline(602, 100f));
        assertFalse(tempo.wasOnline(603, 100f));
        assertFalse(tempo.wasOnline(599, 100f));
        // a wider slot is online when any minute in it was
        assertTrue(tempo.wasOnline(301, 50f));
        assertFalse(tempo.wasOnline(299, 50f));
        // midnight as end runs to the day's last minute; bad text is skipped
        tempo.feed("23:58:00 - 00:00:00");
        tempo.feed("xx:00:00 - 01:00:00");
        assertTrue(tempo.wasOnline(1439, 100f));
        // The line starting with xx adds nothing, so minute 0 stays offline though that line ends
        // at 01:00.
        assertFalse(tempo.wasOnline(0, 100f));
    }

    @Test
    public void tempoRunsAnOpenSpanUpToNow() {
        TempoPassatoOnline tempo = new TempoPassatoOnline();
        // "..." as end runs the span to the current time, so the minute from the clock, hours
        // times 60 plus minutes, is online.
        tempo.feed("00:00:00 - ...");
        String now = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
        int minute = Integer.parseInt(now.substring(0, 2)) * 60 + Integer.parseInt(now.substring(3));
        assertTrue(tempo.wasOnline(minute, 100f));
    }

    @Test
    public void selectionComparesNumberDateAndEngine() {
        Selection selection = new Selection();
        assertFalse(selection.isSet());
        // Takes name, number, a second name, engine, a status and a date; isDifferent compares
        // number, engine and date and ignores the name.
        selection.set("Ann", "555", "Ann", "1", "online", "2026-03-05");
        assertTrue(selection.isSet());
        assertFalse(selection.isDifferent("555", "someone else", "1", "2026-03-05"));
        assertTrue(selection.isDifferent("555", "Ann", "1", "2026-03-06"));
        assertTrue(selection.isDifferent("555", "Ann", "2", "2026-03-05"));
        assertTrue(selection.isDifferent("556", "Ann", "1", "2026-03-05"));

        // "(select user)" as the name leaves the selection unset, and a date that cannot be read
        // falls back to today in yyyy-MM-dd.
        selection.set("(select user)", "555", "Ann", "1", "", "not a date");
        assertFalse(selection.isSet());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()), selection.date);
    }
}
