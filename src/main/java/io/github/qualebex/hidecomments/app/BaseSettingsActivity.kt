/*
 * Base for settings screens that keep a HideConfig in memory, load it from FrameworkRepository and
 * save edits back to it. Subclasses draw the screen in renderConfig. commit replaces the config,
 * saves it and then re-renders. safeRender turns any render failure into a stack-trace dialog
 * instead of letting it escape.
 */
package io.github.qualebex.hidecomments.app

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.github.qualebex.hidecomments.core.HideConfig

abstract class BaseSettingsActivity : AppCompatActivity() {

    protected var config = HideConfig()
    protected var rendering = false
    /**
     * Holds the connection state seen at the previous resume. A reload happens only when this
     * flips from false to true, so an ordinary resume with the framework still connected neither
     * reloads nor re-renders.
     */
    private var frameworkWasConnected = false

    override fun onResume() {
        super.onResume()
        val connected = FrameworkRepository.connected
        if (connected && !frameworkWasConnected) {
            config = FrameworkRepository.load()
            safeRender()
        }
        frameworkWasConnected = connected
    }

    protected fun commit(newConfig: HideConfig) {
        // The in-memory config changes even when saving fails, so the re-render below always shows
        // the edit.
        config = newConfig
        try {
            if (!FrameworkRepository.save(config)) {
                toast(getString(R.string.save_failed))
            }
        } catch (t: Throwable) {
            Log.e(TAG, "save config failed", t)
            showError("保存失败", t)
        }
        safeRender()
    }

    protected abstract fun renderConfig()

    protected fun safeRender() {
        try {
            renderConfig()
        } catch (t: Throwable) {
            Log.e(TAG, "render failed", t)
            showError("界面刷新失败", t)
        }
    }

    protected fun showError(title: String, throwable: Throwable) {
        try {
            // The message keeps only the first 1800 characters of the stack trace. Any failure
            // while building or showing the dialog is swallowed, so reporting an error never
            // throws from the error path itself.
            MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(throwable.stackTraceToString().take(1800))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        } catch (_: Throwable) {
        }
    }

    protected fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    protected companion object {
        const val TAG = "HideComments"
    }
}
