/*
 * Collects class names from a list of lazily read dex sources and filters them by package keyword.
 * init replaces the whole list and drops any source added by registerExtraSource, so extra loaders
 * must be registered after it. Each later ensureScanned reads only the sources that have no cached
 * names. It then reports matches from every source, whether cached or newly read. classNamesOf
 * walks the dex index tables by hand. A source that fails to read or parse is skipped for that
 * scan and stays uncached.
 */
package io.github.qualebex.hidecomments.hook.engine

import android.content.pm.ApplicationInfo
import io.github.qualebex.hidecomments.hook.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile

/**
 * dex 类名索引：目标 App 的 APK（含 split）与插件 ClassLoader 里每个 classes*.dex 的类名，
 * 按包名关键字挑出候选类交给 [DynamicHooks]。
 *
 * 直接读 dex 格式（header → class_defs → type_ids → string_ids），手机上和 JVM 上一样跑，
 * 不用 dalvik / native API。每个来源只读一次。
 */
internal object DexIndex {

    /**
     * A failed read leaves classNames null, so the source is tried again on the next scan. A
     * successful one is never read again.
     */
    private class Source(val name: String, val readDexFiles: () -> List<ByteArray>) {
        /** null until the first scan reads it. */
        @Volatile var classNames: List<String>? = null
    }

    /**
     * Copy-on-write lets ensureScanned iterate a snapshot while sources are appended or cleared
     * from another thread.
     */
    private val sources = CopyOnWriteArrayList<Source>()
    /**
     * Matches only top-level entries such as classes.dex or classes2.dex; a dex file inside a
     * folder of the zip is not read.
     */
    private val DEX_ENTRY = Regex("classes\\d*\\.dex")

    /** 目标 App 的 APK（sourceDir 与 splitSourceDirs）作为来源。 */
    fun init(info: ApplicationInfo) {
        sources.clear()
        // A null sourceDir is dropped and a null splitSourceDirs counts as none, so an app without
        // splits contributes just its base APK.
        for (path in listOfNotNull(info.sourceDir) + info.splitSourceDirs.orEmpty()) {
            sources += Source(path) {
                // The zip is opened only when a scan first asks for this source, not here.
                ZipFile(File(path)).use { zip ->
                    zip.entries().asSequence().filter { DEX_ENTRY.matches(it.name) }
                        .map { entry -> zip.getInputStream(entry).use { it.readBytes() } }.toList()
                }
            }
        }
    }

    /** 插件 ClassLoader 提供的 classes.dex、classes2.dex…作为之后扫描的额外来源；本身不扫描。 */
    fun registerExtraSource(loader: ClassLoader) {
        sources += Source(loader.toString()) {
            // Probes classes.dex, classes2.dex, classes3.dex and so on, stopping at the first name
            // with no resources, so a gap hides any later files. Every URL that getResources
            // returns for a name is read.
            generateSequence(1) { it + 1 }
                .map { i -> loader.getResources(if (i == 1) "classes.dex" else "classes$i.dex").toList() }
                .takeWhile { it.isNotEmpty() }
                .flatten().map { url -> url.openStream().use { it.readBytes() } }.toList()
        }
    }

    /**
     * 读出所有来源的类名（已读过的来源不再读），把包名含任一关键字（不分大小写）的类名交给 [onCandidates]。
     * 缺失或读不了的来源记一条警告后跳过，其余照常。
     */
    fun ensureScanned(keywords: List<String>, onCandidates: (List<String>) -> Unit) {
        // The set drops a class name found in more than one source while keeping the order in
        // which names were first seen.
        val candidates = LinkedHashSet<String>()
        for (source in sources) {
            // Cached names are reused. Otherwise the source is read and parsed; any failure is
            // logged and the source is skipped by continue, and only a successful result is
            // cached.
            val names = source.classNames ?: runCatching {
                source.readDexFiles().flatMap(::classNamesOf)
            }.onFailure { Logger.w("dex source unreadable, skipped: ${source.name}", it) }
                .getOrNull()?.also { source.classNames = it } ?: continue
            for (name in names) {
                // Only the package part is matched. com.bilibili.app.comment3.ui.Foo gives
                // com.bilibili.app.comment3.ui, which the keyword Comment matches. A class with no
                // dot has an empty package and matches no non-empty keyword.
                val pkg = name.substringBeforeLast('.', "")
                if (keywords.any { pkg.contains(it, ignoreCase = true) }) candidates += name
            }
        }
        Logger.i("dex index: ${candidates.size} candidates for $keywords from ${sources.size} sources")
        onCandidates(candidates.toList())
    }

    /** class_defs 的每个 class_idx → type_ids → string_ids → 描述符 `Lcom/x/Y;` → `com.x.Y`。 */
    private fun classNamesOf(dex: ByteArray): List<String> {
        val buf = ByteBuffer.wrap(dex).order(ByteOrder.LITTLE_ENDIAN)
        // A buffer shorter than 0x70 bytes, or one without the dex\n magic, throws
        // IllegalArgumentException, and ensureScanned turns that into a skipped source.
        require(dex.size >= 0x70 && String(dex, 0, 4, Charsets.US_ASCII) == "dex\n") { "not a dex file" }
        val stringIdsOff = buf.getInt(0x3C)
        val typeIdsOff = buf.getInt(0x44)
        val classDefsSize = buf.getInt(0x60)
        val classDefsOff = buf.getInt(0x64)
        return List(classDefsSize) { i ->
            val typeIdx = buf.getInt(classDefsOff + i * 32)
            // type_ids and string_ids entries are 4 bytes each. The first gives a type's string
            // index, and the second gives that string's data offset.
            val stringIdx = buf.getInt(typeIdsOff + typeIdx * 4)
            var pos = buf.getInt(stringIdsOff + stringIdx * 4)
            // string_data_item: uleb128 utf16_size, then MUTF-8 bytes ending in 0
            while (dex[pos].toInt() and 0x80 != 0) pos++
            val start = ++pos
            while (dex[pos].toInt() != 0) pos++
            String(dex, start, pos - start, Charsets.UTF_8).removePrefix("L").removeSuffix(";").replace('/', '.')
        }
    }
}
