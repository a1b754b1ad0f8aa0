package com.callanex.manage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The form for a new number: name, number, engine ("1" or "2") and duration in days, sent with
 * ClientApi.addNumber.
 */
public class AddFragment extends Fragment {
    public static TextView eCredsLeft;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add, container, false);
        eCredsLeft = view.findViewById(R.id.eCredsLeft);
        eCredsLeft.setText(creditsLeft(getContext()));
        EditText etName = view.findViewById(R.id.etName);
        EditText etNumber = view.findViewById(R.id.etNumber);
        RadioGroup rgEngine = view.findViewById(R.id.rgEngine);
        Spinner spDuration = view.findViewById(R.id.spDuration);
        view.findViewById(R.id.btSend).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String number = etNumber.getText().toString().trim();
            if (name.isEmpty() || number.isEmpty()) {
                MyToast.showToast(getString(R.string.sfillall), getContext());
                return;
            }
            String engine = rgEngine.getCheckedRadioButtonId() == R.id.rbEngine2 ? "2" : "1";
            addNumber(name, number, spDuration.getSelectedItem().toString(), engine);
        });
        return view;
    }

    /** "You have N credits left", with the singular for one credit. */
    static String creditsLeft(Context context) {
        return context.getString(R.string.syouhave) + Dashboard.credits
                + context.getString(Dashboard.credits.equals("1") ? R.string.screditleft : R.string.screditsleft);
    }

    private void addNumber(String name, String number, String duration, String engine) {
        BaseAPI.getClient().create(ClientApi.class).addNumber(Dashboard.deviceXOR, name, number, duration, engine).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful()) {
                    Dashboard.popup(Dashboard.instance.getString(R.string.serror) + " " + response.code(), "ok", null);
                    return;
                }
                ApiResponse body = response.body();
                Timber.d("**************************************************************** addNumber(): " + body.getResult());
                if (body.hasPopup()) Dashboard.popup(body.getPopup(), "ok", null);
                else Dashboard.popup(R.drawable.ic_whatszee02, body.getResult(), body.getMessage(), "ok", null);
                if (body.getResult().equalsIgnoreCase("OK")) {
                    ListFragment.prepareListData(Dashboard.instance);
                    if (getActivity() != null) getActivity().finish();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                MyToast.showToast(Dashboard.instance.getString(R.string.scheckdataconn), Dashboard.instance);
            }
        });
    }
}
