/*
 * Holds the cardholder's answer to a challenge as char arrays, which StringUtils.wipe can zero,
 * plus the out-of-band continue flag.
 */
package com.solretix.challenge;

/**
 * The cardholder's answer to a challenge, handed to ChallengeRequest.
 */
public final class ChallengeParameters {

    /**
     * The four answer fields are checked in this order: cancel, data entry, HTML entry, resend; a
     * request keeps only the first that is non-empty.
     */
    public char[] challengeCancel;
    public char[] challengeDataEntry;
    public char[] challengeHtmlDataEntry;
    public char[] resendChallenge;
    public boolean oobContinue;
    private char[] whitelistingDataEntry;

    public final char[] getWhitelistingDataEntry() {
        return this.whitelistingDataEntry;
    }

    public final void setWhitelistingDataEntry(final char[] whitelistingDataEntry) {
        this.whitelistingDataEntry = whitelistingDataEntry;
    }
}
