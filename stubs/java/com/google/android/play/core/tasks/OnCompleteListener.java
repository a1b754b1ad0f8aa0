// Stand-in for Google Play Core 1.x (not served by any registry here): only the members this app calls.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
