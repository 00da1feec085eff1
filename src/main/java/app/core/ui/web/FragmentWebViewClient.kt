package app.core.ui.web

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.pridevan.delivery.fragment.WebViewFragment
import com.smartpay.delivery.R

/**
 * The web view's client: the page shows once it has loaded; when the main page fails to load,
 * the fragment's error state shows with its retry button.
 */
class FragmentWebViewClient(private val fragment: WebViewFragment) : WebViewClient() {

    // A failed page still finishes (with the browser's error page), which must not be shown.
    private var failed = false

    /**
     * Every new load clears the flag, so a retry after an error shows its page once that load
     * finishes.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        failed = false
    }

    // Called for the main page only, on every API level.
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        failed = true
        fragment.showErrorState()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (!failed) {
            view.visibility = View.VISIBLE
            // The spinner is found through the fragment's view, which is null once that view is
            // gone; then nothing is hidden.
            fragment.view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
        }
    }
}
