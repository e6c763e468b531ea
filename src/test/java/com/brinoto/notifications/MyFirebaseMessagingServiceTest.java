package com.brinoto.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.brinoto.FrixTest;
import com.brinoto.activities.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyFirebaseMessagingServiceTest extends FrixTest {
    @Test
    public void dataMessagePostsNotificationThatOpensTheApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message without DESC posts nothing.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(0, shadowOf(manager).size());

        Bundle data = new Bundle();
        data.putString("DESC", "Nuevo artículo");
        service.onMessageReceived(new RemoteMessage(data));
        // Posted under id 1.
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("NON NULL", n.getChannelId());
        // The channel is created when the notification is posted.
        assertNotNull(manager.getNotificationChannel("NON NULL"));
        assertEquals("Frix|Nuevo artículo", n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
