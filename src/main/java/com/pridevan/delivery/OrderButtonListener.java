/*
 * Click handler shared by the alert's two buttons: actionId picks the behaviour, and owner is the
 * NewOrderActivityDialog it acts on. Both paths stop the alarm, finish the alert and reset its
 * orderCount; id 0 first opens MainActivity.
 */
package com.pridevan.delivery;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

public final class OrderButtonListener implements View.OnClickListener {
    // 0 = take action, 1 = dismiss
    public final int actionId;
    /**
     * Typed as Object but cast to NewOrderActivityDialog on each click, so any other owner throws
     * ClassCastException.
     */
    public final Object owner;

    @Override
    public final void onClick(View it) {
        int action = this.actionId;
        NewOrderActivityDialog dialog;
        if(action != 0) {
            if(action != 1) {
                // Any id other than 0 or 1 throws a NullPointerException.
                throw null;
            } else {
                dialog = (NewOrderActivityDialog)this.owner;
                MediaPlayer player = dialog.mediaPlayer;
                if(player != null) {
                    player.stop();
                }

                dialog.finish();
                dialog.orderCount = 0;
            }
        } else {
            dialog = (NewOrderActivityDialog)this.owner;
            MediaPlayer player = dialog.mediaPlayer;
            if(player != null) {
                player.stop();
            }

            dialog.startActivity(new Intent(dialog, MainActivity.class));
            dialog.finish();
            dialog.orderCount = 0;
        }

    }

    public OrderButtonListener(int actionId, Object owner) {
        this.actionId = actionId;
        this.owner = owner;
    }
}
