/*
 * Process-wide holder of the Xposed service connection and of access to the module's remote
 * preferences. The application's service listener sets or clears the service through onBind and
 * onDied, and both of these also notify any registered listeners. Most queries read the volatile
 * field and map a missing service or a thrown error to a fallback value: null, false, -1, an empty
 * list or a default HideConfig.
 */
package io.github.qualebex.hidecomments.app

import android.content.SharedPreferences
import io.github.libxposed.service.XposedService
import io.github.qualebex.hidecomments.core.HideConfig
import io.github.qualebex.hidecomments.core.TargetApp
import java.util.concurrent.CopyOnWriteArrayList

object FrameworkRepository {

    @Volatile
    var service: XposedService? = null
        private set

    @Volatile
    var lastError: String? = null
        private set

    val connected: Boolean get() = service != null

    fun frameworkName(): String = try {
        "${service?.frameworkName} ${service?.frameworkVersion}"
    } catch (_: Throwable) {
        "未知"
    }

    fun apiVersion(): Int = try {
        service?.apiVersion ?: -1
    } catch (_: Throwable) {
        -1
    }

    fun prefs(): SharedPreferences? = try {
        service?.getRemotePreferences(HideConfig.PREFS_GROUP)
    } catch (_: Throwable) {
        null
    }

    fun loadOrNull(): HideConfig? {
        val prefs = prefs() ?: return null
        return try {
            HideConfig.fromJson(prefs.getString(HideConfig.PREFS_KEY, null))
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Falls back to a default HideConfig whenever loadOrNull gives null, which happens with no
     * preferences or a thrown parse error. Callers that need to tell these cases apart use
     * loadOrNull.
     */
    fun load(): HideConfig = loadOrNull() ?: HideConfig()

    fun save(config: HideConfig): Boolean {
        val prefs = prefs() ?: return false
        return try {
            // commit() writes synchronously and reports success, and that result is what save
            // returns.
            prefs.edit().putString(HideConfig.PREFS_KEY, config.toJson()).commit()
        } catch (_: Throwable) {
            false
        }
    }

    fun grantedPackages(): List<String> = try {
        service?.scope ?: emptyList()
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * A target counts as missing only when none of its packages is in scope; for example, one
     * granted package out of two is enough.
     */
    fun missingScope(): List<TargetApp> {
        val granted = grantedPackages().toSet()
        return TargetApp.entries.filter { target ->
            target.packages.none { it in granted }
        }
    }

    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    fun addConnectionListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removeConnectionListener(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }

    private fun notifyConnection(connected: Boolean) {
        for (listener in listeners) {
            try {
                listener(connected)
            } catch (_: Throwable) {
            }
        }
    }

    fun onBind(bound: XposedService) {
        service = bound
        lastError = null
        notifyConnection(true)
    }

    fun onDied() {
        service = null
        lastError = "框架连接已断开"
        notifyConnection(false)
    }
}
