/*
 * Covers the add-number screen reached from the list's plus button. A full form is sent as query
 * parameters and the screen closes, an empty number is refused before any request, and with zero
 * credits the button starts nothing. The tests rely on the base defaults, where startup reports 2
 * credits, unless they set answers of their own.
 */
package com.callanex.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.HttpUrl;

public class AddNumberTest extends AppTestBase {

    /** Taps + on the list and opens the screen it asks for. */
    private AddNumberActivity openAddScreen(Dashboard dashboard) {
        click(dashboard.findViewById(R.id.btAdd));
        // The click only records the intent; the screen is built from that same intent so it
        // receives whatever extras the dashboard put in.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AddNumberActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AddNumberActivity.class, next).setup().get();
    }

    @Test
    public void aFilledFormSendsNameNumberDurationAndEngineAndClosesOnOk() {
        answer("DB_AddNumberj.php", "{\"result\":\"OK\",\"message\":\"added\"}");
        AddNumberActivity add = openAddScreen(startDashboard());
        // 2 comes from the default registration and list answers set in startServer.
        assertEquals("You have 2 credits left", AddFragment.eCredsLeft.getText().toString());
        ((EditText) add.findViewById(R.id.etName)).setText("Carla");
        ((EditText) add.findViewById(R.id.etNumber)).setText("5553003");
        click(add.findViewById(R.id.rbEngine2));
        ((Spinner) add.findViewById(R.id.spDuration)).setSelection(1);
        // Counted before sending, so the last check proves the list was requested again after the
        // add.
        int listRequests = sent("DB_GMS_Lastsj.php").size();
        click(add.findViewById(R.id.btSend));
        HttpUrl url = awaitRequest("DB_AddNumberj.php").getRequestUrl();
        assertEquals("Carla", url.queryParameter("name"));
        assertEquals("5553003", url.queryParameter("number"));
        // The second spinner entry, index 1, is sent as dura 7, and the engine 2 button as engine
        // 2.
        assertEquals("7", url.queryParameter("dura"));
        assertEquals("2", url.queryParameter("engine"));
        // The OK answer finishes the screen.
        pump(add::isFinishing);
        assertTrue(sent("DB_GMS_Lastsj.php").size() > listRequests);
    }

    @Test
    public void anEmptyNumberSendsNothing() {
        AddNumberActivity add = openAddScreen(startDashboard());
        ((EditText) add.findViewById(R.id.etName)).setText("Carla");
        click(add.findViewById(R.id.btSend));
        assertEquals("Please fill in name and number", ShadowToast.getTextOfLatestToast());
        // One looper round lets any posted send run before proving none went out.
        pump(() -> true);
        assertTrue(sent("DB_AddNumberj.php").isEmpty());
        assertFalse(add.isFinishing());
    }

    @Test
    public void withoutCreditsThePlusButtonOnlyTellsSo() {
        // Both answers report 0 credits, overriding the default 2.
        answer("DB_UpdateFCM_11.php", "{\"result\":\"OK\",\"credits\":\"0\"}");
        answer("DB_GMS_Lastsj.php", "{\"result\":\"OK\",\"credits\":\"0\"}");
        Dashboard dashboard = startDashboard();
        // Waits until registration has been sent before the plus button is tapped.
        pump(() -> sent("DB_UpdateFCM_11.php").size() > 0);
        click(dashboard.findViewById(R.id.btAdd));
        // No activity was started; the tap ends in the toast alone.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("You have no credits left", ShadowToast.getTextOfLatestToast());
    }
}
