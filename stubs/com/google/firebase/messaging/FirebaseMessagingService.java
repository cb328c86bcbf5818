/*
 * Stand-in for Firebase Cloud Messaging's service, which no reachable registry serves.
 * The push server is not rebuilt: a new token or a message arrives as a call of
 * onNewToken or onMessageReceived, as the push service would make it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onNewToken(String token) {
  }

  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
