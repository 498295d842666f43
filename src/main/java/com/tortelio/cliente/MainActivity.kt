/*
 * Hosts the customer web client in a WebView and opens either the main page or the login page,
 * based on the session flag passed in the intent. A splash screen covers the first load until two
 * things have happened: a 2-second timer has fired, and the page has finished on a recognised URL.
 * The WebViewClient callbacks set the shared flags isInitialLoad, isPageLoaded and
 * isTimerFinished; startLoadingProcess resets them and checkIfDoneLoading reads them. During the
 * initial load, connection errors divert to a bundled offline page and other main-frame errors
 * show the native error layout. Every finished page also updates the stored "UserSession" flag,
 * and a navigation to the logout page clears the session and cookies and restarts at
 * LoginActivity.
 */
package com.tortelio.cliente

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit

class MainActivity : AppCompatActivity() {

    /**
     * These views are assigned in onCreate before setupWebView and startLoadingProcess run, and
     * both of those methods rely on them.
     */
    private lateinit var webView: WebView
    private lateinit var layoutSplash: LinearLayout
    private lateinit var layoutError: LinearLayout
    private lateinit var btnRetry: Button

    private val BASE_URL = "https://clientes-web.example//cliente/index.php"
    private val LOGIN_URL = "https://clientes-web.example//login_cliente.php"

    /**
     * Entries are matched as substrings of the finished URL, so a URL that contains one of them
     * (for example with a query string appended) counts as a valid landing.
     */
    private val VALID_URLS = listOf(
        "clientes-web.example//cliente/index.php",   // URL principal
        "clientes-web.example//login_cliente.php",   // URL de login
        "clientes-web.example//registro_cliente.php" // URL de registro
    )

