package com.pelnevex.atmsexpressscanner.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Adapters.TerminalListAdapter
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Models.Terminal
import com.pelnevex.atmsexpressscanner.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class TerminalSelectDialogFragment : DialogFragment() {

    /**
     * The hosting activity must implement this. The close and save handlers cast activity to it
     * without a check, so any other host throws ClassCastException on click.
     */
    interface TerminalSelectDialogListener {
        fun onTerminalSelectCancelled()
        fun onTerminalSelected(terminal: Terminal?)
    }

    companion object {

        // Create a new instance of TerminalSelectDialogFragment with API settings and stored terminal number
        fun newInstance(apiUrl: String, accessToken: String, storedTerminalNumber: Int): TerminalSelectDialogFragment {

            // Create args bundle, which a recreated dialog gets back
            val args = Bundle()
            args.putString("apiUrl", apiUrl)
            args.putString("accessToken", accessToken)
            args.putInt("storedTerminalNumber", storedTerminalNumber)

            // Create fragment with args
            val fragment = TerminalSelectDialogFragment()
            fragment.arguments = args

            return fragment
        }
    }

    private var apiUrl: String = ""
    private var accessToken: String = ""
    private var storedTerminalNumber: Int = 0
    private var terminals: MutableList<Terminal> = mutableListOf()

    // Views
    private var rvTerminals: RecyclerView? = null
    private var btnClose: ImageView? = null
    private var btnSave: TextView? = null
    private var tvNoTerminals: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the close button can end the dialog without saving, and it always reports
        // onTerminalSelectCancelled before dismissing.
        isCancelable = false

        apiUrl = arguments?.getString("apiUrl") ?: ""
        accessToken = arguments?.getString("accessToken") ?: ""
        storedTerminalNumber = arguments?.getInt("storedTerminalNumber") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_terminal_select, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up views
        setUpViews()

        // Set up listeners
        setUpListeners()

        // Get terminals
        getTerminals()
    }

    // Set up views
    private fun setUpViews() {

        // Set up views
        rvTerminals = view?.findViewById(R.id.rv_terminals)
        btnClose = view?.findViewById(R.id.btn_terminal_close)
        btnSave = view?.findViewById(R.id.btn_terminal_save)
        tvNoTerminals = view?.findViewById(R.id.tv_no_terminals)

        // Set up recycler view
        rvTerminals?.layoutManager = LinearLayoutManager(activity)
        val terminalAdapter = TerminalListAdapter(terminals)
        // Once the adapter is attached, save stays hidden until at least one terminal has loaded,
        // so it cannot be pressed on an empty list.
        rvTerminals?.adapter = terminalAdapter

        // Hide save button initially
        btnSave?.visibility = View.GONE
    }

    // Set up listeners
    private fun setUpListeners() {

        // Set listeners
        btnClose?.setOnClickListener {
            (activity as TerminalSelectDialogListener).onTerminalSelectCancelled()
            dismiss()
        }
        btnSave?.setOnClickListener {
            // The selected row is read from the adapter at click time and passed on as is; the
            // listener accepts a nullable Terminal.
            val adapter = rvTerminals?.adapter as TerminalListAdapter
            (activity as TerminalSelectDialogListener).onTerminalSelected(adapter.get(adapter.getSelectedPosition()))
            dismiss()
        }
    }

    // Get Terminals
    private fun getTerminals() {

        // Show progress dialog
        (activity as? BaseActivity)?.showProgress()

        // Get terminals
        ScannerApi.getTerminalsAsync(apiUrl, accessToken, object : Callback {

            // Request failed
            override fun onFailure(call: Call, e: IOException) {
                // Log lines here are tagged with the listener interface's simple name, not the
                // fragment's.
                Log.e(TerminalSelectDialogListener::class.java.simpleName, "Terminals request failed")
                activity?.runOnUiThread {

                    // Dismiss progress dialog
                    (activity as? BaseActivity)?.hideProgress()

                    Toast.makeText(activity, R.string.message_terminals_failed, Toast.LENGTH_LONG).show()
                }
            }

            // Request completed
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    Log.e(TerminalSelectDialogListener::class.java.simpleName, "Terminals request error ${response.code}: ${response.message}")
                    activity?.runOnUiThread {

                        // Dismiss progress dialog
                        (activity as? BaseActivity)?.hideProgress()

                        Toast.makeText(activity, R.string.message_terminals_failed, Toast.LENGTH_LONG).show()
                    }
                } else {
                    try {

                        // Convert JSON response to Terminal list
                        val terminalsJson = response.body?.string()
                        val gson = GsonBuilder().create()
                        // Results are appended, on the UI thread, to the list the adapter was built
                        // with. A missing body makes fromJson return null and the next call throw,
                        // which ends in the catch below with the failure toast.
                        val loaded = gson.fromJson(terminalsJson, Array<Terminal>::class.java).toMutableList()
                        activity?.runOnUiThread {

                            // Dismiss progress dialog
                            (activity as? BaseActivity)?.hideProgress()

                            terminals.addAll(loaded)

                            // An empty result keeps the 'no terminals' message and leaves save
                            // hidden, so only close is available.
                            if (terminals.isNotEmpty()) {

                                // Hide 'no terminals' message
                                tvNoTerminals?.visibility = View.GONE

                                // The adapter is refreshed with the loaded terminals whether or not
                                // one of them was stored.
                                rvTerminals?.adapter?.notifyDataSetChanged()

                                // Find the previously stored terminal
                                val selectedTerminal = terminals.firstOrNull { it.terminalId == storedTerminalNumber }
                                selectedTerminal?.let {

                                    // Select terminal
                                    val terminalAdapter = (rvTerminals?.adapter as TerminalListAdapter)
                                    // The adapter was refreshed with the loaded terminals above, so
                                    // the index refers to rows it already shows. indexOf returns the
                                    // position of the first equal element, which exists because the
                                    // match came from this list.
                                    terminalAdapter.select(terminals.indexOf(it))
                                }

                                // Show save button
                                btnSave?.visibility = View.VISIBLE
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TerminalSelectDialogListener::class.java.simpleName, "JSON serialization error: ${e.localizedMessage}")
                        activity?.runOnUiThread {

                            // Dismiss progress dialog
                            (activity as? BaseActivity)?.hideProgress()

                            Toast.makeText(activity, R.string.message_terminals_failed, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }
}
