package com.pridevan.delivery

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pridevan.delivery.bridge.WebAppInterface
import com.smartpay.delivery.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest {

    @Test
    fun pageLoadsFromTheServerWithTheBridgeAndUserAgent() {
        val activity = startPastSplash().get()
        val webView = activity.webViewFragment().getWebView()
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        waitUntil { shadowOf(webView).lastLoadedUrl != null }
        idleMain()

        assertEquals(OrdersStandIn.url, shadowOf(webView).lastLoadedUrl)
        // The Referer sent is the page's own address.
        assertEquals(OrdersStandIn.url, shadowOf(webView).lastAdditionalHttpHeaders["Referer"])
        assertTrue(shadowOf(webView).getJavascriptInterface(activity.getString(R.string.bridge)) is WebAppInterface)
        // The user agent starts with app name, version, package and build number.
        assertTrue(webView.settings.userAgentString.startsWith("Delivery/1.1(com.smartpay.delivery;build:5;"))
        // FragmentWebViewClient shows the page once it has finished.
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress)!!.visibility)
    }

    @Test
    fun withoutNetworkTheErrorShowsAndRetryLoadsAgain() {
        val activity = startPastSplash().get()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network the fragment shows the turn-on-internet message and the retry
        // button.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.webViewFragment().loadWebView()
        assertTrue(activity.shows(activity.getString(R.string.turn_on_internet)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_retry)!!.visibility)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        val webView = activity.webViewFragment().getWebView()
        // This makes the retry's load run the client callbacks that reveal the page.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        activity.findViewById<View>(R.id.btn_retry)!!.performClick()
        // The progress bar shows at once on retry, before the page finishes.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress)!!.visibility)
        waitUntil { webView.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_retry)!!.visibility)
    }

    @Test
    fun serverNotAnsweringShowsTheTrafficError() {
        OrdersStandIn.url
        System.setProperty("orders.web.url", "http://127.0.0.1:1")
        try {
            val activity = startPastSplash().get()
            waitUntil { activity.shows(activity.getString(R.string.traffic)) }
            // When the server check fails, no URL is loaded.
            assertEquals(null, shadowOf(activity.webViewFragment().getWebView()).lastLoadedUrl)
        } finally {
            System.setProperty("orders.web.url", OrdersStandIn.url)
        }
    }

    @Test
    fun leavingWhileTheServerCheckWaitsEndsTheCheckQuietly() {
        OrdersStandIn.url
        // The fragment's check can connect to this socket, but it never gets an answer, so the
        // check keeps waiting.
        val silent = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        System.setProperty("orders.web.url", "http://127.0.0.1:${silent.localPort}")
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        var crash: Throwable? = null
        // Collects anything thrown uncaught on another thread, such as the check failing after its
        // fragment is gone.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            val controller = startPastSplash()
            // The short timeout lets accept give up within each turn of the wait loop; runCatching
            // turns the timeout into null.
            silent.soTimeout = 20
            var check: Socket? = null
            waitUntil { check = runCatching { silent.accept() }.getOrNull(); check != null }
            // The activity is destroyed while the check still waits.
            controller.pause().stop().destroy()
            // The link drops; a retry finds no server either.
            silent.close()
            check!!.close()
            // About a second of looper runs gives the dropped check and any retry time to fail.
            repeat(50) { Thread.sleep(20); idleMain() }
            assertNull(crash)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            silent.close()
            System.setProperty("orders.web.url", OrdersStandIn.url)
        }
    }

    @Test
    fun mainPageErrorShowsTheErrorStateNotThePage() {
        val activity = startPastSplash().get()
        val webView = activity.webViewFragment().getWebView()
        val client = shadowOf(webView).webViewClient
        // The client is called in the order WebView uses for a failed main page: started, then
        // error, then finished.
        client.onPageStarted(webView, OrdersStandIn.url, null)
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", OrdersStandIn.url)
        client.onPageFinished(webView, OrdersStandIn.url)
        // Because of the error, finish leaves the page hidden and the retry button shown.
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_retry)!!.visibility)
    }

    @Test
    fun newOrdersReachThePageAlsoAfterTheActivityWasStopped() {
        val controller = startPastSplash()
        val activity = controller.get()
        val order = """{"data":{"state":"new","order_id":"A1"}}"""
        fun broadcast() = LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(Intent("com.pridevan.delivery.NewOrderActivityDialog").putExtra("latestOrder", order))
        val webView = activity.webViewFragment().getWebView()

        broadcast()
        idleMain()
        // The page is called with 0 and then the order text as it was broadcast.
        assertEquals("window.newOrder && newOrder(0, $order)", shadowOf(webView).lastEvaluatedJavascript)

        controller.pause().stop().restart().resume()
        // An empty script resets the last evaluated script, so the assert after the restart sees
        // only the new call.
        webView.evaluateJavascript("", null)
        broadcast()
        idleMain()
        assertEquals("window.newOrder && newOrder(0, $order)", shadowOf(webView).lastEvaluatedJavascript)
    }
}
