/*
 * Read-only holder for the three transaction ids, the message version and the UI type that a
 * ChallengeRequest emits and branches on. Every field is set once in the constructor and never
 * changed.
 */
package com.solretix.challenge;

import java.io.Serializable;

/**
 * The ids, message version and UI type of the transaction being challenged.
 */
public final class TransactionData implements Serializable {

    private final String threeDSServerTransId;
    private final String acsTransId;
    private final String sdkTransId;
    private final String messageVersion;
    private final String uiType;

    /**
     * Values are stored exactly as given, with no checks, so null or malformed strings pass
     * through to the request. Message version comes before UI type, which is the order both the
     * example and the tests use.
     */
    public TransactionData(final String threeDSServerTransId, final String acsTransId, final String sdkTransId,
            final String messageVersion, final String uiType) {
        this.threeDSServerTransId = threeDSServerTransId;
        this.acsTransId = acsTransId;
        this.sdkTransId = sdkTransId;
        this.messageVersion = messageVersion;
        this.uiType = uiType;
    }

    public final String getThreeDSServerTransId() {
        return this.threeDSServerTransId;
    }

    public final String getAcsTransId() {
        return this.acsTransId;
    }

    public final String getSdkTransId() {
        return this.sdkTransId;
    }

    public final String getMessageVersion() {
        return this.messageVersion;
    }

    public final String getUiType() {
        return this.uiType;
    }
}
