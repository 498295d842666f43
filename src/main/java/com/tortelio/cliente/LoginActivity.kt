package com.tortelio.cliente

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Routing screen with no layout: it reads the stored session flag, hands it to MainActivity and
 * closes itself.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Verificar si existe una sesión guardada
        if (isLoggedIn()) {
            startMainActivity(isLoggedIn = true)
        } else {
            startMainActivity(isLoggedIn = false)
        }

        // Finalizar LoginActivity para que no quede en el stack
        finish()
    }

    private fun isLoggedIn(): Boolean {
        val sharedPreferences = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        // Missing key reads as false, so a first launch opens the login page.
        return sharedPreferences.getBoolean("IS_LOGGED_IN", false)
    }

    private fun startMainActivity(isLoggedIn: Boolean) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // MainActivity reads this extra to choose its first URL.
            putExtra("IS_LOGGED_IN", isLoggedIn)
            // Evita volver a esta pantalla si se presiona "hacia atrás"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }
}
