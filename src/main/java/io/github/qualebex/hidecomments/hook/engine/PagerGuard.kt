/*
 * Stops a ViewPager or ViewPager2 from moving onto pages that were learned to hold comments.
 * noteCommentTab works out a comment tab's index from the tab strip and stores it per pager in
 * commentPages. It then hooks that pager class's int-first void methods, its layout manager's
 * scrollHorizontallyBy and its onInterceptTouchEvent. Each hook looks the called object up in
 * commentPages and lets through any object with no entry. install hooks only the ViewPager2 class
 * up front. The reverting thread-local lets restorePage move a pager without its own
 * setCurrentItem guard stopping it.
 */
package io.github.qualebex.hidecomments.hook.engine

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.github.libxposed.api.XposedInterface
import io.github.qualebex.hidecomments.hook.Host
import io.github.qualebex.hidecomments.hook.Logger
import io.github.qualebex.hidecomments.hook.util.hookBefore
import io.github.qualebex.hidecomments.hook.util.hookExec
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * ViewPager / ViewPager2 翻页守卫。
 *
 * 滑动页下标不写死：评论 Tab 被识别时，登记它在所属翻页器里的下标，
 * 之后拦下翻到该页的调用、手势和滚动。
 */
object PagerGuard {

    /**
     * Kept as a string because the class is resolved at runtime, and pager checks compare class
     * names against it.
     */
    private const val VIEWPAGER2 = "androidx.viewpager2.widget.ViewPager2"

    /** 每个 ViewPager 里被判定为评论页的下标集合（会销毁/重建的宿主）。 */
    private val commentPages = Collections.synchronizedMap(WeakHashMap<View, MutableSet<Int>>())

    /**
     * 本模块自己回退时置位：置位期间翻页守卫放行。回退用绕过 hook 的 ORIGIN invoker，
     * finally 复位。
     */
    private val reverting = ThreadLocal<Boolean>()

    /** 已学到的「pager 类名#下标」，避免重复登记日志。 */
    private val learnedKeys = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * These take an int first and return void, so they pass the candidate filter, but they
     * configure the pager rather than change its page.
     */
    private val IGNORED_PAGER_METHODS: Set<String> = setOf(
        "setOffscreenPageLimit", "setPageMargin",
        "setPageMarginDrawable", "setScrollState", "setScrollingCacheEnabled",
        "setAdapter", "setOnPageChangeListener",
    )

    /**
     * Set on ACTION_DOWN and read on ACTION_MOVE of the same gesture, so the sign of the x
     * difference gives the swipe direction.
     */
    private val downX = ThreadLocal<Float?>()
    /**
     * Reset on every ACTION_DOWN, so the blocked-gesture log prints at most once per gesture.
     */
    private val touchWarned = AtomicBoolean(false)

    /**
     * Pager class names already logged by noteCommentPage, so each candidate class is described
     * once.
     */
    private val loggedPagers = Collections.synchronizedSet(mutableSetOf<String>())

    private val loggedChains = Collections.synchronizedSet(mutableSetOf<String>())

    /** 已挂过滚动/手势守卫的方法：守卫按被调用的对象找 pager，同一方法只挂一次。 */
    private val guardedMethods = Collections.synchronizedSet(mutableSetOf<Method>())

    /** 已经挂过翻页守卫的 pager 类，别每个评论容器都挂一遍。 */
    private val hookedClasses = Collections.synchronizedSet(mutableSetOf<String>())

    /** 类自身及其父类声明的方法，到 View / ViewGroup 为止，不含框架方法。 */
    private fun ownMethods(clazz: Class<*>): List<Method> {
        // LinkedHashSet keeps subclass methods first and drops repeats.
        val result = LinkedHashSet<Method>()
        var current: Class<*>? = clazz
        while (current != null && current != Any::class.java) {
            val cls: Class<*> = current
            // Stopping here keeps framework methods such as View.setVisibility(int), which also
            // has a void int-first shape, out of the hook list.
            if (cls.name == "android.view.ViewGroup" || cls.name == "android.view.View") break
            // declaredMethods can throw when a referenced type cannot load; that class contributes
            // nothing but the walk still goes on to its superclass.
            runCatching { cls.declaredMethods }.getOrNull()?.forEach { result.add(it) }
            current = cls.superclass
        }
        return result.toList()
    }

