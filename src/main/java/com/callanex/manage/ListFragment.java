/*
 * Shows the user's subscribed numbers in a RecyclerView, loads them from the server through
 * Retrofit, and keeps one image per number in a local SQLite "person" table keyed by number and
 * engine. When done is false, onCreateView wires up the list, the add button and pull-to-refresh,
 * then starts getImagesFromHttpAsync and prepareListData together. On a successful response,
 * prepareListData refills the shared static users list, attaching each entry's cached bitmap from
 * readFromDB and ending with a single hint row. The image path groups users by host, requests each
 * host's images, and saveToDB stores each one as PNG bytes. State is shared through static fields,
 * so the static methods depend on onCreateView having assigned the context, the adapter and the
 * views first.
 */
package com.callanex.manage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ListFragment extends Fragment
{private static final String TAG = "ListFragment";
    /**
     * Public and static so the static callbacks and other classes can refresh the list. It stays
     * null until onCreateView builds it, and most callbacks check for null before notifying it.
     */
    public static ListAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Captured in onCreateView; saveToDB opens its database with it, so image saves need the
     * fragment view to have been created once.
     */
    private static Context context;
    /**
     * Incremented on each onCreateView call and written to the log there.
     */
    static int start = 0;
    /**
     * Set to true once a successful subscriptions response has been applied to users.
     */
    static boolean dbFilled = false;
    /**
     * One list instance shared by the adapter, the Retrofit callbacks and the background image
     * thread. It is cleared and refilled in place, so the adapter shows the new contents after
     * notifyDataSetChanged without being handed a new list. After a response, its last element is
     * a one-string hint row rather than a real subscription.
     */
    private static List<User> users = new ArrayList<>();
    private FloatingActionButton btAdd;
    public static TextView tvSubs;
    /**
     * Toggled by waitingBar, which ignores calls made while this is still null.
     */
    private static ProgressBar pgsBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Counts every call, including calls where the done gate skips the setup.
        start++;
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        Timber.d("**************************************************************** onCreateView()  " + (!done ? "Need refresh!" : "") + " start:" + start);
        // The whole setup, including both network requests, runs only while done is false. done is
        // an instance field that starts false.
        if (!done)
        {
            // Stored before any request is started, because saveToDB later relies on this static
            // context.
            context = getContext();
            recyclerView = view.findViewById(R.id.recycler_view);
            // The adapter receives the shared users list itself, not a copy made here.
            mAdapter = new ListAdapter(users, getContext());
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);

            tvSubs = view.findViewById(R.id.tvSubs);
            pgsBar = view.findViewById(R.id.pBar);
            btAdd = view.findViewById(R.id.btAdd);
            btAdd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Timber.d("**************************************************************** onCreateView(): '+' Clicked!");
                    // Starts at 0, so an empty, non-numeric or null credits string counts as no
                    // credits. For example, "3" opens AddNumberActivity, while "" or "abc" makes
                    // parseInt throw, leaves icred at 0 and shows the no-credits toast.
                    int icred = 0;
                    try
                    {
                        icred = Integer.parseInt(Dashboard.credits);
                    }
                    catch(NumberFormatException nfe)
                    {}
                    if (icred > 0)
                        startActivity(new Intent(getActivity(), AddNumberActivity.class));
                    else
                        MyToast.showToast(getString(R.string.snocredits), getContext());
                }
            });
            SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.pullToRefresh);
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // The swipe spinner is dismissed at once. Progress is shown through the
                    // "refreshing" text that prepareListData puts in tvSubs.
                    if (pullToRefresh.isRefreshing())
                        pullToRefresh.setRefreshing(false);
                    Timber.d("**************************************************************** onRefresh(): users:" + users.size());

                    // Both requests start in parallel. The image task polls briefly so that users
                    // is filled before it groups the users by host.
                    getImagesFromHttpAsync();

                    prepareListData(getContext());
                }
            });

            // First load, in the same order as a pull-to-refresh.
            getImagesFromHttpAsync();

            prepareListData(getContext());
        }
        return view;
    }
    /**
     * Read by onCreateView to decide whether to build the list and start loading. It starts out
     * false.
     */
    boolean done = false;

    /**
     * prepareListData only enqueues a Retrofit call, so doInBackground returns almost at once. As
     * a result, onPostExecute usually shows the size of the old list, marked with "(-)", before
     * the response replaces it. That size includes the trailing hint row whenever an earlier
     * response has already been applied.
     */
    public static void _prepareListDataAsync(Context c, boolean refresh)
    {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                try
                {
                    Timber.d("********************** prepareListDataAsync()");
                    prepareListData(c);
                } catch (Exception e)
                {}
                return "";
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                // The plural string is used only when the size is above 1. A size of 1 gives "1
                // subscription (-)", a size of 3 gives "3 subscriptions (-)", and 0 also takes the
                // singular form.
                tvSubs.setText(users.size() + " " + (users.size() > 1 ? Dashboard.instance.getString(R.string.ssubscriptions) : Dashboard.instance.getString(R.string.ssubscription)) + " (-)");
                mAdapter.notifyDataSetChanged();
            }
        };
        task.execute();
    }

    /**
     * Sends the subscriptions request and applies the result in the callbacks. Retrofit on Android
     * delivers those callbacks on the main thread, which is where tvSubs, the adapter and the
     * Dashboard dialogs can be touched.
     */
    public static void prepareListData(Context context)
    {
        Timber.d("**************************************************************** prepareListData() Users in list:" + users.size());
            try
            {
                // tvSubs is null until onCreateView has assigned it, and can't be set off the
                // main thread (the async variant); the request goes out either way.
                tvSubs.setText(Dashboard.instance.getString(R.string.srefreshing));
            }
            catch(RuntimeException e)
            {}
            // The request is identified by Dashboard.deviceXOR and Dashboard.timeZone. enqueue
            // returns at once, so callers see the list unchanged when this method returns.
            BaseAPI.getClient().create(ClientApi.class).getSubscriptions(Dashboard.deviceXOR, Dashboard.timeZone).enqueue(new Callback<UsersApiResponse>()
            {
                @Override
                public void onResponse(Call<UsersApiResponse> call, Response<UsersApiResponse> response)
                {
                    if (response.isSuccessful())
                    {
                        // The previous contents, including the old trailing hint row, are dropped
                        // before the list is refilled.
                        users.clear();
                        UsersApiResponse usersApiResponse = response.body();
                        List<User> usersResp = usersApiResponse.getUsers();
                        String customer = usersApiResponse.getCustomer();
                        int subscriptions = usersApiResponse.getSubscriptions();
                        // Stored as the raw string; the add button parses it later and treats
                        // anything unparsable as zero.
                        Dashboard.credits = usersApiResponse.getCredits();

                        // A value of -1 leaves the current Dashboard setting as it is; any other
                        // value overwrites it.
                        if (usersApiResponse.getPermissions() != -1)
                            Dashboard.permissions = usersApiResponse.getPermissions();
                        // Only 1 enables reviews. Any other value except -1 disables them.
                        if (usersApiResponse.getEnaRew() != -1)
                            Dashboard.reviewEnabled = (usersApiResponse.getEnaRew() == 1);

                        // A non-empty action string is passed to Dashboard to execute.
                        if (usersApiResponse.getAction().length() > 0)
                            Dashboard.instance.executeAction(usersApiResponse.getAction());

                        // Users are copied only when the server's subscription count is positive.
                        // Each copy takes its bitmap from the local table: null when there is no
                        // row or no image, and the grey placeholder when the row's show flag is 0.
                        if (subscriptions > 0)
                        {
                            Bitmap bitmap;
                            for (User user : usersResp)
                            {
                                bitmap = readFromDB(user.getUserNumber(), user.getEngine());
                                User u = new User(user.getUsername(), user.getUserNumber(), user.getPrintname(), user.getState(),
                                        user.getLogtime(), user.getInfomsg(), user.getUntil(), user.getEngine(), user.getHost(), bitmap);
                                users.add(u);
                            }
                        }
                        dbFilled = true;
                        try
                        {
                            // The leading number is the server's subscription count, and the
                            // number in parentheses is the list size before the hint row is added.
                            // For example, 3 subscriptions with 3 users gives "3 subscriptions
                            // (3)".
                            tvSubs.setText(subscriptions + " " + (subscriptions > 1 ? Dashboard.instance.getString(R.string.ssubscriptions) : Dashboard.instance.getString(R.string.ssubscription)) + " (" + users.size() + ")");
                        }
                        catch(Exception e)
                        {
                            Timber.w("********************************************************************** onResponse():" + e.getMessage());
                        }
                        // The hidden UserFragment fields are filled from the first user only when
                        // they exist and no number has been set yet, so an existing selection is
                        // kept.
                        if (UserFragment.tvNumberHidden != null && UserFragment.tvNumberHidden.getText().length() == 0)
                            if (users.size() > 0)
                            {
                                UserFragment.tvUsernameHidden.setText(users.get(0).getUsername());
                                UserFragment.tvPrintNameHidden.setText(users.get(0).getPrintname());
                                UserFragment.tvEngineHidden.setText(users.get(0).getEngine());
                                UserFragment.tvNumberHidden.setText(users.get(0).getUserNumber());
                            }
                        // Exactly one trailing row is appended: a pull-down hint after real
                        // entries, or a bold add-first-number prompt when the list is empty.
                        if (users.size() > 0)
                            users.add(new User(Dashboard.instance.getString(R.string.spulldown)));
                        else
                            users.add(new User("<b>" + Dashboard.instance.getString(R.string.saddfirstnum) + "</b>"));

                        if (customer.equals("-none-"))
                        {
                        }
                        if (customer.equals("-challenge-"))  // Logged in with challenge
                        {
                            Dashboard.registerEmailDialog(false, Dashboard.instance);
                        }

                        // The HTML FAQ popup takes precedence, so a response shows at most one
                        // popup.
                        if (usersApiResponse.hasPopupFAQ())    // html popup
                            Dashboard.popupFAQ(usersApiResponse.getPopup());
                        else if (usersApiResponse.hasPopup())  // popup Alert
                            Dashboard.popup(usersApiResponse.getPopup(), "ok",null);

                        // Guarded because a refresh can finish before onCreateView has created the
                        // adapter.
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // A non-2xx response shows the HTTP code in tvSubs and leaves users
                        // untouched.
                        int error = response.code();
                        tvSubs.setText(Dashboard.instance.getString(R.string.serror) + " " + error);
                        Timber.d("********************************************************************** onResponse() code:" + error);
                    }
                }

                @Override
                public void onFailure(Call<UsersApiResponse> call, Throwable t)
                {
                    // A list of exactly one row, such as an earlier hint, is emptied before the
                    // connection hint is added. Repeated failures on an empty list therefore show
                    // a single hint. With 3 users plus a pull hint (4 rows), the new hint is
                    // appended as a fifth row.
                    tvSubs.setText(Dashboard.instance.getString(R.string.sconnproblem));
                    if (users.size() == 1)
                        users.clear();
                    users.add(new User("<b>" + Dashboard.instance.getString(R.string.scheckdataconn) + "</b><br><br>(" + Dashboard.instance.getString(R.string.spulldown) + ")"));
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    Timber.d("********************************************************************** onFailure(): " + t.getLocalizedMessage());
                }
            });
    }

    /**
     * Only logs. The add button's behaviour is set by the listener in onCreateView.
     */
    public void add(View v)
    {
        Timber.d("************************************************************* add() Clicked!");
    }

    public static void waitingBar(boolean show)
    {
        if (pgsBar != null)
            pgsBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A null bitmap gives null, which callers use as the signal not to write anything. The quality
     * argument 0 has no effect because PNG is lossless.
     */
    public static byte[] getBitmapAsByteArray(Bitmap bitmap)
    {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Looks up the first row that matches both number and engine. It returns null when there is no
     * row or the image is empty or can't be decoded.
     */
    public static Bitmap readFromDB(String number, String engine)
    {
        // Opens a new helper and database on each call, using the context of Dashboard.viewPager.
        SampleSQLiteDBHelper dbHelper = new SampleSQLiteDBHelper(Dashboard.viewPager.getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "number = ? AND engine = ?";
        String selectionArgs[] = {number,engine};

        String[] projection = {"_id", "name", "host", "engine", "show", "image"};
        Cursor cursor = db.query("person", projection, sql, selectionArgs, null, null, null);
        // Starts at 1, so a missing row gives null rather than the grey placeholder.
        int show = 1;
        Bitmap bitmap = null;
        if (cursor.moveToFirst())
                {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    byte[] bytearray = cursor.getBlob(cursor.getColumnIndexOrThrow("image"));
                        show = cursor.getInt(cursor.getColumnIndexOrThrow("show"));
                    // decodeByteArray itself returns null when the stored bytes are not a
                    // decodable image.
                    bitmap = (bytearray == null) ? null : BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
                    cursor.close();
                    }
        // Closes the cursor on the path where no row matched, since the branch above closes it
        // only after reading a row.
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        db.close();
            // hidden entries get a plain grey placeholder
            if (show == 0)
            {
            // The placeholder replaces any stored image, so a row with show 0 never displays its
            // own picture here.
            bitmap = Bitmap.createBitmap(100,100, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.DKGRAY);
            }
        return bitmap;
    }

    /**
     * Turns a Base64 image into a bitmap and stores it again as PNG. If the bytes don't decode,
     * getBitmapAsByteArray receives null and nothing is written.
     */
    public static void saveToDB(String userNum, String engine, String img64)
    {
        // save to db!
        byte[] decodedString = Base64.decode(img64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        byte[] bitmapAsByteArray = getBitmapAsByteArray(bitmap);
        if (bitmapAsByteArray != null)
        {
            SampleSQLiteDBHelper dbHelper = new SampleSQLiteDBHelper(context);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // The update sets name and host to empty strings on the matching row as well. The show
            // column is not among the values written, so an existing row keeps its show value.
            contentValues.put("name", "");
            contentValues.put("number", userNum);
            contentValues.put("host", "");
            contentValues.put("engine", engine);
            contentValues.put("image", bitmapAsByteArray);
            try
            {
                String selection = "number = ? AND engine = ? ";
                String selectionArgs[] = {userNum, engine};
                // Tries an update first. update returns the number of rows changed, and 0 means no
                // row yet exists for this number and engine.
                long insertRet = sqLiteDatabase.update(
                        "person",
                        contentValues,
                        selection,
                        selectionArgs);
                if (insertRet == 0)
                    insertRet = sqLiteDatabase.insertWithOnConflict("person", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                Timber.d("**************************************** saveToDB(): <" + insertRet + "> img saved -:" + userNum + " len=" + bitmapAsByteArray.length);
                // The list is redrawn after each saved image.
                mAdapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                Timber.d("**************************************** saveToDB(): UNIQUE failed -:" + userNum + " len=" + bitmapAsByteArray.length);
            }
            finally
            {
                // The database opened above is closed whether the write succeeded or threw.
                sqLiteDatabase.close();
            }
        }
    }

    /**
     * Runs the image download off the main thread once users has some content, or once the wait
     * runs out. In either case it then resets Dashboard.dataChanged to 0.
     */
    public static void getImagesFromHttpAsync()
    {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                Timber.d("********************************************************************** getImagesFromHttpAsync() [users:" + users.size()+"] starting... ");
                int count = 5;
                // The post-decrement allows at most five sleeps. count goes 5→4 up to 1→0 with a
                // 500 ms sleep each time, so the longest wait is 2.5 s. After that the download
                // proceeds even if users is still empty.
                while (users.size() == 0 && count-- > 0)
                        {
                            Timber.d("********************************************************************** getImagesFromHttpAsync() [users:" + users.size()+"] waiting(" + count + ")... ");
                            try
                            {
                                Thread.sleep(500);
                            } catch (InterruptedException e)
                            {}
                        }
                getImagesFromHttp();

                Dashboard.dataChanged = 0;
                return "";
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                Timber.d("********************************************************************** getImagesFromHttpAsync() done! ");
            }
        };
        task.execute();
    }

    /**
     * Builds two index-aligned lists, distinct hosts and one engine per host, from users. It then
     * sends one comma-joined batch request per host.
     */
    private static void getImagesFromHttp()
    {
        List<String> hosts = new ArrayList<>();
        List<String> engines = new ArrayList<>();
        // divide into hosts
        try
        {
            // users is read on this background thread while the main-thread callback may be
            // clearing or refilling it. A ConcurrentModificationException is caught and leaves
            // only the hosts gathered so far.
            for (User u : users)
            {
                if (!hosts.contains(u.getHost()))
                {
                    hosts.add(u.getHost());
                    // The engine of the first user seen for a host is used for that host's whole
                    // request.
                    engines.add(u.getEngine());
                }
            }
        }
        catch (ConcurrentModificationException cme)
        {
            Timber.w("************************************ " + cme);
        }
        // Holds one comma-separated number list per host. For example, host A with users 111 and
        // 222 becomes "111,222" once the trailing comma is cut off.
        String[] numbersByHost = new String[hosts.size()];
        for (int cnt=0;cnt < hosts.size();cnt++)
        {
            numbersByHost[cnt] = "";
            try
            {
                    for (User u : users)
                    {
                        if (u.getHost().equals(hosts.get(cnt)))
                            {
                                numbersByHost[cnt] += u.getUserNumber() + ",";
                            }
                    }
                    // If no user matched, substring(0, -1) throws, the exception is caught, and
                    // the entry stays "".
                    numbersByHost[cnt] = numbersByHost[cnt].substring(0, numbersByHost[cnt].length() - 1);
            }
            catch (Exception e)
            {}
        }
        for (int i=0;i < hosts.size();i++)
        {
            // The host is lower-cased and its underscores removed to form the server label. For
            // example, "Host_1" becomes "host1".
            String server = hosts.get(i).toLowerCase().replaceAll("_", "");
            String imgBase = "https://" + server + ".imagehost.example/";
                // Hosts whose name is the text "null" get no request.
                if (!server.equalsIgnoreCase("null"))
                    downloadImagesFromUri(imgBase,numbersByHost[i].trim(),engines.get(i));
        }
    }

    /**
     * Requests the images for a comma-separated number list from one host's image server. Each
     * returned image is stored under its own number and engine, not the engine argument.
     */
    private static void downloadImagesFromUri(String base, String usersJSON, String engine)
    {
        Timber.d("**************************************************************** downloadImagesFromUri(): " + base + " " + usersJSON + " " + engine);
        // Dashboard.checkCert is passed on to the image client's builder.
        new BaseImages(base).getClient(Dashboard.checkCert).create(ClientApi.class).getImages(usersJSON, engine).enqueue(new Callback<ImagesApiResponse>()
        {
            @Override
            public void onResponse(Call<ImagesApiResponse> call, Response<ImagesApiResponse> response)
            {
                if (response.isSuccessful())
                {
                    ImagesApiResponse imagesApiResponse = response.body();
                    List<Image> images = imagesApiResponse.getImages();
                    String engine = imagesApiResponse.getEngine();
                    if (images != null)
                    {
                        for (Image i : images)
                        {
                            String size = (i.getImageB64() == null ? "Image-Null" : ""+i.getImageB64().length());
                            Timber.d("********************************************************************** downloadImagesFromUri() onResponse(): " + i.getNumber() + " (" + i.getEngine() + ") size:" + size);
                            // Each image goes through saveToDB, which re-encodes it as PNG,
                            // upserts it and refreshes the list.
                            saveToDB(i.getNumber(),i.getEngine(),i.getImageB64());
                        }
                    }
                    // An image response can also carry a plain alert popup.
                    if (imagesApiResponse.hasPopup())
                        Dashboard.popup(imagesApiResponse.getPopup(), "ok", null);
                }
                else
                {
                    // A failed status is only logged; no stored image changes.
                    int error = response.code();
                    Timber.d("********************************************************************** downloadImagesFromUri(" + base + ") onResponse() ERR code:" + error);
                }
            }
            @Override
            public void onFailure(Call<ImagesApiResponse> call, Throwable t)
            {
                Timber.w("********************************************************************** downloadImagesFromUri(" + base + ") onFailure(): " + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Writes a User's bitmap into the row with the given _id. A null bitmap, such as one from a
     * failed download, returns early and leaves the row unchanged.
     */
    public static void _updateInDB(Context c, int id, User u)
    {
        byte[] bitmapAsByteArray = getBitmapAsByteArray(u.getBitmap());
        if (bitmapAsByteArray == null)
        {
            Timber.d("**************************************** updateInDB(): " + u.getUsername() + ":" + u.getUserNumber() + " img is NULL not saved to DB!");
            return;
        }
        else
        {
            SampleSQLiteDBHelper dbHelper = new SampleSQLiteDBHelper(c);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // Including _id makes CONFLICT_REPLACE replace the row read by
            // _refreshImagesInDB_FromHttp instead of adding a new one.
            contentValues.put("_id", id);
            contentValues.put("name", u.getUsername());
            contentValues.put("number", u.getUserNumber());
            contentValues.put("host", u.getHost());
            contentValues.put("engine", u.getEngine());
            contentValues.put("image", bitmapAsByteArray);
            try
            {
                long insertRet = sqLiteDatabase.insertWithOnConflict("person", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                Timber.d("**************************************** updateInDB(): (" + insertRet + ") img saved " + u.getUsername() + ":" + u.getUserNumber() + " len=" + bitmapAsByteArray.length);
            }
            catch (Exception e)
            {
                Timber.d("**************************************** updateInDB(): UNIQUE failed " + u.getUsername() + ":" + u.getUserNumber() + " len=" + bitmapAsByteArray.length);
            }
            finally
            {
                sqLiteDatabase.close();
            }
        }
    }

    /**
     * Returns the cached bitmap at once. When the flag is set, it also starts a background
     * download, whether or not a cached image was found. The downloaded image reaches the caller
     * only through u.setBitmap and the database, not through the return value.
     */
    public static Bitmap _getImage_FromDB_Or_Http(User u, boolean fromHttpWhenNoImage)
    {
        Bitmap dbBitmap = readFromDB(u.getUserNumber(), u.getEngine());
        if (fromHttpWhenNoImage)
        {
            @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
            {
                Bitmap bitmap;

                @Override
                protected String doInBackground(Void... params)
                {
                    try
                    {
                        // The host is lower-cased and stripped of underscores as in
                        // getImagesFromHttp, and the number is trimmed before it goes into the
                        // query string.
                        String imgurl = "https://" + u.getHost().toLowerCase().replaceAll("_", "") + ".imagehost.example/yimg/get.php?img=" + u.getUserNumber().trim() + "&engine=" + u.getEngine();
                        URL url = new URL(imgurl);
                        // decodeStream returns null for data that isn't an image. Any network or
                        // URL exception is swallowed and also leaves bitmap null.
                        try (InputStream in = url.openStream()) { bitmap = BitmapFactory.decodeStream(in); }
                        // The log labels an empty cache as "Downloaded" and an existing cached
                        // image as "Refreshed".
                        Timber.d("********************** getImageFromDB() " + (dbBitmap == null || dbBitmap.getByteCount() == 0 ? "Downloaded" : "Refreshed") + " from URI=" + imgurl);
                    }
                    catch (Exception e)
                    {}
                    return "";
                }

                @Override
                protected void onPostExecute(String result)
                {
                    super.onPostExecute(result);
                    // a failed download keeps the cached image
                    if (bitmap == null)
                        return;
                    Timber.d("********************** getImageFromDB() postExecute(): " + u.getUserNumber().trim() + " engine=" + u.getEngine() + " size:" + bitmap.getByteCount() + "B");
                    u.setBitmap(bitmap);
                    // The bitmap is PNG-encoded and then Base64-encoded only so saveToDB can
                    // decode it again and upsert it by number and engine.
                    saveToDB(u.getUserNumber(), u.getEngine(), Base64.encodeToString(getBitmapAsByteArray(u.getBitmap()), Base64.DEFAULT));
                }
            };
            task.execute();
        }
        return dbBitmap;
    }

    /**
     * Reads every row of the person table and starts one download per row to replace its stored
     * image. It is an instance method because it passes the fragment's getContext() on to the
     * writes.
     */
    public void _refreshImagesInDB_FromHttp()
    {
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            SampleSQLiteDBHelper dbHelper = new SampleSQLiteDBHelper(Dashboard.viewPager.getContext());
            sqLiteDatabase = dbHelper.getReadableDatabase();
            String sql = null;      // WHERE
            String selectionArgs[] = {};
            String[] projection = {"_id", "name", "number", "host", "engine", "image"};
            // A null selection with no arguments returns all rows.
            Cursor cursor = sqLiteDatabase.query("person", projection, sql, selectionArgs, null, null, null);
            int count = cursor.getCount();
            Timber.d("********************** refreshImagesFromDB() The total cursor count is " + count);
            int row = 0;
            while (cursor.moveToNext())
            {
                row++;
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                String host = cursor.getString(cursor.getColumnIndexOrThrow("host"));
                String engine = cursor.getString(cursor.getColumnIndexOrThrow("engine"));
                // Only name, number, host and engine are filled; the other text fields are empty
                // and the bitmap starts as null.
                User u = new User(name, number, "", "", "", "", "", engine, host, null);
                Timber.d("********************** refreshImagesFromDB() " + row + ": " + name + ", " + number + ", " + host + ", " + engine);
                // Each row gets its own AsyncTask. execute() queues these on AsyncTask's serial
                // executor, so the downloads run one after another.
                _refreshImageFromHttp(getContext(), id, u);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Timber.d("********************** refreshImagesFromDB(): " + e.getMessage());
        }
        finally
        {
            // This database handle is closed here while the queued downloads may still be running;
            // _updateInDB opens its own handle for each write.
            if (sqLiteDatabase != null)
                sqLiteDatabase.close();
        }
    }

    /**
     * Downloads one image for a known row id and writes it back through _updateInDB.
     */
    public static void _refreshImageFromHttp(Context c, int id, User u)
    {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {
            Bitmap bitmap;

            @Override
            protected String doInBackground(Void... params)
            {
                try
                {
                    String imgurl = "https://" + u.getHost().toLowerCase().replaceAll("_", "") + ".imagehost.example/yimg/get.php?img=" + u.getUserNumber().trim() + "&engine=" + u.getEngine();
                    URL url = new URL(imgurl);
                    Timber.d("********************** refreshImageFromHttp() downloading URI=" + imgurl);
                    try (InputStream in = url.openStream()) { bitmap = BitmapFactory.decodeStream(in); }
                }
                catch (Exception e)
                {}
                return "";
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                Timber.d("********************** refreshImageFromHttp() postExecute(): " + u.getUserNumber().trim() + " engine=" + u.getEngine() + " size:" + (bitmap == null ? 0 : bitmap.getByteCount()) + "B");
                // The bitmap is set even when it is null, for example after a failed download.
                // _updateInDB then skips the write, so the stored image is kept.
                u.setBitmap(bitmap);
                _updateInDB(c, id, u);
            }
        };
        task.execute();
    }

}
