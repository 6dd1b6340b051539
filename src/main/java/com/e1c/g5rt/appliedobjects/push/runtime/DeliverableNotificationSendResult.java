/*
 * Collects the outcome of one send call, namely device IDs to drop and issue records. The senders
 * append to it in the order events happen, and callers get read-only lists.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendResultType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeliverableNotificationSendResult implements IG5TypeHolder
{
	@Nonnull
	@Override
	public IG5Type getG5Type()
	{
		return DeliverableNotificationSendResultType.INSTANCE;
	}

	private final List<String> excluded = new ArrayList<>();
	private final List<DeliverableNotificationSendingIssueInformation> issues = new ArrayList<>();

	/**
	 * The returned list is an unmodifiable view, so it shows IDs added later but cannot be changed
	 * by the caller.
	 */
	public List<String> getExcludedReceivers()
	{
		return Collections.unmodifiableList(this.excluded);
	}

	public List<DeliverableNotificationSendingIssueInformation> getSendingIssue()
	{
		return Collections.unmodifiableList(this.issues);
	}

	/**
	 * Appended without checks, so duplicates and null are kept.
	 */
	public void addIssue(DeliverableNotificationSendingIssueInformation issue)
	{
		this.issues.add(issue);
	}

	/**
	 * Holds device IDs that the services rejected or reported as expired; duplicates are kept as
	 * added.
	 */
	public void addExcludeID(String excludeID)
	{
		this.excluded.add(excludeID);

	}

}