    fun install() {
        hookPagerClass(Host.resolveClass(VIEWPAGER2), VIEWPAGER2)
    }

    /** 给某个 pager 类的翻页方法挂上守卫；同一类只挂一次。评论 Tab 登记时补挂。 */
    private fun hookPagerClass(clazz: Class<*>?, label: String) {
        if (clazz == null) { Logger.d("pager guard: $label 不存在"); return }
        // add returns false for a class name already seen, so a second registration of the same
        // pager class hooks nothing.
        if (!hookedClasses.add(clazz.name)) return
        var hooked = 0

        // The shape of setCurrentItem(int) or setCurrentItem(int, boolean): void, one to four
        // parameters, an int page index first.
        val candidates = ownMethods(clazz).filter {
            it.parameterCount in 1..4 &&
                it.returnType == Void.TYPE &&
                it.parameterTypes.firstOrNull() == Int::class.javaPrimitiveType &&
                it.name !in IGNORED_PAGER_METHODS
        }

        Logger.i("$label 待挂钩方法：" + candidates.joinToString { "${it.name}(${it.parameterTypes.size})" }
            .ifEmpty { "无" })

        for (method in candidates) {
            val id = "hc.pager.${clazz.simpleName}.${method.name}(${method.parameterCount})"
            // The lambda returns true, logged as a block, only when the index is registered for
            // this pager; false lets the call run.
            if (method.name == "setCurrentItem") {
                hooked += if (Host.module.hookBefore(method, id) hook@{ chain ->
                    if (reverting.get() == true) return@hook false
                    val pager = chain.thisObject as? View ?: return@hook false
                    val idx = chain.getArg(0) as? Int ?: return@hook false
                    isCommentPage(pager, idx).also {
                        if (it) Logger.i("拦下翻页到评论页 #$idx")
                    }
                }) 1 else 0
            } else {
                // Returning true without calling proceed keeps the original method from running;
                // every other path proceeds.
                hooked += if (Host.module.hookExec(method, id) hook@{ chain ->
                    val pager = chain.thisObject as? View ?: return@hook chain.proceed()
                    val target = chain.getArg(0) as? Int ?: return@hook chain.proceed()

                    // Diagnostics log at most 40 calls in total, only for small targets and only
                    // when verbose logging is on.
                    if (Logger.verbose && target in 0..32 &&
                        diagCount.get() < 40 &&
                        method.name !in setOf("onMeasure", "onSizeChanged", "w", "p", "B", "z")
                    ) {
                        diagCount.incrementAndGet()
                        val cur = pager.callInt("getCurrentItem")
                        Logger.d(
                            "翻页器调用 ${method.name}($target) 当前页=$cur 是评论页=${
                                isCommentPage(pager, target)
                            }"
                        )
                    }

                    // Checked after the diagnostics, so calls made during restorePage are still
                    // logged but never blocked.
                    if (reverting.get() == true) return@hook chain.proceed()
                    if (!isCommentPage(pager, target)) return@hook chain.proceed()

                    // A pager without getCurrentItem yields -1 and passes. A call to the page
                    // already shown also passes: with current 2 and target 2, proceed runs even if
                    // 2 is registered.
                    val cur = pager.callInt("getCurrentItem") ?: -1
                    if (cur < 0 || cur == target) return@hook chain.proceed()

                    Logger.i("拦下翻页到评论页 #$target")
                    true // 不放行
                }) 1 else 0
            }
        }

