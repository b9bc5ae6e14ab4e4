package io.github.qualebex.hidecomments.hook.engine

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.github.qualebex.hidecomments.core.Strength
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Pure, side-effect-free view classification.
 *
 * A resource-id alone is not trusted; the signals combined are:
 *  - the **resource-id name** of the view
 *  - the **class name** of the view
 *  - the **normalized text** of a small clickable label (brackets, digits
 *    and whitespace stripped first)
 *  - layout **structure** (size and position relative to the root)
 */
object ViewClassifier {

    // Maximum share of the root height a panel container may take.
    private const val CONTAINER_HEIGHT_CEILING = 0.6f

    // Bit flags for a class' identity, expressed in lowercase.
    private const val MASK_PANEL = 1
    private const val MASK_ENTRY = 2

    // Id / class-name tokens ----------------------------------------------
    // Matched as substrings of the lowercased id name or class name.
    private val PANEL_ID_TOKENS = arrayOf("comment", "reply", "cmt")
    private val PANEL_CLASS_TOKENS = arrayOf(
        ".comment.", ".comments.", "commentpanel", "commentlayout",
        "commentlist", "commentcontainer", "commentview", "commentfragment",
        "replypanel", "replylayout", "cmtpanel", "cmtlist"
    )
    private val ENTRY_CLASS_TOKENS = arrayOf(
        "commententry", "commentbutton", "commentitem", "commenttab",
        "replybutton", "replyentry"
    )

    // Text-based grey-cell classifier ------------------------------------
    // When neither id nor class name reveals the role, fall back to
    // small-view-with-comment-text.
    private val ENTRY_TEXTS = setOf(
        "评论", "评论区", "回复", "条评论", "全部评论",
        "写评论", "说点什么", "评论一下", "查看评论",
        "热门评论", "最新评论", "comment", "comments", "reply",
        "replies", "commentreply"
    )
    private val ENTRY_TEXT_PREFIXES = arrayOf("评论", "回复")
    // Panel-specific text, e.g. the "热门评论" header of a comment list.
    private val PANEL_SEED_TEXTS = setOf(
        "热门评论", "最新评论", "全部评论", "精选评论", "精彩评论",
        "相关评论", "置顶评论", "评论一下", "说点什么", "写下你的评论",
        "查看全部评论", "大家都在说"
    )

    // Cache per-class role lookups — avoid re-scanning the class name for every View.
    private val classMaskCache = ConcurrentHashMap<Class<*>, Int>()

    private fun classMask(clazz: Class<*>): Int {
        classMaskCache[clazz]?.let { return it }
        val name = clazz.name.lowercase()
        var mask = 0
        if (PANEL_CLASS_TOKENS.any { name.contains(it) }) mask = mask or MASK_PANEL
        if (ENTRY_CLASS_TOKENS.any { name.contains(it) }) mask = mask or MASK_ENTRY
        // putIfAbsent keeps the first mask stored if two threads race; both compute the same value
        // from the class name, so either result is correct.
        return classMaskCache.putIfAbsent(clazz, mask) ?: mask
    }

    /**
     * Quick candidate screen — avoid the expensive [classify] work for views
     * that are obviously not comment-related. Returns true when the caller
     * should pay for a full classification.
     */
    fun quickCandidate(view: View): Boolean {
        if (view is TextView) return true          // comment text could live on any TextView
        if (classMask(view.javaClass) != 0) return true
        if (view.id != View.NO_ID) {
            val name = idName(view) ?: return false
            val lower = name.lowercase()
            return PANEL_ID_TOKENS.any { lower.contains(it) }
        }
        return false
    }

    /** Cached resource-id name. */
    private val idNameCache = Collections.synchronizedMap(WeakHashMap<View, String>())

    fun idName(view: View): String? {
        val id = view.id
        if (id == View.NO_ID) return null
        // An empty string is cached as the marker for "no name resolvable", so a failed lookup is
        // not retried and still returns null here.
        idNameCache[view]?.let { return it.ifEmpty { null } }
        val name = try { view.resources?.getResourceEntryName(id) } catch (_: Throwable) { null }
        idNameCache[view] = name ?: ""
        return name?.ifEmpty { null }
    }

