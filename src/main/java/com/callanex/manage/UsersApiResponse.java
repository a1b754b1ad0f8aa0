package com.callanex.manage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription list. permissions and enarew stay -1 when the server does not send them.
 */
public class UsersApiResponse extends ApiResponse {
    @SerializedName("users")         private List<User> users = new ArrayList<>();
    // "-none-", "-challenge-" or the customer
    @SerializedName("customer")      private String customer = "-none-";
    @SerializedName("subscriptions") private int subscriptions = 0;
    @SerializedName("credits")       private String credits = "0";
    @SerializedName("permissions")   private int permissions = -1;
    @SerializedName("enarew")        private int enaRew = -1;
    @SerializedName("action")        private String action = "";
    // the popup text is FAQ html to show as such
    @SerializedName("popupfaq")      private boolean popupFAQ = false;

    public List<User> getUsers()     { return users; }
    public String getCustomer()      { return "" + customer; }
    public int getSubscriptions()    { return subscriptions; }
    public String getCredits()       { return "" + credits; }
    public int getPermissions()      { return permissions; }
    public int getEnaRew()           { return enaRew; }
    public String getAction()        { return action == null ? "" : action; }
    public boolean hasPopupFAQ()     { return popupFAQ && hasPopup(); }
}
