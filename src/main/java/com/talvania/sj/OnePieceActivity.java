/*
 * Shrinks its own window to 1x1 px at the top left corner and registers itself with
 * KeepAliveManager, so the manager can finish it on unlock; onDestroy takes that registration
 * back.
 */
package com.talvania.sj;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * The one-pixel keep-alive activity: a 1x1 px window at the top left corner.
 */
public class OnePieceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        KeepAliveManager.getInstance().onePiece = new WeakReference<>(this);
    }

    @Override
    protected void onDestroy() {
        KeepAliveManager manager = KeepAliveManager.getInstance();
        // Cleared only while it still points at this instance, so a newer OnePieceActivity that
        // has registered itself is not dropped when an older one is destroyed.
        if (manager.onePiece != null && manager.onePiece.get() == this) {
            manager.onePiece = null;
        }
        super.onDestroy();
    }
}