    /**
     * Normalized text label for a TextView — drops brackets/counts/digits so
     * noise like `评论(12)` or `127条评论` still maps to the canonical `评论`.
     */
    fun normalizedText(view: View): String? {
        if (view !is TextView) return null
        val raw = try { view.text?.toString() } catch (_: Throwable) { null } ?: return null
        if (raw.isBlank()) return null
        return normalizeText(raw)
    }

    fun normalizeText(raw: String): String {
        var out = raw
        // Bracketed groups of up to 12 characters are removed before digits, so "评论(12)" becomes
        // "评论"; longer bracketed runs are kept as text.
        out = out.replace(Regex("[（(【\\[][^）)】\\]]{0,12}[）)】\\]]"), "")
        out = out.replace(Regex("[0-9]"), "")
        out = out.replace(Regex("\\s+"), "")
        // Output is always lowercase with no digits or whitespace; the sets compared against it
        // must hold entries in that form.
        return out.lowercase()
    }

    fun classify(view: View, strength: Strength, root: View): MatchKind {
        // 0) A non-visible view with a comment-ish id is treated as a panel.
        if (view.visibility != View.VISIBLE) {
            val idName = idName(view)?.lowercase()
            if (idName != null && PANEL_ID_TOKENS.any { idName.contains(it) }) return MatchKind.PANEL
        }

        // 1) Resource-id hint, at every strength. Panel vs Entry still gated
        //    by a structural check.
        val idName = idName(view)?.lowercase()
        if (idName != null && PANEL_ID_TOKENS.any { idName.contains(it) }) {
            // A comment-ish id on a short view, under a quarter of the root height, is treated as
            // an entry row rather than the panel itself.
            return if (isRowLike(view, root)) MatchKind.ENTRY else MatchKind.PANEL
        }

        // 2) Class-name identity, e.g. `.comment.` or `commententry`.
        val mask = classMask(view.javaClass)
        if (mask and MASK_PANEL != 0) {
            return if (isRowLike(view, root)) MatchKind.ENTRY else MatchKind.PANEL
        }
        // Panel class tokens are checked first, so a class matching both masks goes through the
        // row-size test instead of being an entry outright.
        if (mask and MASK_ENTRY != 0) return MatchKind.ENTRY

        // 3) Text-based grey-cell classifier.
        // Only at Balanced/Aggressive: Gentle avoids any text rule.
        if (strength != Strength.GENTLE) {
            val text = normalizedText(view)
            if (text != null) {
                // Panel seed texts win before the size gate, so a large header such as "热门评论"
                // still marks a panel.
                if (PANEL_SEED_TEXTS.contains(text)) return MatchKind.PANEL
                if (looksLikeEntryText(text) && isSmallEnough(view, root)) {
                    if (ENTRY_TEXTS.contains(text)) return MatchKind.ENTRY
                    // A prefix-only match such as "评论区域" counts only when something within four
                    // levels up is clickable, keeping plain captions out.
                    if (hasClickableAncestor(view)) return MatchKind.ENTRY
                }
            }
        }

        // 4) Aggressive: ViewGroup with a large-scale layout footprint.
        if (strength == Strength.AGGRESSIVE && looksLikeCommentPanel(view, root)) {
            return MatchKind.PANEL
        }
        return MatchKind.NONE
    }

    private fun looksLikeEntryText(normalized: String): Boolean {
        if (ENTRY_TEXTS.contains(normalized)) return true
        return ENTRY_TEXT_PREFIXES.any {
            // The length cap of 6 keeps long sentences that merely start with "评论" or "回复" from
            // being taken for entry labels.
            normalized.startsWith(it) && normalized.length <= 6
        }
    }

    /** Row-like means: small height relative to the root (or at most 240dp when the root is unmeasured). */
    private fun isRowLike(view: View, root: View): Boolean {
        // An unmeasured view (height 0) is never row-like, so it falls through to being a panel.
        if (view.height == 0) return false
        // With an unmeasured root, a fixed 240dp ceiling replaces the quarter-of-root rule.
        if (root.height <= 0) return view.height in 1..dp(240)
        return view.height < root.height / 4
    }

