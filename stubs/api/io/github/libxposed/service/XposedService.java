// Stand-in for the libxposed service library (io.github.libxposed:service): the framework as the
// settings app sees it once bound. The framework implements it.
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.util.List;

public interface XposedService {
    String getFrameworkName();

    String getFrameworkVersion();

    int getApiVersion();

    /** The preferences group that the module reads through XposedInterface.getRemotePreferences. */
    SharedPreferences getRemotePreferences(String group);

    /** The packages that the user put in the module's scope. */
    List<String> getScope();
}
