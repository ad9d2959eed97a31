/*
 * Shows a dialog with a title and an HTML string rendered in a WebView, and only its two buttons
 * close it. newInstance stores both strings in the arguments bundle, and onCreate copies them into
 * fields. Once the layout exists, onViewCreated binds the views, fills them from those fields and
 * wires both buttons to dismiss.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.pelnevex.atmsexpressscanner.R

class WebViewDialogFragment : DialogFragment() {

    private var tvWebViewTitle: TextView? = null
    private var wvContent: WebView? = null
    private var btnClose: ImageView? = null
    private var btnOk: TextView? = null

    private var webViewTitle: String = ""
    private var htmlString: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and taps outside the dialog do not close it, so it closes only through the
        // close and OK buttons.
        isCancelable = false

        // If the arguments are missing, as when the fragment is built without newInstance, the
        // title and the page both fall back to empty.
        webViewTitle = arguments?.getString("webViewTitle") ?: ""
        htmlString = arguments?.getString("htmlString") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_webview, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpViews()
        setUpListeners()
    }

    /**
     * Relies on the fragment's view, which is set only after onCreateView returns, so this must
     * run from onViewCreated or later; called earlier, every lookup would be null.
     */
    private fun setUpViews() {
        tvWebViewTitle = view?.findViewById(R.id.tv_webview_title)
        wvContent = view?.findViewById(R.id.wv_content)
        btnClose = view?.findViewById(R.id.btn_webview_close)
        btnOk = view?.findViewById(R.id.btn_webview_ok)

        tvWebViewTitle?.text = webViewTitle
        // The HTML is read as UTF-8 text, so non-ASCII text shows correctly, and '#' or '%' are
        // taken as they are rather than as URL syntax.
        wvContent?.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null)
    }

    private fun setUpListeners() {
        btnClose?.setOnClickListener { dismiss() }
        btnOk?.setOnClickListener { dismiss() }
    }

    companion object {
        /**
         * Title and HTML go into the arguments bundle, which a recreated dialog gets back.
         */
        fun newInstance(webViewTitle: String, htmlString: String): WebViewDialogFragment {
            val args = Bundle()
            val fragment = WebViewDialogFragment()

            args.putString("webViewTitle", webViewTitle)
            args.putString("htmlString", htmlString)
            fragment.arguments = args

            return fragment
        }
    }
}