    private fun isSmallEnough(view: View, root: View): Boolean {
        // A comment entry button is tiny — a huge container with "评论" text
        // should not be auto-hidden (we might hide a whole panel by accident).
        if (view.height > dp(160)) return false
        // Width is only checked once the root is measured; an unmeasured root passes any width.
        if (root.width > 0 && view.width > root.width * 0.6f) return false
        return true
    }

    private fun isSmallClickable(view: View, root: View): Boolean {
        return isSmallEnough(view, root) && hasClickableAncestor(view)
    }

    private fun hasClickableAncestor(view: View): Boolean {
        var v: View? = view
        var depth = 0
        // Only the view and three ancestors are checked, so a clickable screen-level container far
        // above does not qualify a label.
        while (v != null && depth < 4) {
            if (v.isClickable || v.isLongClickable) return true
            v = v.parent as? View
            depth++
        }
        return false
    }

    private fun looksLikeCommentPanel(view: View, root: View): Boolean {
        if (view !is ViewGroup) return false
        if (root.width <= 0 || root.height <= 0) return false
        // Tall, full-width, not top-anchored panel = probable bottom-sheet.
        return view.width >= root.width * 0.75f &&
            view.height >= root.height * 0.22f &&
            view.height <= root.height * 0.8f &&
            view.top >= root.height * 0.15f &&
            view.childCount >= 4
    }

    /**
     * The set of views we should mark hidden when [view] is an entry / icon
     * matched by [classify]. We climb through small ancestors and hide them
     * too, so the layout doesn't leave a dead chip where the comment count
     * used to sit. The climb stops below a list item, a ViewGroup with more
     * than two visible children or a tall ViewGroup. Returns at minimum
     * [view] itself.
     */
    fun entryContainers(view: View, root: View): List<View> {
        val out = LinkedHashSet<View>()
        out.add(view)
        // If this view IS the list item itself, hide just it.
        if (isListItem(view)) return out.toList()
        var cur: View? = view.parent as? View
        var depth = 0
        while (cur != null && depth < 5) {
            if (isListItem(cur)) break  // stop short of the row container
            if (cur is ViewGroup) {
                // Counts the visible children of the ancestor itself; more than two means it
                // carries content beyond the entry.
                val visibleSiblings = (0 until cur.childCount).count {
                    cur.getChildAt(it).visibility == View.VISIBLE
                }
                // `TabLayout.TabView` is one whole tab: when the icon's
                // parent chain includes it, hide the TabView outright so the
                // tab's other inner layers (e.g. its "评论" text) go too.
                if (cur.javaClass.name.contains("TabLayout\$TabView")) {
                    // The TabView is added even when it would fail the sibling or height test,
                    // since the whole tab is the target.
                    out.add(cur)
                    break
                }
                // Stop before climbing into a large ViewGroup — we'd be
                // hiding something way bigger than the intended icon.
                if (visibleSiblings > 2 || (root.height > 0 && cur.height > root.height / 3)) {
                    break
                }
            }
            // Non-ViewGroup parents are added with no size check; the depth limit of five still
            // bounds the climb.
            out.add(cur)
            cur = cur.parent as? View
            depth++
        }
        return out.toList()
    }

    /** Nearest enclosing `TabLayout.TabView`, or null when [view] isn't a tab. */
    fun findTabItemAncestor(view: View): View? {
        var cur: View? = view.parent as? View
        var depth = 0
        while (cur != null && depth < 8) {
            if (cur.javaClass.name.contains("TabLayout\$TabView")) return cur
            cur = cur.parent as? View
            depth++
        }
        return null
    }

    private fun isListItem(view: View): Boolean {
        val parent = view.parent as? View ?: return false
        val pn = parent.javaClass.name
        // Only the direct parent's class name is tested, and any name containing "RecyclerView",
        // subclasses included, counts.
        return pn.contains("RecyclerView")
    }

