/*
 * Checks that launching the app routes through the launcher activity to MainActivity with the
 * stored session flag. launchApp resolves the launcher activity from the package manager, builds
 * it with Robolectric, and returns the intent it started. The test runs two launches in order: the
 * first with no stored preference, the second after a session flag has been stored.
 */
package com.tortelio.cliente

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a launcher would, from the manifest's MAIN/LAUNCHER activity, and returns the
 * intent that activity sent.
 */
fun launchApp(): Intent {
    // The launch intent and its component come from the merged manifest, so the `!!` fail the test
    // if no activity declares MAIN/LAUNCHER.
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
    val activity = Robolectric.buildActivity(launcher, launch).setup().get()
    assertTrue("the launcher activity stays open", activity.isFinishing)
    // This is the first activity the launcher started; a null here fails at the next line.
    val routed = shadowOf(activity).nextStartedActivity
    println("${launcher.simpleName} routed to ${routed.component?.shortClassName} with IS_LOGGED_IN=" +
        routed.getBooleanExtra("IS_LOGGED_IN", false))
    return routed
}

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun launchRoutesToMainActivityByTheStoredSessionFlag() {
        // A fresh install has no stored flag; then a session was stored.
        for (loggedIn in listOf(false, true)) {
            // The first pass stores nothing, so the launch sees a fresh install. commit() writes
            // synchronously, so the second launch reads the stored true.
            if (loggedIn) {
                RuntimeEnvironment.getApplication().getSharedPreferences("UserSession", Context.MODE_PRIVATE)
                    .edit().putBoolean("IS_LOGGED_IN", true).commit()
            }
            val routed = launchApp()

            assertEquals(MainActivity::class.java.name, routed.component?.className)
            // The default is the opposite of the expected value, so an intent without the extra
            // fails rather than passing by default.
            assertEquals(loggedIn, routed.getBooleanExtra("IS_LOGGED_IN", !loggedIn))
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, routed.flags)
        }
    }
}
