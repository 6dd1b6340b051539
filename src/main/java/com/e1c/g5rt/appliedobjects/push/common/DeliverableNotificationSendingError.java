package com.e1c.g5rt.appliedobjects.push.common;

/**
 * Kind of a sending issue that the senders record in the send result.
 */
public enum DeliverableNotificationSendingError
{
	UNKNOWNERROR,
	BODYERROR,
	SUBSCRIBERIDERROR,
	AUTHENTICATIONDATAERROR,
	SERVICECONNECTIONERROR,
	SERVICEERROR,
	LIMITEXCEEDED
}
