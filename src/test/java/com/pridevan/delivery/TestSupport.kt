package com.pridevan.delivery

import android.Manifest
import android.app.Activity
import android.media.RingtoneManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pridevan.delivery.fragment.WebViewFragment
import com.smartpay.delivery.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Starts the orders backend's stand-in (stubs/orders-server, its packages installed with npm) on
 * 127.0.0.1 once, and points the app's two address settings at it.
 */
object OrdersStandIn {
    /**
     * Lazy, so the node process starts once per test JVM, at the first read. The hook stops it
     * when the JVM exits.
     */
    val url: String by lazy {
        val (server, url) = start(0)
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        System.setProperty("orders.web.url", url)
        System.setProperty("orders.socket.url", url)
        url
    }

    /** Starts a stand-in on [port] (0 picks a free one); answers its process and address. */
    fun start(port: Int): Pair<Process, String> {
        val server = ProcessBuilder("node", "stubs/orders-server/server.js", "$port").redirectErrorStream(true).start()
        return server to Regex("http://\\S+").find(server.inputStream.bufferedReader().readLine())!!.value
    }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds; fails after 10 seconds. */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // The sleep gives other threads time to post their work; the idle then runs it.
        Thread.sleep(20)
        idleMain()
    }
}

/** MainActivity with the location permission granted, past the splash's 3 seconds. */
fun startPastSplash(): ActivityController<MainActivity> {
    OrdersStandIn.url
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Runs past the splash's 3-second delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    return controller
}

/** The screen that the navigation host shows. */
fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment)!!.childFragmentManager.fragments[0]

/**
 * Throws a ClassCastException when another screen shows.
 */
fun MainActivity.webViewFragment() = screen() as WebViewFragment

/** Whether a view in the activity's window shows [text]. */
fun Activity.shows(text: String): Boolean {
    // Only shown views count: a TextView hidden by itself or by a parent does not match.
    fun find(view: View): Boolean = (view is TextView && view.isShown && view.text.toString() == text) ||
        (view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) })
    return find(window.decorView)
}

/** Lets Robolectric's MediaPlayer play the default alarm sound. */
fun alarmSoundPlayable() = ShadowMediaPlayer.addMediaInfo(
    DataSource.toDataSource(RuntimeEnvironment.getApplication(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
    ShadowMediaPlayer.MediaInfo(1000, 0))
