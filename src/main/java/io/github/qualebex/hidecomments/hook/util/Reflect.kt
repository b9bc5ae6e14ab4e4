/*
 * Reflect resolves classes through an ordered list of class loaders, then searches the resolved
 * class and its superclasses for methods by exact name, name fragment, argument count or a fixed
 * shape. Every lookup turns failures into null or an empty list instead of throwing. A null class
 * from findClass can be passed straight to the method searches, which return nothing for it.
 * Superclass walks stop before Object and list subclass methods first, with no duplicates.
 */
package io.github.qualebex.hidecomments.hook.util

import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * 反射小工具：把多处「ClassLoader 遍历 + 方法名匹配」的样板集中到一处。
 *
 * 这里只提供"找到"原语，"找不到怎么办"（静默降级 vs 失败回退）由调用方决定。
 */
object Reflect {

    /** 在 [loaders] 中按顺序查找类，找不到返回 null（不抛异常、不打印日志）。 */
    fun findClass(name: String, loaders: List<ClassLoader>): Class<*>? {
        for (cl in loaders) {
            // Passing false loads the class without running its static initializer; any failure
            // becomes null, so the next loader is tried.
            val clazz = runCatching { Class.forName(name, false, cl) }.getOrNull()
            if (clazz != null) return clazz
        }
        return null
    }

    /** 按顺序尝试多个候选类名（任一 loader 能解析即返回）。 */
    fun findClassAny(names: List<String>, loaders: List<ClassLoader>): Class<*>? {
        // Names take priority over loaders: the first name any loader resolves wins, even if a
        // later name sits in an earlier loader.
        for (n in names) {
            val clazz = findClass(n, loaders)
            if (clazz != null) return clazz
        }
        return null
    }

    /** 在已解析的类上按精确名称 + 参数类型查找方法（先 Declared 再 public），找不到返回 null。 */
    fun findMethod(clazz: Class<*>?, name: String, vararg params: Class<*>): Method? {
        if (clazz == null) return null
        // getDeclaredMethod sees only this class's own members, including private ones; getMethod
        // then adds inherited public methods.
        return runCatching { clazz.getDeclaredMethod(name, *params) }.getOrNull()
            ?: runCatching { clazz.getMethod(name, *params) }.getOrNull()
    }

    /** 沿继承链收集同名方法，使用 [LinkedHashSet] 去重并保持遍历顺序。 */
    private fun methodsNamed(clazz: Class<*>?, name: String): List<Method> {
        if (clazz == null) return emptyList()
        val out = LinkedHashSet<Method>()
        var current: Class<*>? = clazz
        while (current != null && current != Any::class.java) {
            // If reading one class's methods fails, that class is skipped but the walk still
            // continues to its superclass.
            val declared = runCatching { current?.declaredMethods }.getOrNull()
            if (declared != null) {
                // All overloads are kept, and a superclass override is a separate Method, so both
                // appear with the subclass one first.
                for (m in declared) if (m.name == name) out += m
            }
            current = current.superclass
        }
        return out.toList()
    }

    fun findMethodsByName(clazz: Class<*>?, name: String): List<Method> = methodsNamed(clazz, name)

    fun findMethodsByNameContains(clazz: Class<*>?, fragment: String): List<Method> {
        if (clazz == null) return emptyList()
        val out = LinkedHashSet<Method>()
        var current: Class<*>? = clazz
        while (current != null && current != Any::class.java) {
            val declared = runCatching { current?.declaredMethods }.getOrNull()
            if (declared != null) {
                // contains is case-sensitive, and an empty fragment matches every method.
                for (m in declared) if (m.name.contains(fragment)) out += m
            }
            current = current.superclass
        }
        return out.toList()
    }

    /**
     * For overloads f(int) and f(int, String), argCount 2 returns only the second.
     */
    fun findMethodsByNameAndArgCount(clazz: Class<*>?, name: String, argCount: Int): List<Method> =
        methodsNamed(clazz, name).filter { it.parameterCount == argCount }

    /**
     * 识别"插件加载主入口"那个方法：实例方法、名称不超过 2 个字符、且参数中含有 ClassLoader。
     */
    fun findPluginLoaderMethod(clazz: Class<*>?): List<Method> {
        if (clazz == null) return emptyList()
        val out = LinkedHashSet<Method>()
        var current: Class<*>? = clazz
        while (current != null && current != Any::class.java) {
            val declared = runCatching { current?.declaredMethods }.getOrNull()
            if (declared != null) {
                for (m in declared) {
                    if (Modifier.isStatic(m.modifiers)) continue
                    // Names such as "a" or "ab" pass; "abc" is skipped.
                    if (m.name.length > 2) continue
                    // Only parameters declared exactly as ClassLoader match; a parameter of a
                    // ClassLoader subclass type does not.
                    if (m.parameterTypes.any { it == ClassLoader::class.java }) out += m
                }
            }
            current = current.superclass
        }
        return out.toList()
    }

    fun isStatic(method: Method): Boolean = Modifier.isStatic(method.modifiers)
}
