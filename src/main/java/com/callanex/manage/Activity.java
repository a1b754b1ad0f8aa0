package com.callanex.manage;

import com.google.gson.annotations.SerializedName;

/**
 * One online span: times is "HH:MM:SS - HH:MM:SS" ("..." as end while still online), and duration
 * reads "online" then. A row with a listend text is the closing hint row instead.
 */
public class Activity {
    @SerializedName("id")       private int id;
    @SerializedName("times")    private String times = "";
    @SerializedName("duration") private String duration = "";
    private String listend = "";

    public Activity(String listend) {
        this.listend = listend;
    }

    public String getListend() { return listend == null ? "" : listend; }
    public int getId()         { return id; }
    public String getTimes()   { return "" + times; }
    public String getDuration(){ return "" + duration; }
}
