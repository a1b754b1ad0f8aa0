package com.callanex.manage;

import android.content.IntentSender;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import timber.log.Timber;

/**
 * Asks Google Play whether a newer build exists and starts the immediate in-app update flow.
 */
public class AutoUpdate {
    /**
     * Passed to the update flow so the activity's result callback can tell this request apart.
     */
    static final int MY_REQUEST_CODE = 1;

        /**
         * Runs asynchronously: the query returns at once and the listener fires later on success.
         */
        public static void check(final AppCompatActivity activity){
            // Creates instance of the manager.
            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

            // Returns an intent object that you use to check for an update.
            final com.google.android.play.core.tasks.Task<AppUpdateInfo>
                    appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            // Checks that the platform will allow the specified type of update.
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

                Timber.d( "************************************************* version (Available:" +
                        (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) +
                        ";AllowedIMD:" +
                        (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) +
                        ";AllowedFLX:" +
                        (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) + ")" );

                // An update is requested only when one is available and the immediate type is
                // allowed.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        // For a flexible update, use AppUpdateType.FLEXIBLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                    Timber.d("**************************************************************** Request the update !!");

                    // If the intent cannot be sent, the error is only logged and the app keeps
                    // running the installed version.
                    try {
                        // Request the update!
                        appUpdateManager.startUpdateFlowForResult(
                                // Pass the intent that is returned by 'getAppUpdateInfo()'.
                                appUpdateInfo,
                                // Or 'AppUpdateType.FLEXIBLE' for flexible updates.
                                AppUpdateType.IMMEDIATE,
                                // The current activity making the update request.
                                activity,
                                // Include a request code to later monitor this update request.
                                MY_REQUEST_CODE);

                    } catch (IntentSender.SendIntentException e) {
                        Timber.d("**************************************************************** check(): ERROR: " + e);
                    }

                }else{
                    Timber.d("************************************************* Latest version already installed ");
                }
            });
        }
}