    /**
     * True if [root] or any descendant within [maxDepth] carries a normalized
     * text label that looks like a comment entry.
     */
    fun containsCommentLabel(root: View, maxDepth: Int = 4): Boolean {
        // maxDepth counts levels below root; 4 checks root and four layers of descendants.
        if (maxDepth < 0) return false
        if (root is TextView) {
            val text = normalizedText(root)
            if (text != null && isCommentLabel(text)) return true
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                if (containsCommentLabel(root.getChildAt(i), maxDepth - 1)) return true
            }
        }
        return false
    }

    /**
     * Given a [seed] view, walk up a few levels to find a natural hide-target
     * for a comment panel: the nearest ancestor whose subtree has a
     * comment-ish id or class name, provided it is not too tall, not near the
     * top of [root] and not a pager page. Falls back to [seed] itself.
     */
    fun panelContainer(seed: View, root: View): View {
        var cur: View? = seed.parent as? View
        var depth = 0
        while (cur != null && depth < 8) {
            // Reached a list item — don't claim the row, hide the seed only.
            if (isListItem(cur)) return seed
            if (hasCommentishDescendant(cur)) {
                // Each size test is skipped when the root is unmeasured, so the first comment-ish
                // ancestor is accepted then.
                if ((root.height <= 0 || cur.height <= root.height * CONTAINER_HEIGHT_CEILING) &&
                    (root.height <= 0 || cur.top >= root.height * 0.15f) &&
                    !PagerGuard.isPageBoundary(cur)
                ) {
                    return cur
                }
                // Too high up — give up and hide the seed only.
                return seed
            }
            // Climbing ends once an ancestor starts in the top 15% of the root, where panels are
            // assumed not to begin.
            if (root.height > 0 && cur.top < root.height * 0.15f) break
            cur = cur.parent as? View
            depth++
        }
        return seed
    }

    /** Does [root]'s subtree contain any view that looks like the comment panel? */
    private fun hasCommentishDescendant(root: View, depth: Int = 6, budget: IntArray = intArrayOf(200)): Boolean {
        if (depth < 0 || budget[0] <= 0) return false
        budget[0]--
        // id hint
        idName(root)?.lowercase()?.let { lower ->
            if (PANEL_ID_TOKENS.any { lower.contains(it) }) return true
        }
        // class hint
        val cn = root.javaClass.name.lowercase()
        if (PANEL_CLASS_TOKENS.any { cn.contains(it) }) return true
        // Children (bounded by depth and a shared visit budget so we don't
        // walk the whole page).
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                if (hasCommentishDescendant(root.getChildAt(i), depth - 1, budget)) return true
            }
        }
        return false
    }

    /**
     * Text-only classification — only grey-cell signals (text lookup) fire;
     * id / class / structural checks are skipped.
     */
    fun classifyTextOnly(view: View, strength: Strength): MatchKind {
        // Gentle never uses text rules, matching the text step in classify.
        if (strength == Strength.GENTLE) return MatchKind.NONE
        val text = normalizedText(view) ?: return MatchKind.NONE
        // Unlike classify, prefix matches and size checks do not apply here; only exact set
        // members match, and entry texts take priority over panel seeds they share.
        if (ENTRY_TEXTS.contains(text)) return MatchKind.ENTRY
        if (PANEL_SEED_TEXTS.contains(text)) return MatchKind.PANEL
        return MatchKind.NONE
    }

    /**
     * Public, dependency-free predicate: does [raw] look like a comment-
     * entry label?
     */
    fun isCommentLabel(raw: CharSequence): Boolean {
        val text = normalizeText(raw.toString())
        if (text.isEmpty()) return false
        if (ENTRY_TEXTS.contains(text)) return true
        return ENTRY_TEXT_PREFIXES.any { text.startsWith(it) && text.length <= 6 }
    }

    fun dp(value: Int): Int {
        val dm = Resources.getSystem().displayMetrics
        // Truncates toward zero, so fractional densities round down; the system display metrics
        // are used, not the view's own resources.
        return (value * dm.density).toInt()
    }

    /** Clear the per-view id-name cache. */
    fun clearCache() {
        // The class-mask cache is kept, since a class's mask depends only on its unchanging name.
        idNameCache.clear()
    }
}
