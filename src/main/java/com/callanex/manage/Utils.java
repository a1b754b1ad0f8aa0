package com.callanex.manage;

import java.util.Locale;

public class Utils {

    /**
     * The one setting that points the API and image servers elsewhere: the system property
     * "callanex.server", a base URL such as http://127.0.0.1:8089/. Unset, the code's own hosts stay.
     */
    public static String getServerSetting() {
        return System.getProperty("callanex.server");
    }

    public static String getCountry() {
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() ? "US" : country;
    }

    public static String getBaseAPI(String country) {
        String server = getServerSetting();
        return server != null ? server : "https://portal.example/";
    }
}
