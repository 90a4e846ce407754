package com.talnodex.yuelai.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Shows the download progress notifications of the download services.
 */
class NotificationUtil {
    companion object {
        /**
         * Shows or updates the notification of the given type (0 novels, 1 comics) with the title
         * and the chapter being downloaded. Each type has its own channel and notification id, so
         * a later call replaces the text of the earlier one.
         */
        fun initNotificationManager(context: Context, title: String, content: String, type: Int) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "download_$type"
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW)
                )
                Notification.Builder(context, channelId)
            } else {
                Notification.Builder(context)
            }
            val notification = builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(content)
                .setOnlyAlertOnce(true)
                .build()
            manager.notify(type, notification)
        }
    }
}
