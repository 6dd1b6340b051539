/*
 * Builds two notifications for a mix of APNs production, APNs sandbox and FCM subscribers, then
 * hands the same list to DeliverableNotificationSender twice. The first call sends directly, using
 * credentials keyed by subscriber kind. The second goes through the push service with a single
 * key. Each result is printed as an issue count, then each issue's error, description and receiver
 * device IDs, then the excluded receivers. The certificate path stubs/apns/client.p12 is relative,
 * so main has to run from the project root.
 */
package example;

import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberKind;
import com.e1c.g5rt.appliedobjects.push.common.SoundAlert;
import com.e1c.g5rt.appliedobjects.push.runtime.DeliverableNotification;
import com.e1c.g5rt.appliedobjects.push.runtime.DeliverableNotificationRecipientListTrigger;
import com.e1c.g5rt.appliedobjects.push.runtime.DeliverableNotificationSendResult;
import com.e1c.g5rt.appliedobjects.push.runtime.DeliverableNotificationSender;
import com.e1c.g5rt.appliedobjects.push.runtime.DeliverableNotificationSendingIssueInformation;
import com.e1c.g5rt.appliedobjects.push.runtime.DeliverableNotificationSubscriber;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5ReadableStream;
import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Does what the platform does for applied code: builds notifications, sends them straight to
 * APNs and FCM and then through the push service, and prints each result. Run it with
 * stubs/run-example.sh, which starts the stand-ins it talks to.
 */
public final class PushExample
{
	/**
	 * Every subscriber gets this application, so both notifications target a single app; in
	 * ApnsSendTest the same value is also the topic the APNs servers accept.
	 */
	private static final String APPLICATION = "com.example.push"; //$NON-NLS-1$

	private PushExample()
	{
	}

	public static void main(final String[] args) throws Exception
	{
		// 64-character tokens are the form APNs device tokens take; ApnsSendTest expects a
		// malformed one such as "not-a-token" to be excluded rather than sent.
		final DeliverableNotificationSubscriber production = subscriber(DeliverableNotificationSubscriberKind.APNS, "a".repeat(64)); //$NON-NLS-1$
		final DeliverableNotificationSubscriber sandbox = subscriber(DeliverableNotificationSubscriberKind.APNS, "b".repeat(64)); //$NON-NLS-1$
		// Only this subscriber is marked for sandbox; ApnsSendTest shows sandbox devices are
		// served from the apns.development host and port rather than the production ones.
		sandbox.setUseSandbox(true);
		final DeliverableNotificationSubscriber fcm = subscriber(DeliverableNotificationSubscriberKind.FCM, "fcm-device-1"); //$NON-NLS-1$
		final DeliverableNotificationSubscriber unknown = subscriber(DeliverableNotificationSubscriberKind.APNS, "c".repeat(64)); //$NON-NLS-1$

		// The shipped notification goes to all four subscribers, so one notification covers
		// production, sandbox, FCM and an extra APNs token; its badge is 1, reminder's is 2.
		final DeliverableNotification shipped = notification("Order shipped", "Order 42 is on its way", 1, production, sandbox, //$NON-NLS-1$ //$NON-NLS-2$
				fcm, unknown);
		// Data and sound are set after notification() because that helper sets only ID, title,
		// text, badge and trigger.
		shipped.setData("{\"order\":42}"); //$NON-NLS-1$
		shipped.setSound(SoundAlert.DEFAULT);
		final DeliverableNotification reminder = notification("Reminder", "Pick-up closes at 6 pm", 2, production, fcm); //$NON-NLS-1$ //$NON-NLS-2$
		// A plain string is taken as a sound file name, while SoundAlert.DEFAULT above is sent as
		// its text "default".
		reminder.setSound("ding"); //$NON-NLS-1$
		// The same list goes to both calls, so the two printed results can be compared
		// notification by notification.
		final List<DeliverableNotification> notifications = List.of(shipped, reminder);

		// Credentials are keyed by kind: APNs gets a PKCS#12 certificate stream and FCM a server
		// key string; InputChecksTest shows that a kind missing from the map gives
		// AUTHENTICATIONDATAERROR for its receivers.
		print("sendNotifications", DeliverableNotificationSender.INSTANCE.sendNotifications(notifications, //$NON-NLS-1$
				Map.of(DeliverableNotificationSubscriberKind.APNS, new G5ReadableStream(new FileInputStream("stubs/apns/client.p12")), //$NON-NLS-1$
						DeliverableNotificationSubscriberKind.FCM, "server-key"))); //$NON-NLS-1$
		// The service call takes one key for every subscriber, whatever its kind.
		print("sendNotificationsToService", //$NON-NLS-1$
				DeliverableNotificationSender.INSTANCE.sendNotificationsToService(notifications, "service-key")); //$NON-NLS-1$
	}

	private static DeliverableNotificationSubscriber subscriber(final DeliverableNotificationSubscriberKind kind, final String device)
	{
		return new DeliverableNotificationSubscriber(kind, device, APPLICATION);
	}

	/**
	 * Hands the subscribers over as the platform does: an array in a recipient-list trigger.
	 */
	private static DeliverableNotification notification(final String title, final String text, final int badge,
			final DeliverableNotificationSubscriber... subscribers)
	{
		// The subscribers are wrapped the way the platform hands them over: inside a
		// recipient-list trigger rather than set on the notification itself.
		final DeliverableNotificationRecipientListTrigger trigger = new DeliverableNotificationRecipientListTrigger();
		// The cast turns the lambda into IG5ReadableArray, which only needs iterator(); each call
		// makes a fresh iterator, so the receivers can be read more than once.
		trigger.setReceivers((IG5ReadableArray)() -> Arrays.<Object>asList(subscribers).iterator());
		final DeliverableNotification notification = new DeliverableNotification();
		// The title doubles as the ID, so the two notifications get distinct IDs only because
		// their titles differ.
		notification.setID(title);
		notification.setTitle(title);
		notification.setText(text);
		notification.setBadge(badge);
		notification.setTrigger(trigger);
		return notification;
	}

	private static void print(final String call, final DeliverableNotificationSendResult result)
	{
		System.out.println(call + ": " + result.getSendingIssue().size() + " issue(s)"); //$NON-NLS-1$ //$NON-NLS-2$
		for (final DeliverableNotificationSendingIssueInformation issue : result.getSendingIssue())
		{
			final StringBuilder receivers = new StringBuilder();
			// Each receiver is appended as a space and its device ID, so the line reads for
			// example "receivers: fcm-device-1".
			issue.getReceivers().forEach(receiver -> receivers.append(' ').append(receiver.getMobileDeviceID()));
			System.out.println("  " + issue.getError() + ": " + issue.getDescription() + "; receivers:" + receivers); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Excluded receivers are printed as a list of device ID strings, as ApnsSendTest compares
		// them, e.g. [not-a-token].
		System.out.println("  excluded: " + result.getExcludedReceivers()); //$NON-NLS-1$
	}
}
