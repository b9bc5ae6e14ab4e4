// Stand-in for the libxposed API library (io.github.libxposed:api): the module's callbacks and their parameters.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();
    }

    /** The module has been loaded into a process. */
    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    /** A package's class loader is ready in this process. */
    default void onPackageReady(PackageReadyParam param) {
    }
}
