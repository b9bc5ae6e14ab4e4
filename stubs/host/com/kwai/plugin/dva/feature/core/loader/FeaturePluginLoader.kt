// Stand-in for the target app's plugin loader: the member that the module's profile hooks, called when
// a feature plugin's class loader is ready.
package com.kwai.plugin.dva.feature.core.loader

class FeaturePluginLoader {
    fun a(pluginName: String, pluginClassLoader: ClassLoader): Boolean = true
}
