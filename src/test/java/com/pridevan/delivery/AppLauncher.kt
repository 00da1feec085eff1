package com.pridevan.delivery

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.smartpay.delivery.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as a phone would, against the orders stand-in, and saves a PNG of each screen it
 * passes under target/screens. Run by the README's start command only, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        println("orders stand-in: " + OrdersStandIn.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        save(activity, "1-splash")

        // The splash moves on at its 3 second mark, so this much looper time reaches the
        // permission screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        save(activity, "2-location-permission")

        activity.findViewById<View>(R.id.btn_grant_location_permission)!!.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // The shadow application must hold the grant before the result arrives, so the activity's
        // own permission checks find it granted.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleMain()

        val webView = activity.findViewById<WebView>(R.id.web_view)
        // Robolectric's web view loads nothing by itself. This makes its later loads run the
        // client's started and finished callbacks, and FragmentWebViewClient shows the page in
        // onPageFinished.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        // The URL is loaded only after the fragment's server check answers, so the looper runs
        // until it appears.
        waitUntil { shadowOf(webView).lastLoadedUrl != null }
        assertEquals(OrdersStandIn.url, shadowOf(webView).lastLoadedUrl)
        save(activity, "3-web-view")
    }

    private fun save(activity: MainActivity, name: String) {
        idleMain()
        val view = activity.window.decorView
        // The size comes from the layout that idleMain lets happen; createBitmap throws on a width
        // or height of zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: " + file.absolutePath)
    }
}
