package com.callanex.manage;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a registration (setFCM) or a review: the customer's account state.
 */
public class ApiRegisterResponse extends ApiResponse {
    @SerializedName("credits")     private String credits = "0";
    @SerializedName("email")       private String email = "";
    @SerializedName("permissions") private int permissions = 0;
    // "0" while the customer has not reviewed the app
    @SerializedName("values")      private String values = "0";
    @SerializedName("fcfr")        private String fcfr = "";
    @SerializedName("bver")        private String bver = "";
    @SerializedName("checkcert")   private boolean checkCert = true;
    @SerializedName("enarew")      private boolean enaRew = false;

    public String getCredits()   { return "" + credits; }
    public String getEmail()     { return "" + email; }
    public int getPermissions()  { return permissions; }
    public String getValues()    { return "" + values; }
    public String getFcfr()      { return "" + fcfr; }
    public String getBver()      { return "" + bver; }
    public boolean isCheckCert() { return checkCert; }
    public boolean getEnaRew()   { return enaRew; }
}
