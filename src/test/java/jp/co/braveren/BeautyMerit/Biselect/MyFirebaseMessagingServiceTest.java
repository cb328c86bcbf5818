/*
 * Robolectric tests of how the messaging service's callbacks reach RootActivity and the
 * notification manager. A token given to onNewToken must show up in the Registration-Identifier
 * and Push-Token headers of the next tab load, even when it arrives while the activity is stopped.
 * A token saved under another app version must not be sent. A message is expected to raise one
 * notification only when its data map is non-empty.
 */
package jp.co.braveren.BeautyMerit.Biselect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

	@Test
	public void newTokenIsKeptAndGoesOut() {
		// setup() runs create, start and resume, so the activity is live before the token arrives.
		ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
		RootActivity activity = controller.get();
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		service.onNewToken("tok");
		// Runs the tasks queued on the main looper so that queued work is done before the tab
		// click reads the headers.
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking tab2 starts a fresh load, and that load carries the headers checked next.
		activity.findViewById(R.id.tab2).performClick();
		Map<String, String> headers = shadowOf(RootActivityTest.web(activity)).getLastAdditionalHttpHeaders();
		assertEquals("tok", headers.get("Registration-Identifier"));
		assertEquals("tok", headers.get("Push-Token"));

		// The token arrives while the activity is stopped, and after restart and resume the next
		// load must still carry it.
		controller.pause().stop();
		service.onNewToken("late");
		shadowOf(Looper.getMainLooper()).idle();
		controller.restart().resume();
		activity.findViewById(R.id.tab2).performClick();
		headers = shadowOf(RootActivityTest.web(activity)).getLastAdditionalHttpHeaders();
		assertEquals("late", headers.get("Push-Token"));
	}

	@Test
	public void tokenOfAnotherAppVersionIsNotSent() {
		RootActivity activity = RootActivityTest.start();
		// commit() writes at once, so the click below sees the id stored with version 0, which the
		// test takes as another app version, and it expects an empty Push-Token, not "old".
		activity.getSharedPreferences("RootActivity", 0).edit()
				.putString("registrationId", "old").putInt(RootActivity.PROPERTY_APP_VERSION, 0).commit();
		activity.findViewById(R.id.tab2).performClick();
		assertEquals("", shadowOf(RootActivityTest.web(activity)).getLastAdditionalHttpHeaders().get("Push-Token"));
	}

	@Test
	public void dataMessageNotifiesOnDefaultChannel() {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty data map with only a notification payload must post nothing.
		service.onMessageReceived(new RemoteMessage("sender", Map.of(), new RemoteMessage.Notification("body")));
		assertEquals(0, shadowOf(manager).size());

		// A non-empty data map with no notification payload must post exactly one notification.
		service.onMessageReceived(new RemoteMessage("sender", Map.of("k", "v"), null));
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("default", notification.getChannelId());
		String appName = service.getString(R.string.app_name);
		assertEquals(appName, notification.extras.getString(Notification.EXTRA_TITLE));
		// The expected text is the app name followed by a fixed suffix.
		assertEquals(appName + "\u304b\u3089\u306e\u304a\u77e5\u3089\u305b\u304c\u3042\u308a\u307e\u3059",
				notification.extras.getString(Notification.EXTRA_TEXT));
		// contentIntent is a PendingIntent, and its saved Intent must target RootActivity so that
		// tapping the notification opens it.
		assertEquals(RootActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
