// Start of the settings app: under Robolectric, as Android starts it (HideCommentsApp, then MainActivity),
// with the framework stand-in bound and its scope holding some of the target apps. Prints each screen's
// texts and switch states and writes target/main-screen.png and target/settings-screen.png. Run: see README.
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import io.github.qualebex.hidecomments.app.MainActivity
import io.github.qualebex.hidecomments.app.R
import io.github.qualebex.hidecomments.app.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import xposed.framework.StandInFramework
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsAppExample {

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE, along with its whole
     * subtree. CompoundButton is tested before TextView because a CompoundButton is a TextView
     * too, so a checked switch labelled "Verbose" becomes "[x] Verbose". Blank texts are dropped,
     * and the one list is passed down so it collects the whole tree.
     */
    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        when {
            v.visibility != View.VISIBLE -> Unit
            v is CompoundButton -> out += "[${if (v.isChecked) "x" else " "}] ${v.text}"
            v is TextView -> if (v.text.isNotBlank()) out += v.text.toString()
            v is ViewGroup -> for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        }
        return out
    }

    private fun show(name: String, activity: Activity) {
        // Two seconds of main-looper time let posted work and animations settle before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val root = activity.window.decorView
        // Switch thumbs and other state drawables jump to their end state, so the snapshot does
        // not catch them partway through a transition.
        root.jumpDrawablesToCurrentState()
        println("== $name ==")
        texts(root).forEach(::println)
        // The bitmap takes the decor view's laid-out size. The target directory must already
        // exist, because outputStream does not create it.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun run() {
        val framework = StandInFramework(RuntimeEnvironment.getApplication())
        // Only two packages are put in the framework's scope before binding, so the main screen
        // has a partial scope to report.
        framework.scope = listOf("tv.danmaku.bili", "com.smile.gifmaker")
        framework.bindService()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("main-screen", main)

        main.findViewById<View>(R.id.more_settings)!!.performClick()
        // Robolectric records the started intent instead of launching it, so the settings screen
        // is built from that recorded intent.
        val opened = shadowOf(main).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, opened).setup().get()
        // Opens the log-path text so that it shows up in both the printed texts and the
        // screenshot.
        settings.findViewById<View>(R.id.paths_toggle)!!.performClick()
        show("settings-screen", settings)
    }
}
