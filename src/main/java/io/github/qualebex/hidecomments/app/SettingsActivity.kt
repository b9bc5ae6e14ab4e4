/*
 * Edits the rest of the shared HideConfig: strength, the entry, panel and navigation switches, and
 * the two debug switches. Each change commits a copy of config with one field replaced, but only
 * while rendering is false. renderConfig writes every control and the framework line back from
 * config under that flag. The strength buttons live in a map from Strength to view. It is read one
 * way to turn a checked id into a Strength, and the other way to check the button for
 * config.strength. The path list is built once from TargetApp.allPackages and is shown or hidden
 * by its toggle.
 */
package io.github.qualebex.hidecomments.app

import android.os.Bundle
import android.os.Environment
import android.view.View
import com.google.android.material.switchmaterial.SwitchMaterial
import io.github.qualebex.hidecomments.app.databinding.ActivitySettingsBinding
import io.github.qualebex.hidecomments.core.HideConfig
import io.github.qualebex.hidecomments.core.Strength
import io.github.qualebex.hidecomments.core.TargetApp
import java.io.File

/** 更多设置：识别力度、各隐藏开关、调试开关、框架信息与日志路径。 */
class SettingsActivity : BaseSettingsActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * renderConfig looks up config.strength with getValue, so every Strength the config can hold
     * needs an entry here, or rendering throws.
     */
    private lateinit var strengthButtons: Map<Strength, View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            binding = ActivitySettingsBinding.inflate(layoutInflater)
            setContentView(binding.root)
            binding.toolbar.setNavigationOnClickListener { finish() }
            strengthButtons = mapOf(
                Strength.GENTLE to binding.strengthGentle,
                Strength.BALANCED to binding.strengthBalanced,
                Strength.AGGRESSIVE to binding.strengthAggressive,
            )
            binding.strengthGroup.setOnCheckedChangeListener { _, checkedId ->
                val strength = strengthButtons.entries.firstOrNull { it.value.id == checkedId }?.key
                if (!rendering && strength != null) commit(config.copy(strength = strength))
            }
            // The update lambdas run with the current config as receiver, so copy(hideEntry = it)
            // copies that config with one field changed.
            bindSwitch(binding.switchEntry) { copy(hideEntry = it) }
            bindSwitch(binding.switchPanel) { copy(hidePanel = it) }
            bindSwitch(binding.switchNavigation) { copy(blockNavigation = it) }
            bindSwitch(binding.switchVerbose) { copy(verboseLog = it) }
            bindSwitch(binding.switchDump) { copy(dumpViewTree = it) }
            // 模块在每个目标 App 的外部私有目录里写 module.log 与 viewtree-*.txt
            val storage = Environment.getExternalStorageDirectory()
            // One line per target package. For tv.danmaku.bili it reads <external
            // storage>/Android/data/tv.danmaku.bili/files/hidecomments/{module.log,
            // viewtree-*.txt}.
            binding.pathsText.text = TargetApp.allPackages.joinToString("\n") { pkg ->
                File(storage, "Android/data/$pkg/files/hidecomments").path + "/{module.log, viewtree-*.txt}"
            }
            binding.pathsToggle.setOnClickListener {
                // Flips between VISIBLE and GONE, starting from whatever the layout set, and the
                // button text follows.
                val show = binding.pathsText.visibility != View.VISIBLE
                binding.pathsText.visibility = if (show) View.VISIBLE else View.GONE
                binding.pathsToggle.setText(if (show) R.string.paths_hide else R.string.paths_show)
            }
            renderConfig()
        } catch (t: Throwable) {
            CrashDisplay.show(this, t)
        }
    }

    /**
     * Shared wiring for the on/off switches. A change made by the user commits
     * config.update(checked); a change made by renderConfig is ignored.
     */
    private fun bindSwitch(switch: SwitchMaterial, update: HideConfig.(Boolean) -> HideConfig) {
        switch.setOnCheckedChangeListener { _, checked ->
            if (!rendering) commit(config.update(checked))
        }
    }

    override fun renderConfig() {
        rendering = true
        try {
            // When connected, shows the framework name and API version joined by " · ". Otherwise
            // it shows the not-connected text, with no error detail.
            binding.frameworkText.text = if (FrameworkRepository.connected) {
                "${FrameworkRepository.frameworkName()} · API ${FrameworkRepository.apiVersion()}"
            } else {
                getString(R.string.status_not_connected)
            }
            // check() fires the group listener, which skips commit because rendering is true. The
            // strength description is set just below, from config.
            binding.strengthGroup.check(strengthButtons.getValue(config.strength).id)
            binding.strengthDesc.text = config.strength.description
            binding.switchEntry.isChecked = config.hideEntry
            binding.switchPanel.isChecked = config.hidePanel
            binding.switchNavigation.isChecked = config.blockNavigation
            binding.switchVerbose.isChecked = config.verboseLog
            binding.switchDump.isChecked = config.dumpViewTree
        } finally {
            rendering = false
        }
    }
}
