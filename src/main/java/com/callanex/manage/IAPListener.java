/*
 * Receives billing callbacks from IAPHelper and turns purchases into server-side credit requests.
 * SKU details are parked in a static map on AddDurationOrCredsActivity. History entries that are
 * not yet acknowledged are consumed and credited once consumption reports OK, while a newly
 * completed purchase is credited directly. Crediting posts the purchase's original JSON and
 * signature to the server through addCreditsToDB, retries once through
 * addCreditsToDB_SecondAttempt, and files a health report if the second try also fails. Each
 * order's progress is logged as DB_PreOrder status strings, and user feedback goes through toasts
 * and Dashboard.popup.
 */
package com.callanex.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleObserver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class IAPListener implements LifecycleObserver, IAPHelper.IAPHelperListener {
    /**
     * Used for string lookups, toasts and dialogs, including inside consume and network callbacks
     * that run after the calling method has returned.
     */
    Context context;
    private static final String TAG = "IAPListener";

    public IAPListener(Context c) {
        this.context = c;
    }

    @Override
    public void onSkuListResponse(HashMap<String, SkuDetails> skuDetails) {
        Timber.tag(TAG).d("IAP *********************************************************************** onSkuListResponse() size:" + skuDetails.size());
        if (skuDetails.size()>0)
            Timber.tag(TAG).d("IAP *********************************************************************** onSkuListResponse() " + skuDetails.get(AddDurationOrCredsActivity.skuList));

        // Replaces the shared static map that AddDurationOrCredsActivity reads rather than merging
        // into it, and an empty map replaces it too. The debug line above looks up the entry keyed
        // by AddDurationOrCredsActivity.skuList and prints null if that key is absent.
        AddDurationOrCredsActivity.skuDetailsHashMap=skuDetails;
    }



    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchases) {
        // A null list means nothing to process; an empty list passes through the loop without
        // effect.
        if (purchases == null) return;
        for (Purchase purchase: purchases){
            // The SKU and order ID are read once per purchase, so the consume callback below,
            // which fires later, still sees this iteration's values.
            String purchased = purchase.getSku();
            String oid = purchase.getOrderId();
            Timber.tag(TAG).d("IAP *********************************************************************** onPurchasehistoryResponse() purchased:" + purchased);
            // consume purchases that are not acknowledged yet
            if (!purchase.isAcknowledged()) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // Runs when the consume request finishes. ITEM_NOT_OWNED is treated as a
                // cancellation and OK as a finished sale that is credited. Any other code shows
                // nothing and records no status.
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                        Timber.tag(TAG).d("IAP *********************************************************************** onPurchasehistoryResponse() onConsumeResponse: (" + purchased + ") '" + billingResult.getDebugMessage() + "' " + billingResult.getResponseCode());
                        String sSpendingPurchase = context.getString(R.string.spendingpurchase);
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                            String sPurchaseCanceled = context.getString(R.string.spurchasecanceled);
                            popup(sPurchaseCanceled, "Ok", false, null);
                            Dashboard.instance.iapHelper.DB_PreOrder("" + purchased,"postcanceled");
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Credits follow the SKU, using the same table as updatePurchase: 1011
                            // gives 1, 1012 gives 7 and 1013 gives 30. Any other SKU still gets
                            // the success popup and the postcompleted status, but no credit
                            // request.
                            String sPurchaseCompleted = context.getString(R.string.spurchasedok);
                            popup(sPurchaseCompleted, "Ok", false, null);
                            //Completed
                            if (purchased.equals("1011"))
                                addCreditsToDB("1", purchased, oid, purchase);
                            if (purchased.equals("1012"))
                                addCreditsToDB("7", purchased, oid, purchase);
                            if (purchased.equals("1013"))
                                addCreditsToDB("30", purchased, oid, purchase);
                            Dashboard.instance.iapHelper.DB_PreOrder("" + purchased,"postcompleted");
                        }
                        // other response codes are not handled
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                            //OtherErrors
                            billingResult.getResponseCode();
                        }
                    }
                };
                try {

                    // The consumeAsync status is recorded right after the request is handed off;
                    // the callback adds postcanceled or postcompleted for the same SKU when it
                    // fires.
                    Dashboard.instance.iapHelper.consumeAsync(consumeParams, listener);
                    Dashboard.instance.iapHelper.DB_PreOrder("" + purchased,"consumeAsync");
                }catch (NullPointerException npe){
                    // A NullPointerException while starting consumption is recorded under the
                    // nullPointer status rather than ending the loop over the remaining purchases.
                    Dashboard.instance.iapHelper.DB_PreOrder("" + purchased,"nullPointer");
                }

            }
        }

    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        // Logs the raw purchase JSON, then credits the purchase through updatePurchase; no consume
        // step happens on this path.
        Timber.tag(TAG).d("IAP *********************************************************************** onPurchaseCompleted(): " + purchase.getOriginalJson());
        updatePurchase(purchase);
    }



    private void updatePurchase(Purchase purchase) {

        String type = purchase.getSku();
        String oid = purchase.getOrderId();
        Timber.tag(TAG).d("IAP *********************************************************************** updatePurchase(): " + type);

        int credsBought = 0;
        // Maps the SKU to a credit count; for example, 1012 sets credsBought to 7, which is sent
        // as the string "7".
        switch (type) {
            case "1011":
                credsBought = 1;
                break;
            case "1012":
                credsBought = 7;
                break;
            case "1013":
                credsBought = 30;
                break;
            default:
                break;
        }
        // An unrecognised SKU falls through to default and is still sent, with a count of "0".
        addCreditsToDB("" + credsBought, type, oid,purchase);
        if (Dashboard.instance.iapHelper!= null){
            // Unlike the history path, this status is keyed by IAPHelper.preorderID rather than
            // the SKU, and it is written only when Dashboard has an iapHelper instance.
            IAPHelper.DB_PreOrder("" + IAPHelper.preorderID,"completed");
        }
    }


    /**
     * Posts one credit request and handles the reply in the callback. Any non-2xx HTTP reply or
     * transport failure hands the same arguments to addCreditsToDB_SecondAttempt, so one call here
     * causes at most two requests.
     */
    public void addCreditsToDB(String credsBought,final String sku, final String oid, Purchase purchase){
        ClientApi client = BaseAPI.getClient().create(ClientApi.class);
        // The empty strings stay in place if URL encoding fails; UTF-8 is a charset every Java
        // platform must support, so the catch is not expected to run.
        String jsonEnc = "";
        String sigEnc = "";
        try {
            jsonEnc = URLEncoder.encode(purchase.getOriginalJson(), "UTF-8");
            sigEnc =  URLEncoder.encode(purchase.getSignature(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.tag(TAG).w("addCreditsToDB() IAP ********************************************************************** ERR code:" + e.getMessage());
        }
        // The order key is the SKU and order ID run together: SKU 1013 with order ID ABC gives
        // 1013ABC. The raw JSON and signature go along URL-encoded.
        Call<ApiResponse> call = client.buyCreditsSign(Dashboard.deviceXOR, credsBought,sku + oid, jsonEnc, sigEnc);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Only a 2xx reply reaches this branch, and the body's result and message decide
                // the outcome.
                if (response.isSuccessful()) {

                    ApiResponse apiResponse = response.body();
                    String result = apiResponse.getResult();
                    String msg = apiResponse.getMessage();
                    if (result.equalsIgnoreCase("OK")) {

                        try {
                            // On an OK result the message is read as the new credit balance.
                            // Parsing comes first, so a non-numeric message leaves
                            // Dashboard.credits and both labels unchanged and shows no toast.
                            int creditsLeft = Integer.parseInt(msg);
                            Dashboard.credits = msg;
                            // Each label is updated only while its static view exists. A
                            // creditsLeft of 1 appends the singular string, while 0 or 7 appends
                            // the plural one.
                            if (AddDurationOrCredsActivity.tvCredits!=null)
                                AddDurationOrCredsActivity.tvCredits.setText(context.getString(R.string.syouhave) + creditsLeft + "" + (creditsLeft == 1 ? context.getString(R.string.screditleft) : context.getString(R.string.screditsleft)));
                            if (AddFragment.eCredsLeft!=null)
                                AddFragment.eCredsLeft.setText(context.getString(R.string.syouhave) + creditsLeft + "" + (creditsLeft == 1 ? context.getString(R.string.screditleft) : context.getString(R.string.screditsleft)));

                            Toast.makeText(context, context.getString(R.string.savalcreds) + " " + msg, Toast.LENGTH_SHORT).show();
                            if (apiResponse.hasPopup()) popup(apiResponse.getPopup(), "ok", false, null);
                        } catch (NumberFormatException nfe) {


                        }
                    } else {
                        // A result other than OK shows the server message as a toast and again in
                        // an error dialog.
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        try {
                            // The dialog body is HTML, so result FAIL with message x renders as a
                            // bold FAIL line above x; any exception from showing it is ignored.
                            popup(R.drawable.ic_baseline_error_outline_24, "ERR", "<b>" + result + "</b><br>" + msg, "Cancel", false, null);
                        }catch(Exception e) {}
                    }
                } else {
                    int statusCode = response.code();
                    Timber.tag(TAG).w("addCreditsToDB() IAP ********************************************************************** Registration onResponse() ERR code:" + statusCode);
                    Timber.tag(TAG).w("addCreditsToDB() IAP *********************************************************************** Retrying... ");
                    // The retry goes straight to the second attempt, with no delay.
                    addCreditsToDB_SecondAttempt(credsBought,sku,oid,purchase);
                }
            }
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Timber.tag(TAG).w("addCreditsToDB() IAP *********************************************************************** Registration onFailure() ERR " + t);
                Timber.tag(TAG).w("addCreditsToDB() IAP *********************************************************************** Retrying... ");
                addCreditsToDB_SecondAttempt(credsBought,sku,oid,purchase);
            }
        });
    }


    /**
     * Sends the same request as addCreditsToDB once more and does not retry again, so a second
     * failure ends with a health report instead of a credit.
     */
    private void addCreditsToDB_SecondAttempt(String credsBought,final String sku, final String oid, Purchase purchase){
        ClientApi client = BaseAPI.getClient().create(ClientApi.class);
        String jsonEnc = "";
        String sigEnc = "";
        try {
            jsonEnc = URLEncoder.encode(purchase.getOriginalJson(), "UTF-8");
            sigEnc =  URLEncoder.encode(purchase.getSignature(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.tag(TAG).w("addCreditsToDB() IAP ********************************************************************** ERR code:" + e.getMessage());
        }

        Call<ApiResponse> call = client.buyCreditsSign(Dashboard.deviceXOR, credsBought,sku + oid, jsonEnc, sigEnc);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    ApiResponse apiResponse = response.body();
                    String result = apiResponse.getResult();
                    String msg = apiResponse.getMessage();
                    if (result.equalsIgnoreCase("OK")) {
                        try {
                            int creditsLeft = Integer.parseInt(msg);
                            Dashboard.credits = msg;
                            AddDurationOrCredsActivity.tvCredits.setText(context.getString(R.string.syouhave) + creditsLeft + "" + (creditsLeft == 1 ? context.getString(R.string.screditleft) : context.getString(R.string.screditsleft)));
                            AddFragment.eCredsLeft.setText(context.getString(R.string.syouhave) + creditsLeft + "" + (creditsLeft == 1 ? context.getString(R.string.screditleft) : context.getString(R.string.screditsleft)));
                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.savalcreds) + " " + msg, Toast.LENGTH_SHORT).show();
                            if (apiResponse.hasPopup()) popup(apiResponse.getPopup(), "ok", false, null);
                        } catch (NumberFormatException nfe) {

                        }
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        try {
                            popup(R.drawable.ic_baseline_error_outline_24, "ERR", "<b>" + result + "</b><br>" + msg, "Cancel", false, null);
                        }catch(Exception e) {}
                    }
                } else {
                    int statusCode = response.code();
                    Timber.tag(TAG).w("addCreditsToDB_2_() IAP ********************************************************************** Registration onResponse() ERR code:" + statusCode);
                    Timber.tag(TAG).w("addCreditsToDB_2_() IAP *********************************************************************** Report to Comments... ");
                    // The report carries the device value, SKU and order ID, so the uncredited
                    // purchase can be traced.
                    AboutFragment.postHealth(null, "AUTO: addCreditsToDB() Failure! " + Dashboard.deviceXOR + " sku=" + sku + " oid=" + oid,"",null);
                }
            }
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Timber.tag(TAG).w("addCreditsToDB_2_() IAP *********************************************************************** Registration onFailure() ERR " + t);
                Timber.tag(TAG).w("addCreditsToDB_2_() IAP *********************************************************************** Report to Comments... ");
                AboutFragment.postHealth(null, "AUTO: addCreditsToDB() Failure! " + Dashboard.deviceXOR + " sku=" + sku + " oid=" + oid,"",null);
            }
        });
    }



    /*
     * set the popup view and content...
     */
    public void popup(String message, String okbtn, boolean cancel, DialogInterface.OnClickListener listener){
        // Short form with no icon or title: passes icon 0 and a null title to the full overload.
        popup(0, null,message,okbtn,cancel,listener);
    }
    public void popup(int icon,String title,String message, String okbtn, boolean cancel, DialogInterface.OnClickListener listener){
        // Delegates to Dashboard.popup with the icon, title, message and button text plus an empty
        // string; the cancel flag is not passed on.
        Dashboard.popup(icon,title,message,okbtn,"",listener);
    }
    //use Dashboard.popup
    public void _popup(int icon,String title,String message, String okbtn, boolean cancel, DialogInterface.OnClickListener listener){
        // A missing listener is replaced by one that only logs, so the positive button always has
        // a handler.
        if (listener==null){
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Timber.tag(TAG).d("IAP ********************************************************************* popup(): ok");

                }
            };
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Icon and title are set together, and only when a title is given, so an icon without a
        // title is not shown.
        if (title!=null) {
            alertDialogBuilder.setIcon(icon);
            alertDialogBuilder.setTitle(title);
        }

        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNegativeButton("Cancel",null);
        alertDialogBuilder.setPositiveButton(okbtn, listener);
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        // Buttons are looked up after show(), once the dialog's views exist. INVISIBLE hides the
        // Cancel button but keeps its space.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(cancel?View.VISIBLE:View.INVISIBLE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(16);
        // Replaces the plain message set above with its HTML rendering. API 24 and later use
        // compact mode, and older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            textView.setText(Html.fromHtml(message));
        }
    }



}
