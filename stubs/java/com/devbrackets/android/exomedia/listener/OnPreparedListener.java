// Stand-in for ExoMedia's OnPreparedListener (the served 5.x has another API).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
