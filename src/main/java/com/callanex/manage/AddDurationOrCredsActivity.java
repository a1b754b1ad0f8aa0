package com.callanex.manage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends the number given in the extras ("name", "number", "engine") and buys credits: one button
 * for each sku the billing client gave details for.
 */
public class AddDurationOrCredsActivity extends AppCompatActivity {
    public static AddDurationOrCredsActivity instance;
    public static TextView tvCredits;
    public static List<String> skuList = Arrays.asList("1011", "1012", "1013");
    public static HashMap<String, SkuDetails> skuDetailsHashMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_add_duration);
        tvCredits = findViewById(R.id.tvCredits);
        tvCredits.setText(AddFragment.creditsLeft(this));

        String number = getIntent().getStringExtra("number");
        if (number != null) {
            String name = getIntent().getStringExtra("name");
            String engine = getIntent().getStringExtra("engine");
            findViewById(R.id.llExtend).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvExtendName)).setText(name + " (" + number + ")");
            Spinner spDuration = findViewById(R.id.spDuration);
            findViewById(R.id.btExtend).setOnClickListener(v -> extend(name, number, spDuration.getSelectedItem().toString(), engine));
        }

        LinearLayout llBuy = findViewById(R.id.llBuy);
        for (String sku : skuList) {
            SkuDetails details = skuDetailsHashMap.get(sku);
            if (details == null) continue;
            Button button = new Button(this);
            button.setText(getString(R.string.sbuycredits) + ": " + details.getTitle());
            button.setOnClickListener(v -> Dashboard.instance.iapHelper.launchBillingFLow(this, details));
            llBuy.addView(button);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
            tvCredits = null;
        }
    }

    private void extend(String name, String number, String days, String engine) {
        BaseAPI.getClient().create(ClientApi.class).extendDuration(Dashboard.deviceXOR, name, number, days, engine).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful()) {
                    popup(R.drawable.ic_baseline_error_outline_24, getString(R.string.serror), "" + response.code(), "Ok", null, null, false);
                    return;
                }
                ApiResponse body = response.body();
                popup(R.drawable.ic_whatszee02, body.getResult(), body.hasPopup() ? body.getPopup() : body.getMessage(), "Ok", null, null, false);
                ListFragment.prepareListData(AddDurationOrCredsActivity.this);
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                MyToast.showToast(getString(R.string.scheckdataconn), AddDurationOrCredsActivity.this);
            }
        });
    }

    /**
     * Tells the user that a purchase of this sku was not credited.
     */
    public static void informOfPurchaseProblem(String sku) {
        Dashboard.popup(R.drawable.ic_baseline_error_outline_24, Dashboard.instance.getString(R.string.spendingpurchase),
                Dashboard.instance.getString(R.string.spurchaseproblem) + " <b>" + sku + "</b>", "Ok", null);
    }

    public void popup(int icon, String title, String msg, String okBtn, String cancelBtn, DialogInterface.OnClickListener listener, boolean modal) {
        Dashboard.showPopup(this, icon, title, msg, okBtn, cancelBtn, listener, modal);
    }
}
