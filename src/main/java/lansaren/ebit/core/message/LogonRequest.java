/*
 * Holds the fields that an initiator sends to log on, as plain mutable values. LogonRequestCodec
 * reads them on encode and sets them on decode, and decode overwrites all six fields, so one
 * instance can be reused.
 */
package lansaren.ebit.core.message;

import lansaren.anvil.util.annotation.Alphanumeric;

public final class LogonRequest {

    private int protocolVersion;
    private int protocolFlags;
    @Alphanumeric
    private long applicationId;
    private int applicationVersion;
    private int applicationFlags;
    @Alphanumeric
    private long senderId;

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolFlags() {
        return protocolFlags;
    }

    public void setProtocolFlags(int protocolFlags) {
        this.protocolFlags = protocolFlags;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public int getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public int getApplicationFlags() {
        return applicationFlags;
    }

    public void setApplicationFlags(int applicationFlags) {
        this.applicationFlags = applicationFlags;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

}
