/*
 * Builds a 3-D Secure challenge request (message type "CReq") from transaction data and the
 * caller's challenge parameters. It keeps every value as a char array and renders it as JSON. The
 * constructor copies the IDs and version from the transaction, then stores at most one of cancel,
 * data entry, HTML entry, resend or no-entry, and sets the whitelisting and oobContinue values
 * separately. Public setters add the SDK app ID, transaction data, ephemeral key, counter and
 * requestor app URL after construction. toJson layers fields chosen by UI type over toBaseJson.
 * readAllFields and runAsync pass the arrays to StringUtils.wipe on background threads, so build
 * the JSON before calling them.
 */
package com.solretix.challenge;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.ChallengeFlow;
import lombok.SneakyThrows;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Runnable, run() handles only part of the fields; readAllFields queues run() and also
 * handles the rest.
 */
public final class ChallengeRequest implements Serializable, Runnable {

    /**
     * A raw List that toBaseJson puts into the JSON unchanged under "messageExtension".
     */
    private List messageExtension;
    private TransactionData transaction;
    /**
     * Created per request; setChallengeDataEntry and setChallengeHtmlEntry record rejected lengths
     * here, and getErrorReporter exposes it.
     */
    private ErrorReporter errorReporter;

    /**
     * Every char[] field below is handed to StringUtils.wipe by either run() or the second task in
     * readAllFields.
     */
    private char[] challengeDataEntry;
    private char[] challengeCancel;
    private char[] challengeHtmlEntry;
    private char[] challengeNoEntry;
    private char[] notificationUrl;
    private char[] resendChallenge;
    private char[] sdkAppId;
    private char[] sdkCounterStoA;
    private char[] transactionData;
    private char[] whitelistingDataEntry;
    private boolean oobContinue;
    private char[] threeDSRequestorAppURL;
    private char[] sdkEphemeralKey;
    private char[] messageType;
    private char[] messageVersion;
    private char[] threeDSServerTransId;
    private char[] acsTransId;
    private char[] sdkTransId;

    /**
     * The transaction must supply its IDs, message version and UI type here; a null version or UI
     * type would throw in the branch chain below.
     */
    public ChallengeRequest(final TransactionData transaction, final ChallengeParameters challengeParameters) {
        this.transaction = transaction;
        this.errorReporter = new ErrorReporter();
        this.threeDSServerTransId = StringUtils.toChars(transaction.getThreeDSServerTransId());
        this.acsTransId = StringUtils.toChars(transaction.getAcsTransId());
        this.sdkTransId = StringUtils.toChars(transaction.getSdkTransId());

        setMessageType(StringUtils.toChars("CReq"));
        setMessageVersion(StringUtils.toChars(transaction.getMessageVersion()));

        // Only the first non-empty branch runs, so if both challengeCancel and challengeDataEntry
        // are given, only challengeCancel is stored.
        if (!StringUtils.isEmpty(challengeParameters.challengeCancel)) {
            setChallengeCancel(challengeParameters.challengeCancel);
        } else if (!StringUtils.isEmpty(challengeParameters.challengeDataEntry)) {
            setChallengeDataEntry(challengeParameters.challengeDataEntry);
        } else if (!StringUtils.isEmpty(challengeParameters.challengeHtmlDataEntry)) {
            setChallengeHtmlEntry(challengeParameters.challengeHtmlDataEntry);
        } else if (!StringUtils.isEmpty(challengeParameters.resendChallenge)) {
            setResendChallenge(challengeParameters.resendChallenge);
        } else if (transaction.getMessageVersion().equalsIgnoreCase("2.2.0") && allowsChallengeNoEntry()) {
            setChallengeNoEntry(ChallengeFlow.noEntryValue.clone());
        }

        // The null check comes first and short-circuits, so isEmpty only ever sees a non-null
        // value here.
        if (challengeParameters.getWhitelistingDataEntry() != null && !StringUtils.isEmpty(challengeParameters.getWhitelistingDataEntry())) {
            setWhitelistingDataEntry(challengeParameters.getWhitelistingDataEntry());
        }

        // oobContinue can only be turned on; it stays false unless the parameters set it.
        if (challengeParameters.oobContinue) {
            setOobContinue();
        }
    }

    private void setMessageType(final char[] messageType) {
        this.messageType = messageType;
    }

    private void setMessageVersion(final char[] messageVersion) {
        this.messageVersion = messageVersion;
    }

