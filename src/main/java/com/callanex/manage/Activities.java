package com.callanex.manage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One number's online spans on one day, as UserAdapter shows them.
 */
public class Activities extends ApiResponse {
    @SerializedName("activities") private List<Activity> activities = new ArrayList<>();

    public List<Activity> getActivities() { return activities; }
}
