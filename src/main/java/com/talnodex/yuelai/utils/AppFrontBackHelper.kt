package com.talnodex.yuelai.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells when the app comes to the front or goes to the back, by counting its started activities.
 */
class AppFrontBackHelper {
    private var listener: OnAppStatusListener? = null
    private var activityStartCount = 0

    interface OnAppStatusListener {
        fun onFront()
        fun onBack()
    }

    fun register(application: Application, listener: OnAppStatusListener) {
        this.listener = listener
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            activityStartCount++
            // The first started activity brings the app to the front.
            if (activityStartCount == 1) listener?.onFront()
        }

        override fun onActivityStopped(activity: Activity) {
            activityStartCount--
            // No started activity left means the app went to the back.
            if (activityStartCount == 0) listener?.onBack()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
