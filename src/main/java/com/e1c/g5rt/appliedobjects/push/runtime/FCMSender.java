/*
 * Builds JSON payloads for the legacy FCM HTTP endpoint and sends them. HTTP statuses and
 * per-device results become issues and excluded device IDs on a DeliverableNotificationSendResult.
 * createPayload serialises one notification and its target device IDs into a string.
 * sendNotifications posts the payload stored in each InternalNotification through one reused POST
 * request, then parses the reply into the private GCMResponse and GCMResultItem holders via
 * getGcmResultItem. A notification whose reply reports Unavailable devices is resent until a
 * counter limit is passed; the only shared state is a static ObjectMapper.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import static com.e1c.g5rt.utils.common.G5Strings.isNotNullOrEmpty;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.httpclient.HttpClientFactory;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingError;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberKind;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationVisibility;
import com.e1c.g5rt.appliedobjects.push.common.SoundAlert;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.io.UncheckedIOException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Sends push-notifications use FCM service
 */
public final class FCMSender {
    /**
     * JSON field names. Title, body, sound, icon and android_channel_id go inside notification;
     * data, badge, category, group, image and visibility go inside data; registration_ids,
     * message_id and delay_while_idle sit at top level.
     */
    private static final String TITLEPROP = "title";
    private static final String NOTIFICATIONPROP = "notification";
    private static final String DATAPROP = "data";
    private static final String BODYPROP = "body";
    private static final String BADGEPROP = "badge";
    private static final String SOUNDPROP = "sound";
    private static final String CHANNELPROP = "android_channel_id";
    private static final String GROUPPROP = "group";
    private static final String CATEGORYPROP = "category";
    private static final String ICONPROP = "icon";
    private static final String IMAGEPROP = "image";
    private static final String VISIBILITYPROP = "visibility";
    private static final String REGISTRATION_IDS_PROP = "registration_ids";
    private static final String MESSAGE_ID_PROP = "message_id";
    private static final String DELAY_WHILE_IDLE_PROP = "delay_while_idle";
    /**
     * Appended to a string sound name that has no dot. For example, "ding" becomes "ding.mp3",
     * while "ding.wav" is left unchanged.
     */
    private static final String DEFAULTANDROIDORWINDOWSSOUNDEXT=".mp3";
    /**
     * Values of a result item's error field that sendNotifications maps to specific error kinds.
     * Any other non-empty value becomes UNKNOWNERROR.
     */
    private static final String MISMATCHSENDERID="MismatchSenderId";
    private static final String UNAVAILABLE="Unavailable";
    private static final String NOTREGISTERED="NotRegistered";
    private static final String MESSAGERATEEXCEEDED="DeviceMessageRateExceeded";
    private static final String INTERNALSERVERERROR="InternalServerError";
    private static final String MESSAGETOOBIG="MessageTooBig";
    private static final String INVALIDPACKAGENAME="InvalidPackageName";

    /**
     * Default endpoint; the fcm.url system property overrides it at send time.
     */
    private static final String FCM_PUSH_SERVICE = "https://fcm.googleapis.com/fcm/send";
    /**
     * Statuses handled explicitly. Any other non-200 status becomes SERVICEERROR if it is 5xx and
     * UNKNOWNERROR otherwise.
     */
    private static final int GCM_RESPONSE_CODE_MESSAGE_PROCESSED_SUCCESSFULLY = 200;
    private static final int GCM_RESPONCE_CODE_MESSAGE_JSON_PROBLEM = 400;
    private static final int GCM_RESPONCE_CODE_SENDER_ACCOUNT_AUTHENTIFICATION_ERROR = 401;
    /**
     * The limit is compared with twice the payload's character count. For example, a
     * 2049-character payload counts as 4098, so it is rejected without a request.
     */
    private static final int GCM_MAXPAYLOAD_SIZE = 4096;

