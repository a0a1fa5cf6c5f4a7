// Stand-in for ExoMedia's OnCompletionListener (the served 5.x has another API).
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
