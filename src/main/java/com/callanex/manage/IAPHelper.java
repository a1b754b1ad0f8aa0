/*
 * Wraps a Google Play Billing client for one-time in-app products and ties each purchase step to a
 * backend reached through Retrofit. Construction builds the client and connects. A successful
 * setup queries owned purchases and then product details, and hands both to the listener.
 * Launching a purchase first records a preorder on the server, then asks the server for permission
 * before the billing screen opens. Purchase updates flow into consumePurchase, which checks state
 * and signature, credits the account on the server or completes a pending sync, and then consumes
 * the token. The steps share static state in Dashboard (pendingPurchase, billingOnScreen, credits,
 * deviceXOR) and the static preorderID.
 */
package com.callanex.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class IAPHelper {
    /**
     * Besides building the client, this context is cast to Activity when the billing screen is
     * launched, so it must be an Activity whenever a purchase is started.
     */
    private Context context;
    /**
     * endConnection sets this to null. After that, every method that uses the client, including
     * startConnection and consumeAsync, must not be called on this instance.
     */
    private BillingClient mBillingClient;
    private IAPHelperListener IAPHelperListener;
    private List<String> skuList;
    private String TAG = IAPHelper.class.getSimpleName();

    /**
     * Overwritten by the server reply to every DB_PreOrder call, and set to 0 when the reply
     * message is not an integer. The cancel and not-consumed reports read it, so they carry the id
     * from whichever preorder reply arrived last.
     */
    public static int preorderID;



    /**
     * The listener and pending-purchase support are set before build() because the builder fixes
     * them. Connecting is asynchronous, so the constructor returns before any listener callback
     * fires.
     */
    public IAPHelper(Context mContext, IAPHelperListener listener, List<String> mSkuList) {
        context = mContext;
        IAPHelperListener = listener;
        skuList = mSkuList;
        mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(getPurchaseUpdatedListener())
                .build();
        // A freshly built client is normally not ready, so this branch starts the connection in
        // the usual case.
        if (!mBillingClient.isReady()) {
            Timber.tag(TAG).d("********************************************************************** BillingClient: Starting connection...");
            startConnection();
        } else {
            Timber.tag(TAG).w("********************************************************************** BillingClient Ready (already)");
        }
    }

    /**
     * Connects the client. Only an OK setup triggers the purchase and product queries. Any other
     * code is reported to the health endpoint along with the client's debug message. A disconnect
     * is only logged here. Reconnection happens when a purchase update reports
     * SERVICE_DISCONNECTED.
     */
    public void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Timber.tag(TAG).d("********************************************************************** onBillingSetupFinished: " + (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? "OK" : "ERROR " + billingResult.getDebugMessage()));
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    getPurchasedItems();
                    getSKUDetails(skuList);
                } else {
                    String msg = billingResult.getDebugMessage();
                    AboutFragment.postHealth(null, "AUTO: IAPHelper startConnection() BadToken: "+Dashboard.deviceXOR+" msg="+msg, "", null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.tag(TAG).d("********************************************************************** onBillingServiceDisconnected: ");
            }
        });
    }

    public void getPurchasedItems() {
        Timber.tag(TAG).d("********************************************************************** getPurchasedItems(): ");
        // queryPurchases answers synchronously from the Play store's cached INAPP purchases, so
        // the listener is called before this method returns.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (IAPHelperListener != null) {
            IAPHelperListener.onPurchasehistoryResponse(purchasesResult.getPurchasesList());
        }
    }

    /**
     * Builds a map from sku id to its details and hands it to the listener. If the result is not
     * OK or the list is null, the listener is never called. An empty list delivers an empty map. A
     * duplicate sku id keeps the last entry.
     */
    public void getSKUDetails(List<String> skuList) {
        final HashMap<String, SkuDetails> skuDetailsHashMap = new HashMap<>();
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(skuList).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        skuDetailsHashMap.put(skuDetail.getSku(), skuDetail);
                    }
                    if (IAPHelperListener != null)
                        IAPHelperListener.onSkuListResponse(skuDetailsHashMap);
                }
            }
        });
    }

    /**
     * Returns without action for null details and also, with no log, when the client is not ready.
     * Otherwise it records a preorder and asks the server before showing the billing screen.
     */
    public void launchBillingFLow(Context ctx, SkuDetails skuDetails) {
        if (skuDetails == null) {
            Timber.tag(TAG).w("********************************************************************** launchBillingFLow() ERR skuDetails is NULL");
            return;
        }
        if (mBillingClient.isReady()) {
            BillingFlowParams mBillingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            Timber.tag(TAG).d("********************************************************************** launchBillingFLow() "+skuDetails.getSku()+", Type:"+mBillingFlowParams.getSkuType());
            // The preorder record and the permission request are two separate async calls, so
            // their replies may arrive in either order. preorderID is set only when the preorder
            // reply lands.
            DB_PreOrder(skuDetails.getSku(), "preorder");
            myLaunchBillingFlow_DB(ctx, mBillingFlowParams, skuDetails.getSku());
        }
    }

    /**
     * Asks the server whether this device may buy skuId. The "52" is passed through unchanged.
     * Only a successful HTTP reply whose result equals "OK" (any case) opens the billing screen.
     * Any other result shows the server's result and message in a popup on the purchase activity.
     * An HTTP error or network failure is only logged, so the user sees nothing.
     */
    private void myLaunchBillingFlow_DB(Context ctx, BillingFlowParams mBillingFlowParams, String skuId) {
        ClientApi api = BaseAPI.getClient().create(ClientApi.class);
        Timber.tag(TAG).d("IAP *********************************************************************** myLaunchBillingFlow_DB(1) sku: "+skuId);

        Call<ApiResponse> call = api.billingFlowReq(Dashboard.deviceXOR, skuId, "52");
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    ApiResponse body = response.body();
                    String result = body.getResult();
                    String message = body.getMessage();
                    if (result.equalsIgnoreCase("OK")) {
                        // the billing screen is started from the helper's own context
                        mBillingClient.launchBillingFlow((android.app.Activity) context, mBillingFlowParams);
                        // Set only here. The purchase listener clears it on OK or user cancel.
                        Dashboard.billingOnScreen = true;
                    } else {
                        // Result != OK
                        try {
                            // Goes through the activity's static instance. If no instance exists,
                            // or the popup fails, the exception is caught and logged.
                            AddDurationOrCredsActivity.instance.popup(R.drawable.ic_whatszee02, result, message, "Cancel", null, null, true);
                        } catch (Exception e) {
                            Timber.tag(TAG).w("myAddCreditsToDB() IAP ********************************************************************** myLaunchBillingFlow_DB(4) popup() Exception: "+e);
                        }
                    }
                } else {
                    // RESPONSE not successful
                    int code = response.code();
                    Timber.tag(TAG).w("myAddCreditsToDB() IAP ********************************************************************** myLaunchBillingFlow_DB(5) ERR code:" + code);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Request to server FAILED
                Timber.tag(TAG).w("myAddCreditsToDB() IAP *********************************************************************** Registration onFailure(6) ERR " + t);
            }
        });
    }



    /**
     * Handles every purchase update from the billing screen. OK with a non-null list consumes each
     * purchase, then clears billingOnScreen. USER_CANCELED reports the last preorderID as
     * canceled. SERVICE_DISCONNECTED reconnects. All other codes do nothing, so billingOnScreen
     * keeps its value.
     */
    private PurchasesUpdatedListener getPurchaseUpdatedListener() {
        return (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                Timber.tag(TAG).d("********************************************************************** Purchase completed");
                for (Purchase purchase : purchases) {
                    consumePurchase(purchase);
                }
                Dashboard.billingOnScreen = false;
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                DB_PreOrder(""+preorderID, "canceled");
                Timber.tag(TAG).d("************************************************************************ user canceled");
                Dashboard.billingOnScreen = false;
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Timber.tag(TAG).d("********************************************************************** service disconnected");
                // Reconnecting re-runs the full setup path, so purchases and product details are
                // queried again and delivered to the listener.
                startConnection();
            }
        };
    }

    /**
     * Acknowledges a purchase without consuming it, and only for a purchased item with a valid
     * signature. The listener is notified right away, without waiting for the acknowledgement
     * result.
     */
    public void _acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && isSignatureValid(purchase)) {
            // Grant entitlement to the user.
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Timber.tag(TAG).d("********************************************************************** acknowledgePurchase() Purchase Acknowledged");
                }
            });
            if (IAPHelperListener != null) {
                IAPHelperListener.onPurchaseCompleted(purchase);
            }
        }
    }

    /**
     * Only a purchased item with a valid signature is credited and consumed. Anything else is
     * counted as pending and reported to the server as not consumed.
     */
    public void consumePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && isSignatureValid(purchase)) {
            String orderId = purchase.getOrderId();
            String sku = purchase.getSku();
            // The note is the sku followed by the order id, the same key myAddCreditsToDB sends to
            // the server.
            DB_PreOrder(""+sku + orderId, "consuming");
            // Sync phase: while pendingPurchase is above zero, this purchase completes an earlier
            // unfinished one. The counter drops by one, the listener is told, and no server credit
            // call is made.
            if (IAPHelperListener != null && Dashboard.pendingPurchase > 0) {
                Dashboard.pendingPurchase--;
                if (Dashboard.pendingPurchase < 0) Dashboard.pendingPurchase = 0;
                Timber.tag(TAG).d("********************************************************************** onConsumeResponse() Sync Purchase Consumed , Signature valid:" + isSignatureValid(purchase) + " (pending:" + Dashboard.pendingPurchase + ")");
                IAPHelperListener.onPurchaseCompleted(purchase);
            } else {
                // credit-purchase normal in-app (not sync-phase)
                int credits = 0;
                // Maps the sku to a credit count. For example, sku "1012" gives 7, sent as "7".
                // Any sku not listed stays 0.
                switch (sku) {
                    case "1011": credits = 1; break;
                    case "1012": credits = 7; break;
                    case "1013": credits = 30; break;
                }
                myAddCreditsToDB(""+credits, sku, orderId, purchase);
                Timber.tag(TAG).d("********************************************************************** onConsumeResponse() ELSE-Sync Purchase Consumed , Signature valid:" + isSignatureValid(purchase) + " (pending:" + Dashboard.pendingPurchase + ")");
            }
            //consume purchase
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // The callback runs for every result code. In the sync branch it is the second
            // decrement and second listener call for the same purchase. For example, pending 2
            // drops to 1 above and then to 0 here. The clamp keeps the counter at zero or more.
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    Dashboard.pendingPurchase--;
                    if (Dashboard.pendingPurchase < 0) Dashboard.pendingPurchase = 0;
                    Timber.tag(TAG).d("********************************************************************** onConsumeResponse() Async Purchase Consumed , Signature valid:" + isSignatureValid(purchase) + " (pending:" + Dashboard.pendingPurchase + ") billingResult:" + billingResult.getResponseCode());
                    if (IAPHelperListener != null) {
                        IAPHelperListener.onPurchaseCompleted(purchase);
                    }
                }
            });

        } else {
            // ********************************************************* Not consumed *****
            // ******* credit-order NOT completed! *******
            // either NOT PURCHASED or invalid signature
            String sku = purchase.getSku();
            // A purchase that is not yet PURCHASED, or whose signature fails, raises the counter.
            // A later valid purchase then takes the sync branch instead of being credited.
            Dashboard.pendingPurchase++;
            Timber.tag(TAG).d("********************************************************************** onConsumeResponse() Purchase " + sku + " NOT Consumed: " + (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED?"PURCHASED OK":"NOT PURCHASED")+ ", Signature valid:"+isSignatureValid(purchase)+" (pending:" + Dashboard.pendingPurchase + ")");
            AddDurationOrCredsActivity.informOfPurchaseProblem(sku);
            // Reports the last stored preorderID, not this purchase's sku or order id.
            DB_PreOrder(""+preorderID, "notconsumed");
        }
    }

    /**
     * Sends the purchase's raw JSON and signature, URL-encoded, to the server along with the
     * credit count. If encoding throws, the empty strings are sent instead.
     */
    private void myAddCreditsToDB(String credits, String sku, String orderId, Purchase purchase) {
        ClientApi api = BaseAPI.getClient().create(ClientApi.class);
        String json = "";
        String sign = "";
        try {
            json = URLEncoder.encode(purchase.getOriginalJson(), "UTF-8");
            sign = URLEncoder.encode(purchase.getSignature(), "UTF-8");
        } catch (UnsupportedEncodingException e){
            Timber.tag(TAG).w("addCreditsToDB() IAP ********************************************************************** ERR code:" + e.getMessage());
        }

        Timber.tag(TAG).d("IAP *********************************************************************** myAddCreditsToDB(): " + json + " " + sign);

        // The order key is the sku followed by the order id. For example, "1012" plus the order
        // id.
        Call<ApiResponse> call = api.buyCreditsSign(Dashboard.deviceXOR, credits, sku + orderId, json, sign);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    ApiResponse body = response.body();
                    String result = body.getResult();
                    String message = body.getMessage();
                    if (result.equalsIgnoreCase("OK")) {
                        // On OK the server's message is taken as the new credit balance.
                        // dataChanged = 3 is the flag value this code sets for the dashboard.
                        Dashboard.credits = message;
                        Dashboard.dataChanged = 3;
                    }
                } else {
                    // RESPONSE not successful
                    int code = response.code();
                    Timber.tag(TAG).w("myAddCreditsToDB() IAP ********************************************************************** Registration onResponse() ERR code:" + code);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Request to server FAILED
                Timber.tag(TAG).w("myAddCreditsToDB() IAP *********************************************************************** Registration onFailure() ERR " + t);
            }
        });
    }



    /**
     * Verifies the purchase JSON against its signature with the public key held in IAPSecurity.
     * consumePurchase and _acknowledgePurchase both call it before granting anything.
     */
    private boolean isSignatureValid(Purchase purchase) {
        return IAPSecurity.verifyPurchase(IAPSecurity.BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature());
    }

    public void endConnection() {
        // Only a ready client is closed and cleared. A client still connecting stays non-null and
        // keeps its connection attempt.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Passes straight through to the client, so the caller's listener gets the raw result. Nothing
     * here touches pendingPurchase.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener mConsumeResponseListener) {
        mBillingClient.consumeAsync(params, mConsumeResponseListener);
    }



    /**
     * Shows a dialog whose message may contain HTML. A null handler is replaced by one that only
     * logs. The cancel button is made INVISIBLE rather than GONE, so it keeps its space in the
     * layout.
     */
    public static void _popup(Context context, String msg, String okBtn, boolean cancelAllowed, DialogInterface.OnClickListener withHandler) {

        if (withHandler == null) {
            withHandler = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Timber.d("******************************************************************* popup(): ok");
                }
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_email);
        builder.setMessage(msg);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton(okBtn, withHandler);
        AlertDialog alert = builder.create();
        try {
            // Showing fails with BadTokenException when the context's window is no longer valid.
            // That case is reported to the health endpoint and not rethrown.
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            AboutFragment.postHealth(null, "AUTO: IAPHelper() BadToken: "+Dashboard.deviceXOR+" msg="+msg, "", null);
        }

        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(cancelAllowed ? View.VISIBLE : View.INVISIBLE);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

        // The message view exists only after show(). Its plain text is replaced with the rendered
        // HTML. FROM_HTML_MODE_COMPACT is used on API 24 and above.
        TextView messageText = alert.findViewById(android.R.id.message);
        messageText.setTextSize(16);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            messageText.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
        else
            messageText.setText(Html.fromHtml(msg)); // deprecated since N
    }



    /**
     * Static, so any class can log a purchase step without a helper instance. The note and status
     * are sent with the device id, and the reply's message is parsed into preorderID.
     */
    public static void DB_PreOrder(String note, String status) {
        Timber.d("IAP ********************************************************************** DB_PreOrder(): Prenote:'" + note+"'");

        ClientApi api = BaseAPI.getClient().create(ClientApi.class);
        Call<ApiResponse> call = api.preOrder(Dashboard.deviceXOR, note, status);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        ApiResponse body = response.body();
                        String result = body.getResult();

                        try {
                            String preid = body.getMessage();
                            // A null or non-numeric message falls into the catch and resets the id
                            // to 0.
                            preorderID = Integer.parseInt(preid); // if null, error here..
                        } catch (Exception e) {preorderID = 0;}

                        if (result.equalsIgnoreCase("OK")) {
                            Timber.d("IAP ********************************************************************** DB_PreOrder onResponse() ID:" + preorderID);
                        } else
                            Timber.d("IAP ********************************************************************** DB_PreOrder onResponse() ERR:" + result);
                    } else
                        Timber.d("IAP ********************************************************************** DB_PreOrder onResponse() code:" + response.code());
                } catch (final NullPointerException e) {
                    Timber.w("IAP ********************************************************************** DB_PreOrder onResponse():" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Timber.d("IAP ********************************************************************** DB_PreOrder onFailure()");
            }
        });
    }



    /**
     * Callbacks to the owner. Product details arrive after setup, cached purchases arrive from
     * getPurchasedItems, and onPurchaseCompleted can arrive more than once for one purchase.
     */
    public interface IAPHelperListener {
        void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsHashMap);

        void onPurchaseCompleted(Purchase purchase);

        void onPurchasehistoryResponse(List<Purchase> purchaseHistory);
    }
}
