package com.callanex.manage;

import com.google.gson.annotations.SerializedName;

public class ApiResponse
{
    // API response
    @SerializedName("result")  private String result = "";
    // optional popup
    @SerializedName("popup")   private String popup = "";
    @SerializedName("message") private String message = "-";


    /**
     * Concatenation turns a null field into the text "null" instead of returning null.
     */
    public String getResult()    { return "" + result; }

    /**
     * An empty popup string means there is no popup to show.
     */
    public boolean hasPopup()    { return popup.length() > 0; }
    public String getPopup()     { return "" + popup; }

    public String getMessage()   { return "" + message; }
}
