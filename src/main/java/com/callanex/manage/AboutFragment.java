package com.callanex.manage;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

import static com.callanex.manage.AddFragment.eCredsLeft;
import static com.callanex.manage.Dashboard.credits;
import static com.callanex.manage.Dashboard.deviceXOR;
import static com.callanex.manage.Dashboard.email;
import static com.callanex.manage.Dashboard.isBeta;
import static com.callanex.manage.Dashboard.reviewEnabled;
import static com.callanex.manage.Dashboard.reviewed;

public class AboutFragment extends Fragment {

    // region  class members
    private static final String TAG = "AboutFragment";
    public static TextView tvComments;
    public static TextView tvComments2;
    public static TextView tvHid;
    public static TextView tvFaq;
    public static TextView tvTerms;
    public static TextView tvReview1;
    public static TextView tvReview2;
    public static TextView tvVer;
    public static TextView tvCustomerEmail;
    private static ProgressBar pgsBar;
    ReviewManager manager;
    ReviewInfo reviewInfo;
    // endregion  class members

    // region overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("*********************************************************************** onCreateView() ");
        View root = inflater.inflate(R.layout.about_informations, container, false);

        // Inflated once per view creation and reused by both comment links, so text typed in
        // earlier dialogs stays until it is cleared.
        View sendCommentLayout = inflater.inflate(R.layout.about_comments_internal, container, false);

        tvVer = root.findViewById(R.id.tvVer);
        tvVer.setText(getString(R.string.sversion) + BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE);

