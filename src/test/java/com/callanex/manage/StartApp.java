/*
 * Prints what each screen shows rather than asserting anything. The local API server's address
 * reaches the app through the callanex.server system property, and the Intent Splash starts is
 * replayed to build the Dashboard. Each of the three pager pages is then selected and printed by a
 * depth-first walk of its views. The server is stopped in finally even when a step throws.
 */
package com.callanex.manage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistandin.ApiServer;

/**
 * The README's start command: runs the app under Robolectric against the API stand-in (stubs/server),
 * Splash and then the Dashboard it opens, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the one chosen is read back from the address.
        HttpServer api = ApiServer.start(0);
        // Set before Splash is built, so the app reads this URL when it starts.
        System.setProperty("callanex.server", "http://127.0.0.1:" + api.getAddress().getPort() + "/");
        try {
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            print("Splash", splash.getWindow().getDecorView());
            AppTestBase.pump(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, next).setup().get();
            // Waits until the count line no longer shows the refreshing text, that is, until the
            // list answer has been shown.
            AppTestBase.pump(() -> ListFragment.tvSubs != null && !ListFragment.tvSubs.getText().toString().equals(dashboard.getString(R.string.srefreshing)));
            // Ten rounds of idling with 100 ms sleeps give late answers about a second to reach
            // the main looper.
            for (int i = 0; i < 10; i++) { // the registration's answer too
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            for (int page = 0; page < 3; page++) {
                Dashboard.viewPager.setCurrentItem(page);
                shadowOf(Looper.getMainLooper()).idle();
                // Pages are found by the tag FragmentPagerAdapter gives its fragments:
                // android:switcher:<pager id>:<position>.
                Fragment fragment = dashboard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
                print("Dashboard page " + page + ": " + Dashboard.viewPager.getAdapter().getPageTitle(page), fragment.getView());
            }
        } finally {
            api.stop(0);
        }
    }

    private static void print(String screen, View root) {
        System.out.println("== " + screen);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children; empty texts are skipped
        // as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