    public final char[] getThreeDSServerTransId() {
        return this.threeDSServerTransId;
    }

    public final char[] getAcsTransId() {
        return this.acsTransId;
    }

    public final char[] getSdkTransId() {
        return this.sdkTransId;
    }

    private void setChallengeCancel(final char[] challengeCancel) {
        this.challengeCancel = challengeCancel;
    }

    public final void setSdkAppId(final char[] sdkAppId) {
        this.sdkAppId = sdkAppId;
    }

    /**
     * Accepts up to 45 chars; 46 or more leaves the field null and records "challengeDataEntry"
     * with the reporter instead of throwing.
     */
    private void setChallengeDataEntry(final char[] challengeDataEntry) {
        if (challengeDataEntry.length <= 45) {
            this.challengeDataEntry = challengeDataEntry;
        } else {
            this.errorReporter.reportField(false, "challengeDataEntry");
        }
    }

    /**
     * Same pattern with a 256-char limit; a longer value is reported under
     * "challengeHTMLDataEntry" and not stored.
     */
    private void setChallengeHtmlEntry(final char[] challengeHtmlDataEntry) {
        if (challengeHtmlDataEntry.length <= 256) {
            this.challengeHtmlEntry = challengeHtmlDataEntry;
        } else {
            this.errorReporter.reportField(false, "challengeHTMLDataEntry");
        }
    }

    private void setResendChallenge(final char[] resendChallenge) {
        this.resendChallenge = resendChallenge;
    }

    private void setChallengeNoEntry(final char[] challengeNoEntry) {
        this.challengeNoEntry = challengeNoEntry;
    }

    // true unless the UI type is "05" or "04"
    private boolean allowsChallengeNoEntry() {
        return !this.transaction.getUiType().equals("05") && !this.transaction.getUiType().equals("04");
    }

    private void setWhitelistingDataEntry(final char[] whitelistingDataEntry) {
        this.whitelistingDataEntry = whitelistingDataEntry;
    }

    public final void setTransactionData(final char[] transactionData) {
        this.transactionData = transactionData;
    }

    public final void setSdkEphemeralKey(char[] sdkEphemeralKey) {
        this.sdkEphemeralKey = sdkEphemeralKey;
    }

    public final void setSdkCounterStoA(int sdkCounterStoA) {
        // zero-padded, keeps the last three characters
        String sdkCounterString = "00" + String.valueOf(sdkCounterStoA);
        // Worked examples: 7 gives "007" to "007"; 42 gives "0042" to "042"; 1234 gives "001234"
        // to "234"; -5 gives "00-5" to "0-5".
        this.sdkCounterStoA = StringUtils.toChars(sdkCounterString.substring(sdkCounterString.length() - 3));
    }

    public final void setThreeDSRequestorAppURL(final char[] threeDSRequestorAppURL) {
        this.threeDSRequestorAppURL = threeDSRequestorAppURL;
    }

    private void setOobContinue() {
        this.oobContinue = true;
    }

    public final ErrorReporter getErrorReporter() {
        return this.errorReporter;
    }

