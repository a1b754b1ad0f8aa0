package com.callanex.manage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The main screen: the subscription list (page 0), one number's activity (page 1) and the about page
 * (page 2). Its static members carry the customer's state for the other screens and services.
 */
public class Dashboard extends AppCompatActivity {
    private static final String TAG = "Dashboard";

    public static Dashboard instance;
    public static ViewPager viewPager;
    public static String credits = "0";
    public static String deviceXOR;
    public static String deviceHW;
    public static String email = "";
    public static String fcmToken = "";
    public static String timeZone = TimeZone.getDefault().getID();
    /** 0 nothing, 1 refresh the user page, 2 show serviceMessage, 3 credits changed */
    public static int dataChanged = 0;
    public static String[] serviceMessage = new String[2];
    public static boolean notificationSound = true;
    public static boolean notificationVibrate = true;
    public static boolean notificationOnOffline = true;
    public static int pendingPurchase = 0;
    /** 99 = suspended */
    public static int permissions = 0;
    public static boolean reviewEnabled = false;
    public static boolean reviewed = false;
    public static String fcfr = "";
    public static String bVer = "";
    public static boolean checkCert = true;
    public static boolean billingOnScreen = false;
    private static boolean inBackground = true;

    public IAPHelper iapHelper;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dataChangedCheck = new Runnable() {
        @Override
        public void run() {
            onDataChanged();
            handler.postDelayed(this, 1000);
        }
    };

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        String baseapi = getIntent().getStringExtra("baseapi");
        if (baseapi != null) BaseAPI.baseUrl = baseapi;
        Timber.d("*********************************************************************** onCreate() country:" + getIntent().getStringExtra("country") + " api:" + BaseAPI.baseUrl);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationSound = prefs.getBoolean("sound", true);
        notificationVibrate = prefs.getBoolean("vibrate", true);
        notificationOnOffline = prefs.getBoolean("notifyOff", true);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceXOR = StringCripto.cifra(androidId == null ? "0" : androidId);
        deviceHW = Build.MANUFACTURER + " " + Build.MODEL;

