/*
 * Shows a list of User records as RecyclerView rows, with an avatar, an engine icon, the name, an
 * info line and a state line, and turns a tap on a row into a jump to the details page.
 * onCreateViewHolder inflates a row, and MyViewHolder looks up its views and attaches the click
 * handler. onBindViewHolder then fills or hides those views for each user, formatting epoch-second
 * strings through convertEpoch, which uses isToday, isYesterday and isTomorrow. The list given to
 * the constructor is read both when binding and when handling a tap, so a tapped position indexes
 * the same entry that was drawn.
 */
package com.callanex.manage;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {
    /**
     * Backing list, indexed by adapter position for binding and for clicks; the click handler
     * never selects its final entry.
     */
    private List<User> users = null;
    private Context context = null;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout llistline, llistlastline;
        public TextView  name, info, state, last, tvlistlastline;
        public ImageView profileImage, engine2;

        public MyViewHolder(View view) {
            super(view);
            llistline = view.findViewById(R.id.llistline);
            llistlastline = view.findViewById(R.id.llistlastline);
            name = view.findViewById(R.id.name);
            info = view.findViewById(R.id.info);
            state = view.findViewById(R.id.state);
            last = view.findViewById(R.id.last);
            profileImage = view.findViewById(R.id.profileImage);
            engine2 = view.findViewById(R.id.engine2);
            tvlistlastline = view.findViewById(R.id.tvlistlastline);
            // A TextView scrolls marquee text only while it is selected, so these three are
            // selected once when the holder is created.
            last.setSelected(true);
            state.setSelected(true);
            info.setSelected(true);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The list may be empty, and getAdapterPosition() returns -1 while the row is
                    // detached, so both cases are filtered out before any users.get call.
                    if (users.size() > 0) {
                        // Taps on the final row are ignored. For example, with 5 users position 4
                        // gives 4 + 1 == 5, so nothing happens.
                        if (getAdapterPosition() + 1 == users.size()) {
                            // last element is clicked. do nothing
                        } else {
                            // if position is valid
                            if (getAdapterPosition() >= 0) {

                                // retrieve data
                                String username = users.get(getAdapterPosition()).getUsername();
                                String number = users.get(getAdapterPosition()).getUserNumber();
                                String printname = users.get(getAdapterPosition()).getPrintname();
                                String engine = users.get(getAdapterPosition()).getEngine();
                                String state = users.get(getAdapterPosition()).getState();

                                // save into text view to carry into user details.
                                UserFragment.tvUsernameHidden.setText(username);
                                // The static views on UserFragment carry the tapped user's data.
                                // They are all written before the pager switch below, so the
                                // details page already holds the new values when it appears.
                                UserFragment.tvNumberHidden.setText(number);
                                UserFragment.tvPrintNameHidden.setText(printname);
                                UserFragment.tvEngineHidden.setText(engine);
                                UserFragment.tvStateHidden.setText(state);
                                // The date is always today's date as yyyy-MM-dd in the default
                                // locale, whichever user was tapped.
                                UserFragment.bDateSetText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));


                                // switching fragment
                                Dashboard.viewPager.setCurrentItem(1);
                            }
                        }
                    }

                }
            });

        }
    }


    public ListAdapter(List<User> users, Context context) {
        this.users = users;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_list_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final User user = users.get(position);
        // Holders are recycled, so each bind resets the state colour to the info colour and clears
        // any colour left from an earlier row.
        int infoColor = holder.info.getCurrentTextColor();
        holder.state.setTextColor(infoColor);
        String info1msg = "";
        String infoother = "" + user.getInfomsg();

        // A non-empty infoend turns the row into a single HTML line. Both branches set all three
        // visibilities because a recycled holder keeps the visibilities of its previous row.
        if (user.getInfoend().length()>0) {
            holder.llistline.setVisibility(View.GONE);
            holder.llistlastline.setVisibility(View.VISIBLE);
            holder.tvlistlastline.setVisibility(View.VISIBLE);

            // From API N the HTML is parsed with the flags variant, and older versions fall back
            // to the one-argument call; the same split recurs below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.tvlistlastline.setText(Html.fromHtml(user.getInfoend(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.tvlistlastline.setText(Html.fromHtml(user.getInfoend()));
            }
        } else {
            holder.tvlistlastline.setVisibility(View.GONE);
            holder.llistlastline.setVisibility(View.GONE);
            holder.llistline.setVisibility(View.VISIBLE);
            // avatar or engine
            if (user.getBitmap() == null) {
                // With no bitmap, engine "1" or "2" picks a built-in icon; any other engine leaves
                // the existing background in place.
                if (user.getEngine().equals("1")) {
                    holder.profileImage.setBackgroundResource(R.drawable.ic_wa_96_o);
                } else if (user.getEngine().equals("2")) {
                    holder.profileImage.setBackgroundResource(R.drawable.ic_tg_96);
                }
            } else {
                BitmapDrawable avatar = new BitmapDrawable(holder.profileImage.getResources(), user.getBitmap());
                holder.profileImage.setBackground(avatar);

            }

            // engine
            if (user.getEngine().equals("1")) {
                holder.engine2.setBackgroundResource(R.drawable.ic_wa_48);
            } else if (user.getEngine().equals("2")) {
                holder.engine2.setBackgroundResource(R.drawable.ic_tg_48);
            }


            // username
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String hiddenMark = "";
                // A print name of exactly "(hidden)" appends " *" to the name; the pre-N branch
                // shows the username without it.
                if (user.getPrintname().equals("(hidden)")) {
                    hiddenMark = " *";
                }
                holder.name.setText(Html.fromHtml("" + user.getUsername() + hiddenMark, Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.name.setText(Html.fromHtml(user.getUsername()));
            }

            // infos

            String info2msg = convertEpoch(user.getUntil(), true) ;
            // An empty result means the until value did not parse, so only the other info is
            // shown. Otherwise the prefix depends on the time: "0" formats as "00:00" and counts
            // as expired because 0 is before now.
            if (info2msg.length() > 0) {
                if (isInThePast(user.getUntil())) {
                    info2msg = Dashboard.instance.getString(R.string.ssubexpired) + info2msg;
                } else {
                    info2msg = Dashboard.instance.getString(R.string.ssubuntil) + info2msg;
                    // Joining the until prefix with a day word can produce these phrases, which
                    // are swapped for their replacement text. Only the first match in this order
                    // is replaced.
                    if (info2msg.contains("fino al domani")) {
                        info2msg = info2msg.replace("fino al domani", "fino a domani");
                    } else if (info2msg.contains("fino al oggi")) {
                        info2msg = info2msg.replace("fino al oggi", "fino a oggi");
                    } else if (info2msg.contains("jusqu'au demain")) {
                        info2msg = info2msg.replace("jusqu'au demain", "jusqu'?? demain");
                    } else if (info2msg.contains("jusqu'au aujourd'hui")) {
                        info2msg = info2msg.replace("jusqu'au aujourd'hui", "jusqu'?? aujourd'hui");
                    }

                }

                // other info
                if (infoother.length() > 0) {
                    // For example, "until 14:30" and "note" join as "until 14:30 note".
                    info1msg = info2msg + " " + infoother;
                } else {
                    info1msg = info2msg;
                }
            } else {
                // other info
                if (infoother.length() > 0) {
                    info1msg = infoother;
                }
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.info.setText(Html.fromHtml(info1msg, Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.info.setText(Html.fromHtml(info1msg));
            }


            // A state such as "offline 60" shows "offline" in the state view and passes the whole
            // string to convertEpoch, which strips the prefix before formatting the time.
            if (user.getState().startsWith("offline ")) {
                String olstate = user.getState().split(" ")[0];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.state.setText(Html.fromHtml("" + olstate, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.state.setText(Html.fromHtml("" + olstate));
                }



                holder.last.setText(convertEpoch(user.getState(), false));

            } else {
                // A leading "z" is dropped before display, so "zonline" shows "online".
                if (user.getState().startsWith("z")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.state.setText(Html.fromHtml(user.getState().substring(1), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        holder.state.setText(Html.fromHtml(user.getState().substring(1)));
                    }

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.state.setText(Html.fromHtml(user.getState(), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        holder.state.setText(Html.fromHtml(user.getState()));
                    }

                }

                String lastSeen = user.getLogtime();
                // A logtime containing ":" is taken as already formatted and shown as is; anything
                // else is converted as epoch seconds.
                if (!lastSeen.contains(":")) {
                    lastSeen = convertEpoch(user.getLogtime(), false);
                }
                if (user.getState().contains("online")) {
                    lastSeen = lastSeen + " ... ";
                }
                holder.last.setText(lastSeen);
            }
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Turns an epoch-seconds string into display text: a time of day for today, yesterday or
     * tomorrow, and a locale short date otherwise. Any parse failure yields "".
     */
    private String convertEpoch(String epoch, boolean stoday) {
        String date = "";
        try {
            // "0" is never parsed and always gives "00:00".
            if (epoch.equals("0")) {
                date = "00:00";
            } else {
                String epochText = epoch;
                // States like "online 1500" are reduced to "1500"; a bare "online " splits into a
                // single part, so the text is left as is and the parse fails into the catch.
                if (epoch.startsWith("offline ") || epoch.startsWith("online ")) {
                    if (epoch.split(" ").length > 1) {
                        epochText = epoch.split(" ")[1];
                    }
                }

                //Convert to mills
                long epch = Long.parseLong(epochText);
                // The value is in seconds, so 60 becomes 60000 ms, placed in the default time
                // zone.
                DateTime starts = new DateTime(epch * 1000, DateTimeZone.getDefault());

                // Only the today case uses stoday: true prefixes the today string, false gives the
                // bare HH:mm.
                if (this.isToday(starts)) {
                    date = (stoday) ? Dashboard.instance.getString(R.string.stoday) : "";
                    date += starts.toString("HH:mm");
                } else if (this.isYesterday(starts)) {
                    date = Dashboard.instance.getString(R.string.syesterday) + starts.toString("HH:mm");
                } else if (this.isTomorrow(starts)) {
                    date = Dashboard.instance.getString(R.string.stomorrow) + starts.toString("HH:mm");
                } else {
                    // Dates outside the three-day window use the default locale's short date
                    // pattern, with no time.
                    DateTimeFormatter dtDate = DateTimeFormat.shortDate();
                    date = dtDate.print(starts);
                }
            }
        } catch (Exception e) {
            // unparsable epoch: fall back to an empty string
        }
        return (date != null) ? date : "";
    }

    /**
     * Compares calendar days in the default zone, so any time within today's date matches.
     */
    public boolean isToday(DateTime dt) {
        LocalDate start = LocalDate.now();
        LocalDate end = new LocalDate(dt);
        return (start.compareTo(end) == 0);
    }

    /**
     * Shifting dt back one day and matching today means dt falls tomorrow. For example, dt on day
     * 11 with today on day 10 gives 11 - 1 = 10.
     */
    public boolean isTomorrow(DateTime dt) {
        LocalDate end = new LocalDate(dt);
        LocalDate start = LocalDate.now();
        end = end.minusDays(1);
        return (start.compareTo(end) == 0);
    }

    /**
     * Shifting dt forward one day and matching today means dt was yesterday.
     */
    public boolean isYesterday(DateTime dt) {
        LocalDate end = new LocalDate(dt);
        LocalDate start = LocalDate.now();
        end = end.plusDays(1);
        return (start.compareTo(end) == 0);
    }

    /**
     * Compares in whole seconds against the current time. A non-numeric epoch throws
     * NumberFormatException, which is not caught here.
     */
    public boolean isInThePast(String epoch) {
        long epch = Long.parseLong(epoch);
        long now = Instant.now().getMillis() / 1000;
        return (epch < now);
    }
}
