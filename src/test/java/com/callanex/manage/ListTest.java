/*
 * Checks the dashboard's number list against canned server answers: its rows, count line and
 * trailing hint row, what tapping a row hands to page 1, how a dropped connection and an HTTP
 * error are reported, and how avatars are saved to and read back from the local database. Answers
 * are set before the Dashboard starts, and later results are waited for with pump.
 */
package com.callanex.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

public class ListTest extends AppTestBase {
    /**
     * One list answer, shared with PushTest and UserPageTest. It holds two users on engines 1 and
     * 2 at the same host: Ann is online with a clock time, and Bob is offline with time "0". Their
     * until values make Ann's row read "until …" and Bob's "expired …".
     */
    static final String TWO_NUMBERS = "{\"result\":\"OK\",\"subscriptions\":2,\"credits\":\"4\",\"users\":["
            + "{\"username\":\"Ann\",\"num\":\"5551001\",\"printname\":\"Ann\",\"state\":\"online\",\"time\":\"10:15\",\"until\":\"4102444800\",\"engine\":\"1\",\"host\":\"h1\"},"
            + "{\"username\":\"Bob\",\"num\":\"5551002\",\"printname\":\"Bob\",\"state\":\"offline\",\"time\":\"0\",\"until\":\"946684800\",\"engine\":\"2\",\"host\":\"h1\"}]}";

    @Test
    public void twoNumbersGiveTwoRowsTheCountAndTheHintRow() {
        answer("DB_GMS_Lastsj.php", TWO_NUMBERS);
        Dashboard dashboard = startDashboard();
        assertEquals("2 subscriptions (2)", ListFragment.tvSubs.getText().toString());
        assertEquals("4", Dashboard.credits);
        RecyclerView list = dashboard.findViewById(R.id.recycler_view);
        // A RecyclerView has no child views before layout, so getChildAt below would give null
        // without this.
        layout(list);
        // The two data rows are followed by a third, the hint row.
        View ann = list.getChildAt(0), bob = list.getChildAt(1), hint = list.getChildAt(2);
        assertEquals("Ann", text(ann, R.id.name));
        assertEquals("online", text(ann, R.id.state));
        assertEquals("10:15 ... ", text(ann, R.id.last));
        assertTrue(text(ann, R.id.info).startsWith("until "));
        assertTrue(text(bob, R.id.info).startsWith("expired "));
        assertEquals("Pull down to refresh", text(hint, R.id.tvlistlastline));
        assertEquals(View.GONE, hint.findViewById(R.id.llistline).getVisibility());

        // tapping a row opens page 1 for that number
        click(bob);
        // Page 1 of the pager is the user page; it gets the tapped row's number and engine, here
        // Bob's, in hidden text views.
        assertEquals(1, Dashboard.viewPager.getCurrentItem());
        assertEquals("5551002", UserFragment.tvNumberHidden.getText().toString());
        assertEquals("2", UserFragment.tvEngineHidden.getText().toString());
    }

    @Test
    public void aFailedRequestGivesTheConnectionProblemRowAndAnHttpErrorItsCode() {
        // DISCONNECT_AT_START drops the socket before any reply, so the app sees a network failure
        // rather than an HTTP status.
        answers.put("DB_GMS_Lastsj.php", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        Dashboard dashboard = startDashboard();
        assertEquals("Connection problem", ListFragment.tvSubs.getText().toString());
        RecyclerView list = dashboard.findViewById(R.id.recycler_view);
        layout(list);
        assertTrue(text(list.getChildAt(list.getChildCount() - 1), R.id.tvlistlastline).startsWith("Please check your data connection"));

        // A 503 reply is an answer that failed, so the count line shows its code instead of the
        // connection-problem text.
        answers.put("DB_GMS_Lastsj.php", new MockResponse().setResponseCode(503));
        ListFragment.prepareListData(dashboard);
        pump(() -> ListFragment.tvSubs.getText().toString().equals("Error 503"));
    }

    @Test
    public void anAvatarFromTheImageServerIsStoredAndReadBack() {
        // An 8 by 8 bitmap, PNG-compressed and Base64-encoded without line breaks, becomes the
        // image field of the image answer.
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        answer("DB_GMS_Lastsj.php", TWO_NUMBERS);
        answer("gets.php", "{\"engine\":\"1\",\"images\":[{\"number\":\"5551001\",\"engine\":\"1\",\"image\":\""
                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}]}");
        startDashboard();
        ListFragment.getImagesFromHttpAsync(); // as pull-to-refresh does, once the list has come
        // The request must name both listed numbers, comma-joined and URL-encoded as %2C.
        assertTrue(awaitRequest("gets.php").getPath().contains("imgs=5551001%2C5551002"));
        // Only 5551001 is in the image answer, so only it gets a stored image.
        pump(() -> ListFragment.readFromDB("5551001", "1") != null);
        assertNull(ListFragment.readFromDB("5551002", "2"));

        // a row whose show flag is 0 gets the grey placeholder
        new SampleSQLiteDBHelper(Dashboard.instance).getWritableDatabase().execSQL("UPDATE person SET show = 0 WHERE number = '5551001'");
        Bitmap hidden = ListFragment.readFromDB("5551001", "1");
        assertNotNull(hidden);
        assertEquals(Color.DKGRAY, hidden.getPixel(50, 50));
    }

    @Test
    public void aFailedAvatarDownloadKeepsTheStoredImage() {
        answer("DB_GMS_Lastsj.php", TWO_NUMBERS);
        startDashboard();
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        ListFragment.saveToDB("5551001", "1", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        User ann = new User("Ann", "5551001", "Ann", "", "", "", "", "1", "h1", null);
        // AsyncTask work then runs at once on the calling thread, so the download finishes within
        // the call below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the image host can't be reached
        assertNotNull(ListFragment._getImage_FromDB_Or_Http(ann, true));
        ListFragment._refreshImageFromHttp(Dashboard.instance, 1, ann);
        // Runs posted main-thread work, so whatever the failed download posts is applied before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ListFragment.readFromDB("5551001", "1"));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
