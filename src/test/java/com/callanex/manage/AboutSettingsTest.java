/*
 * Drives the About page and the settings screen against the mock server set up by AppTestBase,
 * checking what the app sends and how it shows the answers. Each test starts the dashboard or a
 * settings activity and acts through views or shared preferences. It then pumps the main looper
 * until the expected request or screen state appears. Most checks read static fields on Dashboard,
 * AboutFragment and AddFragment, so they pass only if whichever instance handled an answer wrote
 * those fields. One review test holds the server's answer back so that it arrives after the
 * activity has been recreated.
 */
package com.callanex.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class AboutSettingsTest extends AppTestBase {

    /**
     * The version label travels as the ver query parameter and the typed text as a form-encoded
     * msg body, where each space shows as %20.
     */
    @Test
    public void aCommentReachesTheServerWithTheVersionLabel() {
        Dashboard dashboard = startDashboard();
        // Page index 2 of the pager holds the About page; pump(() -> true) idles the looper once
        // so that page is built before its views are used.
        Dashboard.viewPager.setCurrentItem(2);
        pump(() -> true);
        click(dashboard.findViewById(R.id.tvComments));
        // The comment box opens as the latest dialog, and its positive button sends what was
        // typed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etComments)).setText("More numbers please");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // awaitRequest returns the last matching request, so this is the comment just sent.
        RecordedRequest request = awaitRequest("DB_SendComments.php");
        assertEquals("Version 1.1.52", request.getRequestUrl().queryParameter("ver"));
        assertEquals("msg=More%20numbers%20please", request.getBody().readUtf8());
    }

    /**
     * Registration answers with enarew true, which turns the review offer on; tapping the first
     * review line asks the server for credits, and that answer updates the credits, the reviewed
     * flag and the label, and shows its popup.
     */
    @Test
    public void theReviewRunsTheFlowThenShowsTheGrantedCredits() {
        answer("DB_UpdateFCM_11.php", "{\"result\":\"OK\",\"credits\":\"1\",\"enarew\":true}");
        answer("DB_SetReviewedAddCredits.php", "{\"result\":\"OK\",\"credits\":\"4\",\"popup\":\"3 credits for you\"}");
        // reviewed is static and outlives a test, so it is cleared here to start with the review
        // unclaimed.
        Dashboard.reviewed = false;
        startDashboard();
        // Waits until the registration answer has been applied before the About page is opened.
        pump(() -> Dashboard.reviewEnabled);
        Dashboard.viewPager.setCurrentItem(2);
        pump(() -> true);
        assertEquals("Review the app here and get free credits", AboutFragment.tvReview2.getText().toString());
        click(AboutFragment.tvReview1);
        awaitRequest("DB_SetReviewedAddCredits.php");
        // "4" comes from the review answer and replaces the "1" set at registration.
        pump(() -> "4".equals(Dashboard.credits));
        assertTrue(Dashboard.reviewed);
        assertEquals("Thank you for your review", AboutFragment.tvReview2.getText().toString());
        pump(() -> latestDialogText().equals("3 credits for you"));
    }

    /**
     * The server holds the review answer until the dashboard has been recreated, so it lands after
     * the About page that asked is gone; the popup and the add screen's credits line must still
     * update.
     */
    @Test
    public void creditsGrantedAfterTheScreenTurnedStillShow() {
        answer("DB_UpdateFCM_11.php", "{\"result\":\"OK\",\"credits\":\"1\",\"enarew\":true}");
        answer("DB_SetReviewedAddCredits.php", "{\"result\":\"OK\",\"credits\":\"4\",\"popup\":\"3 credits for you\"}");
        // The dispatcher thread blocks on this single count until the test counts down after
        // recreate.
        CountDownLatch turned = new CountDownLatch(1);
        // The base dispatcher is wrapped, so every script is still recorded and answered as set.
        Dispatcher answering = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Only the review script waits; if startup requests waited too, the pump on
                // reviewEnabled below would time out.
                if (request.getPath().contains("DB_SetReviewedAddCredits")) turned.await();
                return answering.dispatch(request);
            }
        });
        Dashboard.reviewed = false;
        // Built by hand instead of through startDashboard because recreate needs the
        // ActivityController; no country extra is passed.
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class,
                new Intent(RuntimeEnvironment.getApplication(), Dashboard.class).putExtra("baseapi", server.url("/").toString())).setup();
        pump(() -> Dashboard.reviewEnabled);
        Robolectric.buildActivity(AddNumberActivity.class).setup(); // its credits line is kept
        Dashboard.viewPager.setCurrentItem(2);
        pump(() -> true);
        click(AboutFragment.tvReview1);
        controller.recreate(); // the About page that asked is gone when the answer comes
        // Released only after recreate, so the held answer is handled once the new activity
        // exists.
        turned.countDown();
        pump(() -> latestDialogText().equals("3 credits for you"));
        // 4 is the credits value of the held answer, not the 1 from registration.
        assertEquals("You have 4 credits left", AddFragment.eCredsLeft.getText().toString());
    }

    /**
     * Committing the email key runs the app's preference listener: a malformed address gets a
     * toast, a well-formed one is registered.
     */
    @Test
    public void anInvalidEmailIsRefusedAndAValidOneRegistered() {
        startDashboard();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("email", "not-an-email").commit();
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("email", "ann@example.org").commit();
        assertEquals("ann@example.org", awaitRequest("DB_RegisterEmailj.php").getRequestUrl().queryParameter("email"));
        // Exactly one registration request, so the malformed address sent none.
        assertEquals(1, sent("DB_RegisterEmailj.php").size());
        // startServer resets Dashboard.email to "" before each test, so this value can only come
        // from the registration.
        pump(() -> Dashboard.email.equals("ann@example.org"));
    }

    /**
     * The theme preference stores a night-mode constant name; a commit to the preferences and
     * setValue on the ListPreference both change the default night mode, and the summary shows the
     * entry label, Dark for MODE_NIGHT_YES.
     */
    @Test
    public void theThemeValueSetsTheNightModeAndTheSummary() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("theme", "MODE_NIGHT_NO").commit();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference theme = fragment.findPreference("theme");
        theme.setValue("MODE_NIGHT_YES");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", theme.getSummary().toString());
    }

    /**
     * Each switch is mirrored in a static Dashboard flag as soon as it is committed, and turning
     * sound back on sets its flag again.
     */
    @Test
    public void soundVibrateAndNotifyOffReachTheDashboard() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(settings).edit()
                .putBoolean("sound", false).putBoolean("vibrate", false).putBoolean("notifyOff", false).commit();
        assertFalse(Dashboard.notificationSound);
        assertFalse(Dashboard.notificationVibrate);
        assertFalse(Dashboard.notificationOnOffline);
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("sound", true).commit();
        assertTrue(Dashboard.notificationSound);
    }

    /**
     * With no active network the terms page finishes itself during setup, so isFinishing is
     * already true when setup returns.
     */
    @Test
    public void offlineTheTermsPageCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PrivacyPolicyActivity terms = Robolectric.buildActivity(PrivacyPolicyActivity.class, new Intent().putExtra("page", "terms")).setup().get();
        assertTrue(terms.isFinishing());
        assertEquals("Please check your data connection", ShadowToast.getTextOfLatestToast());
    }
}
