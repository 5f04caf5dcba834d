/*
 * Runs a mobile key BLE service in the foreground on top of the base MobileKeyBleService. On
 * creation it starts the base service and sets a shared running flag, which is cleared on
 * destruction. Each start command posts a low-importance ongoing notification through
 * startForeground. On API O and later it first registers the notification channel that the
 * notification uses.
 */
package com.zalsano.mobile.chirp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.zalsano.mobile.R
import com.zalsano.stratissdk.wavelynx.vendor.service.MobileKeyBleService

class StratisMobileKeyBleService: MobileKeyBleService() {

    private lateinit var serviceIntent: Intent

    companion object {
        /**
         * Shared through the companion, so any caller can read it without an instance; it is true
         * only between onCreate and onDestroy.
         */
        var isRunning: Boolean = false
        const val FOREGROUND_NOTIF_ID = 7872847
    }

    override fun onCreate() {
        super.onCreate()
        // The intent targets the base MobileKeyBleService class, not this subclass.
        serviceIntent = Intent(applicationContext, MobileKeyBleService::class.java)
        applicationContext.startService(serviceIntent)
        isRunning = true
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        moveServiceToForeground()

        // START_STICKY asks the system to recreate the service after it is killed; it then starts
        // it again with a null intent.
        return START_STICKY
    }

    private fun moveServiceToForeground() {

        val iconRes = R.drawable.communityconnect_notification
        val icon = BitmapFactory.decodeResource(applicationContext.resources, R.mipmap.communityconnect)

        // Notification channels exist only from API O, so createNotificationChannel, which
        // requires O, is called only there.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        } else {
            ""
        }

        val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconRes)
                .setLargeIcon(icon)
                .setContentTitle("Mobile Key")
                .setContentText("Mobile Key is active")
                .setColorized(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()

        // A fixed id means repeated start commands replace the same notification instead of adding
        // new ones.
        startForeground(FOREGROUND_NOTIF_ID, notification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelId = "mobile_key_service"
        val channelName = "Mobile Key Credential"

        // Low importance shows the notification without sound.
        val notifChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)

        notifChannel.lightColor = Color.WHITE
        notifChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(notifChannel)

        return channelId
    }
}
