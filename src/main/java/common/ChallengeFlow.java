/*
 * Uninstantiable holder of one static array, a single object shared program-wide.
 */
package common;

/**
 * Values shared by the steps of a challenge.
 */
public final class ChallengeFlow {

    // challengeNoEntry: the cardholder sent an empty answer
    public static final char[] noEntryValue = {'Y'};

    private ChallengeFlow() {
    }
}
