/*
 * Holds the current selection of user, number, print name, engine, date and state, with the date
 * kept as a yyyy-MM-dd string. The constructor and set both check that the date parses and prints
 * through Joda-Time; if it does not, they replace it with today's date formatted with English
 * digits. isDifferent and isSet let callers tell whether new values change the selection and
 * whether every field is filled.
 */
package com.callanex.manage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import timber.log.Timber;

public class Selection {

    static final String TAG = "Selection";
    public String user;
    public String number;
    public String tgprintname;
    public String engine;
    public String date;
    public String state;

    public Selection() {
        Timber.d("************************************************************************ " + TAG + "() new Instance");
        user = "...";
        number = "";
        tgprintname="";
        // Defaults are user "...", empty number and print name, engine "0", today's date and state
        // "undef". With these, isSet is false until number and print name are filled.
        engine = "0";
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        state="undef";
        // some phones have arabic as default and the dates not print correctly !!!
        try {
            org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.shortDate();
            formatter.print(LocalDate.parse(date));
        } catch (IllegalArgumentException e) {
            // Locale.ENGLISH gives ASCII digits, which LocalDate.parse accepts.
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
            Timber.w("******************************************************************* " + TAG + "(): Arabic Date RESET <" + date + "> " + e);
        }
    }

    public void set(String username, String num, String pname, String engine, String state, String thedate) {
        Timber.d("****************************************************************************** " + TAG + "() Set: " + username + ", " + num + ", (" + engine + "), " + thedate);
        // The placeholder "(select user)" is stored as empty, so isSet stays false until a real
        // user is chosen.
        this.user = (username.equals("(select user)") ? "" : username);
        this.tgprintname = pname;
        this.engine = engine;
        this.number = num;
        this.state=state;
        // some phones have arabic as default and the dates not print correctly !!!
        try {
            org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.shortDate();
            // An unparsable date, for example "", is replaced with today's date instead of being
            // rejected.
            formatter.print(LocalDate.parse(thedate));
        } catch (IllegalArgumentException e) {
            thedate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
            Timber.w("******************************************************************* " + TAG + "(): Arabic Date RESET <" + thedate + "> " + e);
        }
        this.date=thedate;
    }

    public boolean isDifferent(String num, String user, String engine, String thedate) {
        // Only number, date and engine are compared; the user argument is ignored, so a change of
        // user alone returns false.
        return !number.equals(num) || !date.equals(thedate) || !this.engine.equals(engine);
    }
    public boolean isSet() {// true when all fields are filled
        // Nulls are checked first so the equals calls below cannot throw, and state is not part of
        // the check.
        boolean k= ((number == null) || (date == null) || (user == null) || (tgprintname == null) || (engine == null) );
        return !k && !(user.equals("")  || date.equals("") || number.equals("") || tgprintname.equals("") || engine.equals("") );

    }
}
