/*
 * At process start, registers a listener that forwards Xposed service bind and death events into
 * FrameworkRepository, which is how the settings screens learn whether the framework is connected.
 * Each callback and the registration itself are wrapped, so a failure there is only logged rather
 * than thrown.
 */
package io.github.qualebex.hidecomments.app

import android.app.Application
import android.util.Log
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper

class HideCommentsApp : Application() {

    override fun onCreate() {
        super.onCreate()
        try {
            XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
                override fun onServiceBind(service: XposedService) {
                    try {
                        FrameworkRepository.onBind(service)
                    } catch (t: Throwable) {
                        Log.e(TAG, "onServiceBind failed", t)
                    }
                }

                override fun onServiceDied(service: XposedService) {
                    try {
                        // The dead service argument is not used; the repository simply clears its
                        // single stored service.
                        FrameworkRepository.onDied()
                    } catch (t: Throwable) {
                        Log.e(TAG, "onServiceDied failed", t)
                    }
                }
            })
        } catch (t: Throwable) {
            Log.e(TAG, "failed to register Xposed service listener", t)
        }
    }

    private companion object {
        const val TAG = "HideComments"
    }
}
