// Stand-in for ExoMedia's OnErrorListener (the served 5.x has another API).
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
