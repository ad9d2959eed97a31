/*
 * Launch entry point that forwards to LoginActivity at once and finishes, so Back never returns to
 * it.
 */
package com.pelnevex.atmsexpressscanner.Activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
}