    /**
     * Shared by all calls for reading response trees. It is never reconfigured after construction.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Join common and dedicated notifications to a single notification for sending <br>
     *
     * @param notification Main notification <br>
     * @param receiver Receiver <br>
     * @param commonNotification Common part of notification <br>
     * @param type Subscriber kind <br>
     *
     * @return JSON payload
     */
    static String createPayload(DeliverableNotification notification,
            DeliverableNotificationSubscriber receiver,
            InternalNotification commonNotification,
            DeliverableNotificationSubscriberKind type) {
        // The generator writes into the StringWriter. Try-with-resources closes both after the
        // string has been returned from inside the block.
        final JsonFactory jfactory = new JsonFactory();
        try (StringWriter sw = new StringWriter();
                JsonGenerator jGenerator = jfactory.createGenerator(sw)){

            jGenerator.writeStartObject();


            // Device IDs from the common notification come first, then the single receiver's ID.
            // Either source may be null and is then skipped, so the array can end up empty.
            jGenerator.writeFieldName(REGISTRATION_IDS_PROP);
            jGenerator.writeStartArray();

            if (commonNotification != null) {
                for (String str : commonNotification.mobileDeviceIDs) {
                    jGenerator.writeString(str);
                }
            }

            if (receiver != null) {
                jGenerator.writeString(receiver.getMobileDeviceID());
            }
            jGenerator.writeEndArray();

            // message_id, taken from the notification's ID, is written only for FCM subscribers.
            if (type == DeliverableNotificationSubscriberKind.FCM) {
                jGenerator.writeFieldName(MESSAGE_ID_PROP);
                jGenerator.writeString(notification.getID());
            }

            // All fields are read once up front. The strings are written only when non-empty, the
            // badge only when non-zero, and visibility only when non-null.
            String title = notification.getTitle();
            String text = notification.getText();
            Object sound = notification.getSound();
            String icon = notification.getIcon();
            String data = notification.getData();
            int badge = notification.getBadge();
            String channel = notification.getChannel();
            String category = notification.getCategory();
            String group = notification.getGroup();
            String image = notification.getImage();
            DeliverableNotificationVisibility visibility = notification.getVisibility();

            // The notification object is written only when at least one displayable field is set.
            // A sound other than SoundAlert.NONE is enough on its own to open it.
            if (isNotNullOrEmpty(title) || isNotNullOrEmpty(text) || (sound != SoundAlert.NONE) || isNotNullOrEmpty(icon) || isNotNullOrEmpty(channel)) {
                jGenerator.writeFieldName(NOTIFICATIONPROP);
                jGenerator.writeStartObject();

                if (isNotNullOrEmpty(title)) {
                    jGenerator.writeFieldName(TITLEPROP);
                    jGenerator.writeString(title);
                }

                if (isNotNullOrEmpty(text)) {
                    jGenerator.writeFieldName(BODYPROP);
                    jGenerator.writeString(text);
                }

                // A custom sound name arrives as a String. Any other sound value is written in its
                // toString form, so SoundAlert.NONE is also written when another field opened this
                // object.
                if (sound instanceof String) {
                    String soundStr = (String)sound;
                    if (soundStr.indexOf('.') < 0) {  // if sound is without extension
                        soundStr += DEFAULTANDROIDORWINDOWSSOUNDEXT;
                    }

                    jGenerator.writeFieldName(SOUNDPROP);
                    jGenerator.writeString(soundStr);
                } else {  // default || no_sound
                    jGenerator.writeFieldName(SOUNDPROP);
                    jGenerator.writeString(sound.toString());
                }

                if (isNotNullOrEmpty(icon)) {
                    jGenerator.writeFieldName(ICONPROP);
                    jGenerator.writeString(icon);
                }

                if (isNotNullOrEmpty(channel)) {
                    jGenerator.writeFieldName(CHANNELPROP);
                    jGenerator.writeString(channel);
                }

                jGenerator.writeEndObject();
            }

            // The data object collects the app-level fields; a zero badge counts as unset. The
            // user data string is nested under a data key inside this data object.
            if (isNotNullOrEmpty(data) || badge != 0 || isNotNullOrEmpty(category) || isNotNullOrEmpty(group) || isNotNullOrEmpty(image) || (visibility != null)) {
                jGenerator.writeFieldName(DATAPROP);
                jGenerator.writeStartObject();

                if (isNotNullOrEmpty(data)) {
                    jGenerator.writeFieldName(DATAPROP);
                    jGenerator.writeString(data);
                }

                if (badge != 0) {
                    jGenerator.writeFieldName(BADGEPROP);
                    jGenerator.writeNumber(notification.getBadge());
                }

                if (isNotNullOrEmpty(category)) {
                    jGenerator.writeFieldName(CATEGORYPROP);
                    jGenerator.writeString(category);
                }

                if (isNotNullOrEmpty(group)) {
                    jGenerator.writeFieldName(GROUPPROP);
                    jGenerator.writeString(group);
                }

                if (isNotNullOrEmpty(image)) {
                    jGenerator.writeFieldName(IMAGEPROP);
                    jGenerator.writeString(image);
                }

                if (visibility != null) {
                    jGenerator.writeFieldName(VISIBILITYPROP);
                    // Each known visibility constant is written as its lowercase name.
                    switch (visibility) {
                        case PRIVATE:
                            jGenerator.writeString("private");
                            break;
                        case PUBLIC:
                            jGenerator.writeString("public");
                            break;
                        case SECRET:
                            jGenerator.writeString("secret");
                            break;
                        default:
                            break;
                    }
                }

                jGenerator.writeEndObject();
            }

            // delay_while_idle is written as true on every payload.
            jGenerator.writeFieldName(DELAY_WHILE_IDLE_PROP);
            jGenerator.writeBoolean(true);

            jGenerator.writeEndObject();
            // Pushes the generator's buffered output into the writer. Without this, the returned
            // string could be cut short.
            jGenerator.flush();
            return sw.toString();
        } catch (IOException exc) {
            // Wrapped as an unchecked exception so callers need no throws clause.
            throw new UncheckedIOException(exc);
        }
    }

