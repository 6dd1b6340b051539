/*
 * Holds one push subscriber: the delivery service kind, the device and application identifiers,
 * and a sandbox flag. getG5Type exposes it as the runtime type
 * DeliverableNotificationSubscriberType. Each setter replaces one field on its own. equals and
 * hashCode both use all four fields, so subscribers with equal values behave alike as map keys or
 * set members.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberKind;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

/**
 * Notification subscription info. <br>
 *
 */
public final class DeliverableNotificationSubscriber implements IG5TypeHolder {
    private DeliverableNotificationSubscriberKind kind;
    private String mobileDeviceID;
    private String mobileApplicationID;
    private boolean useSandbox;

    /**
     * Defaults to an APNS subscriber with empty identifiers and sandbox off. This means equals can
     * call equals on the string fields of a default-built instance without meeting null.
     */
    public DeliverableNotificationSubscriber() {
        kind = DeliverableNotificationSubscriberKind.APNS;
        mobileDeviceID = "";
        mobileApplicationID = "";
        useSandbox = false;
    }

    /**
     * The identifiers are stored as given. Sandbox delivery starts off and can only be turned on
     * afterwards through setUseSandbox.
     */
    public DeliverableNotificationSubscriber(DeliverableNotificationSubscriberKind kind, String mobileDeviceID, String mobileApplicationID) {
        this.kind = kind;
        this.mobileDeviceID = mobileDeviceID;
        this.mobileApplicationID = mobileApplicationID;
        this.useSandbox = false;
    }

    @Nonnull
    @Override
    public IG5Type getG5Type() {
        return DeliverableNotificationSubscriberType.INSTANCE;
    }

    public DeliverableNotificationSubscriberKind getSubscriberType() {
        return kind;
    }

    public void setSubscriberType(DeliverableNotificationSubscriberKind value) {
        this.kind = value;
    }

    public String getMobileDeviceID() {
        return mobileDeviceID;
    }

    public void setMobileDeviceID(String value) {
        this.mobileDeviceID = value;
    }

    public String getMobileApplicationID() {
        return mobileApplicationID;
    }

    public void setMobileApplicationID(String value) {
        this.mobileApplicationID = value;
    }

    public boolean getUseSandbox() {
        return useSandbox;
    }

    public void setUseSandbox(boolean value) {
        this.useSandbox = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // The exact class is compared rather than using instanceof, so only instances of this
        // class itself can be equal.
        if ((obj != null) && (obj.getClass() == DeliverableNotificationSubscriber.class)) {
            final DeliverableNotificationSubscriber other = (DeliverableNotificationSubscriber)obj;

            // Kinds are enum constants, so an identity comparison is enough.
            if (kind != other.kind) {
                return false;
            }

            if (!mobileDeviceID.equals(other.mobileDeviceID)) {
                return false;
            }

            if (!mobileApplicationID.equals(other.mobileApplicationID)) {
                return false;
            }

            if (useSandbox != other.useSandbox) {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier accumulation, seeded with 58. A null identifier is skipped
        // rather than mixed in, so it hashes as if that field were absent.
        int result = 58;
        result = 31 * result + this.kind.hashCode();
        if (mobileDeviceID != null) {
            result = 31 * result + this.mobileDeviceID.hashCode();
        }
        if (mobileApplicationID != null) {
            result = 31 * result + this.mobileApplicationID.hashCode();
        }
        result = 31 * result + (this.useSandbox ? 1 : 0);
        return result;
    }
}