        Logger.i("pager guard: $label 挂了 $hooked 个 hook")
    }

    /**
     * Counts diagnostic lines for the 40-line cap above.
     */
    private val diagCount = AtomicInteger(0)

    /**
     * True when view directly holds the pages: for ViewPager2 only its first child, and for any
     * other pager-like parent every direct child.
     */
    fun isPageBoundary(view: View): Boolean {
        val parent = view.parent as? View ?: return false
        return when {
            parent.javaClass.name == VIEWPAGER2 -> {
                // ViewPager2 的第一个孩子（内部 RecyclerView）即为承载页的容器
                (parent as? ViewGroup)?.getChildAt(0) === view
            }
            isPagerLike(parent) -> {
                // 翻页器的直接子视图即为承载页
                (parent as? ViewGroup)?.indexOfChild(view)?.let { it >= 0 } == true
            }
            else -> false
        }
    }

    private fun installTouchGuard(pager: View) {
        // methods lists public inherited members too, so this is often ViewGroup's own method
        // shared by every container.
        val intercept = pager.javaClass.methods.firstOrNull {
            it.name == "onInterceptTouchEvent" && it.parameterCount == 1
        }
        if (intercept == null) {
            Logger.i("手势守卫：找不到 onInterceptTouchEvent")
            return
        }
        // One hook per Method object; a second pager with the same method just gets its own
        // commentPages entry.
        if (!guardedMethods.add(intercept)) return

        // The hooked method can be shared with other containers (ViewGroup's own), so the guard
        // acts only when it is called on a pager that has comment pages.
        Host.module.hookExec(intercept, "hc.pagerTouchGuard") hook@{ chain ->
            val pager = chain.thisObject as? View ?: return@hook chain.proceed()
            // Containers with no commentPages entry behave as before.
            if (!synchronized(commentPages) { commentPages.containsKey(pager) }) return@hook chain.proceed()
            val ev = chain.getArg(0) as? MotionEvent ?: return@hook chain.proceed()
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX.set(ev.x)
                    touchWarned.set(false)
                    chain.proceed()
                }

                MotionEvent.ACTION_MOVE -> {
                    // The set is copied under the lock so the checks below run without holding it.
                    val cp = synchronized(commentPages) { commentPages[pager]?.toSet() } ?: emptySet()
                    if (cp.isEmpty()) return@hook chain.proceed()
                    val startX = downX.get() ?: return@hook chain.proceed()
                    val dx = ev.x - startX
                    val cur = pager.callInt("getCurrentItem") ?: 0
                    // With current page 0 and {1} registered, a move from x=500 to x=420 gives
                    // dx=-80 and 1 in the set, so false is returned and the pager does not take
                    // over the gesture.
                    if (dx < 0 && cur + 1 in cp) {
                        if (touchWarned.compareAndSet(false, true)) {
                            Logger.i("不让手势滑向评论页（第 $cur 页）")
                        }
                        false
                    } else {
                        chain.proceed()
                    }
                }

                else -> chain.proceed()
            }
        }
    }

    /**
     * Expects tab view, then its parent, then the tab layout, then a container whose children
     * include the pager. The first pager-like child of that container gets the tab index.
     */
    fun noteCommentTab(tabView: View) {
        val indicator = tabView.parent as? View ?: return
        val tabLayout = (indicator.parent as? ViewGroup) ?: return
        val index = indexOfTabView(tabLayout, tabView)
        if (index < 0) {
            Logger.i("评论 Tab：算不出下标（标签栏 ${tabLayout.javaClass.simpleName} 的结构不认得）")
            return
        }

        val strip = (tabLayout.parent as? ViewGroup) ?: run {
            Logger.i("评论 Tab：标签栏没有父容器，放弃")
            return
        }

        // Children are snapshotted once and used both for the log and for the pager search.
        val stripChildren = (0 until strip.childCount).map { strip.getChildAt(it) }
        // The strip's structure is logged only on the first call in the process.
        if (diagShown.compareAndSet(false, true)) {
            Logger.i(
                "评论 Tab：第 $index 个标签，标签栏父容器的孩子 = " +
                    stripChildren.joinToString { it.javaClass.simpleName },
            )
        }

        // Only the first pager-like child is registered, because the loop returns after it.
        for (v in stripChildren) {
            if (!isPagerLike(v)) continue
            val key = "${v.javaClass.name}#$index"
            synchronized(commentPages) {
                commentPages.getOrPut(v) { mutableSetOf() }.add(index)
            }
            if (learnedKeys.add(key)) {
                Logger.i("学到：评论 Tab 在 ${v.javaClass.simpleName} 的第 $index 页")
            }
            // Repeat calls are cheap: classes are deduplicated by name and guards by Method, so
            // mostly the index set grows.
            hookPagerClass(v.javaClass, v.javaClass.simpleName)
            installScrollGuard(v)
            installTouchGuard(v)
            return
        }
    }

    private val diagShown = AtomicBoolean(false)
    private val pendingRevert = ThreadLocal<Int?>()

    /**
     * Counts tab items among children and grandchildren that come before tabView. With children
     * [TabView A, LinearLayout[TabView B, TabView C]] and tabView C, A and B are counted, giving
     * 2. A child that is itself a tab item is not searched inside. The result is -1 when tabView
     * is not found.
     */
    private fun indexOfTabView(tabLayout: ViewGroup, tabView: View): Int {
        var idx = 0
        for (i in 0 until tabLayout.childCount) {
            val child = tabLayout.getChildAt(i)
            if (child === tabView) return idx
            if (isTabItem(child)) idx++
            else if (child is ViewGroup) {
                for (j in 0 until child.childCount) {
                    val grand = child.getChildAt(j)
                    if (grand === tabView) return idx
                    if (isTabItem(grand)) idx++
                }
            }
        }
        return -1
    }

    /**
     * Matches the nested TabLayout$TabView class in any package.
     */
    private fun isTabItem(view: View) =
        view.javaClass.name.contains("TabLayout\$TabView")

    /**
     * reverting is set so this thread's setCurrentItem and exec hooks pass the call. The ORIGIN
     * invoker calls the unhooked method, and finally clears the flag so later paging is guarded
     * again.
     */
    private fun restorePage(pager: View, target: Int) {
        reverting.set(true)
        try {
            val m = pager.javaClass.methods.firstOrNull {
                it.name == "setCurrentItem" && it.parameterCount == 1
            }
            if (m == null) {
                Logger.i("回退失败：找不到 setCurrentItem(int)")
                return
            }
            val invoker = Host.module.getInvoker(m).setType(XposedInterface.Invoker.Type.ORIGIN)
            invoker(pager, target)
            Logger.i("已回退到第 $target 页，当前=${pager.callInt("getCurrentItem")}")
        } catch (t: Throwable) {
            Logger.w("回退失败", t)
        } finally {
            reverting.set(false)
        }
    }

    /**
     * For ViewPager2 the first child is the inner RecyclerView; its layout manager is fetched
     * reflectively because its class is not referenced directly.
     */
    private fun installScrollGuard(pager: View) {
        val group = pager as? ViewGroup ?: return
        val recycler = group.getChildAt(0) ?: return
        val lm = runCatching {
            recycler.javaClass.getMethod("getLayoutManager").invoke(recycler)
        }.getOrNull() ?: return

        val method = lm.javaClass.methods.firstOrNull {
            it.name == "scrollHorizontallyBy" && it.parameterCount == 3
        }
        if (method == null) {
            Logger.d("滚动守卫：找不到 scrollHorizontallyBy")
            return
        }
        if (!guardedMethods.add(method)) return

        // The layout manager class can be shared with other lists, so the guard looks up the
        // pager whose RecyclerView the called layout manager belongs to; for any other list it
        // finds none.
        Host.module.hookExec(method, "hc.pagerScrollGuard") hook@{ chain ->
            val dx = chain.getArg(0) as? Int ?: 0
            // Finds the registered pager whose RecyclerView owns the layout manager being called;
            // the entry iteration needs the map lock.
            val cp = synchronized(commentPages) {
                commentPages.entries.firstOrNull { (p, _) ->
                    val r = (p as? ViewGroup)?.getChildAt(0)
                    r != null && runCatching { r.javaClass.getMethod("getLayoutManager").invoke(r) }.getOrNull() === chain.thisObject
                }?.value?.toSet()
            } ?: emptySet()
            // A zero dx or an unmatched layout manager scrolls as usual.
            if (cp.isEmpty() || dx == 0) return@hook chain.proceed()

            val firstVisible = chain.thisObject.callInt("findFirstVisibleItemPosition") ?: 0
            // With {1} registered, firstVisible=0 and dx=-30 is blocked, and so is firstVisible=1
            // with dx=+30.
            val towardComment = (dx < 0 && firstVisible + 1 in cp) || (dx > 0 && firstVisible in cp)
            if (!towardComment) return@hook chain.proceed()

            Logger.i("挡住滑向评论页的手势（第 $firstVisible 页，dx=$dx）")
            // Reporting 0 pixels scrolled leaves the content where it is.
            0
        }
    }

    /**
     * Logging only: once per view class it records up to 12 ancestors with ids. It then climbs up
     * to 40 ancestors and logs each new class whose name contains "Pager" with its superclass
     * chain.
     */
    fun noteCommentPage(view: View) {
        val key = view.javaClass.name
        if (loggedChains.add(key)) {
            val chain = buildString {
                var v: View? = view
                var depth = 0
                while (v != null && depth < 12) {
                    append(v.javaClass.simpleName)
                    ViewClassifier.idName(v)?.let { append('#').append(it) }
                    append(" -> ")
                    v = v.parent as? View
                    depth++
                }
            }
            Logger.d("noteCommentPage 上溯链路：$chain")
        }

        var current = view
        repeat(40) {
            // return ends the whole function once the root is reached.
            val parent = current.parent as? View ?: return
            val cls = parent.javaClass.name
            if ("Pager" in cls && loggedPagers.add(cls)) {
                Logger.d(
                    "发现候选翻页器 ${parent.javaClass.simpleName}，继承链：" +
                        superChain(parent.javaClass),
                )
            }
            current = parent
        }
    }

    /**
     * At most 12 classes, joined from subclass to superclass.
     */
    private fun superChain(clazz: Class<*>): String {
        val names = LinkedHashSet<String>()
        var c: Class<*>? = clazz
        var depth = 0
        while (c != null && depth < 12) {
            names.add(c.simpleName)
            c = c.superclass
            depth++
        }
        return names.joinToString(" < ")
    }

    /**
     * Treats as a pager any view with public getCurrentItem() and a one- or two-argument
     * setCurrentItem, besides ViewPager2 by name.
     */
    private fun isPagerLike(view: View): Boolean {
        if (view.javaClass.name == VIEWPAGER2) return true
        return view.javaClass.methods.any {
            it.name == "getCurrentItem" && it.parameterCount == 0
        } && view.javaClass.methods.any {
            it.name == "setCurrentItem" && it.parameterCount in 1..2
        }
    }

    /**
     * For ViewPager2 the child must sit in the inner RecyclerView and its adapter position is
     * used; for other parents indexOfChild. Any failure gives -1.
     */
    private fun indexIn(parent: View, child: View): Int {
        if (parent.javaClass.name == VIEWPAGER2) {
            val recycler = (parent as? ViewGroup)?.getChildAt(0) ?: return -1
            if (child.parent !== recycler) return -1
            val getPosition = recycler.javaClass.methods.firstOrNull {
                it.name == "getChildAdapterPosition" && it.parameterCount == 1
            } ?: return -1
            return runCatching { getPosition(recycler, child) as? Int }.getOrNull() ?: -1
        }
        return parent.callInt("indexOfChild", child) ?: -1
    }

    private fun isCommentPage(pager: View, index: Int) =
        synchronized(commentPages) { commentPages[pager]?.contains(index) == true }

    /**
     * Takes the first public method with this name and argument count. It yields null when there
     * is none, when the call throws or when the result is not an Int.
     */
    private fun Any.callInt(name: String, vararg args: Any?): Int? {
        val m = javaClass.methods.firstOrNull {
            it.name == name && it.parameterCount == args.size
        } ?: return null
        return runCatching { m(this, *args) as? Int }.getOrNull()
    }

    /** 所有 pager 的映射都会随宿主销毁自动回收（WeakHashMap），这里只清当前登记。 */
    fun clear() = synchronized(commentPages) { commentPages.clear() }
}
