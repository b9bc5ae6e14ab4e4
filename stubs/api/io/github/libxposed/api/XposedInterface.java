// Stand-in for the libxposed API library (io.github.libxposed:api), which no registry here serves.
// Only the members that this project calls; the framework that loads the module implements it.
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {

    /** How the framework treats a hooker that throws. */
    enum ExceptionMode {
        /** The throw is logged and the call goes on as if it were not hooked. */
        PROTECTIVE,
        /** The throw reaches the caller. */
        PASSTHROUGH
    }

    /** One hooked call: its arguments and receiver, and the rest of the chain. */
    interface Chain {
        Object getArg(int index);

        List<Object> getArgs();

        Object getThisObject();

        Executable getExecutable();

        /** Runs the next hooks and then the original with the current arguments. */
        Object proceed() throws Throwable;

        /** Runs the next hooks and then the original with the given arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setPriority(int priority);

        HookBuilder setExceptionMode(ExceptionMode mode);

        /** Installs the hook. */
        void intercept(Hooker hooker);
    }

    /** Calls a method, with or without the hooks on it. */
    interface Invoker {
        enum Type {
            /** The original method, no hooks. */
            ORIGIN,
            /** Through every hook, as an ordinary call. */
            CHAIN
        }

        Invoker setType(Type type);

        Object invoke(Object thisObject, Object... args) throws Throwable;
    }

    HookBuilder hook(Executable executable);

    Invoker getInvoker(Method method);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable throwable);

    SharedPreferences getRemotePreferences(String group);

    String getFrameworkName();

    String getFrameworkVersion();

    int getApiVersion();

    long getFrameworkProperties();
}
