package com.callanex.manage;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Page 1: one subscription's activity on one day, with its 24-hour graph. ListAdapter and
 * ListFragment choose the number through the hidden fields, and the date through bDateSetText.
 */
public class UserFragment extends Fragment {
    private static final String TAG = "UserFragment";
    public static TextView tvUsernameHidden, tvNumberHidden, tvPrintNameHidden, tvEngineHidden, tvStateHidden;
    public static TempoPassatoOnline tempoOnline = new TempoPassatoOnline();
    private static TextView tvUserName, bDate;
    private static GraphCustomView graph;
    private static RecyclerView recyclerView;
    /** What the page shows; a new page shows nothing yet. */
    private static Selection selection = new Selection();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        selection = new Selection();
        tvUsernameHidden = view.findViewById(R.id.tvUsernameHidden);
        tvNumberHidden = view.findViewById(R.id.tvNumberHidden);
        tvPrintNameHidden = view.findViewById(R.id.tvPrintNameHidden);
        tvEngineHidden = view.findViewById(R.id.tvEngineHidden);
        tvStateHidden = view.findViewById(R.id.tvStateHidden);
        tvUserName = view.findViewById(R.id.tvUserName);
        graph = view.findViewById(R.id.graph);
        recyclerView = view.findViewById(R.id.rvActivities);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        bDate = view.findViewById(R.id.bDate);
        bDate.setText(selection.date);
        bDate.setOnClickListener(v -> {
            String[] ymd = bDate.getText().toString().split("-");
            new DatePickerDialog(getContext(), (picker, y, m, d) -> bDateSetText(String.format(Locale.ENGLISH, "%04d-%02d-%02d", y, m + 1, d)),
                    Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2])).show();
        });
        view.findViewById(R.id.btExtend).setOnClickListener(v -> {
            if (tvNumberHidden.getText().length() == 0) return;
            startActivity(new Intent(getContext(), AddDurationOrCredsActivity.class)
                    .putExtra("name", tvUsernameHidden.getText().toString())
                    .putExtra("number", tvNumberHidden.getText().toString())
                    .putExtra("engine", tvEngineHidden.getText().toString()));
        });
        view.findViewById(R.id.btDelete).setOnClickListener(v -> {
            if (tvNumberHidden.getText().length() == 0) return;
            Dashboard.popup(R.drawable.ic_baseline_error_outline_24, getString(R.string.sdelete),
                    getString(R.string.sdeleteconfirm) + "<br><b>" + tvUsernameHidden.getText() + "</b>", getString(R.string.sdelete),
                    getString(R.string.scancel), (dialog, which) -> deleteUser(tvNumberHidden.getText().toString(), tvEngineHidden.getText().toString()));
        });
        return view;
    }

    /**
     * Sets the day to show (yyyy-MM-dd) and loads it when it differs from what is shown.
     */
    public static void bDateSetText(String date) {
        if (bDate == null) return;
        bDate.setText(date);
        showSelection(false);
    }

    /**
     * Loads the chosen number's activity on the chosen day with getUserActivity, when the choice
     * differs from what is shown or when forced.
     */
    static void showSelection(boolean force) {
        if (tvNumberHidden == null || tvNumberHidden.getText().length() == 0) return;
        String number = tvNumberHidden.getText().toString();
        String user = tvUsernameHidden.getText().toString();
        String engine = tvEngineHidden.getText().toString();
        if (!force && !selection.isDifferent(number, user, engine, bDate.getText().toString())) return;
        selection.set(user, number, tvPrintNameHidden.getText().toString(), engine, tvStateHidden.getText().toString(), bDate.getText().toString());
        tvUserName.setText(HtmlCompat.fromHtml(user + " (" + number + ")", HtmlCompat.FROM_HTML_MODE_COMPACT));
        Timber.d("**************************************************************** showSelection(): " + number + " " + selection.date);
        BaseAPI.getClient().create(ClientApi.class).getUserActivity(Dashboard.deviceXOR, Dashboard.timeZone, number, selection.date, engine)
                .enqueue(new Callback<ActivitiesApiResponse>() {
                    @Override
                    public void onResponse(Call<ActivitiesApiResponse> call, Response<ActivitiesApiResponse> response) {
                        if (response.isSuccessful()) {
                            show(response.body(), Dashboard.instance.getString(R.string.suserhint));
                            if (response.body().hasPopup()) Dashboard.popup(response.body().getPopup(), "ok", null);
                        } else {
                            show(new ActivitiesApiResponse(), Dashboard.instance.getString(R.string.serror) + " " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<ActivitiesApiResponse> call, Throwable t) {
                        show(new ActivitiesApiResponse(), Dashboard.instance.getString(R.string.scheckdataconn));
                    }
                });
    }

    /** Shows the rows with a closing hint row, and draws the graph from a fresh TempoPassatoOnline. */
    private static void show(Activities activities, String hint) {
        TempoPassatoOnline tempo = new TempoPassatoOnline();
        boolean online = false;
        for (Activity activity : activities.getActivities()) {
            tempo.feed(activity.getTimes());
            online |= activity.getDuration().equals("online");
        }
        tempoOnline = tempo;
        activities.getActivities().add(new Activity(hint));
        recyclerView.setAdapter(new UserAdapter(activities));
        graph.refreshGraph(online);
    }

    private void deleteUser(String number, String engine) {
        BaseAPI.getClient().create(ClientApi.class).deleteUser(Dashboard.deviceXOR, number, engine).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful()) {
                    Dashboard.popup(Dashboard.instance.getString(R.string.serror) + " " + response.code(), "ok", null);
                    return;
                }
                ApiResponse body = response.body();
                if (body.hasPopup()) Dashboard.popup(body.getPopup(), "ok", null);
                else if (!body.getResult().equalsIgnoreCase("OK")) Dashboard.popup(body.getMessage(), "ok", null);
                if (body.getResult().equalsIgnoreCase("OK")) {
                    tvNumberHidden.setText("");
                    ListFragment.prepareListData(Dashboard.instance);
                    Dashboard.viewPager.setCurrentItem(0);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                MyToast.showToast(Dashboard.instance.getString(R.string.scheckdataconn), Dashboard.instance);
            }
        });
    }
}
