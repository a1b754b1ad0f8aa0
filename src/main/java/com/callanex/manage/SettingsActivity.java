/*
 * Hosts the preference screen and reacts to saved changes. onCreate styles the action bar,
 * installs SettingsFragment and registers the activity as a listener on the default
 * SharedPreferences, and onDestroy removes that listener. onSharedPreferenceChanged handles each
 * changed key: it switches the night mode, registers an email through Dashboard, or copies the
 * sound, vibrate and notifyOff flags into Dashboard's static fields. The activity is also the
 * summary provider for the theme list, so the fragment must be hosted by this activity.
 */
package com.callanex.manage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import timber.log.Timber;

public class SettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.SummaryProvider<ListPreference> {
    static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is wrapped in a font tag so that Html.fromHtml draws it in that colour
            // instead of the action bar's own text colour.
            actionBar.setTitle(Html.fromHtml("<font color='#FDFDFD'>" + getString(R.string.ssettings) + "</font>"));
            actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_white_24);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.settings_activity);

        SettingsFragment settingsFragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, settingsFragment).commit();
        // Once registered, every later edit to the default preferences reaches
        // onSharedPreferenceChanged until onDestroy unregisters it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Timber.d("********************************************************************* onSharedPreferenceChanged(): Key '" + key + "'");
        if (key == null || sharedPreferences == null) return;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // theme_values is read by position: index 0 follows the system, 1 forces light, 2 forces
        // dark and 3 follows battery saver. Any other stored value falls back to dark, which
        // matches the default read on the next line.
        if (key.equals("theme")) {
            String[] themeValues = getResources().getStringArray(R.array.theme_values);
            String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "MODE_NIGHT_YES");
            Timber.d("********************************************************************* onSharedPreferenceChanged(): Theme '" + theme + "'");
            if (theme.equals(themeValues[0]))
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            else if (theme.equals(themeValues[1]))
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else if (theme.equals(themeValues[2]))
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            else if (theme.equals(themeValues[3]))
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (key.equals("email")) {
            // All spaces are removed, not only those at the ends. The R.string.sregisterwemail
            // text is both the default and the marker for nothing entered.
            String email = defaultSharedPreferences.getString("email", getString(R.string.sregisterwemail)).replaceAll(" ", "").trim();
            if (!email.equals(getString(R.string.sregisterwemail))) {
                Timber.d("********************************************************************* onSharedPreferenceChanged(): Email '" + email + "'");
                // An address equal to Dashboard.email is ignored, so saving the current address
                // again does nothing.
                if (email.length() > 0 && !email.equals(Dashboard.email)) {
                    if (Dashboard.validateEMail(email))
                        Dashboard.registeringEmailToDB(email, true, getBaseContext());
                    else
                        MyToast.showToast(getString(R.string.sinvalidemail), getBaseContext());
                    // The stored value is reset to empty with a synchronous commit before the
                    // screen closes. The change this fires comes back here with an empty string,
                    // which fails the length check, so it does not loop.
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    editor.putString("email", "");
                    editor.commit();
                    finish();
                }
            }
        } else if (key.equals("sound")) {
            Dashboard.notificationSound = sharedPreferences.getBoolean("sound", true);
            // The Dashboard menu is rebuilt so its items show the new flag; the call is skipped
            // when Dashboard.instance is null.
            if (Dashboard.instance != null) Dashboard.instance.invalidateOptionsMenu();
            Timber.d("********************************************************************* onSharedPreferenceChanged(): sound '" + Dashboard.notificationSound + "'");
        } else if (key.equals("vibrate")) {
            Dashboard.notificationVibrate = sharedPreferences.getBoolean("vibrate", true);
            if (Dashboard.instance != null) Dashboard.instance.invalidateOptionsMenu();
            Timber.d("********************************************************************* onSharedPreferenceChanged(): vibrate '" + Dashboard.notificationVibrate + "'");
        } else if (key.equals("notifyOff")) {
            Dashboard.notificationOnOffline = sharedPreferences.getBoolean("notifyOff", true);
            Timber.d("********************************************************************* onSharedPreferenceChanged(): notifyOff '" + Dashboard.notificationOnOffline + "'");
        }
    }

    @Override
    public CharSequence provideSummary(ListPreference preference) {
        // Only theme and email get a summary, which is the text of the selected entry; other keys
        // and a null key get null, which shows no summary.
        String key = preference.getKey();
        if (key != null) {
            if (key.equals("theme")) return preference.getEntry();
            else if (key.equals("email")) return preference.getEntry();
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, so a destroyed activity is no longer
        // called back.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat 
    		implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            ((ListPreference) findPreference("theme")).setSummaryProvider((SettingsActivity) getActivity());
            // onPreferenceClick returns true, which marks the click as handled.
            findPreference("email").setOnPreferenceClickListener(this);
            try {
                // If Dashboard.instance is null, or the email preference is missing, the
                // NullPointerException is caught and reported through AboutFragment.postHealth,
                // and the screen still opens.
                if (PreferenceManager.getDefaultSharedPreferences(Dashboard.instance.getApplicationContext())
                        .getString("email", "").length() == 0)
                    findPreference("email").setSelectable(true);
            } catch (NullPointerException e) {
                AboutFragment.postHealth(null, "AUTO: SettingsFragment: " + Dashboard.deviceXOR + " msg=" + e.getMessage(), "", null);
            }
        }
        @Override
		public boolean onPreferenceClick(Preference preference) {
			Timber.d("********************************************************************** onPreferenceClick() ");
			return true;
		}
    }

}