    /**
     * Despite the name, this reads nothing. It starts run() on one thread, then a second task on
     * another, and returns at once. The two threads have no ordering between them. Together they
     * wipe all seventeen char[] fields.
     */
    public final void readAllFields() {
        runAsync();
        // Captured so the anonymous Runnable can reach this request's private fields.
        final ChallengeRequest challengeRequest = this;
        // wipes the remaining fields on a background thread
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                StringUtils.wipe(challengeRequest.whitelistingDataEntry);
                StringUtils.wipe(challengeRequest.challengeNoEntry);
                StringUtils.wipe(challengeRequest.challengeDataEntry);
                StringUtils.wipe(challengeRequest.challengeCancel);
                StringUtils.wipe(challengeRequest.threeDSServerTransId);
                StringUtils.wipe(challengeRequest.threeDSRequestorAppURL);
                StringUtils.wipe(challengeRequest.acsTransId);
                StringUtils.wipe(challengeRequest.sdkTransId);
                StringUtils.wipe(challengeRequest.messageType);
                StringUtils.wipe(challengeRequest.messageVersion);
            }
        });
        // shutdown lets the queued task finish while refusing new ones; nothing waits for it to
        // complete.
        executor.shutdown();
    }

    /**
     * Each call makes a new single-thread executor that runs this request's run() once.
     */
    public final void runAsync() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this);
        executor.shutdown();
    }

    @Override
    public final void run() {
        // Covers the seven fields not handled by the task in readAllFields.
        StringUtils.wipe(this.challengeHtmlEntry);
        StringUtils.wipe(this.notificationUrl);
        StringUtils.wipe(this.resendChallenge);
        StringUtils.wipe(this.sdkCounterStoA);
        StringUtils.wipe(this.sdkAppId);
        StringUtils.wipe(this.transactionData);
        StringUtils.wipe(this.sdkEphemeralKey);
    }

    @SneakyThrows
    public final JSONObject toJson() {
        JSONObject jsonObject = toBaseJson();
        // notificationURL is written on every call. It is not checked like the optional fields
        // below.
        jsonObject.put("notificationURL", StringUtils.asString(this.notificationUrl));
        if (!StringUtils.isEmpty(this.challengeCancel)) {
            jsonObject.put("challengeCancel", StringUtils.asString(this.challengeCancel));
        }
        if (!StringUtils.isEmpty(this.resendChallenge)) {
            jsonObject.put("resendChallenge", StringUtils.asString(this.resendChallenge));
        }
        // UI type decides the entry field. Any type other than "04" or "05" gets
        // challengeDataEntry, "05" gets challengeHTMLDataEntry, and "04" gets oobContinue. For
        // example, "05" yields only the HTML entry.
        if (!this.transaction.getUiType().equalsIgnoreCase("04")) {
            if (!this.transaction.getUiType().equalsIgnoreCase("05")) {
                jsonObject.put("challengeDataEntry", StringUtils.asString(this.challengeDataEntry));
            }
        }
        if (this.transaction.getUiType().equalsIgnoreCase("05")) {
            jsonObject.put("challengeHTMLDataEntry", StringUtils.asString(this.challengeHtmlEntry));
        }
        if (this.transaction.getUiType().equalsIgnoreCase("04")) {
            jsonObject.put("oobContinue", this.oobContinue);
        }
        // Whitelisting is written whenever it is non-null, which the constructor allows only for
        // non-empty input.
        if (getWhitelistingDataEntry() != null) {
            jsonObject.put("whitelistingDataEntry", StringUtils.asString(getWhitelistingDataEntry()));
        }
        // Checks allowsChallengeNoEntry again, which compares the UI type case-sensitively, unlike
        // the equalsIgnoreCase checks above.
        if (!StringUtils.isEmpty(getChallengeNoEntry())) {
            if (allowsChallengeNoEntry()) {
                jsonObject.put("challengeNoEntry", StringUtils.asString(getChallengeNoEntry()));
            }
        }
        return jsonObject;
    }

    /**
     * Fields shared by every challenge request. toJson builds on this result, and the requestor
     * app URL is added only when it was set.
     */
    public final JSONObject toBaseJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("threeDSServerTransID", new String(this.threeDSServerTransId));
        jsonObject.put("acsTransID", StringUtils.asString(this.acsTransId));
        jsonObject.put("messageExtension", this.messageExtension);
        jsonObject.put("messageType", StringUtils.asString(this.messageType));
        jsonObject.put("messageVersion", StringUtils.asString(this.messageVersion));
        jsonObject.put("sdkTransID", StringUtils.asString(this.sdkTransId));
        jsonObject.put("sdkCounterStoA", StringUtils.asString(this.sdkCounterStoA));
        if (getThreeDSRequestorAppURL() != null) {
            jsonObject.put("threeDSRequestorAppURL", StringUtils.asString(getThreeDSRequestorAppURL()));
        }
        return jsonObject;
    }

    public final char[] getThreeDSRequestorAppURL() {
        return this.threeDSRequestorAppURL;
    }

    public final char[] getSdkAppId() {
        return this.sdkAppId;
    }

    public final char[] getWhitelistingDataEntry() {
        return this.whitelistingDataEntry;
    }

    public final char[] getChallengeDataEntry() {
        return this.challengeDataEntry;
    }

    public final char[] getResendChallenge() {
        return this.resendChallenge;
    }

    public final char[] getChallengeCancel() {
        return this.challengeCancel;
    }

    public final char[] getChallengeHtmlEntry() {
        return this.challengeHtmlEntry;
    }

    public final char[] getChallengeNoEntry() {
        return this.challengeNoEntry;
    }

    public final char[] getSdkEphemeralKey() {
        return this.sdkEphemeralKey;
    }

    public final boolean isOobContinue() {
        return this.oobContinue;
    }

    public final char[] getTransactionData() {
        return this.transactionData;
    }
}
