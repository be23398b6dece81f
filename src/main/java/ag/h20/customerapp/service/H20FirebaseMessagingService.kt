/*
 * Receives Firebase Cloud Messaging events. A new registration token is stored in UserPrefModel
 * and firstLogin is set. Each incoming message is shown as a notification that opens LoginActivity
 * when tapped.
 */
package ag.h20.customerapp.service

import ag.h20.customerapp.R
import ag.h20.customerapp.activity.LoginActivity
import ag.h20.customerapp.model.UserPrefModel
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class H20FirebaseMessagingService : FirebaseMessagingService()
{
    override fun onNewToken(token: String?) {
        super.onNewToken(token)

        if (token != null)
        {
            UserPrefModel.fcmToken = token
            UserPrefModel.firstLogin = true
        }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)

        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val notificationBuilder = NotificationCompat.Builder(this, "H20_channel")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(message?.notification?.title)
            .setContentText(message?.notification?.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android O, and there the channel must exist before
        // notify or the notification is not shown. Creating an existing channel again has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager.createNotificationChannel(NotificationChannel("H20_channel", "H20_channel",
                NotificationManager.IMPORTANCE_DEFAULT))
        }

        // The fixed id 0 makes each new message replace the previous notification.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
