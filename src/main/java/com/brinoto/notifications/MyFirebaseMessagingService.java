/*
 * Turns each incoming Firebase message that carries a non-empty data map into a system
 * notification whose text is the payload's "DESC" value and whose tap opens MainActivity. Messages
 * with an empty data map post nothing.
 */
package com.brinoto.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brinoto.R;
import com.brinoto.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size()>0){
            Intent intent = new Intent(this, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent
            // slot rather than creating a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

            // On Android 8 and later a notification is shown only on a channel that exists;
            // MainActivity creates the "NON NULL" channel when the app starts.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "NON NULL");
            // The second setDefaults call replaces the DEFAULT_ALL value, so only sound and lights
            // apply. A payload without "DESC" gives null content text.
            notification.setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle("Frix")
                        .setContentText(remoteMessage.getData().get("DESC"))
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                        .setContentIntent(pendingIntent)
                        .setPriority(Notification.PRIORITY_MAX).setContentInfo("Info");


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

           // The fixed id 1 makes each new message replace the previous notification instead of
           // stacking beside it.
           notificationManager.notify(1, notification.build());
        }
        if (remoteMessage.getNotification() != null){
        }
    }
}
