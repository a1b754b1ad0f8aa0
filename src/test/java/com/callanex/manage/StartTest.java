/*
 * Checks the start path against the mock server. Splash shows the version and then starts
 * Dashboard with the server's URL in the baseapi extra. The Dashboard stays on page 0 and asks for
 * the list with deviceXOR as customer.
 */
package com.callanex.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void splashOpensDashboardAndTheListShows() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("Version 1.1.52", ((TextView) splash.findViewById(R.id.appVersion)).getText().toString());
        // Splash starts Dashboard later, so the started intent is polled for.
        pump(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertEquals(server.url("/").toString(), next.getStringExtra("baseapi"));

        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, next).setup().get();
        pump(() -> ListFragment.tvSubs.getText().toString().startsWith("0 "));
        assertEquals(0, Dashboard.viewPager.getCurrentItem());
        assertTrue(awaitRequest("DB_GMS_Lastsj.php").getPath().contains("customer=" + Dashboard.deviceXOR));
        assertFalse(dashboard.isFinishing());
    }
}
