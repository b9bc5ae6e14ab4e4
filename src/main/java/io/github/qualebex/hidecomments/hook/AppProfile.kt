package io.github.qualebex.hidecomments.hook

/**
 * 各目标 App 的定制入口：决定挂哪些 hooker。
 */
interface AppProfile {
    /**
     * Called once per process from Host.install. A throw here is caught and logged, and installed
     * is still set to true.
     */
    fun install(host: Host)
}
