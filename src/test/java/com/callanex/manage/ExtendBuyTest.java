/*
 * Exercises AddDurationOrCredsActivity in two roles: given name, number and engine extras it
 * extends a subscription, and without them it lists credit packs whose buttons start a billing
 * request. Purchase handling is checked by passing a purchase whose signature fails straight to
 * the dashboard's iapHelper. The test expects that purchase to be held as pending and reported,
 * never credited.
 */
package com.callanex.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;

import okhttp3.HttpUrl;

public class ExtendBuyTest extends AppTestBase {

    @Test
    public void extendSendsTheNumberEngineAndDuration() {
        answer("DB_ExtendDurationj.php", "{\"result\":\"OK\",\"message\":\"extended by 30 days\"}");
        Dashboard dashboard = startDashboard();
        // Counted before extending, so the last pump proves a list refresh followed the extension.
        int listRequests = sent("DB_GMS_Lastsj.php").size();
        Intent intent = new Intent(dashboard, AddDurationOrCredsActivity.class)
                .putExtra("name", "Ann").putExtra("number", "5551001").putExtra("engine", "2");
        AddDurationOrCredsActivity extend = Robolectric.buildActivity(AddDurationOrCredsActivity.class, intent).setup().get();
        ((Spinner) extend.findViewById(R.id.spDuration)).setSelection(2);
        click(extend.findViewById(R.id.btExtend));
        HttpUrl url = awaitRequest("DB_ExtendDurationj.php").getRequestUrl();
        assertEquals("5551001", url.queryParameter("number"));
        assertEquals("2", url.queryParameter("engine"));
        assertEquals("30", url.queryParameter("extend"));
        // The server's message becomes the dialog shown after extending.
        pump(() -> latestDialogText().equals("extended by 30 days"));
        pump(() -> sent("DB_GMS_Lastsj.php").size() > listRequests);
    }

    /** Opens the credits screen from the menu and taps the first sku's button. */
    private AddDurationOrCredsActivity tapFirstSku() {
        startDashboard();
        // Built with no extras, the screen shows one button per sku; three are expected, the first
        // ending in 1011.
        AddDurationOrCredsActivity buy = Robolectric.buildActivity(AddDurationOrCredsActivity.class).setup().get();
        LinearLayout buttons = buy.findViewById(R.id.llBuy);
        assertEquals(3, buttons.getChildCount());
        assertTrue(((Button) buttons.getChildAt(0)).getText().toString().endsWith("1011"));
        click(buttons.getChildAt(0));
        return buy;
    }

    /**
     * A non-OK result from the billing request stops before any billing flow: the message is
     * shown, billingOnScreen stays false, and no cancel is reported.
     */
    @Test
    public void aRefusedBillingRequestShowsTheServersMessageAndOpensNoFlow() {
        answer("DB_BillingReq.php", "{\"result\":\"REFUSED\",\"message\":\"Not now\"}");
        tapFirstSku();
        assertEquals("1011", awaitRequest("DB_BillingReq.php").getRequestUrl().queryParameter("sku"));
        pump(() -> latestDialogText().equals("Not now"));
        assertFalse(Dashboard.billingOnScreen);
        assertTrue(sent("DB_PreOrder.php").stream().noneMatch(r -> r.getPath().contains("action=canceled")));
    }

    @Test
    public void anApprovedFlowEndsCancelledAndIsReportedSo() {
        // The pre-order answer's message 41 comes back as the sku parameter of the cancel report
        // the pump below waits for.
        answer("DB_PreOrder.php", "{\"result\":\"OK\",\"message\":\"41\"}");
        tapFirstSku();
        pump(() -> sent("DB_PreOrder.php").stream().anyMatch(r -> r.getPath().contains("sku=41&action=canceled")));
        assertFalse(Dashboard.billingOnScreen);
    }

    @Test
    public void aPurchaseWithABadSignatureIsNotCredited() throws Exception {
        Dashboard dashboard = startDashboard();
        // A purchase whose signature does not verify.
        Purchase purchase = new Purchase("{\"productId\":\"1012\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok\",\"purchaseState\":0}", "YmFkIHNpZ25hdHVyZQ==");
        dashboard.iapHelper.consumePurchase(purchase);
        // startServer resets pendingPurchase to 0, so 1 counts this purchase alone.
        assertEquals(1, Dashboard.pendingPurchase);
        // The dialog names the product id, and the pre-order is reported as notconsumed while no
        // credit purchase is sent.
        pump(() -> latestDialogText().contains("1012"));
        pump(() -> sent("DB_PreOrder.php").stream().anyMatch(r -> r.getPath().contains("action=notconsumed")));
        assertTrue(sent("DB_BuyCreditss.php").isEmpty());
    }
}