        tvCustomerEmail = root.findViewById(R.id.tvCustomerEmail);
        // An empty email shows the register prompt instead. The link to settings is only attached
        // when the email is empty at creation time.
        tvCustomerEmail.setText(getString(R.string.sregisteredto) + " " + (email.length() == 0 ? getString(R.string.sregisterwemail) : email));
        if (email.length() == 0) {
            tvCustomerEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), SettingsActivity.class);
                    startActivity(intent);
                }
            });
        }

        tvTerms = root.findViewById(R.id.tvTerms);
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The progress bar stays visible until waitingBar(false) is called.
                waitingBar(true);
                Intent pp = new Intent(getContext(), PrivacyPolicyActivity.class);
                pp.putExtra("page", "terms");
                startActivity(pp);
            }
        });

        tvFaq = root.findViewById(R.id.tvFAQ1);
        tvFaq.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                waitingBar(true);
                Intent pp = new Intent(getContext(), PrivacyPolicyActivity.class);
                pp.putExtra("page", "faq");
                startActivity(pp);
            }
        });

        tvComments = root.findViewById(R.id.tvComments);
        tvComments.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendComments(sendCommentLayout);
            }
        });


        tvComments2 = root.findViewById(R.id.tvAppEmail);
        tvComments2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendComments(sendCommentLayout);
            }
        });


        tvReview1 = root.findViewById(R.id.tvAppReview1);
        tvReview2 = root.findViewById(R.id.tvAppReview2);

        //noinspection ConstantConditions
        if (reviewEnabled) {
            tvReview2.setVisibility(View.VISIBLE);
            // The wording depends on whether the app is already marked as reviewed.
            tvReview2.setText(getString(reviewed ? R.string.shere : R.string._shere2free));
            tvReview1.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    reviewTheApp(getContext());
                }
            });
            tvReview2.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    reviewTheApp(getContext());
                }
            });
        } else {
            // tvReview1 stays visible but has no click listener when reviews are disabled.
            tvReview2.setVisibility(View.GONE);
        }


        pgsBar = root.findViewById(R.id.pBarAbout);
        return root;
    }
    // endregion overrides

    // region other

    public static void waitingBar(boolean show) {
        // Does nothing until onCreateView has assigned pgsBar.
        if (pgsBar != null)
            pgsBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public static void updateEmail() {
        if (tvCustomerEmail!=null) {
            // Refreshes only the text. The click listener set in onCreateView is neither added nor
            // removed here.
            tvCustomerEmail.setText(Dashboard.instance.getString(R.string.sregisteredto) + " " + (email.length() == 0 ? Dashboard.instance.getString(R.string.sregisterwemail) : email));
        }
    }


    public void sendComments(View v) {
        // With no connection the user gets a toast and no dialog opens.
        if (!DetectConnection.checkInternetConnection(v.getContext())) {
            MyToast.showToast(getString(R.string.scheckdataconn), v.getContext());
            return;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(getString(R.string.srequesorsugss));
        alertDialog.setMessage(getString(R.string.spleasewritebelow));
        alertDialog.setIcon(R.drawable.ic_baseline_email_24);
        // Only the Send and Cancel buttons can close the dialog.
        alertDialog.setCancelable(false);

        final EditText etCont = v.findViewById(R.id.etComments);
        // only on the layout's first use: later dialogs reuse the same field and its watcher
        if (v.getParent() == null)
        etCont.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only warns and never cuts the text. It measures the text before the edit, so any
                // edit made while it is already over 400 characters shows the toast, deletions
                // included.
                if (s.length() > 400)
                    MyToast.showToast(new SpannedString(getString(R.string.smsgtoolong)), Dashboard.getAppContext(), Toast.LENGTH_SHORT);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ssend), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Must run before the field is cleared below, because postComments reads the
                // comment from this same EditText.
                postComments(v);
                etCont.setText("");
                // Thanks the user at once, before the server has answered and whether or not the
                // post succeeds.
                MyToast.showToast(getString(R.string.sthankyou), getContext());
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.scancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        // the reused layout may still be attached to a previous dialog
        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        alertDialog.setView(v);
        alertDialog.show();
        // always show the keyboard
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    private void reviewTheApp(final Context context) {
        Timber.d("*********************************************************************** reviewTheApp() ");
        // Beta builds skip the in-app review flow and send the user to the store page instead.
        if (isBeta()) {
            DialogInterface.OnClickListener popupListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Credits are requested and reviewed is set as soon as the store button is
                    // tapped. Nothing checks that a review was written.
                    openAppRating(context);
                    DB_SetReviewedAddCredits(context);
                    reviewed = true;
                    tvReview2.setText(getString(R.string.shere));
                    try {Thread.sleep(1000);} catch (Exception ignored) {}
                    Dashboard.popup(R.drawable.ic_whatszee02, getString(R.string.sreview), getString(R.string.sthankyou) , "OK", null);
                }
            };
            Dashboard.popup(R.drawable.ic_whatszee02,  getString(R.string.sreview), getString(R.string.spleaseuse) + " <b>PlayStore</b>"
                    ,"PlayStore", getString(R.string.scancel), popupListener);
        } else {
            manager = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    // An unsuccessful request does nothing here. The failure listener below shows
                    // the toast.
                    if (task.isSuccessful()) {
                        //We got the ReviewInfo object
                        reviewInfo = task.getResult();
                        // Launched on the Dashboard activity rather than the fragment's context,
                        // since the flow needs an Activity.
                        Task<Void> flow = manager.launchReviewFlow(Dashboard.instance, reviewInfo);
                        flow.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Toast.makeText(Dashboard.instance, "Rating Failed", Toast.LENGTH_SHORT).show();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override public void onComplete(Task<Void> task) {
                                // The flow has finished. The API does not indicate whether the user
                                // reviewed or not, or even whether the review dialog was shown. Thus, no
                                // matter the result, we continue our app flow.

                                DB_SetReviewedAddCredits(context);
                                // Set whatever the flow's outcome, so the label switches to shere
                                // even when no review dialog appeared.
                                reviewed = true;
                                tvReview2.setText(context.getString(R.string.shere));
                                Dashboard.popup(R.drawable.ic_whatszee02, context.getString(R.string.sreview),
                                        context.getString(R.string.sthankyou), "OK", null);

                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(Dashboard.instance, "In-App Request Failed", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }


    public void postComments(View v) {
        EditText etCont = v.findViewById(R.id.etComments);
        // The version sent is the whole label text, e.g. the sversion string followed by "1.1.52",
        // not the bare number.
        postComments(v,  etCont.getText().toString(), tvVer.getText().toString() , etCont);
    }

    public static void postComments(View v, String comment, String version,  final EditText etCont) {
        Timber.d("**************************************************************** postComments() size:" + comment.length());

        // A new service proxy is built from the shared client on every call.
        ClientApi myService = BaseAPI.getClient().create(ClientApi.class);
        Call<ApiResponse> ca = myService.postComments(deviceXOR, version, comment);
        ca.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    ApiResponse arr = response.body();
                    // Callers pass null when there is no field to clear.
                    if (etCont != null) etCont.setText("");
                    if (arr.hasPopup()) {
                        Dashboard.popup(arr.getPopup(), "ok", null);
                    }
                } else Timber.d("********************************************************************** onResponse() code:" + response.code());
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Timber.d("********************************************************************** onFailure() !!");
            }
        });
    }

    public static void postHealth(View v, String txtHealth, String version,  final EditText etCont) {
        Timber.d("**************************************************************** postComments() size:" + txtHealth.length());

        ClientApi myService = BaseAPI.getClient().create(ClientApi.class);
        Call<ApiResponse> ca = myService.postHealth(deviceXOR,version, txtHealth);
        ca.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    ApiResponse arr = response.body();
                    if (etCont != null) etCont.setText("");
                    if (arr.hasPopup()) {
                        Dashboard.popup(arr.getPopup(), "ok", null);
                    }
                } else Timber.d("********************************************************************** postHealth: onResponse() code:" + response.code());
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Timber.d("********************************************************************** postHealth:  onFailure() !!");
            }
        });
    }

    public static void openAppRating(Context context) {
        String packageName = context.getPackageName();
        // The market scheme is resolved below against the installed apps.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        boolean marketFound = false;

        //find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        // Stops at the first activity belonging to the Play Store package, and targets it
        // directly.
        for (ResolveInfo otherApp : otherApps) {
            //look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                Timber.d("*********************************************************************** reviewTheApp(): Open Market PlayStore... ");
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // make sure it does NOT open in the stack of your activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                //  this make sure it still go to the app page you requested
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                intent.setComponent(componentName);
                context.startActivity(intent);
                marketFound = true;
                break;
            }
        }

        //if GP not present on device, open web browser
        if (!marketFound) {
            Timber.d("*********************************************************************** reviewTheApp(): Market not found, open Web PlayStore... ");
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(webIntent);
        }
    }


    /**
     * The server updates the credit count, and the new value replaces the static credits.
     */
    public void DB_SetReviewedAddCredits(final Context context) {
        final ClientApi myService = BaseAPI.getClient().create(ClientApi.class);
        Call<ApiRegisterResponse> call = myService.DB_SetReviewedAddCredits(deviceXOR);
        call.enqueue(new Callback<ApiRegisterResponse>() {
            @Override
            public void onResponse(Call<ApiRegisterResponse> call, Response<ApiRegisterResponse> response) {
                if (response.isSuccessful()) {
                    ApiRegisterResponse arr = response.body();
                    Timber.d("********************************************************************** FCM onResponse() resp:" + arr.getResult());
                    credits = arr.getCredits();
                    // credits is a String. Exactly "1" picks the singular wording, and "3" or "0"
                    // picks the plural. The strings come from the context, since this fragment may
                    // be gone when the response arrives.
                    if (eCredsLeft != null) eCredsLeft.setText(context.getString(R.string.syouhave) + credits + (credits.equals("1") ? context.getString(R.string.screditleft) : context.getString(R.string.screditsleft)) );
                    // An empty popup string means the server has nothing to show.
                    if (arr.getPopup().length() > 0 ) Dashboard.popup(R.drawable.ic_whatszee02, context.getString(R.string.shello), arr.getPopup(), "Ok", null);
                } else {
                    Timber.d("********************************************************************** FCM onResponse() ERR code:" + response.code());
                }
            }
            @Override
            public void onFailure(Call<ApiRegisterResponse> call, Throwable t) {
                Timber.d("********************************************************************** FCM onFailure() ERR " + t.getLocalizedMessage());
            }
        });
    }


    // endregion
}
