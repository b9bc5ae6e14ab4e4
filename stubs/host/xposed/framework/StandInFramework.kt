// Stand-in for the Xposed framework (the host program that loads modules into apps on a phone).
// It does the framework's part on this machine: loads the module named in META-INF/xposed/java_init.list
// (a class loader of its own for each load, as each process has), calls its callbacks, keeps its hooks
// and runs a call of a hooked method or constructor through them, keeps the remote preferences, and
// binds the settings app's XposedService. Nothing can patch the runtime here, so a run makes the
// target app's calls through call().
package xposed.framework

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInFramework(private val context: Context) : XposedInterface {

    /** The packages in the module's scope, as the user set them. */
    var scope: List<String> = emptyList()

    private class Hook(val priority: Int, val mode: XposedInterface.ExceptionMode, val hooker: XposedInterface.Hooker)

    private val hooks = ConcurrentHashMap<Executable, CopyOnWriteArrayList<Hook>>()

    /** Loads the module into one process of a package, as the framework does when that process starts. */
    fun loadModule(
        processName: String,
        packageName: String,
        appInfo: ApplicationInfo = ApplicationInfo().also { it.packageName = packageName },
        appClassLoader: ClassLoader = javaClass.classLoader!!,
    ): List<XposedModule> {
        val parent = javaClass.classLoader!!
        val list = parent.getResource(INIT_LIST) ?: error("no $INIT_LIST on the classpath")
        val loader = ModuleClassLoader(list.toString().removeSuffix(INIT_LIST), parent)
        return list.readText().lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { name ->
            (loader.loadClass(name).getDeclaredConstructor().newInstance() as XposedModule).also { module ->
                module.attachFramework(this)
                module.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {
                    override fun getProcessName() = processName
                })
                module.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
                    override fun getPackageName() = packageName
                    override fun getApplicationInfo() = appInfo
                    override fun getClassLoader() = appClassLoader
                })
            }
        }
    }

    /**
     * The module's own classes, from where its java_init.list lies, are loaded anew for each process;
     * the API the framework provides and everything else come from the parent.
     */
    private class ModuleClassLoader(private val moduleRoot: String, parent: ClassLoader) : ClassLoader(parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name)?.let { return it }
            val url = if (name.startsWith("io.github.libxposed.")) null
            else parent.getResource(name.replace('.', '/') + ".class")
            if (url == null || !url.toString().startsWith(moduleRoot)) return super.loadClass(name, resolve)
            val bytes = url.readBytes()
            return defineClass(name, bytes, 0, bytes.size)
        }
    }

    override fun hook(executable: Executable): XposedInterface.HookBuilder = object : XposedInterface.HookBuilder {
        var priority = 50
        var mode = XposedInterface.ExceptionMode.PASSTHROUGH
        override fun setPriority(priority: Int) = apply { this.priority = priority }
        override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = apply { this.mode = mode }
        override fun intercept(hooker: XposedInterface.Hooker) {
            hooks.computeIfAbsent(executable) { CopyOnWriteArrayList() }.add(Hook(priority, mode, hooker))
        }
    }

    /** Whether any hook is installed on [executable]. */
    fun isHooked(executable: Executable) = hooks[executable].orEmpty().isNotEmpty()

    /**
     * A call of a method (on [thisObject]) or a constructor as the app makes it: through its hooks,
     * highest priority first, then the original. Returns what the outermost hook returns.
     */
    fun call(executable: Executable, thisObject: Any?, vararg args: Any?): Any? =
        Call(executable, thisObject, hooks[executable].orEmpty().sortedByDescending { it.priority }).run(0, arrayOf(*args))

    private inner class Call(val executable: Executable, var thisObject: Any?, val chain: List<Hook>) {
        fun run(index: Int, args: Array<Any?>): Any? {
            if (index == chain.size) return original(executable, thisObject, args).also {
                if (executable is Constructor<*>) thisObject = it
            }
            var proceeded = false
            var proceedResult: Any? = null
            val link = object : XposedInterface.Chain {
                override fun getArg(i: Int) = args[i]
                override fun getArgs(): List<Any?> = args.toList()
                override fun getThisObject(): Any? = this@Call.thisObject
                override fun getExecutable(): Executable = this@Call.executable
                override fun proceed(): Any? = proceed(args)
                override fun proceed(newArgs: Array<Any?>): Any? =
                    run(index + 1, newArgs).also { proceeded = true; proceedResult = it }
            }
            val hook = chain[index]
            return try {
                hook.hooker.intercept(link)
            } catch (t: Throwable) {
                if (hook.mode != XposedInterface.ExceptionMode.PROTECTIVE) throw t
                log(Log.ERROR, TAG, "hooker of $executable threw, call goes on unhooked", t)
                if (proceeded) proceedResult else run(index + 1, args)
            }
        }
    }

    private fun original(executable: Executable, thisObject: Any?, args: Array<Any?>): Any? = try {
        executable.isAccessible = true
        when (executable) {
            is Constructor<*> -> executable.newInstance(*args)
            is Method -> executable.invoke(thisObject, *args)
            else -> error("not callable: $executable")
        }
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    override fun getInvoker(method: Method): XposedInterface.Invoker = object : XposedInterface.Invoker {
        var type = XposedInterface.Invoker.Type.CHAIN
        override fun setType(type: XposedInterface.Invoker.Type) = apply { this.type = type }
        override fun invoke(thisObject: Any?, vararg args: Any?): Any? =
            if (type == XposedInterface.Invoker.Type.ORIGIN) original(method, thisObject, arrayOf(*args))
            else call(method, thisObject, *args)
    }

    override fun log(priority: Int, tag: String, msg: String) = log(priority, tag, msg, null)

    override fun log(priority: Int, tag: String, msg: String, throwable: Throwable?) {
        Log.println(priority, TAG, "[$tag] $msg" + (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
    }

    /**
     * This stub returns this app's own private SharedPreferences, so the hooked side can edit them
     * too and shares them with the settings app only because both run here. In the Xposed
     * framework the hooked process gets a read-only copy of what the settings app writes through
     * XposedService.
     */
    override fun getRemotePreferences(group: String): SharedPreferences =
        context.getSharedPreferences(group, Context.MODE_PRIVATE)

    override fun getFrameworkName(): String = "StandIn"
    override fun getFrameworkVersion() = "1.0"
    override fun getApiVersion() = 101
    override fun getFrameworkProperties() = 0L

    /** The service that the settings app binds to. */
    val service: XposedService = object : XposedService {
        override fun getFrameworkName(): String = this@StandInFramework.frameworkName
        override fun getFrameworkVersion() = this@StandInFramework.frameworkVersion
        override fun getApiVersion() = this@StandInFramework.apiVersion
        override fun getRemotePreferences(group: String) = this@StandInFramework.getRemotePreferences(group)
        override fun getScope(): List<String> = this@StandInFramework.scope
    }

    /** Binds the settings app: its XposedServiceHelper listeners get [service]. */
    fun bindService() = XposedServiceHelper.onBind(service)

    /** The service dies, as when the framework process goes away. */
    fun killService() = XposedServiceHelper.onDied(service)

    companion object {
        /** The tag of the framework's own log, where the module's log lines land too. */
        const val TAG = "XposedFramework"
        private const val INIT_LIST = "META-INF/xposed/java_init.list"
    }
}
