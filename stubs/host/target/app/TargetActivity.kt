// Stand-in for a target app's video page (the target apps are host programs). It reports the target's
// package name, builds its views in code and makes its calls through the framework stand-in, so that
// the module's hooks see them as they would on a phone.
package target.app

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import java.lang.reflect.Executable
import xposed.framework.StandInFramework

class TargetActivity : Activity() {

    lateinit var root: LinearLayout
    lateinit var entry: Button
    lateinit var like: Button
    lateinit var panel: FrameLayout
    lateinit var tabs: TabLayout
    lateinit var pager: ViewPager2

    /**
     * Reports targetPackage, tv.danmaku.bili unless a test changes it, where Activity would report
     * the package of the process it runs in.
     */
    override fun getPackageName(): String = targetPackage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // 评论入口：布局里的文字是「评论」，随后 App 填上评论数
        entry = Button(this).apply { text = "评论"; layoutParams = small() }
        app(SET_TEXT, entry, "评论 1.2万")
        app(ADD_VIEW, root, entry)
        like = Button(this).apply { layoutParams = small() }
        app(SET_TEXT, like, "点赞")
        app(ADD_VIEW, root, like)
        // 简介 / 评论 两个标签页（布局里的 TabItem）
        tabs = TabLayout(this).apply {
            addTab(newTab().setText("简介"))
            addTab(newTab().setText("评论"))
        }
        pager = ViewPager2(this).apply { adapter = Pages() }
        val strip = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        strip.addView(tabs)
        strip.addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120))
        root.addView(strip)
        // 评论面板：id 名里带 reply
        panel = FrameLayout(this).apply {
            id = resources.getIdentifier("notification_material_reply_container", "id", "android")
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200)
        }
        app(ADD_VIEW, root, panel)
        app(SET_CONTENT_VIEW, this, root)
    }

    private fun small() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    /** One of the app's calls, made as on a phone: through whatever hooks the framework holds. */
    fun app(executable: Executable, receiver: Any?, vararg args: Any?): Any? = framework.call(executable, receiver, *args)

    private class Pages : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 2
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            },
        ) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = "page $position"
        }
    }

    companion object {
        lateinit var framework: StandInFramework
        var targetPackage = "tv.danmaku.bili"

        val SET_TEXT: Executable = TextView::class.java.getMethod("setText", CharSequence::class.java)
        val ADD_VIEW: Executable = ViewGroup::class.java.getMethod("addView", View::class.java)
        val SET_CONTENT_VIEW: Executable = Activity::class.java.getMethod("setContentView", View::class.java)
        val ON_POST_RESUME: Executable = Activity::class.java.getDeclaredMethod("onPostResume")
        val ON_DESTROY: Executable = Activity::class.java.getDeclaredMethod("onDestroy")
        val SET_VISIBILITY: Executable = View::class.java.getMethod("setVisibility", Int::class.java)
        val PERFORM_CLICK: Executable = View::class.java.getMethod("performClick")
        val START_ACTIVITY: Executable = ContextWrapper::class.java.getMethod("startActivity", Intent::class.java)
        val SET_CURRENT_ITEM: Executable = ViewPager2::class.java.getMethod("setCurrentItem", Int::class.java)
    }
}
