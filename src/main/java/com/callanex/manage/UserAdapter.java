/*
 * Binds the entries of an Activities list into RecyclerView rows from fragment_user_list_row. Each
 * row holds two alternatives: an item with number, times and duration, or a single text line.
 * onBindViewHolder shows one and hides the other, depending on the entry's listend text. Every
 * call reads activities.getActivities() afresh, so the item count and positions follow that list
 * as it is at the time.
 */
package com.callanex.manage;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class UserAdapter extends RecyclerView.Adapter<UserAdapter.MyViewHolder> {
    private Activities activities;

    /**
     * Looks up the row's views once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView lastline;
        public TextView times;
        public TextView duration;
        public TextView number;

        public LinearLayout luserline;
        public LinearLayout luserlastline;

        public MyViewHolder(View view) {
            super(view);
            luserlastline = view.findViewById(R.id.luserlastline);
            lastline = view.findViewById(R.id.tvuserlastline);
            luserline = view.findViewById(R.id.luserline);
            times = view.findViewById(R.id.times);
            duration = view.findViewById(R.id.duration);
            number = view.findViewById(R.id.ulNumber);
        }
    }

    public UserAdapter(Activities activities) {
        this.activities = activities;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_user_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Activity activity = activities.getActivities().get(position);
        // Recycled holders keep the visibility and colour left by the previous entry, so each
        // branch sets every view it touches.
        if (activity.getListend().length() > 0) {
            holder.luserline.setVisibility(View.GONE);
            holder.luserlastline.setVisibility(View.VISIBLE);
            holder.lastline.setVisibility(View.VISIBLE);
            holder.lastline.setText(activity.getListend());
        } else {
            holder.lastline.setVisibility(View.GONE);
            holder.luserlastline.setVisibility(View.GONE);
            holder.luserline.setVisibility(View.VISIBLE);

            // Shows the id followed by ")", so id 7 becomes "7)".
            holder.number.setText(""+activity.getId() + ")");
            holder.times.setText(activity.getTimes());
            holder.duration.setText(activity.getDuration());
            // The colour of the times view is the normal colour; it restores the duration text of
            // a recycled row that was red for an "online" entry.
            int textColor = holder.times.getCurrentTextColor();

            if (activity.getDuration().equals("online")) holder.duration.setTextColor(Color.RED);
            else holder.duration.setTextColor(textColor);
        }
    }

    @Override
    public int getItemCount() {
        return activities.getActivities().size();
    }
}
