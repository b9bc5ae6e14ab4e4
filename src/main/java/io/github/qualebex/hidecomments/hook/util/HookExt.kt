package io.github.qualebex.hidecomments.hook.util

import io.github.libxposed.api.XposedInterface
import io.github.qualebex.hidecomments.hook.Logger
import java.lang.reflect.Executable

/**
 * 统一的 hook 安装入口。executable 为 null（旧版本没有该方法）时静默跳过。
 *
 * libxposed 的 hook 回调接收的是 [XposedInterface.Chain]，必须调用
 * [XposedInterface.Chain.proceed] 才会继续执行原方法。
 *
 * @param executable 目标方法/构造器，null 表示当前版本不存在，安静降级。
 * @param id 日志标识，便于在日志里定位是哪个 hook 失败。
 * @param priority 多个 hook 同一方法时的优先级。
 * @param block 回调逻辑。必须调用 [XposedInterface.Chain.proceed] 才会执行原方法。
 * @return 是否成功装上。
 */
fun XposedInterface.hookExec(
    executable: Executable?,
    id: String? = null,
    priority: Int = 50,
    block: (XposedInterface.Chain) -> Any?,
): Boolean {
    // A missing target is reported as not installed without calling hook, so callers can treat
    // absent methods the same as failed ones.
    if (executable == null) {
        Logger.d("hook skipped, executable not found (id=$id)")
        return false
    }
    return try {
        // Any Throwable from building or installing the hook is caught below, so one bad target
        // never stops the others from being installed.
        hook(executable)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .setPriority(priority)
            .intercept { chain -> block(chain) }
        Logger.d("hook installed id=$id -> $executable")
        true
    } catch (t: Throwable) {
        // 单个 hook 失败时吞掉并记录，返回 false。
        Logger.w("hook failed: $executable", t)
        false
    }
}

/**
 * 在方法执行之后运行的回调（适合做"读取返回值后改写"的模式）。
 *
 * 先执行原方法拿到结果，再把 [XposedInterface.Chain] 与结果交给 block；
 * block 抛出的异常只记录日志，原结果照常返回。
 */
fun XposedInterface.hookAfter(
    executable: Executable?,
    id: String? = null,
    block: (XposedInterface.Chain, Any?) -> Unit,
): Boolean = hookExec(executable, id) { chain ->
    val result = chain.proceed()
    // The original result is already computed, so a failure in block is only logged and never
    // replaces or suppresses that result.
    try { block(chain, result) } catch (t: Throwable) {
        Logger.w("after-hook body failed: ${chain.executable}", t)
    }
    result
}

/**
 * 在方法执行之前运行的回调。
 *
 * block 返回 true 表示"已处理完毕，不再执行原方法"，不调 proceed 直接返回 true；
 * 返回 false 则随后自动 [XposedInterface.Chain.proceed]。
 */
fun XposedInterface.hookBefore(
    executable: Executable?,
    id: String? = null,
    block: (XposedInterface.Chain) -> Boolean,
): Boolean = hookExec(executable, id) { chain ->
    // block 抛出的异常视为"未处理"，照常放行原方法。
    val handled = runCatching { block(chain) }.getOrDefault(false)
    // When handled, the original method is not run, and true becomes the value returned to the
    // caller.
    if (handled) true else chain.proceed()
}