    /**
     * Set only in onCreate, so every retry reloads this same starting URL, not the last page the
     * user visited.
     */
    private var currentUrlToLoad = ""
    /**
     * Set to true only when onPageFinished reaches a URL that matches VALID_URLS during the
     * initial load.
     */
    private var isPageLoaded = false
    private var isTimerFinished = false
    /**
     * Stays true from startLoadingProcess until checkIfDoneLoading shows the WebView or showError
     * runs. While it is true, page finishes are validated and main-frame errors are diverted.
     */
    private var isInitialLoad = true

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. The
     * user's answer is only logged.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            Log.d("Permisos", "Permiso de POST_NOTIFICATIONS concedido.")
        } else {
            Log.w("Permisos", "Permiso de POST_NOTIFICATIONS denegado.")
        }
    }

    private fun checkAndRequestNotificationPermission() {
        // Esta revisión solo es necesaria para Android 13 (API 33) y superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Returns without asking if the permission is already granted; otherwise the system
            // request is launched.
            when {
                ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    Log.d("Permisos", "El permiso de notificaciones ya estaba concedido.")
                }

                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                else -> {
                    // Pide el permiso directamente
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
        // Para versiones < 33, el permiso se concede al instalar
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_webview)

        webView = findViewById(R.id.webView)
        layoutSplash = findViewById(R.id.layoutSplash)
        layoutError = findViewById(R.id.layoutError)
        btnRetry = findViewById(R.id.btnRetry)

        // Determinar la URL inicial según la sesión
        val isLoggedIn = intent.getBooleanExtra("IS_LOGGED_IN", false)
        // Example: if the extra is missing, it reads as false and the WebView starts on LOGIN_URL.
        currentUrlToLoad = if (isLoggedIn) BASE_URL else LOGIN_URL

        // Pedir permisos de notificaciones
        checkAndRequestNotificationPermission()

        // Configura el WebView y el botón
        setupWebView()
        // A retry repeats the whole splash sequence, including the 2-second minimum.
        btnRetry.setOnClickListener {
            startLoadingProcess()
        }

        // Inicia la primera carga
        startLoadingProcess()
    }

    /**
     * The WebView appears only after both the timer and a valid page finish, in either order. For
     * example, if the page finishes at 800 ms, the view waits until the 2000 ms callback calls
     * checkIfDoneLoading.
     */
    private fun startLoadingProcess() {
        isInitialLoad = true
        isPageLoaded = false
        isTimerFinished = false

        showSplash()

        // Posted on the main looper, the same thread the WebView callbacks run on, so all the
        // flags are read and written from one thread.
        Handler(Looper.getMainLooper()).postDelayed({
            isTimerFinished = true
            checkIfDoneLoading()
        }, 2000)

        webView.loadUrl(currentUrlToLoad)
    }

    private fun setupWebView() {
        // 1. Intercepta la URL de logout
        // 2. Maneja errores de carga inicial (fuerza el fallo a la versión local)
        // 3. Ejecuta JS para ocultar el ícono de inicio
        // 4. Guarda el estado de sesión en las shared preferences
        webView.webViewClient = object : WebViewClient() {

            // Returning true cancels the navigation, so the logout page itself is never loaded.
            // Any URL containing that name triggers the logout. A null request becomes the string
            // "null" and is allowed to load.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                if (url.contains("logout_cliente.php")) {
                    performLogout()
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("WebView", "onPageFinished: $url")

                // 1. Detecta si la carga inicial llegó a una URL válida
                if (isInitialLoad) {
                    val isValidUrl = VALID_URLS.any { url != null && url.contains(it) }

                    if (isValidUrl) {
                        Log.d("WebView", "URL inicial válida detectada.")
                        isPageLoaded = true
                        checkIfDoneLoading()
                    } else if (!url!!.startsWith("file://")) {
                        Log.w("WebView", "URL inicial no reconocida/de error detectada: $url")
                        isPageLoaded = false
                        showError()
                    }
                }

                // 2. Ocultar ícono de inicio
                val hideHomeIconScript = """
                    var homeIcon = document.querySelector('a[title="Volver a la página principal"]');
                    if (homeIcon) {
                        homeIcon.style.display = 'none';
                    }
                """
                // Runs after every page finish, not only the first one; the script's result is
                // ignored.
                view?.evaluateJavascript(hideHomeIconScript, null)

                // 3. Guardar estado de sesión según la página cargada
                if (url != null) {
                    // index.php is tested first, so any URL containing it stores true. Login and
                    // registration pages store false, and other pages leave the stored value
                    // unchanged; LoginActivity reads this value on the next launch.
                    if (url.contains("index.php")) {
                        saveUserSessionState(true)
                    } else if (url.contains("login_cliente.php") || url.contains("registro_cliente.php")) {
                        saveUserSessionState(false)
                    }
                }
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {

                // Subresource errors, and any error after the initial load has ended, get the
                // default handling.
                if (!isInitialLoad || request == null || !request.isForMainFrame) {
                    super.onReceivedError(view, request, error)
                    return
                }

                val errorCode = error?.errorCode
                Log.e("WebView", "onReceivedError (Nativo, API 23+): ${error?.description}")

                // Connection-level failures load the bundled offline asset. Any other code calls
                // showError, which also ends the initial-load phase.
                when (errorCode) {
                    WebViewClient.ERROR_CONNECT,
                    WebViewClient.ERROR_HOST_LOOKUP,
                    WebViewClient.ERROR_TIMEOUT -> {

                        Log.e("WebViewError", "Error de conexión detectado. Cargando página HTML local.")
                        isPageLoaded = false
                        view?.loadUrl("file:///android_asset/error_offline.html")
                    }

                    else -> {
                        Log.w("WebViewError", "Otro error detectado. Mostrando error nativo.")
                        isPageLoaded = false
                        showError()
                    }
                }
            }

            /**
             * MÉTODO ANTIGUO (para API < 23)
             */
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // This older callback gives no frame information, so any error reported during the
                // initial load is handled here.
                if (!isInitialLoad) {
                     super.onReceivedError(view, errorCode, description, failingUrl)
                     return
                }

                Log.e("WebView", "onReceivedError (Nativo, API < 23): $description")

                when (errorCode) {
                    WebViewClient.ERROR_HOST_LOOKUP,
                    WebViewClient.ERROR_CONNECT,
                    WebViewClient.ERROR_TIMEOUT -> {

                        Log.e("WebViewError", "Error de conexión (API < 23). Cargando página HTML local.")
                        isPageLoaded = false
                        view?.loadUrl("file:///android_asset/error_offline.html")
                    }

                    else -> {
                        Log.w("WebViewError", "Otro error (API < 23). Mostrando error nativo.")
                        isPageLoaded = false
                        showError()
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                // A null request is ignored and gets neither a grant nor a deny.
                request ?: return

                val requestedResources = request.resources
                // Only requests that include the notifications resource are granted, and then the
                // whole requested array is granted. Every other request is denied.
                if (requestedResources.contains("android.webkit.resource.NOTIFICATIONS")) {
                    // Se concede el permiso de notificación solicitado por la web
                    Log.d("WebPush", "La web (JS) está solicitando permiso de notificación.")
                    request.grant(requestedResources)
                }
                else {
                    request.deny()
                }
            }
        }

        // Configuración del WebView y cookies
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true

        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        CookieManager.getInstance().setAcceptCookie(true)

        // Page scripts can call AndroidApp.retryConnection() to restart loading.
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidApp")
    }

    private fun checkIfDoneLoading() {
        // Example: a valid finish sets isPageLoaded, but nothing is shown until the timer callback
        // sets isTimerFinished and calls this method again. Clearing isInitialLoad here stops
        // later pages from being validated.
        if (isPageLoaded && isTimerFinished) {
            isInitialLoad = false
            showWebView()
        }
    }

    // --- LÓGICA DE VISTAS -------------------------------

    private fun showSplash() { //Mostrar pantalla splash
        layoutSplash.visibility = View.VISIBLE
        layoutError.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the WebView laid out while it loads behind the splash.
        webView.visibility = View.INVISIBLE
    }

    private fun showError() { // Mostrar pantalla de error
        // Clearing the flag means later errors and finishes are not treated as initial-load events
        // until a retry resets it.
        isInitialLoad = false
        layoutSplash.visibility = View.GONE
        layoutError.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
    }

    private fun showWebView() { // Mostrar el contenido web
        layoutSplash.visibility = View.GONE
        layoutError.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    // --- LÓGICA DE SESIÓN -------------------------------

    private fun saveUserSessionState(isLoggedIn: Boolean) {
        val sharedPreferences = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        // The core-ktx edit block applies the change asynchronously by default.
        sharedPreferences.edit {
            putBoolean("IS_LOGGED_IN", isLoggedIn)
        }
    }

    /**
     * The stored flag is cleared first, so LoginActivity reads false and reopens MainActivity on
     * the login URL.
     */
    fun performLogout() {
        Log.d("Logout", "Logout detectado desde la URL web.")

        saveUserSessionState(false)

        CookieManager.getInstance().removeAllCookies(null)
        // flush writes the cookie removal to persistent storage before the new task starts.
        CookieManager.getInstance().flush()

        // CLEAR_TASK with NEW_TASK removes this activity's task, and finish ends this instance.
        val intent = Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    // --- Interfaz JavaScript ------------------------------

    private class WebAppInterface(private val activity: MainActivity) {

        /**
         * JavaScript interface methods are called off the UI thread, so loading is restarted
         * through runOnUiThread before any view is touched.
         */
        @JavascriptInterface
        fun retryConnection() {
            Log.d("WebAppInterface", "¡Botón Reintentar (HTML) pulsado!")

            activity.runOnUiThread {
                activity.startLoadingProcess()
            }
        }
    }
}
