/*
 * Scans barcodes with the camera, looks up each accepted code as a token through ScannerApi, and
 * reports the resulting Organization to the hosting activity once a checkmark animation finishes.
 * Frames from the scanner pass a debounce in cameraScanCallback, then getOrganizationByToken runs
 * the request, whose callbacks arrive off the main thread and switch back with runOnUiThread for
 * progress, toasts and animation. The fields isScanning, lastScanValue and lastCameraScanTime are
 * shared between the camera callback and the network callbacks to keep only one lookup in flight.
 * The host activity must implement OrganizationScanListener, because both the back button and the
 * success path cast to it with an unchecked cast.
 */
package com.pelnevex.atmsexpressscanner.Fragments

import android.Manifest
import android.animation.Animator
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.google.gson.GsonBuilder
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelnevex.atmsexpressscanner.Activities.BaseActivity
import com.pelnevex.atmsexpressscanner.Api.ScannerApi
import com.pelnevex.atmsexpressscanner.Helpers.PreferenceHelper
import com.pelnevex.atmsexpressscanner.Models.Organization
import com.pelnevex.atmsexpressscanner.R

import java.io.IOException
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class OrganizationScanFragment : Fragment() {

    /**
     * Implemented by the host activity; the casts with as throw ClassCastException if the activity
     * does not implement it.
     */
    interface OrganizationScanListener {
        fun onOrganizationScanned(organization: Organization)
        fun onOrganizationScanCancelled()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out this fragment's camera request.
         */
        private const val CAMERA_REQUEST_CODE = 999
        fun newInstance(): OrganizationScanFragment {
            val fragment = OrganizationScanFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    private var bvScanner: DecoratedBarcodeView? = null
    private var btnBack: TextView? = null
    private var vCheckmarkAnimation: LottieAnimationView? = null
    private var preferences: PreferenceHelper? = null
    /**
     * True while a token lookup is in flight; both network callbacks reset it, so frames decoded
     * in the meantime are dropped.
     */
    private var isScanning = false
    private var lastScanValue: String? = null
    /**
     * Used with lastScanValue for the five-second repeat window; since lastScanValue starts null,
     * the first scan is accepted whatever this initial time is.
     */
    private var lastCameraScanTime = Date()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_organization_scan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferences = PreferenceHelper(requireContext())

        setUpViews()
        setUpListeners()

        // Scanning was already started in setUpViews, and a grant triggers no further setup here.
        if (!hasCameraPermission()) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission granted
                // Nothing to do in here
            } else {
                // Camera permission denied
                Toast.makeText(requireContext(), R.string.message_camera_permission_required, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The camera is released while paused and restarted by resume in onResume.
        bvScanner?.pauseAndWait()
    }

    override fun onResume() {
        super.onResume()
        bvScanner?.resume()
    }

    private fun setUpViews() {
        // view is available here because this runs from onViewCreated.
        bvScanner = view?.findViewById(R.id.bv_scanner)
        btnBack = view?.findViewById(R.id.btn_back)
        vCheckmarkAnimation = view?.findViewById(R.id.v_checkmark_animation)

        vCheckmarkAnimation?.visibility = View.GONE

        // Start scanning
        bvScanner?.initializeFromIntent(activity?.intent)
        // Continuous decoding fires for every decoded frame, so cameraScanCallback does the
        // filtering.
        bvScanner?.decodeContinuous(cameraScanCallback)
        bvScanner?.statusView?.visibility = View.GONE
    }

    private fun setUpListeners() {
        // Back
        btnBack?.setOnClickListener {
            (activity as OrganizationScanListener).onOrganizationScanCancelled()
        }
    }

    private fun hasCameraPermission(): Boolean {
        // The !! cannot fail because the null check runs first in the same expression.
        return activity != null && activity!!.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private val cameraScanCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {
            result?.let {
                if (it.text != null && !isScanning) {
                    val currentDate = Date()
                    // Ignore the same code again until 5 seconds have passed
                    if (it.text != lastScanValue || (currentDate.time - lastCameraScanTime.time) >= 5000) {
                        // Set before the request starts so that frames arriving meanwhile are
                        // rejected by the check above.
                        isScanning = true
                        lastScanValue = it.text
                        lastCameraScanTime = currentDate
                        getOrganizationByToken(it.text)
                    }
                }
            }
        }
    }

    private fun getOrganizationByToken(token: String) {
        (activity as? BaseActivity)?.showProgress()

        // OkHttp calls these methods on a background thread, so every UI change below goes through
        // runOnUiThread.
        ScannerApi.getOrganizationByToken(token, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cleared before any UI work so scanning resumes even when the fragment is no
                // longer attached.
                isScanning = false
                Log.e("ScanFragment", "getOrganizationByToken: ${e.message}")

                // A null activity means the fragment is detached, and the UI feedback is skipped.
                activity?.let {
                    it.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        Toast.makeText(requireContext(), R.string.message_token_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                isScanning = false
                // Non-2xx responses get the same toast as a network failure.
                if (!response.isSuccessful) {
                    Log.e("ScanFragment", "getOrganizationByToken: HTTP error ${response.code}: ${response.message}")

                    activity?.let {
                        it.runOnUiThread {
                            (activity as? BaseActivity)?.hideProgress()
                            Toast.makeText(requireContext(), R.string.message_token_failed, Toast.LENGTH_LONG).show()
                        }
                    }
                    return
                }

                val body = response.body?.string()

                val gson = GsonBuilder().create()
                var organization: Organization? = null

                try {
                    // Gson returns null for a null body and throws on malformed JSON; both paths
                    // leave organization null.
                    organization = gson.fromJson(body, Organization::class.java)
                } catch (e: Exception) {
                    Log.e("ScanFragment", "getOrganizationByToken: ${e.message}")
                }

                // An unparsable or empty body is reported like a failed lookup.
                if (organization == null) {
                    activity?.let {
                        it.runOnUiThread {
                            (activity as? BaseActivity)?.hideProgress()
                            Toast.makeText(requireContext(), R.string.message_token_failed, Toast.LENGTH_LONG).show()
                        }
                    }
                    return
                }

                activity?.let {
                    it.runOnUiThread {
                        (activity as? BaseActivity)?.hideProgress()
                        vCheckmarkAnimation?.visibility = View.VISIBLE
                        // Only this scan's organization is reported when the checkmark ends.
                        vCheckmarkAnimation?.removeAllAnimatorListeners()
                        vCheckmarkAnimation?.addAnimatorListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            // organization is non-null here because the null case returned
                            // earlier.
                            override fun onAnimationEnd(animation: Animator) {
                                activity?.let {
                                    it.runOnUiThread {
                                        (activity as OrganizationScanListener).onOrganizationScanned(organization!!)
                                    }
                                }
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }

                        })
                        // The listener above fires onOrganizationScanned only when this playback
                        // ends, not on cancel.
                        vCheckmarkAnimation?.playAnimation()
                    }
                }
            }
        })
    }
}
