// Stand-in for the libxposed service library (io.github.libxposed:service): hands the bound framework
// service to the app's listeners. The framework calls onBind / onDied.
package io.github.libxposed.service;

import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final CopyOnWriteArrayList<OnServiceListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile XposedService bound;

    private XposedServiceHelper() {
    }

    /** A listener registered after the bind is told at once. */
    public static void registerListener(OnServiceListener listener) {
        listeners.add(listener);
        XposedService service = bound;
        if (service != null) listener.onServiceBind(service);
    }

    /** The framework has bound its service. */
    public static void onBind(XposedService service) {
        bound = service;
        for (OnServiceListener l : listeners) l.onServiceBind(service);
    }

    /** The framework's service died. */
    public static void onDied(XposedService service) {
        bound = null;
        for (OnServiceListener l : listeners) l.onServiceDied(service);
    }
}
