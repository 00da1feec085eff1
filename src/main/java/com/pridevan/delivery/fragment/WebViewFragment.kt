/*
 * Hosts a WebView that loads the page at baseUrl only after two checks pass: a network must be
 * active and the server must answer with HTTP 200. If either check fails, the page is replaced by
 * an error message and a retry button. onAttach stores the host MainActivity, onCreateView
 * configures the WebView and starts the first load, and onStart and onStop register and unregister
 * two receivers as a pair. One receiver reloads when the network returns after being lost; the
 * other passes local broadcasts into the page by calling its newOrder function. The lateinit
 * fields are set in onAttach and onCreateView, so the public helpers work only after those have
 * run.
 */
package com.pridevan.delivery.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.core.ui.web.FragmentWebViewClient

import com.google.android.material.button.MaterialButton
import com.pridevan.delivery.MainActivity
import com.pridevan.delivery.bridge.WebAppInterface
import com.smartpay.delivery.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.net.HttpURLConnection
import java.net.URL

class WebViewFragment : Fragment() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var retryButton: MaterialButton
    private lateinit var errorText: TextView
    /**
     * Starts true, so a connected broadcast arriving while the first load is under way does not
     * start a second load; only a change from disconnected to connected reloads.
     */
    private var isConnected = true
    private lateinit var orderCountBroadcastReceiver: BroadcastReceiver
    private lateinit var activity: MainActivity
    /**
     * Read from a JVM system property, falling back to the given default when the property is
     * unset.
     */
    private val baseUrl = System.getProperty("orders.web.url", "https://orders.example")
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built once in onCreate so that onStart and onStop register and unregister the same
        // instance.
        orderCountBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                requireMainActivity().runOnUiThread {
                    // The latestOrder extra is spliced into the script text as is, so with no
                    // extras the call reads newOrder(0, null); the window.newOrder guard skips the
                    // call when the page defines no such function.
                    getWebView().evaluateJavascript(
                        "window.newOrder && newOrder(0, ${intent?.extras?.getString("latestOrder")})",
                        null
                    )
                }
            }
        }
    }

    fun getWebView(): WebView {
        return webView
    }

    fun requireMainActivity(): MainActivity {
        return activity
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onStart, so both receivers are active only while the fragment is started.
        activity.unregisterReceiver(connectivityReceiver)
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(orderCountBroadcastReceiver)
    }

    override fun onStart() {
        super.onStart()

        val connectivityFilter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once; with isConnected still true and the network up, that delivery causes no reload.
        activity.registerReceiver(connectivityReceiver, connectivityFilter)
        LocalBroadcastManager.getInstance(activity).registerReceiver(
            orderCountBroadcastReceiver,
            IntentFilter("com.pridevan.delivery.NewOrderActivityDialog")
        )
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the fragment is attached to any other activity.
        activity = context as MainActivity
    }

    @SuppressLint("HardwareIds")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_web_view, container, false)

        webView = view.findViewById(R.id.web_view)
        progressBar = view.findViewById(R.id.progress)
        retryButton = view.findViewById(R.id.btn_retry)
        errorText = view.findViewById(R.id.tv_error)

        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.allowContentAccess = true

        webView.settings.saveFormData = false
        webView.settings.savePassword = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }

        activity.window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        webView.settings.mediaPlaybackRequiresUserGesture = false

        CookieManager.getInstance()

        WebView.setWebContentsDebuggingEnabled(false)
        webView.settings.domStorageEnabled = true
        // The page reaches WebAppInterface under the name held in R.string.bridge, and the
        // interface gets this fragment.
        webView.addJavascriptInterface(
            WebAppInterface(this),
            getString(R.string.bridge)
        )

        val appName = getString(R.string.app_name)
        val appContext = activity.applicationContext
        val userAgent = "$appName/1.1(${
            appContext.packageName
        };build:5;${
            System.getProperty("http.agent")
        };uuid:${(Settings.Secure.getString(
            activity.contentResolver,
            Settings.Secure.ANDROID_ID
        ))};buildType:release;webview:${webView.settings.userAgentString})"


        webView.settings.userAgentString = userAgent

        webView.webViewClient = FragmentWebViewClient(this)

        // The first load runs here, before onStart registers the connectivity receiver.
        loadWebView()

        retryButton.setOnClickListener {
            // Shows the spinner first, because loadWebView never switches to the loading state
            // itself.
            showLoadingState()
            loadWebView()
        }

        return view
    }

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val cm = requireMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo

            val isNowConnected = activeNetwork != null && activeNetwork.state == NetworkInfo.State.CONNECTED

            if (isNowConnected) {
                if (!isConnected) {
                    isConnected = true
                    showLoadingState()
                    loadWebView()
                }
            } else {
                // Runs on every disconnected broadcast, even when the error is already shown, and
                // uses a literal message rather than the R.string.turn_on_internet text that
                // loadWebView uses.
                isConnected = false
                errorText.text = "Please turn on internet connection"
                showErrorState()
            }
        }
    }

    fun loadWebView() {
        val headers = hashMapOf("Referer" to baseUrl)

        // If the service lookup throws, the device is treated as offline and the turn-on-internet
        // error is shown.
        val connected = try {
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            activeNetwork != null && activeNetwork.state == NetworkInfo.State.CONNECTED
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

        if (connected) {
            // Scoped to the view, so a check still waiting when the screen goes is cancelled.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                withContext(Dispatchers.Main) {
                    // Check that the server answers before loading the page
                    val hasServerResponse = withContext(Dispatchers.IO) {
                        try {
                            val url = URL(baseUrl)
                            val connection = url.openConnection() as HttpURLConnection
                            // Only the connect phase is limited, to 3000 ms; any status other than
                            // 200, such as 503, or any exception leads to the R.string.traffic
                            // error.
                            connection.connectTimeout = 3000
                            connection.connect()
                            (connection.responseCode == HttpURLConnection.HTTP_OK).also { connection.disconnect() }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            false
                        }
                    }

                    if (hasServerResponse) {
                        // Sends the Referer header built above along with the request.
                        webView.loadUrl(baseUrl, headers)
                    } else {
                        errorText.text = getString(R.string.traffic)
                        showErrorState()
                    }
                }
            }
        } else {
            errorText.text = getString(R.string.turn_on_internet)
            showErrorState()
        }
    }

    fun showErrorState() {
        progressBar.visibility = View.GONE
        retryButton.visibility = View.VISIBLE
        errorText.visibility = View.VISIBLE
        webView.visibility = View.GONE
        isLoading = false
    }

    /**
     * Like showErrorState, this hides the WebView and sets isLoading to false; none of this
     * class's methods makes the WebView visible again.
     */
    fun showLoadingState() {
        progressBar.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        errorText.visibility = View.GONE
        webView.visibility = View.GONE
        isLoading = false
    }

    /**
     * Posts to the UI thread because WebView methods must run there, so callers on any thread can
     * use this.
     */
    fun evaluateScript(script: String) {
        activity.runOnUiThread {
            getWebView().evaluateJavascript(script, null)
        }
    }

}
