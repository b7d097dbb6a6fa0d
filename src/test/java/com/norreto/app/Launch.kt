package com.norreto.app

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app's start: the host (here Robolectric) launches the manifest's MAIN/LAUNCHER activity,
 * and this prints what the screen shows once the config fetch has answered. It asserts nothing.
 * Run: mvn -B test -Dtest=Launch -Dconfig.api.url=http://127.0.0.1:PORT/api/config
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        println(shown(launch().get()))
    }
}

/** Launches the MAIN/LAUNCHER activity, waits for its config fetch and runs what that posted. */
fun launch(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    val controller = Robolectric.buildActivity(activity, intent).setup()
    // The fetch runs on a thread of ConfigRepository's and ends once it has posted its answer.
    do Thread.sleep(20) while (Thread.getAllStackTraces().values.any { trace ->
        trace.any { it.className.startsWith(ConfigRepository::class.java.name) }
    })
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** What the screen shows: the splash, the bars, the name, the spinner's tint and the page loaded. */
fun shown(activity: Activity): String {
    fun hex(color: Int?) = "#%08X".format(color)
    val splash = activity.findViewById<View>(R.id.splash)
    val name = activity.findViewById<TextView>(R.id.splashName)
    val tint = activity.findViewById<ProgressBar>(R.id.splashSpinner).indeterminateTintList?.defaultColor
    return "splash ${if (splash.visibility == View.VISIBLE) "visible" else "gone"} " +
        "${hex((splash.background as ColorDrawable).color)}, bars ${hex(activity.window.statusBarColor)} " +
        "${hex(activity.window.navigationBarColor)}, ${name.text} ${hex(name.currentTextColor)}, spinner " +
        "${hex(tint)}, page ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}"
}
