/*
 * Shared activity base that offers one reusable progress dialog, a one-button alert and a dialog
 * showing web content.
 */
package com.pelnevex.atmsexpressscanner.Activities

import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelnevex.atmsexpressscanner.Fragments.ProgressDialogFragment
import com.pelnevex.atmsexpressscanner.Fragments.WebViewDialogFragment
import com.pelnevex.atmsexpressscanner.R

open class BaseActivity : AppCompatActivity() {

	var progressDialog: ProgressDialogFragment? = null
	var progressShowing = false

	fun showProgress() {
		if (progressDialog == null) {
			progressDialog = ProgressDialogFragment.newInstance()
		}
		// The flag stops the same fragment instance from being shown twice when calls overlap.
		// hideProgress clears it so the next showProgress reuses the dialog.
		if (!progressShowing) {
			progressDialog?.show(supportFragmentManager, "BaseActivity")
			progressShowing = true
		}
	}

	fun hideProgress() {
		if (progressShowing) {
			progressDialog?.dismiss()
			progressShowing = false
		}
	}

	fun showAlert(alert: String) {
		val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
		builder.setMessage(alert)
		builder.setPositiveButton(R.string.button_ok) {
			dialog, _ -> dialog.dismiss()
		}
		builder.show()
	}

	fun showWebView(title: String, content: String) {
		val dialog = WebViewDialogFragment.newInstance(title, content)
		dialog.show(supportFragmentManager, this::class.java.simpleName)
	}

}
