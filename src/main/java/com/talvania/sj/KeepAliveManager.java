package com.talvania.sj;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Starts the one-pixel OnePieceActivity while the screen is off, so the process keeps a visible
 * activity, and finishes it on unlock.
 */
public class KeepAliveManager {
    private static final KeepAliveManager instance = new KeepAliveManager();

    /** Set by OnePieceActivity while it lives. */
    WeakReference<OnePieceActivity> onePiece;

    public static KeepAliveManager getInstance() {
        return instance;
    }

    public void startOnePieceActivity(Context context) {
        Intent intent = new Intent(context, OnePieceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void finishOnePieceActivity() {
        OnePieceActivity activity = onePiece == null ? null : onePiece.get();
        if (activity != null) {
            activity.finish();
        }
    }
}
