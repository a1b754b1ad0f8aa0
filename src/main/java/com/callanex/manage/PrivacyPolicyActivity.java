/*
 * Shows the terms-and-policy page in a WebView, or the FAQ page when the launching intent's "page"
 * extra is "faq" in any case, with a matching action bar title. Without a network connection it
 * shows a toast and closes instead of loading. Both URLs carry deviceXOR as the customer
 * parameter, and the FAQ URL adds the default locale tag. Load errors on the main page appear as a
 * toast.
 */
package com.callanex.manage;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import static com.callanex.manage.AboutFragment.waitingBar;
import static com.callanex.manage.Dashboard.deviceXOR;

public class PrivacyPolicyActivity extends AppCompatActivity {
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        String lang;
        String url;
        // Falls back to "terms" when the intent has no extras or no "page" key.
        String page = "terms";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            page = extras.getString("page", "terms");
        }
        String title=getString(R.string.termspolicy);
        if(page.equalsIgnoreCase("faq")) {
            title=getString(R.string.frequentlyAskedQuestions);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            // The title is wrapped in a font tag so Html.fromHtml renders it in a near-white
            // colour.
            String sText = "<font color='#FDFDFD'>"+title+"</font>";
            actionBar.setTitle(Html.fromHtml(sText));
            actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_white_24);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        if ( !DetectConnection.checkInternetConnection(this)) {
            MyToast.showToast(getString(R.string.scheckdataconn), getBaseContext());
            // finish() does not end onCreate, so execution still reaches the final waitingBar
            // call.
            finish(); // closes the page without connection
        } else {
            url = "https://portal.example/WhatsZee/terms_policy.php?customer=" + deviceXOR;
            if (page.equalsIgnoreCase("faq")) {
                lang = Locale.getDefault().toLanguageTag();
                url = "https://portal.example/WhatsZee/FAQ.php?lang=" + lang + "&customer=" + deviceXOR;

            }


            web = findViewById(R.id.webViewPP);
            // Cache and history are cleared so each opening fetches the page again.
            web.clearCache(true);
            web.clearHistory();

            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    MyToast.showToast(description, getBaseContext());
                    // The progress indicator is switched off when loading fails.
                    waitingBar(false);
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError (WebView view, WebResourceRequest req, WebResourceError rerr) {
                    // Redirect to deprecated method, so you can use it in all SDK versions; only
                    // the page itself, not its icons or scripts, reports an error
                    if (req.isForMainFrame())
                        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                    // Runs for every failed request, including images and scripts, so the
                    // indicator stops even when no toast is shown.
                    waitingBar(false);
                }
            });
            web.loadUrl(url);
        }
        waitingBar(false); // to ensure the rotating progress is stopped
    }
}
