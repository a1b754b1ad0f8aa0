/*
 * Shows toasts through one shared static Toast. The shorter overloads fill in a short duration and
 * centred gravity. The full overload changes the text of the existing toast, or makes a new one
 * when that fails.
 */
package com.callanex.manage;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.Gravity;
import android.widget.Toast;

public class MyToast {

    static Toast toast;
    public static void showToast(String toastText, Context context) {
        showToast(new SpannedString("" + toastText), context, Toast.LENGTH_SHORT);
    }

    public static void showToast(Spanned toastText, Context context, int duration) {
        showToast(toastText, context, duration, Gravity.CENTER);
    }
    public static void showToast(Spanned toastText, Context context, int duration, int gravity) {

        try {
            // reuse the existing toast; throws when there is none yet
            toast.getView().isShown();
            toast.setText(toastText);
        } catch (Exception e) {
            // The duration argument only applies here, so a reused toast keeps the duration it was
            // first made with.
            toast = Toast.makeText(context, toastText, duration);
        }


                toast.setGravity(gravity, 0, 0);
                toast.show();

    }

}
