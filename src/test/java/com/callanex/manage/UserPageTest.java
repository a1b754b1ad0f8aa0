/*
 * Opens the user page for Ann, the first number of ListTest's list answer, with a two-span
 * activity answer ready. It then checks the page's activity request, its rows and online minutes,
 * a date change, and deletion. The @Before taps the first row, which switches to page 1 and makes
 * it ask DB_GetUserActivityj.php for that number and engine.
 */
package com.callanex.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.RecordedRequest;

public class UserPageTest extends AppTestBase {
    private Dashboard dashboard;

    @Before
    public void openTheFirstNumber() {
        answer("DB_GMS_Lastsj.php", ListTest.TWO_NUMBERS);
        answer("DB_GetUserActivityj.php", "{\"result\":\"OK\",\"activities\":["
                + "{\"id\":1,\"times\":\"08:00:00 - 08:30:00\",\"duration\":\"30 min\"},"
                + "{\"id\":2,\"times\":\"12:00:00 - ...\",\"duration\":\"online\"}]}");
        dashboard = startDashboard();
        RecyclerView list = dashboard.findViewById(R.id.recycler_view);
        layout(list);
        click(list.getChildAt(0));
    }

    @Test
    public void anAnswerWithTwoSpansGivesTwoRowsAndMarksTheirMinutesOnline() {
        RecordedRequest request = awaitRequest("DB_GetUserActivityj.php");
        assertEquals("5551001", request.getRequestUrl().queryParameter("number"));
        assertEquals("1", request.getRequestUrl().queryParameter("engine"));
        RecyclerView rows = dashboard.findViewById(R.id.rvActivities);
        pump(() -> rows.getAdapter() != null);
        // Two spans give three items: the two rows plus a trailing last-line row whose
        // luserlastline view is shown.
        assertEquals(3, rows.getAdapter().getItemCount());
        layout(rows);
        assertEquals("08:00:00 - 08:30:00", ListTest.text(rows.getChildAt(0), R.id.times));
        assertEquals("online", ListTest.text(rows.getChildAt(1), R.id.duration));
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.luserlastline).getVisibility());
        // wasOnline takes minutes since midnight. 8*60+30 = 510 is the first span's end and still
        // counts; 511 does not; 720 counts because the second span is still open.
        assertTrue(UserFragment.tempoOnline.wasOnline(8 * 60 + 30, 100f));
        assertFalse(UserFragment.tempoOnline.wasOnline(8 * 60 + 31, 100f));
        assertTrue(UserFragment.tempoOnline.wasOnline(12 * 60, 100f));
    }

    @Test
    public void anotherDaySendsANewRequestAndTheSameDayNone() {
        awaitRequest("DB_GetUserActivityj.php");
        // A new date sends a second request carrying it as the date parameter. Setting the same
        // date again and leaving and reopening page 1 sends none, so the count stays at 2.
        UserFragment.bDateSetText("2026-01-02");
        pump(() -> sent("DB_GetUserActivityj.php").size() == 2);
        assertEquals("2026-01-02", awaitRequest("DB_GetUserActivityj.php").getRequestUrl().queryParameter("date"));
        UserFragment.bDateSetText("2026-01-02");
        Dashboard.viewPager.setCurrentItem(0);
        Dashboard.viewPager.setCurrentItem(1);
        pump(() -> true);
        assertEquals(2, sent("DB_GetUserActivityj.php").size());
    }

    @Test
    public void deleteSendsTheNumberAndEngineAfterConfirmingThenShowsTheList() {
        click(dashboard.findViewById(R.id.btDelete));
        // Tapping delete only opens a confirmation dialog; nothing is sent until its positive
        // button is pressed.
        assertTrue(sent("DB_Delete.php").isEmpty());
        // Taken before confirming, so the list reload after deletion can be told apart from
        // earlier list requests.
        int listRequests = sent("DB_GMS_Lastsj.php").size();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        RecordedRequest request = awaitRequest("DB_Delete.php");
        assertEquals("5551001", request.getRequestUrl().queryParameter("number"));
        assertEquals("1", request.getRequestUrl().queryParameter("engine"));
        pump(() -> sent("DB_GMS_Lastsj.php").size() > listRequests);
        // After deletion the pager is back on page 0, the list.
        assertEquals(0, Dashboard.viewPager.getCurrentItem());
    }
}
