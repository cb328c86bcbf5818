package jp.co.braveren.BeautyMerit.Biselect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns data messages into one fixed notification and passes new FCM tokens to RootActivity.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "MyFirebaseMsgService";

  private LocalBroadcastManager broadcaster;

  @Override
  public void onCreate() {
    // Created here because onNewToken needs it to send the token broadcast.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Called when a new FCM token is issued. The token is stored for RootActivity,
   * whether it runs or not, and passed to it through a local broadcast.
   */
  @Override
  public void onNewToken(String token) {
    Log.d(TAG, "Refreshed token: " + token);
    RootActivity.storeRegistrationId(this, token);

    // The action must match the IntentFilter that RootActivity registers in onStart.
    Intent intent = new Intent("MyFCMToken");
    intent.putExtra("token", token);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Called when message is received.
   *
   * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d(TAG, "From: " + remoteMessage.getFrom());

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      Log.d(TAG, "Message data payload: " + remoteMessage.getData());
      sendNotification(getString(R.string.app_name) + "\u304b\u3089\u306e\u304a\u77e5\u3089\u305b\u304c\u3042\u308a\u307e\u3059");
    }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      // Notification payloads are only logged here.
      Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }
  }

  /**
   * Create and show a simple notification.
   *
   * @param messageBody text shown in the notification.
   */
  private void sendNotification(String messageBody) {
    Intent intent = new Intent(this, RootActivity.class);
    // CLEAR_TOP brings back an existing RootActivity by closing the activities above it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // With FLAG_ONE_SHOT the PendingIntent can be used once.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
        PendingIntent.FLAG_ONE_SHOT);

    String channelId = getString(R.string.default_notification_channel_id);
    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent);

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Since android Oreo notification channel is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId,
              "Channel human readable title",
              NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(channel);
    }

    // Because the id is always 0, each new notification replaces the previous one.
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
  }

}
