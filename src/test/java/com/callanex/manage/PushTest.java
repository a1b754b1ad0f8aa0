/*
 * Feeds Firebase messages straight into the messaging service while a Dashboard runs. It then
 * checks the notifications posted, the requests sent and the state kept in Dashboard's static
 * fields. Each test starts a Dashboard pointed at the mock server, then the service, whose posted
 * notifications are read through Robolectric's NotificationManager shadow. Pausing the activity
 * puts the app in the background; otherwise it is in the foreground.
 */
package com.callanex.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

public class PushTest extends AppTestBase {
    private ActivityController<Dashboard> controller;
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void startTheAppAndTheService() {
        // The baseapi extra sends the Dashboard's requests to the mock server.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Dashboard.class).putExtra("baseapi", server.url("/").toString());
        controller = Robolectric.buildActivity(Dashboard.class, intent).setup();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a data-only message: title and body travel as data fields, not as a notification
     * payload.
     */
    private void receive(String title, String body) {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", title).addData("body", body).build());
    }

    @Test
    public void inTheBackgroundADataMessagePostsOneNotificationOnTheMatchingChannel() {
        controller.pause();
        // Sound on and vibration off must select the sound-without-vibration channel.
        Dashboard.notificationSound = true;
        Dashboard.notificationVibrate = false;
        receive("Ann", "online");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(MyFirebaseMessagingService.NOTIFICATION_CHANNEL_SOUND_NOVIB, posted.get(0).getChannelId());

        // With offline notifications turned off, the offline message posts nothing, so the count
        // stays at 1.
        Dashboard.notificationOnOffline = false;
        receive("Ann", "offline");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aPingPostsNoNotificationAndSendsThePong() {
        controller.pause();
        // A "Ping:" title is answered, not shown: a form post to DB_SendComments.php starts with
        // the URL-encoded "Pong (Background)", the background part because the activity is paused.
        receive("Ping:", "are you there");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(awaitRequest("DB_SendComments.php").getBody().readUtf8().startsWith("msg=Pong%20%28Background%29"));
    }

    @Test
    public void aNewTokenIsStoredAndRegistered() {
        service.onNewToken("token-2");
        assertEquals("token-2", Dashboard.fcmToken);
        // onNewToken keeps the token and also sends it as the fcm query parameter of
        // DB_UpdateFCM_11.php, which is polled for.
        pump(() -> sent("DB_UpdateFCM_11.php").stream().anyMatch(r -> "token-2".equals(r.getRequestUrl().queryParameter("fcm"))));
    }

    @Test
    public void aNotificationFromTheNumberOnPageOneReloadsIt() {
        answer("DB_GMS_Lastsj.php", ListTest.TWO_NUMBERS);
        ListFragment.prepareListData(Dashboard.instance);
        pump(() -> UserFragment.tvNumberHidden.getText().length() > 0);
        Dashboard.viewPager.setCurrentItem(1);
        // Opening page 1 loads that number's activity once; the reload below must make it twice.
        pump(() -> sent("DB_GetUserActivityj.php").size() == 1);
        Bundle notification = new Bundle();
        // "gcm.n.e" set to "1" makes RemoteMessage treat the bundle as a notification message, not
        // the data-only kind sent by receive.
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Ann");
        notification.putString("gcm.n.body", "online");
        service.onMessageReceived(new RemoteMessage(notification));
        // A notification from the number shown on page 1 sets dataChanged to 1; a second of
        // main-looper time later, the page asks for its activity again.
        assertEquals(1, Dashboard.dataChanged);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump(() -> sent("DB_GetUserActivityj.php").size() == 2);
    }

    @Test
    public void aServiceMessageInTheForegroundEndsInDashboardsPopup() {
        // In the foreground a ServiceMessage: title posts nothing; its body reaches the Dashboard
        // as a dialog within a second of looper time, and dataChanged stays at 0.
        receive("ServiceMessage:Maintenance", "Back at noon");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Back at noon", latestDialogText());
        assertEquals(0, Dashboard.dataChanged);
    }
}
