/*
 * Unlike a real launcher, which only fires the launch intent and lets the system draw, this runs
 * HomeActivity under Robolectric. It pumps the main looper for up to ten seconds until the banner
 * or status shows, lays out the list at a fixed 1080×1920, then prints the visible texts.
 */
package ru.m16.stub

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.m16.app.R
import ru.m16.app.catalog.HomeActivity

/**
 * Stand-in for a device's launcher: Robolectric starts the app as Android does (App, then HomeActivity
 * from the launcher intent) with [StubServer] serving stubs/catalog and stubs/updates, and this prints
 * what the home screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartHome {

    @Test
    fun start() {
        StubServer(File("stubs/catalog"), File("stubs/updates")).use { stub ->
            System.setProperty("m16.catalog", stub.base)
            System.setProperty("m16.updates", stub.base)
            val context = RuntimeEnvironment.getApplication()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
            // The catalog and the update check run in the background: let them land.
            val status = home.findViewById<TextView>(R.id.status)
            val banner = home.findViewById<View>(R.id.update_banner)
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline && banner.visibility != View.VISIBLE &&
                status.visibility != View.VISIBLE) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val out = StringBuilder("== ${home.title} ==\n")
            fun show(id: Int) = home.findViewById<TextView>(id).takeIf { it.isShown }?.let { out.append(it.text).append('\n') }
            show(R.id.status)
            if (banner.isShown) out.append(home.findViewById<TextView>(R.id.update_text).text)
                .append(" [").append(home.findViewById<TextView>(R.id.update_button).text).append("]\n")
            out.append("[").append(home.findViewById<TextView>(R.id.store_button).text).append("]\n")
            show(R.id.empty)
            val list = home.findViewById<RecyclerView>(R.id.list)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                out.append("- ").append(row.findViewById<TextView>(R.id.title).text)
                    .append(" | ").append(row.findViewById<TextView>(R.id.description).text)
                    .append(" [").append(row.findViewById<TextView>(R.id.action).text).append("]\n")
            }
            println(out)
        }
    }
}
