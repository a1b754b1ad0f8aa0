/*
 * Checks what Dashboard does with its startup answers: registration fields applied, a
 * suspended-account popup, the email challenge dialog, the options menu, and a server-requested
 * action with an FAQ popup. Each test sets the JSON for DB_UpdateFCM_11.php or DB_GMS_Lastsj.php
 * before startDashboard, so the first answers the app handles are the ones under test.
 */
package com.callanex.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DashboardTest extends AppTestBase {

    @Test
    public void startupRegistrationAppliesTheServersAnswer() {
        // A 500 on the list script shows registration is applied without any list answer;
        // startDashboard still returns because it waits only for the list request and for the
        // subscription line to leave its refreshing text.
        answers.put("DB_GMS_Lastsj.php", new MockResponse().setResponseCode(500));
        // This answer alone makes credits 9, sets the email, and turns reviewed and reviewEnabled
        // true, as asserted below.
        answer("DB_UpdateFCM_11.php", "{\"result\":\"OK\",\"credits\":\"9\",\"email\":\"ann@example.org\",\"values\":\"1\",\"enarew\":true}");
        Dashboard dashboard = startDashboard();
        pump(() -> "ann@example.org".equals(Dashboard.email));
        assertEquals("9", Dashboard.credits);
        assertTrue(Dashboard.reviewed);
        assertTrue(Dashboard.reviewEnabled);
        Dashboard.viewPager.setCurrentItem(2);
        pump(() -> true);
        assertEquals("Registered to: ann@example.org", AboutFragment.tvCustomerEmail.getText().toString());
        // A failed list request leaves the dashboard open.
        assertFalse(dashboard.isFinishing());
    }

    /**
     * With permissions 99 and a popup, the dialog has no usable negative button and its positive
     * one finishes the dashboard.
     */
    @Test
    public void aSuspendedCustomerCanOnlyCloseTheApp() {
        answer("DB_UpdateFCM_11.php", "{\"result\":\"OK\",\"permissions\":99,\"popup\":\"Your account is suspended\"}");
        Dashboard dashboard = startDashboard();
        pump(() -> latestDialogText().equals("Your account is suspended"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button counts as absent whether it was never made or is not shown.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE) == null || !dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void theEmailDialogRefusesAnInvalidEmail() {
        // customer "-challenge-" makes the list answer open an email dialog at startup, so it is
        // the latest dialog when startDashboard returns.
        answer("DB_GMS_Lastsj.php", "{\"result\":\"OK\",\"customer\":\"-challenge-\"}");
        startDashboard();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is found by type, walking the dialog's decor view depth first.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("not an email");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        // The refused address sends no registration.
        assertTrue(sent("DB_RegisterEmailj.php").isEmpty());
    }

    @Test
    public void theMenuShowsSoundAndVibrateAndOpensSettingsAndCredits() {
        Dashboard dashboard = startDashboard();
        // Set after startup so the unchecked sound item reflects this static field; vibrate keeps
        // its startup value, which must show checked.
        Dashboard.notificationSound = false;
        // A bare MenuBuilder lets the test call the menu callbacks itself and read the checked
        // states.
        Menu menu = new MenuBuilder(dashboard);
        dashboard.onCreateOptionsMenu(menu);
        dashboard.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_sound).isChecked());
        assertTrue(menu.findItem(R.id.action_vibrate).isChecked());
        // Each click records one started activity, read before the next click.
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        shadowOf(dashboard).clickMenuItem(R.id.action_buy);
        assertEquals(AddDurationOrCredsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theServersActionAndFaqPopupAreActedOn() {
        // action settings opens SettingsActivity, and with popupfaq the popup is shown as HTML, so
        // the bold tags are gone from the message text; confirming opens the FAQ page.
        answer("DB_GMS_Lastsj.php", "{\"result\":\"OK\",\"action\":\"settings\",\"popupfaq\":true,\"popup\":\"<b>New</b> answers\"}");
        Dashboard dashboard = startDashboard();
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals("New answers", latestDialogText());
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent faq = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("faq", faq.getStringExtra("page"));
    }
}
