/*
 * Receives Firebase Cloud Messaging messages and token changes and turns them into ping replies,
 * system notifications and shared state on the Dashboard. onMessageReceived passes data payloads
 * to showMessageV82. That method answers ping titles through postComments and posts a notification
 * only while the app is in the background. It also sets the static Dashboard.dataChanged flag and,
 * for service messages, serviceMessage, which the Dashboard reads. onNewToken stores the token in
 * Dashboard.fcmToken before sendRegistrationToServer posts it with deviceXOR, the locale tag, the
 * version code and the encoded deviceHW; the server's reply overwrites several static Dashboard
 * settings and may open a popup.
 */
package com.callanex.manage;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

import static com.callanex.manage.AboutFragment.postComments;
import static com.callanex.manage.Dashboard.dataChanged;
import static com.callanex.manage.Dashboard.deviceHW;
import static com.callanex.manage.Dashboard.deviceXOR;
import static com.callanex.manage.Dashboard.fcmToken;
import static com.callanex.manage.Dashboard.instance;
import static com.callanex.manage.Dashboard.isInBackground;
import static com.callanex.manage.Dashboard.notificationOnOffline;
import static com.callanex.manage.Dashboard.notificationSound;
import static com.callanex.manage.Dashboard.notificationVibrate;
import static com.callanex.manage.Dashboard.popup;
import static com.callanex.manage.Dashboard.serviceMessage;
import static com.callanex.manage.Dashboard.viewPager;
import static com.callanex.manage.UserFragment.tvUsernameHidden;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM MyFirebase";
    /**
     * Channel id passed to the builder; from Android 8.0 showMessageV82 replaces it with one of
     * the four ids below.
     */
    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default" ;
    /**
     * Added to 12345 and post-incremented in showMessage, so the first message gets id 12345 and
     * the next 12346, and each one keeps its own notification instead of replacing the last.
     */
    static int incr= 0;

    /**
     * One channel id per sound and vibration combination. The app cannot change a channel's sound
     * or vibration once the channel exists, so each combination needs its own id for a preference
     * change to take effect.
     */
    public static final String NOTIFICATION_CHANNEL_SOUND_NOVIB = "14003";
    public static final String NOTIFICATION_CHANNEL_SOUND_VIBRA = "14001";
    public static final String NOTIFICATION_CHANNEL_MUTE_NOVIB = "14004";
    public static final String NOTIFICATION_CHANNEL_MUTE_VIBRA = "14002";


    // Handles incoming FCM messages: the notification payload only flags the user view for refresh,
    // the data payload ("title", "body") is shown unless it carries parameters ("Params:").
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Timber.d("From: " + remoteMessage.getFrom());
        String title="";
        String body  ="";
        if(remoteMessage == null) return ;

        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // The notification payload is not displayed. dataChanged becomes 1 when page 1 of
        // viewPager is showing and its hidden username text contains the title. It becomes 0 when
        // another page is showing, and it stays as it was when page 1 shows a different user.
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
            Timber.d("*****<><><><><><><><><><><><><><><><><><><><><><>  Message Notification: <"+title+"> Body:<" + body + ">");
            // A NullPointerException, thrown when the Dashboard views are not set up or the title
            // is null, is swallowed so the data payload below is still handled.
            try {
                if (viewPager.getCurrentItem() == 1) {
                    String s = (String) tvUsernameHidden.getText();
                    if (s.contains(title)) dataChanged = 1;
                } else dataChanged = 0;
            } catch (NullPointerException e) { }
        }

        if (remoteMessage.getData().size() > 0) {
            String payloadTitle  = remoteMessage.getData().get("title").toString();
            String payloadBody = remoteMessage.getData().get("body").toString();
            Timber.d("*****<><><><><><><><><><><><><><><><><><><><><><> Message data payload: " + remoteMessage.getData());


            // Titles starting with "Params:" are not passed on. Every other data message, pings
            // included, goes to showMessageV82.
            if(!payloadTitle.startsWith("Params:")) {
                showMessageV82(payloadTitle, payloadBody);
            }
        }
    }

    /**
     * Displays the FCM message on the Dashboard activity
     * @param username - sender performing the action
     * @param msg -
     */
        void showMessage(String username, String msg) {

        // A notification is posted only in the background, and a message equal to "offline" in any
        // case is skipped unless notificationOnOffline is set. The refresh check at the end runs
        // in both cases.
        if( isInBackground()) {
            if (!notificationOnOffline && msg.equalsIgnoreCase("offline")) return;

            Uri defaultSoundUri = null;
            if (notificationSound) defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The pattern {0, 100} means no delay, then 100 ms of vibration. A null pattern leaves
            // vibration off.
            long[] vibrateOn = new long[] { 0, 100};
            long[] vibration = null;
            if (notificationVibrate) vibration = vibrateOn;

            Notification notification = new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(R.drawable.ic_logo_bn2)
                .setContentTitle(username)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setSound(defaultSoundUri)
                .setVibrate(vibration)
                .setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, new Intent(getBaseContext(), Dashboard.class), 0))
                .build();
           
            // Issue the notification.
      
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(incr++  + 12345, notification);

        }
        // Same refresh rule as for the notification payload, but matched on the sender name
        // instead of a title.
        try {
            if (viewPager.getCurrentItem() == 1) {
                String s = (String) tvUsernameHidden.getText();
                if (s.contains(username)) dataChanged = 1;
            } else dataChanged = 0;
        } catch (NullPointerException e) {
        }
    }

    /**
     * The title prefix selects the behaviour. "PingFCM:" replies and re-registers the token.
     * "Ping:" only replies. Neither is ever shown. "ServiceMessage:<text>" shows <text> and, in the
     * foreground, is handed to the Dashboard.
     */
    void showMessageV82(String title, String msg) {

        // Ping replies carry whether the app is in the background or foreground, deviceXOR and the
        // version code. PingFCM also re-sends the stored fcmToken so the server gets a new
        // registration.
        if( title.startsWith("PingFCM:")) {
            postComments(null,"PongFCM ("+( isInBackground()?"Background":"Foreground")+"): "+ deviceXOR, String.valueOf(BuildConfig.VERSION_CODE), null);
            sendRegistrationToServer(fcmToken ,getBaseContext());
        } else if( title.startsWith("Ping:")) {
            postComments(null,"Pong ("+( isInBackground()?"Background":"Foreground")+"): "+ deviceXOR, String.valueOf(BuildConfig.VERSION_CODE), null);
        }

        // no notification for pings, nor for offline messages unless they are enabled
        if (isInBackground() && ! title.startsWith("Ping:") && ! title.startsWith("PingFCM:") && ( ! msg.toLowerCase().contains("offline") || notificationOnOffline)) {

            // Tapping the notification brings up Dashboard; CLEAR_TOP together with SINGLE_TOP
            // reuses a running Dashboard instead of stacking a new one on top.
            Intent intent = new Intent(getApplicationContext(), Dashboard.class);
            intent.putExtra("NotificationMessage", "I am from Notification");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

            Uri defaultSoundUri = null;
            if (notificationSound)
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            long[] vibrateOn = new long[]{0, 100};
            long[] vibrateOff = new long[]{0, 0};
            // When vibration is off, the pattern is {0, 0} rather than null, and the channel below
            // gets the same pattern.
            long[] vibration = notificationVibrate ? vibrateOn : vibrateOff;

            // A ServiceMessage title shows only the text between its first and second colon, so
            // "ServiceMessage:Update:soon" is titled "Update". The split with limit 2 further down
            // keeps "Update:soon" for the Dashboard.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(instance, DEFAULT_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_logo_bn2)
                    .setContentTitle( title.startsWith("ServiceMessage:")?title.split(":")[1] : title )
                    .setSound(defaultSoundUri)
                    .setVibrate(vibration)
                    .setContentText(msg)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android 8.0 a notification goes out only through a channel, so the builder's
            // default id is replaced by the id for the current preferences.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Starts at sound with vibration, and the three checks below override it; for
                // example, sound on with vibration off gives 14003.
                String channelId = NOTIFICATION_CHANNEL_SOUND_VIBRA;

                if (notificationSound && ! notificationVibrate) channelId = NOTIFICATION_CHANNEL_SOUND_NOVIB;
                if (! notificationSound && notificationVibrate) channelId = NOTIFICATION_CHANNEL_MUTE_VIBRA;
                if (! notificationSound && ! notificationVibrate) channelId = NOTIFICATION_CHANNEL_MUTE_NOVIB;



                // High importance lets the system show the notification as a heads-up pop-up.
                @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(channelId, "WhatsZee Notifications", NotificationManager.IMPORTANCE_HIGH);
                AudioAttributes audioAttributes = null;
                // Configure the notification channel.
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(notificationVibrate ? vibrateOn : vibrateOff );
                notificationChannel.enableVibration(notificationVibrate);
                // Audio attributes are built only when sound is on. With sound off, the channel
                // gets a null sound and null attributes.
                if( notificationSound ) {
                    audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
                }
                notificationChannel.setSound(defaultSoundUri, audioAttributes);

                notificationBuilder.setChannelId(channelId);

                try {

                    // Creating a channel whose id already exists keeps the sound and vibration it
                    // was first given. Any failure here is only logged, and the notification is
                    // still posted.
                    notificationManager.createNotificationChannel(notificationChannel);

                } catch (Exception e) {
                    Timber.e("ERR1 ********************************************************* showMessageV8x(): " +e);
                }

            }



            // Build and show the notification.
            try {
                // The id is the current time in milliseconds cast to int, so messages that arrive
                // at different moments get separate notifications.
                notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
            } catch (Exception e) {
                Timber.e("ERR2 ********************************************************* showMessageV8x(): " + e);
            }

        }
        // Runs in the background and the foreground. A ServiceMessage in the foreground fills
        // serviceMessage[0] with the text after the first colon and serviceMessage[1] with the
        // body, then sets dataChanged to 2. In both cases the method returns before the username
        // refresh.
        try {
            if (title.startsWith("ServiceMessage:")) {

                if(!isInBackground()) {
                    serviceMessage[0]= title.split(":", 2)[1];
                    serviceMessage[1]= msg;
                    dataChanged = 2;
                }
                return;
            }
            if (viewPager.getCurrentItem() == 1) {
                String s = (String) tvUsernameHidden.getText();
                if (s.contains(title)) dataChanged = 1;
            } else dataChanged = 0;
        } catch (NullPointerException e) {
        }
    }

    /**
     * There are two scenarios when onNewToken is called:
     * 1) When a new token is generated on initial app startup
     * 2) Whenever an existing token is changed
     * Under #2, there are three scenarios when the existing token is changed:
     * A) App is restored to a new device
     * B) User uninstalls/reinstalls the app
     * C) User clears app data
     */
    @Override
    public void onNewToken(String token ) {
        Timber.d("Refreshed token: " + token);

        // Stored before sending, so a later PingFCM re-registers with this same token.
        Dashboard.fcmToken = token;
        // Send the FCM registration token to the app server.
        sendRegistrationToServer(token, getBaseContext());
    }

    /**
     * Queues a single MyWorker run through the default WorkManager instance.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance().beginWith(work).enqueue();
    }

    private void handleNow() {
        Timber.d("Short lived task is done.");
    }

    /**
     * Persist token to the app server and apply the returned account settings.
     */
    public static void sendRegistrationToServer(String token, Context context) {

        // The encoding of "undef" stays as the value when deviceHW is null or the encoding below
        // throws.
        String encodedHW = Base64.encodeToString("undef".getBytes(), Base64.URL_SAFE);
        ClientApi apiService =
                BaseAPI.getClient().create(ClientApi.class);

        try {
            // URL_SAFE without NO_WRAP still pads with '=' and ends with a newline. The
            // replacements turn '=' into '-' and drop the newline, so "A" encodes to "QQ==\n" and
            // is sent as "QQ--".
            encodedHW= Base64.encodeToString(deviceHW.getBytes(), Base64.URL_SAFE);
            encodedHW = encodedHW.replaceAll("\\+", ".");
            encodedHW = encodedHW.replaceAll("/", "_");
            encodedHW = encodedHW.replaceAll("=", "-");
            encodedHW = encodedHW.replaceAll("\n", "");
        } catch (Exception e) {   }

    Timber.d("********mhw************ MHW:" + encodedHW);

        // The call is asynchronous, and on Android Retrofit delivers the callbacks on the main
        // thread, where the popups and Dashboard fields below are touched.
        Call<ApiRegisterResponse> call = apiService.setFCM(deviceXOR, token, Locale.getDefault().toLanguageTag(), String.valueOf(BuildConfig.VERSION_CODE), encodedHW);
        call.enqueue(new Callback<ApiRegisterResponse>() {
            @Override
            public void onResponse(Call<ApiRegisterResponse> call, Response<ApiRegisterResponse> response) {
                // Only 2xx replies are applied, and each field overwrites a static Dashboard
                // setting that other screens read.
                if (response.isSuccessful()) {
                    ApiRegisterResponse remoteResp = response.body();
                    Timber.d("********************************************************************** FCM onResponse() fcfr:"+remoteResp.getFcfr()+" certcheck:"+remoteResp.isCheckCert());
                    Dashboard.updatePreferenceEmail(remoteResp.getEmail(), context);
                    Dashboard.credits = remoteResp.getCredits();
                    Dashboard.permissions = remoteResp.getPermissions();
                    // reviewed is true for any values string other than "0".
                    Dashboard.reviewed = ! remoteResp.getValues().equals("0");
                    Dashboard.fcfr = remoteResp.getFcfr();
                    Dashboard.bVer= remoteResp.getBver();
                    Dashboard.checkCert = remoteResp.isCheckCert();
                    Dashboard.reviewEnabled = remoteResp.getEnaRew();
                    // suspended account
                    if (Dashboard.permissions == 99) {
                        // Permission 99 shows the server's popup text with only a cancel button,
                        // and pressing that button finishes the Dashboard activity.
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Timber.d("*********************************************************************** sendRegistrationToServer(): Suspended!");
                                instance.finish();
                            }
                        };
                        popup(R.drawable.ic_whatszee02, "", remoteResp.getPopup(), context.getString(R.string.scancel), null, buttonListener, true);
                    }
                    else if (remoteResp.getMessage().startsWith("New version")) { // ask to upgrade
                        // A message starting with "New version" offers to open the store page for
                        // this package and then closes the task. When the popup text is empty, no
                        // dialog is shown for this reply.
                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Timber.d("*********************************************************************** sendRegistrationToServer(): goto Web PlayStore to Update... ");

                                String appId = context.getPackageName();
                                Intent browserIntent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id="+appId));
                                context.startActivity(browserIntent);
                                if(instance != null) {
                                    instance.finishAndRemoveTask();
                                }

                            }
                        };

                        if(remoteResp.getPopup().length()>0) {
                            popup(R.drawable.ic_whatszee02, context.getString(R.string.shello), remoteResp.getPopup(), "PlayStore", context.getString(R.string.scancel), positiveListener, false );
                        }
                    }
                    else if (remoteResp.getPopup().length() > 0) {
                        // Any other reply with popup text shows it with a single Ok button.
                        popup(R.drawable.ic_whatszee02, context.getString(R.string.shello), remoteResp.getPopup(), "Ok", null);

                    }

              } else { // api errors are sent when status != 200
                    // On a non-2xx status the Dashboard settings keep their previous values.
                    Timber.d("********************************************************************** FCM onResponse() ERR code:"+response.code());

                }
            }

            @Override
            public void onFailure(Call<ApiRegisterResponse> call, Throwable t) {
                // Network or parsing failures are only logged, and nothing is retried.
                Timber.d("********************************************************************** FCM onFailure() ERR "+t.getLocalizedMessage());
            }
        });
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // Posts a fixed-title notification with id 0, so each call replaces the previous one.
        // FLAG_ONE_SHOT lets the tap intent fire once, and auto-cancel removes the notification
        // when it is tapped.
        Intent intent = new Intent(this, Dashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = "Weather";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId )

                        .setContentTitle("FCM Message")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android 8.0 and later, the "Weather" channel is created with default importance
            // before the notification is posted.
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
