// Stand-in for ExoMedia's OnBufferUpdateListener (the served 5.x has another API).
package com.devbrackets.android.exomedia.listener;

public interface OnBufferUpdateListener {
    void onBufferingUpdate(int percent);
}
