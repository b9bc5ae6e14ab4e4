// Stand-in for the libxposed API library (io.github.libxposed:api): the base class of a module's entry.
// The framework creates the entry class through its no-argument constructor and attaches itself;
// every XposedInterface call is handed to that framework.
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    private XposedInterface base;

    /** Called by the framework that loaded this module, before any callback. */
    public final void attachFramework(XposedInterface framework) {
        base = framework;
    }

    @Override
    public final HookBuilder hook(Executable executable) {
        return base.hook(executable);
    }

    @Override
    public final Invoker getInvoker(Method method) {
        return base.getInvoker(method);
    }

    @Override
    public final void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public final void log(int priority, String tag, String msg, Throwable throwable) {
        base.log(priority, tag, msg, throwable);
    }

    @Override
    public final SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }

    @Override
    public final String getFrameworkName() {
        return base.getFrameworkName();
    }

    @Override
    public final String getFrameworkVersion() {
        return base.getFrameworkVersion();
    }

    @Override
    public final int getApiVersion() {
        return base.getApiVersion();
    }

    @Override
    public final long getFrameworkProperties() {
        return base.getFrameworkProperties();
    }
}
