/*
 * Shows an alert window when an order update arrives, and keeps its title, message and running
 * order count current. onCreate marks the alert open in the default shared preferences, starts the
 * looping alarm, binds the views, registers a local broadcast receiver and shows the order from
 * the launch intent. Later orders arrive through that receiver and pass through forwardLatestOrder
 * into showLatestOrder. Both buttons use OrderButtonListener, which stops the sound, finishes the
 * activity and resets orderCount. onDestroy undoes the setup: it clears the open flag, unregisters
 * the receiver and releases the player.
 */
package com.pridevan.delivery;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.smartpay.delivery.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Alert window for incoming order updates. It rings until one of its buttons is pressed or it
 * closes, and it counts the new orders shown since the last button press.
 */
public final class NewOrderActivityDialog extends AppCompatActivity {
    /**
     * Null when the alarm sound could not be loaded; every use of it checks for that first.
     */
    public MediaPlayer mediaPlayer;
    public TextView titleView;
    public TextView messageView;
    public Button takeActionButton;
    public Button dismissButton;
    /**
     * Orders counted since the last button press: showLatestOrder adds one per new order and
     * removes one per cancellation without going below 0, and OrderButtonListener sets it back to
     * 0.
     */
    public int orderCount;
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so updates
     * reach the alert only while it exists.
     */
    public BroadcastReceiver orderCountBroadcastReceiver;
    /**
     * Holds the app's default preferences; the new_order_activity_open flag in them is true from
     * onCreate until onDestroy.
     */
    public SharedPreferences preferences;


    /**
     * Static bridge the broadcast receiver built in onCreate uses to hand each received payload to
     * showLatestOrder.
     */
    public static final void forwardLatestOrder(NewOrderActivityDialog dialog, String latestOrder) {
        dialog.showLatestOrder(latestOrder);
    }