        setContentView(R.layout.activity_dashboard);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            private final int[] titles = {R.string.stablist, R.string.stabuser, R.string.stababout};

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new ListFragment() : position == 1 ? new UserFragment() : new AboutFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) UserFragment.showSelection(false);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        MyFirebaseMessagingService.sendRegistrationToServer(fcmToken, this);
        AutoUpdate.check(this);
        iapHelper = new IAPHelper(this, new IAPListener(this), AddDurationOrCredsActivity.skuList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
        handler.post(dataChangedCheck);
    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        handler.removeCallbacks(dataChangedCheck);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    /** Acts on what a push, a purchase or the image task signalled, then resets the flag. */
    private void onDataChanged() {
        if (dataChanged == 1) {
            UserFragment.showSelection(true);
        } else if (dataChanged == 2) {
            popup(R.drawable.ic_whatszee02, serviceMessage[0], serviceMessage[1], "Ok", null);
        } else if (dataChanged == 3) {
            MyToast.showToast(getString(R.string.savalcreds) + " " + credits, this);
        }
        dataChanged = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_sound).setChecked(notificationSound);
        menu.findItem(R.id.action_vibrate).setChecked(notificationVibrate);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_buy)
            startActivity(new Intent(this, AddDurationOrCredsActivity.class));
        else
            startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    /**
     * The server's action names one of the app's own functions.
     */
    public void executeAction(String action) {
        switch (action) {
            case "refresh": ListFragment.prepareListData(this); break;
            case "register": MyFirebaseMessagingService.sendRegistrationToServer(fcmToken, this); break;
            case "update": AutoUpdate.check(this); break;
            case "email": registerEmailDialog(false, this); break;
            case "settings": startActivity(new Intent(this, SettingsActivity.class)); break;
            case "credits": startActivity(new Intent(this, AddDurationOrCredsActivity.class)); break;
            default: Timber.w("*********************************************************************** executeAction(): unknown '" + action + "'");
        }
    }

    // region popups

    public static void popup(String msg, String okBtn, DialogInterface.OnClickListener listener) {
        popup(0, null, msg, okBtn, null, listener);
    }

    public static void popup(int icon, String title, String msg, String okBtn, DialogInterface.OnClickListener listener) {
        popup(icon, title, msg, okBtn, null, listener);
    }

    public static void popup(int icon, String title, String msg, String okBtn, String cancelBtn, DialogInterface.OnClickListener listener) {
        popup(icon, title, msg, okBtn, cancelBtn, listener, false);
    }

    /**
     * A modal popup can only be closed by its buttons.
     */
    public static void popup(int icon, String title, String msg, String okBtn, String cancelBtn, DialogInterface.OnClickListener listener, boolean modal) {
        showPopup(instance, icon, title, msg, okBtn, cancelBtn, listener, modal);
    }

    /**
     * Shows the HTML message on the given screen; an empty or null cancel text means no cancel button.
     */
    static void showPopup(Context context, int icon, String title, String msg, String okBtn, String cancelBtn, DialogInterface.OnClickListener listener, boolean modal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(HtmlCompat.fromHtml("" + msg, HtmlCompat.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(okBtn, listener)
                .setCancelable(!modal);
        if (icon != 0) builder.setIcon(icon);
        if (title != null && title.length() > 0) builder.setTitle(title);
        if (cancelBtn != null && cancelBtn.length() > 0) builder.setNegativeButton(cancelBtn, null);
        builder.show();
    }

    public static void popupFAQ(String html) {
        popup(R.drawable.ic_whatszee02, instance.getString(R.string.frequentlyAskedQuestions), html, instance.getString(R.string.sfaq), "Ok",
                (dialog, which) -> instance.startActivity(new Intent(instance, PrivacyPolicyActivity.class).putExtra("page", "faq")));
    }

    // endregion popups

    // region email

    public static void registerEmailDialog(boolean challenge, Context context) {
        EditText input = new EditText(context);
        input.setHint(R.string.semail);
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_baseline_email_24)
                .setTitle(R.string.sregisterwemail)
                .setView(input)
                .setPositiveButton(R.string.ssend, (dialog, which) -> {
                    String mail = input.getText().toString().trim();
                    if (validateEMail(mail)) registeringEmailToDB(mail, challenge, context);
                    else MyToast.showToast(context.getString(R.string.sinvalidemail), context);
                })
                .setNegativeButton(R.string.scancel, null)
                .show();
    }

    public static void registeringEmailToDB(String newEmail, boolean challenge, Context context) {
        BaseAPI.getClient().create(ClientApi.class)
                .registerEMail(deviceXOR, newEmail, challenge ? "1" : "0", Locale.getDefault().toLanguageTag())
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (!response.isSuccessful()) {
                            Timber.d("********************************************************************** registeringEmailToDB() code:" + response.code());
                            return;
                        }
                        ApiResponse body = response.body();
                        if (body.getResult().equalsIgnoreCase("OK")) updatePreferenceEmail(newEmail, context);
                        else popup(R.drawable.ic_baseline_error_outline_24, body.getResult(), body.getMessage(), "Ok", null);
                        if (body.hasPopup()) popup(body.getPopup(), "ok", null);
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        MyToast.showToast(context.getString(R.string.scheckdataconn), context);
                    }
                });
    }

    public static boolean validateEMail(String mail) {
        return mail != null && Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    public static void updatePreferenceEmail(String newEmail, Context context) {
        email = newEmail == null ? "" : newEmail;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email", email).apply();
        AboutFragment.updateEmail();
    }

    // endregion email

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static boolean isBeta() {
        return BuildConfig.VERSION_NAME.toLowerCase(Locale.ROOT).contains("beta");
    }

    public static boolean isInBackground() {
        return inBackground;
    }
}
