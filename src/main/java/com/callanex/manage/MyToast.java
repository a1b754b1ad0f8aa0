package com.callanex.manage;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A single Toast is kept, so repeated calls replace its text instead of queuing new toasts.
 */
public class MyToast {

    static Toast toast;
    public static void showToast(String toastText, Context avtivity) {
        showToast(new SpannedString("" + toastText), avtivity, Toast.LENGTH_SHORT);
    }

    public static void showToast(Spanned toastText, Context avtivity, int mytime) {
        showToast(toastText, avtivity, mytime, Gravity.CENTER);
    }
    public static void showToast(Spanned toastText, Context avtivity, int mytime, int centery) {

        try {
            // reuse the existing toast; throws when there is none yet
            toast.getView().isShown();
            toast.setText(toastText);
        } catch (Exception e) {
            toast = Toast.makeText(avtivity, toastText, mytime);
        }


                // Gravity is applied on every call, whether the toast was reused or newly made.
                toast.setGravity(centery, 0, 0);
                toast.show();

    }

}