    /**
     * Expects a JSON string whose data object has a state and an order_id, and optionally a
     * channel_id. A state of cancelled selects the cancellation title and message; any other state
     * counts as a new order.
     */
    public final void showLatestOrder(String latestOrder) {
        try {
            JSONObject orderJsonObject = (new JSONObject(latestOrder)).getJSONObject("data");
            TextView titleView = this.titleView;
            // XOR with true negates the comparison, so the new-order title is chosen unless the
            // state equals cancelled; a state of accepted, for example, still shows
            // new_order_received.
            String text = this.getString(Intrinsics.areEqual(orderJsonObject.getString("state"), "cancelled") ^ true ? R.string.new_order_received : R.string.order_cancelled);
            Intrinsics.checkNotNullExpressionValue(text, "if (latestOrder.getStrin…_cancelled)\n            }");
            String formatted = String.format(text);
            Intrinsics.checkNotNullExpressionValue(formatted, "java.lang.String.format(format, *args)");
            titleView.setText(formatted);
            TextView messageView = this.messageView;
            if (Intrinsics.areEqual(orderJsonObject.getString("state"), "cancelled") ^ true) {
                // Pre-increment shows the updated count: with orderCount at 0, the first new order
                // stores and displays 1, and the next one 2.
                text = this.getString(R.string.new_order_received_message, ++this.orderCount);
                Intrinsics.checkNotNullExpressionValue(text, "if (latestOrder.getStrin…rder_id\")))\n            }");
                formatted = String.format(text);
                Intrinsics.checkNotNullExpressionValue(formatted, "java.lang.String.format(format, *args)");
                messageView.setText(formatted);
            } else {
                // A cancellation lowers the count but stops at 0: from 2 it becomes 1, and from 0
                // it stays 0.
                int count = this.orderCount;
                if(count > 0) {
                    this.orderCount = --count;
                }

                // Uses channel_id when present and order_id otherwise. The fallback getString is
                // evaluated first either way, so a payload without order_id throws JSONException
                // even when channel_id is set.
                text = this.getString(R.string.order_cancelled_message, orderJsonObject.optString("channel_id", orderJsonObject.getString("order_id")));
                Intrinsics.checkNotNullExpressionValue(text, "if (latestOrder.getStrin…rder_id\")))\n            }");
                formatted = String.format(text);
                Intrinsics.checkNotNullExpressionValue(formatted, "java.lang.String.format(format, *args)");
                messageView.setText(formatted);
            }
        } catch (Throwable thrown) {
            // A JSONException, for example from a missing data, state or order_id key, propagates
            // unchanged to onCreate or the receiver. A failure at the message step leaves the new
            // title already set.
            throw rethrow(thrown);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read and the open flag is written before super.onCreate, so the flag is
        // true from the start of creation; apply writes it asynchronously.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intrinsics.checkNotNullExpressionValue(defaultPreferences, "PreferenceManager.getDef…ltSharedPreferences(this)");
        this.preferences = defaultPreferences;
        SharedPreferences storedPreferences = this.preferences;
        if (storedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
            throw null;
        } else {
            storedPreferences.edit().putBoolean("new_order_activity_open", true).apply();
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_new_order_dialog);
            View foundView = this.findViewById(R.id.new_order_title);
            Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.new_order_title)");
            this.titleView = (TextView)foundView;
            foundView = this.findViewById(R.id.new_order_message);
            Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.new_order_message)");
            this.messageView = (TextView)foundView;
            foundView = this.findViewById(R.id.new_order_take_action);
            Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.new_order_take_action)");
            this.takeActionButton = (Button)foundView;
            foundView = this.findViewById(R.id.new_order_dismiss);
            Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.new_order_dismiss)");
            this.dismissButton = (Button)foundView;
            // MediaPlayer.create returns null when the sound cannot be loaded, hence the null
            // checks below. Looping keeps it ringing until a button stops it or the alert closes.
            this.mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            MediaPlayer player = this.mediaPlayer;
            if (player != null) {
                player.setLooping(true);
            }

            player = this.mediaPlayer;
            if (player != null) {
                player.start();
            }

            this.getWindow().setBackgroundDrawableResource(R.color.transparent_2);
            // Both the platform and AppCompat action bars are hidden so only the layout shows.
            ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            androidx.appcompat.app.ActionBar supportActionBar = this.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.hide();
            }

            // Touches outside the window do not close it, so the alert stays until a button
            // finishes it or the activity is closed some other way.
            this.setFinishOnTouchOutside(false);
            // Each broadcast must carry a latestOrder string extra; a null intent, missing extras
            // or a missing extra ends in a NullPointerException inside onReceive.
            this.orderCountBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    } else {
                        Bundle extras = intent.getExtras();
                        if (extras == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        } else {
                            String latestOrder = extras.getString("latestOrder");
                            if (latestOrder == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            } else {
                                Intrinsics.checkNotNullExpressionValue(latestOrder, "intent!!.extras!!.getString(\"latestOrder\")!!");
                                NewOrderActivityDialog.forwardLatestOrder(NewOrderActivityDialog.this, latestOrder);
                            }
                        }
                    }
                }
            };
            // Listens only on the in-process LocalBroadcastManager for this action string, so
            // senders must use the same string from the same process.
            LocalBroadcastManager.getInstance(this).registerReceiver(this.orderCountBroadcastReceiver, new IntentFilter("com.pridevan.delivery.NewOrderActivityDialog"));
            // The launch intent must carry the same latestOrder extra as the broadcasts; without
            // it creation fails with a NullPointerException.
            Intent launchIntent = this.getIntent();
            Intrinsics.checkNotNullExpressionValue(launchIntent, "intent");
            Bundle extras = launchIntent.getExtras();
            if (extras == null) {
                Intrinsics.throwNpe();
                throw null;
            } else {
                String latestOrder = extras.getString("latestOrder");
                if (latestOrder == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else {
                    Intrinsics.checkNotNullExpressionValue(latestOrder, "intent.extras!!.getString(\"latestOrder\")!!");
                    // The launching order goes through the same path as the broadcast ones, so it
                    // is counted too: a fresh alert for a new order shows 1.
                    this.showLatestOrder(latestOrder);
                    Button button = this.takeActionButton;
                    if (button != null) {
                        // Ids 0 and 1 select the take-action and dismiss behaviour in
                        // OrderButtonListener; both listeners hold this activity as their owner.
                        button.setOnClickListener(new OrderButtonListener(0, this));
                        button = this.dismissButton;
                        if (button != null) {
                            button.setOnClickListener(new OrderButtonListener(1, this));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("dismissButton");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("takeActionButton");
                        throw null;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the open flag, stops listening and frees the player, in that order; release also
        // applies when a button has already stopped the player.
        super.onDestroy();
        SharedPreferences storedPreferences = this.preferences;
        if (storedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("preferences");
            throw null;
        } else {
            storedPreferences.edit().putBoolean("new_order_activity_open", false).apply();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.orderCountBroadcastReceiver);
            // However the alert closes, the looping sound ends with it.
            MediaPlayer player = this.mediaPlayer;
            if (player != null) {
                player.release();
            }
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