    /**
     * Sends notifications to FCM via HTTP, one request per notification <br>
     *
     * @param notifications Notification list <br>
     * @param authentication Credentials to log in service <br>
     * @param type Receiver kind <br>
     * @param result Send result <br>
     */
    static void sendNotifications(List<InternalNotification> notifications,
            Map<DeliverableNotificationSubscriberKind, Object> authentication,
            DeliverableNotificationSubscriberKind type,
            DeliverableNotificationSendResult result) {
        // The credential stored for this subscriber kind is cast straight to String and placed in
        // the Authorization header.
        final String authenticationData = (String)authentication.get(type);
        final IHttpClient client = HttpClientFactory.createDefaultHttpClient();
        // One client and one POST request serve every notification in the list. Only the content
        // is replaced on each pass, so the headers set here apply to every send.
        final IHttpRequest clientRequest = client.createRequestPOST(System.getProperty("fcm.url", FCM_PUSH_SERVICE));
        clientRequest.addHeader("Content-Type", "application/json;charset=UTF-8;");
        clientRequest.addHeader("Authorization", "key= " + authenticationData);
        for (InternalNotification notification : notifications) {
            // unavailable counts Unavailable result items across resends of this one notification.
            // done is cleared only by an Unavailable item under the limit, which repeats the whole
            // send of the same payload.
            int unavailable = 0;
            boolean done = false;
            while (!done) {
                done = true;
                // An oversized notification gets a BODYERROR issue and no request is made. done
                // stays true, so it is not retried.
                if (((notification.payload.length()) * 2) > GCM_MAXPAYLOAD_SIZE) {
                    final DeliverableNotificationSendingIssueInformation issue = new DeliverableNotificationSendingIssueInformation();
                    issue.setNotification(notification.sourceNotification);
                    issue.setReceivers(notification.sourceReceivers);
                    issue.setDescription(IMessagesList.Messages.body_size_error());
                    issue.setError(DeliverableNotificationSendingError.BODYERROR);
                    result.addIssue(issue);
                } else {
                    // Replaces the previous notification's body on the shared request.
                    clientRequest.setContent(notification.payload);
                    try (ICloseableHttpResponse response = clientRequest.execute()) {
                        final int status = response.getStatusCode();
                        DeliverableNotificationSendingError errorType;
                        // Any non-200 status ends handling of this notification with one issue.
                        // Its description combines the notification index with the response body
                        // text.
                        if (status != GCM_RESPONSE_CODE_MESSAGE_PROCESSED_SUCCESSFULLY) {
                            switch (status) {
                                case GCM_RESPONCE_CODE_MESSAGE_JSON_PROBLEM:
                                    errorType = DeliverableNotificationSendingError.BODYERROR;
                                    break;
                                case GCM_RESPONCE_CODE_SENDER_ACCOUNT_AUTHENTIFICATION_ERROR:
                                    errorType = DeliverableNotificationSendingError.AUTHENTICATIONDATAERROR;
                                    break;
                                default:
                                    if (status >= 500 && status <= 599) {
                                        errorType = DeliverableNotificationSendingError.SERVICEERROR;
                                    } else {
                                        errorType = DeliverableNotificationSendingError.UNKNOWNERROR;
                                    }
                                    break;
                            }

                            final DeliverableNotificationSendingIssueInformation issue = new DeliverableNotificationSendingIssueInformation();
                            issue.setNotification(notification.sourceNotification);
                            issue.setReceivers(notification.sourceReceivers);
                            issue.setDescription(IMessagesList.Messages.fcm_send_error(notification.notificationIndex,
                                    response.readBodyAsString()));
                            issue.setError(errorType);
                            result.addIssue(issue);

                            // continue re-tests the while condition. done is still true here, so
                            // the loop moves on to the next notification without parsing or
                            // retrying.
                            continue;
                        }
                        final GCMResponse gcmResponse = new GCMResponse();
                        try {
                            // Only a 200 reply reaches this point. Top-level fields that are
                            // absent keep the GCMResponse defaults of zero and an empty list;
                            // results is cast to an array and read in order.
                            JsonNode responseNode = OBJECT_MAPPER.readTree(response.getBodyStream());
                            JsonNode multicastIdNode = responseNode.get("multicast_id");
                            JsonNode successNode = responseNode.get("success");
                            JsonNode failureNode = responseNode.get("failure");
                            JsonNode canonicalIds = responseNode.get("canonical_ids");
                            JsonNode resultsNode = responseNode.get("results");

                            if (multicastIdNode != null) {
                                gcmResponse.multicastID = multicastIdNode.asLong();
                            }

                            if (successNode != null) {
                                gcmResponse.success = successNode.asInt();
                            }

                            if (failureNode != null) {
                                gcmResponse.failure = failureNode.asInt();
                            }

                            if (canonicalIds != null) {
                                gcmResponse.canonical_ids = canonicalIds.asInt();
                            }

                            if (resultsNode != null) {
                                ArrayNode arrayNode = (ArrayNode)resultsNode;
                                for (JsonNode element : arrayNode) {
                                    final GCMResultItem item = getGcmResultItem(element);
                                    gcmResponse.results.add(item);
                                }
                            }
                        } catch (JsonMappingException e) {
                            // A malformed reply aborts the whole call with an unchecked exception,
                            // so later notifications in the list are not sent.
                            throw new IllegalStateException("Unexpected response format"); //NON-NLS
                        } catch (JsonParseException e) {
                            throw new IllegalStateException("Unexpected response format", e); //NON-NLS
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }

                        // Result items are inspected only when the reply reports failures or
                        // canonical IDs. When both counts are zero, a successful send adds nothing
                        // to result.
                        if ((gcmResponse.failure != 0) || (gcmResponse.canonical_ids != 0)) {
                            for (GCMResultItem resultItem : gcmResponse.results) {
                                errorType = DeliverableNotificationSendingError.UNKNOWNERROR;
                                String errorDescription = "";

                                // An item carrying both a message ID and a registration ID is
                                // reported as a subscriber ID issue naming the returned ID. This
                                // check comes before the item's error text is considered.
                                if (!resultItem.getMessageID().isEmpty() && !resultItem.getRegistrationID().isEmpty()) {

                                    errorType = DeliverableNotificationSendingError.SUBSCRIBERIDERROR;
                                    String mess = IMessagesList.Messages.fcm_send_registration(resultItem.getRegistrationID());
                                    errorDescription = IMessagesList.Messages.fcm_send_error(notification.notificationIndex, mess);

                                } else if (Objects.equals(resultItem.getError(), MISMATCHSENDERID)) {

                                    errorType = DeliverableNotificationSendingError.AUTHENTICATIONDATAERROR;
                                    String mess = IMessagesList.Messages.fcm_send_mismatchsenderID();
                                    errorDescription = IMessagesList.Messages.fcm_send_error(notification.notificationIndex, mess);

                                } else if (Objects.equals(resultItem.getError(), MESSAGERATEEXCEEDED)) {

                                    errorType = DeliverableNotificationSendingError.LIMITEXCEEDED;
                                    errorDescription = IMessagesList.Messages.fcm_send_error(notification.notificationIndex, resultItem.getError());

                                } else if (Objects.equals(resultItem.getError(), INTERNALSERVERERROR)) {

                                    errorType = DeliverableNotificationSendingError.SERVICEERROR;
                                    errorDescription = IMessagesList.Messages.fcm_send_error(notification.notificationIndex, resultItem.getError());

                                } else if (Objects.equals(resultItem.getError(), MESSAGETOOBIG)) {

                                    errorType = DeliverableNotificationSendingError.BODYERROR;
                                    errorDescription = IMessagesList.Messages.fcm_send_error(notification.notificationIndex, resultItem.getError());

                                } else if (Objects.equals(resultItem.getError(), INVALIDPACKAGENAME)) {
                                    errorType = DeliverableNotificationSendingError.AUTHENTICATIONDATAERROR;
                                    errorDescription = IMessagesList.Messages.fcm_send_error(notification.notificationIndex, resultItem.getError());

                                } else if (Objects.equals(resultItem.getError(), UNAVAILABLE)) {
                                    // Under the limit, the item adds no issue and marks the
                                    // notification for resending. Once the counter exceeds 100,
                                    // for example on the 102nd Unavailable item, a
                                    // SERVICECONNECTIONERROR issue is added instead.
                                    if (unavailable > 100) {
                                        errorType = DeliverableNotificationSendingError.SERVICECONNECTIONERROR;
                                        String mess = IMessagesList.Messages.fcm_send_unavailable();
                                        errorDescription = IMessagesList.Messages.fcm_send_error(notification.notificationIndex, mess);
                                    } else {
                                        unavailable++;
                                        done = false;
                                    }
                                } else if (Objects.equals(resultItem.getError(), NOTREGISTERED)) {
                                    // NotRegistered produces no issue, only an exclusion: the
                                    // returned registration ID, or else the device ID at the
                                    // item's position, as results follow registration_ids.
                                    errorType = DeliverableNotificationSendingError.AUTHENTICATIONDATAERROR;
                                    if (!resultItem.getRegistrationID().isEmpty()) {
                                        result.addExcludeID(resultItem.getRegistrationID());
                                    } else {
                                        result.addExcludeID(notification.mobileDeviceIDs.get(gcmResponse.results.indexOf(resultItem)));
                                    }
                                } else if (!resultItem.getError().isEmpty()) {
                                    // Any other non-empty error is reported as unknown. An item
                                    // with no error and no registration ID falls through every
                                    // branch and adds nothing.
                                    errorType = DeliverableNotificationSendingError.UNKNOWNERROR;
                                    errorDescription = IMessagesList.Messages.fcm_send_error(notification.notificationIndex, resultItem.getError());
                                }

                                // Only items that produced a description add an issue.
                                // NotRegistered exclusions and Unavailable retries under the limit
                                // therefore leave none.
                                if (!errorDescription.isEmpty()) {
                                    final DeliverableNotificationSendingIssueInformation issue = new DeliverableNotificationSendingIssueInformation();
                                    issue.setNotification(notification.sourceNotification);
                                    issue.setReceivers(notification.sourceReceivers);
                                    issue.setDescription(errorDescription);
                                    issue.setError(errorType);
                                    result.addIssue(issue);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies message_id, registration_id and error as text from one results element. A missing key
     * keeps the item's empty-string default, which the isEmpty and Objects.equals checks in
     * sendNotifications rely on.
     */
    private static GCMResultItem getGcmResultItem(JsonNode element) {
        final GCMResultItem item = new GCMResultItem();
        JsonNode messageIDNode = element.get("message_id");
        JsonNode registrationIDNode = element.get("registration_id");
        JsonNode errorNode = element.get("error");
        if (messageIDNode != null) {
            item.setMessageID(messageIDNode.asText());
        }

        if (registrationIDNode != null) {
            item.setRegistrationID(registrationIDNode.asText());
        }

        if (errorNode != null) {
            item.setError(errorNode.asText());
        }
        return item;
    }

    /**
     * One entry of the reply's results array. All three fields start as empty strings rather than
     * null.
     */
    private static final class GCMResultItem {
        private String messageID;
        private String registrationID;
        private String error;

        private GCMResultItem() {
            this.messageID = "";
            this.registrationID = "";
            this.error = "";
        }

        public String getMessageID() {
            return messageID;
        }

        public void setMessageID(String messageID) {
            this.messageID = messageID;
        }

        String getRegistrationID() {
            return registrationID;
        }

        void setRegistrationID(String registrationID) {
            this.registrationID = registrationID;
        }

        public @Nonnull String getError() {
            return error;
        }

        void setError(String error) {
            // Rejects null so getError can be marked non-null and checked with isEmpty without a
            // null test.
            G5Preconditions.checkArgumentNotNull(error);
            this.error = error;
        }
    }

    /**
     * Top-level counters and results parsed from a 200 reply. They default to zero and an empty
     * list, so a reply missing them is treated as having no failures or canonical IDs.
     */
    private static final class GCMResponse {
        public long multicastID;
        public int success;
        public int failure;
        public int canonical_ids;
        List<GCMResultItem> results;

        private GCMResponse() {
            this.multicastID = 0;
            this.success = 0;
            this.failure = 0;
            this.canonical_ids = 0;
            results = new ArrayList<>();
        }
    }
}
