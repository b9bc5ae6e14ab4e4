/*
 * Renders the shared HideConfig into the main screen and turns each user change into a commit of
 * an edited copy. The master switch and each app switch set one flag, and each app's allow button
 * toggles that app's session allowance. onCreate builds one row per TargetApp, registers the
 * connection listener and renders once. renderConfig writes the status and control states with
 * rendering set, so the listeners ignore the changes it makes itself. onDestroy unregisters the
 * listener that onCreate added.
 */
package io.github.qualebex.hidecomments.app

import android.content.Intent
import android.os.Bundle
import io.github.qualebex.hidecomments.app.databinding.ActivityMainBinding
import io.github.qualebex.hidecomments.app.databinding.ItemAppBinding
import io.github.qualebex.hidecomments.app.databinding.ViewDividerInsetBinding
import io.github.qualebex.hidecomments.core.TargetApp

/** 主界面：框架状态、总开关、各应用开关与短期放行、更多设置入口。 */
class MainActivity : BaseSettingsActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Kept in TargetApp.entries order, so renderConfig fills the rows in display order; onCreate
     * also checks whether it is empty to tell the first row from the rest.
     */
    private val appRows = LinkedHashMap<TargetApp, ItemAppBinding>()

    /** 框架连上或断开时重新渲染；连上时先读回已保存的配置。 */
    private val connectionListener: (Boolean) -> Unit = { connected ->
        runOnUiThread {
            if (connected) config = FrameworkRepository.load()
            safeRender()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            // rendering 为 true 时是 renderConfig 在回填控件，不算用户操作
            binding.switchMaster.setOnCheckedChangeListener { _, checked ->
                if (!rendering) commit(config.copy(masterEnabled = checked))
            }
            for (app in TargetApp.entries) {
                // A divider goes before every row except the first, so three apps get two
                // dividers, and they sit only between rows.
                if (appRows.isNotEmpty()) ViewDividerInsetBinding.inflate(layoutInflater, binding.appList, true)
                val row = ItemAppBinding.inflate(layoutInflater, binding.appList, true)
                row.appName.text = app.displayName
                row.appSwitch.setOnCheckedChangeListener { _, checked ->
                    if (!rendering) commit(config.withAppEnabled(app.id, checked))
                }
                // This listener needs no rendering check, because renderConfig only changes this
                // button's text, and that fires no click.
                row.appAllow.setOnClickListener { commit(config.toggledSessionAllow(app.id)) }
                appRows[app] = row
            }
            binding.moreSettings.setOnClickListener {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            // Registered before the first render. The listener posts its work through
            // runOnUiThread, so a callback from any thread touches views only on the UI thread.
            FrameworkRepository.addConnectionListener(connectionListener)
            renderConfig()
        } catch (t: Throwable) {
            // Any failure while building the screen, including a binding that lacks a required
            // view, is caught and handed to CrashDisplay.
            CrashDisplay.show(this, t)
        }
    }

    override fun onDestroy() {
        // Removed before super.onDestroy, so the repository stops calling into this destroyed
        // activity.
        FrameworkRepository.removeConnectionListener(connectionListener)
        super.onDestroy()
    }

    override fun renderConfig() {
        // While rendering is true the switch listeners skip commit, so setting isChecked here does
        // not write the config back. The finally block clears the flag even if a lookup throws;
        // otherwise every later user tap would be ignored.
        rendering = true
        try {
            val connected = FrameworkRepository.connected
            binding.statusDot.isEnabled = connected
            binding.statusText.text = if (connected) {
                val missing = FrameworkRepository.missingScope().joinToString("、") { it.displayName }
                // Missing apps are joined with "、". When none are missing, "无" fills that slot of
                // status_ok.
                getString(R.string.status_ok, FrameworkRepository.frameworkName(), missing.ifEmpty { "无" })
            } else {
                // Without a connection, the last error, if there is one, is appended after "：".
                getString(R.string.status_not_connected) +
                    (FrameworkRepository.lastError?.let { "：$it" } ?: "")
            }
            binding.switchMaster.isChecked = config.masterEnabled
            for ((app, row) in appRows) {
                row.appSwitch.isChecked = config.isAppEnabled(app.id)
                // The button reads as restore while the app id is in sessionAllow, and as allow
                // otherwise.
                row.appAllow.setText(
                    if (app.id in config.sessionAllow) R.string.app_restore else R.string.app_allow,
                )
            }
        } finally {
            rendering = false
        }
    }
}
