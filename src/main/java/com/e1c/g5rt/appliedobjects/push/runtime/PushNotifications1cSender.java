/*
 * Sends notifications through an external push-delivery SOAP web service using ksoap2. Each
 * notification goes out as a separate request, and one closing request then asks for expired APNS
 * device IDs. All requests share one envelope, one transport and one header list, including a
 * Basic Authorization header built from the caller's authentication string. Transport exceptions
 * and FailureReason elements become issues in the caller's result object. Failed and expired
 * device IDs are added to that result's exclude list, and processing continues past
 * per-notification failures.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingError;
import com.e1c.g5rt.utils.common.G5Strings;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public final class PushNotifications1cSender {

	/**
	 * сервис доставки сообщений
	 */
	private static final String DEFAULT_SERVICEADDRESS = "https://pushnotifications.1c.com/api/push/v1";
	private static final String DEBUG_SERVICEADDRESS = "http://notification.test.example:8081/api/push/v1";
	
	
	/**
	 * открытое пространство имен сервиса
	 */
	private static final String SERVICENAMESPACEURI = "http://ws.push.notifications.company1c.com/";

	/**
	 * имя вызываемого метода с сервиса выполняющего отправку сообщений
	 */
	private static final String SERVICE_SENDPUSHNOTIFICATION = "sendDeliverableNotifications";

	/**
	 * имя вызываемого метода сервиса выполняющего запрос об отключении мобильных
	 * устройств по APNS
	 */
	private static final String SERVICE_GETUNSUBSCRIBEDTOKENS = "getApnsExpiredDeviceIDs";
	
	/**
	 * атрибут деятельности title использовании в запросе к сервису
	 */
	private static final String TITLE_PROP = "title";

	/**
	 * атрибут деятельности text использовании в запросе к сервису
	 */
	private static final String TEXT_PROP = "text";

	/**
	 * атрибут деятельности data использовании в запросе к сервису
	 */
	private static final String DATA_PROP = "data";

	/**
	 * атрибут деятельности sound использовании в запросе к сервису
	 */
	private static final String SOUND_PROP = "sound";

	/**
	 * атрибут деятельности badge использовании в запросе к сервису
	 */
	private static final String BADGE_PROP = "badge";

	/**
	 * атрибут деятельности category использовании в запросе к сервису
	 */
	private static final String CATEGORY_PROP = "category";

	/**
	 * атрибут деятельности group использовании в запросе к сервису
	 */
	private static final String GROUP_PROP = "group";

	/**
	 * атрибут деятельности channel использовании в запросе к сервису
	 */
	private static final String CHANNEL_PROP = "channel";
	
	/**
	 * атрибут деятельности applicationID использовании в запросе к сервису
	 */
	private static final String APPLICATIONID_PROP = "applicationId";
	
	/**
	 * атрибут деятельности deviceID использовании в запросе к сервису
	 */
	private static final String DEVICEID_PROP = "deviceId";

	/**
	 * атрибут деятельности subscriberType использовании в запросе к сервису
	 */
	private static final String SUBSCRIBERTYPE_PROP = "deliverableNotificationSubscriberType";

	/**
	 * атрибут Узла
	 */
	private static final String RECIPIENT_PROP = "Recipient";

	/**
	 * атрибут деятельности deliverablenotification использовании в запросе к сервису
	 */
	private static final String DELIVERABLENOTIFICATION_PROP = "DeliverableNotification";

	/**
	 * атрибут failurereason в ответе сервиса
	 */
	private static final String FAILUREREASON_PROP = "FailureReason";

	/**
	 * атрибут reason в ответе сервиса
	 */
	private static final String REASON_PROP = "reason";

	/**
	 * атрибут failedDeviceID в ответе сервиса
	 */
	private static final String FAILEDDEVICEID_PROP = "failedDeviceID";

	private static final String FAILEDDELIVERABLENOTIFICATIONSUBSCRIBERTYPE_PROP = "failedDeliverableNotificationSubscriberType";

	/**
	 * атрибут details в ответе сервиса
	 */
	private static final String DETAILS_PROP = "details";

	/**
	 * Builds the request for each notification from its fields and receivers, calls the service
	 * and folds the reply into result, then performs the expired-token query once after the loop.
	 * The endpoint can be overridden with the push.service.url system property. The result object
	 * is only appended to, so the caller can read accumulated issues and exclude IDs afterwards.
	 */
	static void sendNotifications(
			final Iterable<DeliverableNotification> notifications, final String authentication,
			final DeliverableNotificationSendResult result) {

		// endpoint для сервиса доставки сообщений
		final String URL = System.getProperty("push.service.url", DEFAULT_SERVICEADDRESS);
		
		// SOAP 1.1 envelope in non-.NET mode; implicitTypes stops ksoap2 from writing xsi:type
		// attributes on the serialized values.
		final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.dotNet = false;
		soapEnvelope.setAddAdornments(false);
		soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		soapEnvelope.env = "http://schemas.xmlsoap.org/soap/envelope/";
		soapEnvelope.implicitTypes = true;
		
		final HttpTransportSEProxy transport = new HttpTransportSEProxy(URL);
		final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
		// The same header list is passed to every call below, so each request closes its
		// connection instead of keeping it alive.
		headers.add(new HeaderProperty("Connection", "close"));
		
		// авторизация на сервисе
		final String authorization = authentication + ":";
		// The authentication string is the user part with an empty password, Base64-encoded
		// without '=' padding; for example "abc" becomes "abc:" and encodes to YWJjOg.
		final BaseEncoding base64 = BaseEncoding.base64().omitPadding();
		headers.add(new HeaderProperty("Authorization", "Basic "
		 + base64.encode(authorization.getBytes())));
		
		for (final DeliverableNotification notification : notifications) {
			// A fresh request per notification; setOutputSoapObject replaces the previous body in
			// the shared envelope, so earlier notifications are not resent.
			final SoapObject request = 
				new SoapObject(SERVICENAMESPACEURI, SERVICE_SENDPUSHNOTIFICATION);
			soapEnvelope.setOutputSoapObject(request);
	
			final SoapObject deliverableNotification = 
					new SoapObject(SERVICENAMESPACEURI, DELIVERABLENOTIFICATION_PROP);
	
			final String title = notification.getTitle();
			// Title, text and data are added only when non-null and non-empty; otherwise the
			// attribute is absent from the request.
			if (G5Strings.isNotNullOrEmpty(title)) {
				deliverableNotification
				.addAttribute(SERVICENAMESPACEURI, TITLE_PROP, title);
			}
	
			final String text = notification.getText();
			if (G5Strings.isNotNullOrEmpty(text)) {
				deliverableNotification
				.addAttribute(SERVICENAMESPACEURI, TEXT_PROP, text);
			}
	
			final String data = notification.getData();
			if (G5Strings.isNotNullOrEmpty(data)) {
				deliverableNotification
				.addAttribute(SERVICENAMESPACEURI, DATA_PROP, data);
			}
	
			// Sound is always sent; a String goes as-is and any other object is sent via toString.
			final Object sound = notification.getSound();
			if (sound instanceof String) {
				final String soundStr = (String) sound;
				deliverableNotification.addAttribute(SERVICENAMESPACEURI, SOUND_PROP, soundStr);
			} else {
				deliverableNotification.addAttribute(SERVICENAMESPACEURI, SOUND_PROP, sound.toString());
			}
	
			// A badge of 0 is treated as no badge and omitted.
			if (notification.getBadge() != 0) {
				deliverableNotification
						.addAttribute(SERVICENAMESPACEURI, BADGE_PROP, notification.getBadge());
			}
	
			// Category, group and channel are sent whenever non-null, including empty strings,
			// unlike title, text and data.
			if (notification.getCategory() != null) {
				deliverableNotification
						.addAttribute(SERVICENAMESPACEURI, CATEGORY_PROP, notification.getCategory());
			}
	
			if (notification.getGroup() != null) {
				deliverableNotification
						.addAttribute(SERVICENAMESPACEURI, GROUP_PROP, notification.getGroup());
			}
	
			if (notification.getChannel() != null) {
				deliverableNotification
						.addAttribute(SERVICENAMESPACEURI, CHANNEL_PROP, notification.getChannel());
			}
	
			final List<DeliverableNotificationSubscriber> receivers = notification
					.getReceivers();
	
			// Each receiver becomes a Recipient child carrying application ID, device ID and the
			// subscriber type's string form; with no receivers the notification is sent without
			// recipients.
			for (final DeliverableNotificationSubscriber receiver : receivers) {
				final SoapObject receiverObject = 
				new SoapObject(SERVICENAMESPACEURI, RECIPIENT_PROP);
				
				receiverObject.addAttribute(SERVICENAMESPACEURI, APPLICATIONID_PROP,
						receiver.getMobileApplicationID());
	
				receiverObject.addAttribute(SERVICENAMESPACEURI, DEVICEID_PROP,
						receiver.getMobileDeviceID());
	
				receiverObject.addAttribute(SERVICENAMESPACEURI, SUBSCRIBERTYPE_PROP, receiver
						.getSubscriberType().toString());
	
				deliverableNotification.addSoapObject(receiverObject);
			}
	
			request.addSoapObject(deliverableNotification);
	
			// Stays null when the call throws, so the parsing below finds nothing and only the
			// exception issue is recorded for this notification.
			Object resObject = null;
			try {
				transport.call("", soapEnvelope, headers);
				resObject = soapEnvelope.getResponse();
			}  catch (final Exception e) {
				// The exception message becomes the issue description, and the error code is
				// UNKNOWNERROR whatever the cause.
				final String rejectReason = e.getMessage();
				final DeliverableNotificationSendingIssueInformation issue = 
						new DeliverableNotificationSendingIssueInformation();
				issue.setNotification(notification);
				issue.setDescription(rejectReason);
				issue.setError(DeliverableNotificationSendingError.UNKNOWNERROR);
	
				result.addIssue(issue);
			}
	
			// оборачиваем в список: ответ может быть массивом
			// или единственным объектом
			final List<SoapObject> errors = Lists.newArrayList();
			// ksoap2 returns a Vector when the response holds several elements and a single
			// SoapObject otherwise. Null entries are skipped, and any other response type leaves
			// the list empty.
			if (resObject instanceof Vector<?>) {
				final Vector<?> responseVector = (Vector<?>) resObject;
				for (Object e : responseVector) {
					if (e == null) {
						continue;
					}
					errors.add((SoapObject) e);
				}
			} else if (resObject instanceof SoapObject) {
				errors.add((SoapObject) resObject);
			}
	
			for (SoapObject error : errors) {
				if (error == null) {
					continue;
				}
	
				// Only child properties named FailureReason are acted on; others are passed over.
				for (int j = 0; j < error.getPropertyCount(); j++) {
	
					SoapObject prop = (SoapObject) error.getProperty(j);
					final String propName = prop.getName();
					if (Objects.equals(propName, FAILUREREASON_PROP)) {
						// A failure naming a device only queues that device ID for exclusion and
						// records no issue.
						if (prop.hasProperty(FAILEDDEVICEID_PROP)) {
							String missingToken = prop
									.getPropertyAsString(FAILEDDEVICEID_PROP);
							result.addExcludeID(missingToken);
						} else {
							// Details default to an empty string. A known reason key wraps them
							// into the matching localized message, and unknown keys leave the raw
							// details. For example, reason IDS_EXCEPTION_SEND_SERVICE_RIGHT with
							// details "send" yields e1csender_SERVICE_RIGHT("send").
							String rejectReason = "";
							if (prop.hasProperty(DETAILS_PROP)) {
								rejectReason = prop.getPropertyAsString(DETAILS_PROP);
							}
							if (prop.hasProperty(REASON_PROP)) {
								String rejectReasonKey = prop.getPropertyAsString(REASON_PROP);
								if (Objects.equals(rejectReasonKey, "IDS_EXCEPTION_SEND_SERVICE_SENDER")) {
									rejectReason = IMessagesList.Messages.e1csender_SERVICE_SENDER(rejectReason);
								}
								if (Objects.equals(rejectReasonKey, "IDS_EXCEPTION_SEND_SERVICE_RECIPIENT")) {
									rejectReason = IMessagesList.Messages.e1csender_SERVICE_RECIPIENT(rejectReason);
								}
								if (Objects.equals(rejectReasonKey, "IDS_EXCEPTION_SEND_SERVICE_RIGHT")) {
									rejectReason = IMessagesList.Messages.e1csender_SERVICE_RIGHT(rejectReason);
								}
								if (Objects.equals(rejectReasonKey, "IDS_EXCEPTION_SEND_SERVICE_TOKENS")) {
									rejectReason = IMessagesList.Messages.e1csender_SERVICE_TOKENS(rejectReason);
								}
								if (Objects.equals(rejectReasonKey, "IDS_EXCEPTION_SEND_SERVICE_ERROR")) {
									rejectReason = IMessagesList.Messages.e1csender_SERVICE_ERROR(rejectReason);
								}
							}
							// Issue is tied to the current notification and uses UNKNOWNERROR
							// regardless of the reason key.
							final DeliverableNotificationSendingIssueInformation issue = 
									new DeliverableNotificationSendingIssueInformation();
							issue.setNotification(notification);
							issue.setDescription(rejectReason);
							issue.setError(DeliverableNotificationSendingError.UNKNOWNERROR);
	
							result.addIssue(issue);
						}
					}
	
				}
			}
		}

		// получаем список устройств APNS с истекшей регистрацией,
		// чтобы исключить их из рассылки
		final SoapObject request = 
				new SoapObject(SERVICENAMESPACEURI, SERVICE_GETUNSUBSCRIBEDTOKENS);
		// Reuses the envelope with a parameterless getApnsExpiredDeviceIDs request after all
		// notifications are processed.
		soapEnvelope.setOutputSoapObject(request);

		Object resObject = null;
		try {
			transport.call("", soapEnvelope, headers);
			resObject = soapEnvelope.getResponse();
		} catch (Exception e) {			
			// No notification is set on this issue because the query concerns the whole batch
			// rather than one message.
			final String rejectReason = e.getMessage();
			final DeliverableNotificationSendingIssueInformation issue = 
					new DeliverableNotificationSendingIssueInformation();
			
			issue.setDescription(rejectReason);
			issue.setError(DeliverableNotificationSendingError.UNKNOWNERROR);

			result.addIssue(issue);
		}

		// оборачиваем в список: ответ может быть массивом
		// или единственным объектом
		final List<SoapObject> tokens = Lists.newArrayList();
		// Same normalization as for send responses: the reply may be a Vector of elements or a
		// single SoapObject.
		if (resObject instanceof Vector<?>) {
			final Vector<?> responseVector = (Vector<?>) resObject;
			for (Object e : responseVector) {
				if (e == null) {
					continue;
				}
				tokens.add((SoapObject) e);
			}
		} else if (resObject instanceof SoapObject) {
			tokens.add((SoapObject) resObject);
		}

		for (SoapObject token : tokens) {
			if (token == null) {
				continue;
			}
			// Each returned element's first property is read as the expired device ID and added to
			// the exclude list.
			String missingToken = token.getPropertyAsString(0);
			result.addExcludeID(missingToken);
		}
	}
	
}
