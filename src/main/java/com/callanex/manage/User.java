/*
 * Holds one user row as Gson reads it from JSON under the SerializedName keys, plus a Bitmap set
 * in code. Most getters prepend an empty string, so a null field comes back as the text "null"
 * rather than as null.
 */
package com.callanex.manage;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

class User {

    @SerializedName("username")
    private String username;
    @SerializedName("num")
    private String number;
    @SerializedName("printname")
    private String printname;
    @SerializedName("state")
    private String state;
    @SerializedName("infomsg")
    private String infomsg;
    @SerializedName("until")
    private String until;
    @SerializedName("time")
    private String time;
    @SerializedName("engine")
    private String engine;
    /**
     * This field has no SerializedName, so Gson uses the field name; the full constructor sets it
     * to empty.
     */
    private String infoend;
    @SerializedName("host")
    private String host;
    private Bitmap bitmap;

    public User(String username, String number, String printname, String state, String time, String infomsg, String until, String engine, String host, Bitmap bitmap){
        this.username = username;
        this.number = number;
        this.printname = printname;
        this.state = state;
        this.infomsg = infomsg;
        this.until = until;
        this.time = time;
        this.engine = engine;
        this.infoend = "";
        this.host = host;
        this.bitmap = bitmap;
    }

    /**
     * Sets only infoend and leaves every other field null, so the other string getters return
     * "null" and getUntil returns "0".
     */
    public User(String infoend) {
        this.infoend = infoend;
    }

    public String getLogtime() {
        return ""+time;
    }
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Trimmed, and null becomes an empty string, unlike the other getters.
     */
    public String getUserNumber() {
        return number != null ? number.trim() : "";
    }

    public String getUsername() {
        return  username;
    }

    public String getPrintname() {
        return ""+printname;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getInfomsg() {
        return ""+infomsg;
    }

    public String getUntil(){
        // A missing or empty value reads as "0".
        if (until == null || until.isEmpty()) return "0";
        return until;
    }
    public String getState(){
        return ""+state;
    }

    public void setState(String state){
        this.state = state;
    }

    public String getEngine() {
        return ""+engine;
    }

    public void setInfoend(String infoend) {
        this.infoend = infoend;
    }

    public String getInfoend() {
        return ""+infoend;
    }

    public String getHost() {
        return ""+host;
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    public Bitmap getBitmap() {
        return bitmap;
    }

}
