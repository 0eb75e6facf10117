/*
 * Pins down ChallengeRequest's behavior: which header and answer fields it emits as JSON, how it
 * bounds and reports over-long entries, how it picks one answer field, and how its wiping calls
 * clear held arrays. Requests are built with fixed ids through request and dataEntry, so expected
 * JSON can be compared exactly. Wiping may finish after readAllFields or runAsync returns, so
 * those tests poll through awaitWiped rather than checking once.
 */
package com.solretix.challenge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChallengeRequestTest {

    /**
     * Fixes the ids to server-1, acs-1 and sdk-1, so only the UI type, version and answer vary
     * between tests.
     */
    private static ChallengeRequest request(final String uiType, final String version, final ChallengeParameters parameters) {
        return new ChallengeRequest(new TransactionData("server-1", "acs-1", "sdk-1", version, uiType), parameters);
    }

    /**
     * A null entry throws NullPointerException; an empty string gives a zero-length array, which
     * the request treats as no answer.
     */
    private static ChallengeParameters dataEntry(final String entry) {
        ChallengeParameters parameters = new ChallengeParameters();
        parameters.challengeDataEntry = entry.toCharArray();
        return parameters;
    }

    // polls until every char of the text is 0, failing after five seconds
    private static void awaitWiped(final Supplier<String> text) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // Text counts as wiped only when every char is zero; an empty string also passes, since
        // allMatch is true on an empty stream.
        while (!text.get().chars().allMatch(c -> c == 0)) {
            // Fails only once the deadline has passed, showing the text that is still not zero.
            assertTrue(System.nanoTime() < deadline, "not wiped in time: " + text.get());
            Thread.sleep(10);
        }
    }

    @Test
    void buildsCReqForCardholderAnswer() {
        ChallengeParameters parameters = dataEntry("1234");
        parameters.setWhitelistingDataEntry("Y".toCharArray());
        parameters.oobContinue = true;
        // With UI type 01 and an answer, data entry and whitelisting both appear, and
        // challengeNoEntry stays out because an answer was given.
        ChallengeRequest request = request("01", "2.2.0", parameters);

        JSONObject json = request.toJson();
        assertEquals("1234", json.getString("challengeDataEntry"));
        assertEquals("Y", json.getString("whitelistingDataEntry"));
        assertFalse(json.has("challengeNoEntry"));
        assertTrue(request.isOobContinue());
    }

    @Test
    void toBaseJsonHoldsTheHeader() {
        ChallengeRequest request = request("01", "2.1.0", new ChallengeParameters());
        request.setSdkCounterStoA(3);
        // Counter 3 is expected as the zero-padded string 003 and messageExtension as an empty
        // list; comparing maps makes key order irrelevant.
        assertEquals(new JSONObject().put("threeDSServerTransID", "server-1").put("acsTransID", "acs-1")
                .put("messageExtension", List.of()).put("messageType", "CReq").put("messageVersion", "2.1.0")
                .put("sdkTransID", "sdk-1").put("sdkCounterStoA", "003").toMap(), request.toBaseJson().toMap());

        // The requestor URL appears in the base JSON only once set, since the expected map above
        // lacks it.
        request.setThreeDSRequestorAppURL("app://return".toCharArray());
        assertEquals("app://return", request.toBaseJson().getString("threeDSRequestorAppURL"));
    }

    @Test
    void sdkValuesAreHeldAndTheCounterKeepsThreeDigits() {
        ChallengeRequest request = request("01", "2.2.0", new ChallengeParameters());
        char[] appId = "app".toCharArray();
        char[] data = "data".toCharArray();
        char[] key = "key".toCharArray();
        request.setSdkAppId(appId);
        request.setTransactionData(data);
        request.setSdkEphemeralKey(key);
        // assertSame shows the setters keep the caller's array itself, so zeroing that array also
        // clears what the request holds.
        assertSame(appId, request.getSdkAppId());
        assertSame(data, request.getTransactionData());
        assertSame(key, request.getSdkEphemeralKey());

        request.setSdkCounterStoA(7);
        assertEquals("007", request.toBaseJson().getString("sdkCounterStoA"));
        // Only the last three digits are kept: 7 gives 007, and 1234 gives 234 rather than four
        // digits.
        request.setSdkCounterStoA(1234);
        assertEquals("234", request.toBaseJson().getString("sdkCounterStoA"));
    }

    @Test
    void entriesOverTheBoundsAreDroppedAndReported() {
        // 45 chars is the longest data entry kept; at 46 the field is dropped, left out of the
        // JSON and reported once as challengeDataEntry.
        assertEquals(45, request("01", "2.2.0", dataEntry("x".repeat(45))).getChallengeDataEntry().length);
        ChallengeRequest request = request("01", "2.2.0", dataEntry("x".repeat(46)));
        assertNull(request.getChallengeDataEntry());
        assertFalse(request.toJson().has("challengeDataEntry"));
        assertEquals(List.of("challengeDataEntry"), request.getErrorReporter().getInvalidFields());

        ChallengeParameters parameters = new ChallengeParameters();
        parameters.challengeHtmlDataEntry = "h".repeat(256).toCharArray();
        // For UI type 05 the HTML entry bound is 256 chars; at 257 it is dropped and reported
        // under its JSON name, challengeHTMLDataEntry.
        assertEquals(256, request("05", "2.2.0", parameters).getChallengeHtmlEntry().length);
        parameters.challengeHtmlDataEntry = "h".repeat(257).toCharArray();
        request = request("05", "2.2.0", parameters);
        assertNull(request.getChallengeHtmlEntry());
        assertEquals(List.of("challengeHTMLDataEntry"), request.getErrorReporter().getInvalidFields());
    }

    @Test
    void readAllFieldsWipesEveryHeldArray() throws InterruptedException {
        ChallengeParameters parameters = dataEntry("1234");
        parameters.setWhitelistingDataEntry("Y".toCharArray());
        ChallengeRequest request = request("01", "2.2.0", parameters);
        request.setSdkCounterStoA(5);
        request.setThreeDSRequestorAppURL("app://return".toCharArray());
        request.setSdkAppId("app".toCharArray());
        request.setTransactionData("data".toCharArray());
        request.setSdkEphemeralKey("key".toCharArray());

        // Every held array must end up zeroed, including the header ids, the padded counter, the
        // requestor URL and the three SDK values, not only the answer.
        request.readAllFields();
        awaitWiped(() -> {
            JSONObject json = request.toJson();
            // messageExtension is removed because its empty list prints as brackets, never as zero
            // chars.
            json.remove("messageExtension");
            return json.toMap().values().stream().map(String::valueOf).collect(Collectors.joining()) + new String(request.getSdkAppId())
                    + new String(request.getTransactionData()) + new String(request.getSdkEphemeralKey());
        });
    }

    @Test
    void runAsyncWipesOnlyItsPart() throws InterruptedException {
        ChallengeParameters parameters = new ChallengeParameters();
        parameters.resendChallenge = "Y".toCharArray();
        ChallengeRequest request = request("01", "2.2.0", parameters);
        request.setSdkCounterStoA(5);
        request.setSdkAppId("app".toCharArray());
        request.setThreeDSRequestorAppURL("app://return".toCharArray());

        // Only part of the request is cleared here: the resend answer, the SDK app id and the
        // counter, while the server transaction id and requestor URL must keep their values.
        request.runAsync();
        awaitWiped(() -> new String(request.getResendChallenge()) + new String(request.getSdkAppId())
                + request.toBaseJson().getString("sdkCounterStoA"));
        assertEquals("server-1", new String(request.getThreeDSServerTransId()));
        assertEquals("app://return", new String(request.getThreeDSRequestorAppURL()));
    }

    @Test
    void serializedRequestGivesTheSameJson() throws Exception {
        // Round-trips the request through Java serialization and expects identical JSON, so every
        // value feeding toJson must survive serialization.
        ChallengeRequest request = request("01", "2.2.0", dataEntry("1234"));
        request.setSdkCounterStoA(9);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(request);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(request.toJson().toMap(), ((ChallengeRequest) in.readObject()).toJson().toMap());
        }
    }

    /**
     * Returns the four answer fields in priority order: cancel, data entry, HTML entry, resend.
     */
    private static Object[] responseFields(final ChallengeRequest request) {
        return new Object[] {request.getChallengeCancel(), request.getChallengeDataEntry(),
                request.getChallengeHtmlEntry(), request.getResendChallenge()};
    }

    @Test
    void onlyTheFirstGivenResponseFieldIsKept() {
        char[] cancel = "01".toCharArray();
        char[] entry = "1234".toCharArray();
        char[] html = "a=b".toCharArray();
        char[] resend = "Y".toCharArray();
        ChallengeParameters parameters = new ChallengeParameters();
        parameters.challengeCancel = cancel;
        parameters.challengeDataEntry = entry;
        parameters.challengeHtmlDataEntry = html;
        parameters.resendChallenge = resend;
        // With all four set only cancel is kept; each later step removes the current winner and
        // the next field in order takes its place. An empty cancel array counts as absent, just as
        // null does.
        assertArrayEquals(new Object[] {cancel, null, null, null}, responseFields(request("01", "2.2.0", parameters)));
        parameters.challengeCancel = new char[0];
        assertArrayEquals(new Object[] {null, entry, null, null}, responseFields(request("01", "2.2.0", parameters)));
        parameters.challengeDataEntry = null;
        assertArrayEquals(new Object[] {null, null, html, null}, responseFields(request("01", "2.2.0", parameters)));
        parameters.challengeHtmlDataEntry = null;
        assertArrayEquals(new Object[] {null, null, null, resend}, responseFields(request("01", "2.2.0", parameters)));
    }

    @Test
    void challengeNoEntryOnlyWithoutAnswerOn220OutsideUiTypes04And05() {
        // challengeNoEntry Y is sent only for version 2.2.0, a UI type other than 04 or 05, and no
        // answer; changing any one of these removes it.
        assertEquals("Y", request("01", "2.2.0", new ChallengeParameters()).toJson().getString("challengeNoEntry"));
        assertFalse(request("01", "2.1.0", new ChallengeParameters()).toJson().has("challengeNoEntry"));
        assertFalse(request("04", "2.2.0", new ChallengeParameters()).toJson().has("challengeNoEntry"));
        assertFalse(request("05", "2.2.0", new ChallengeParameters()).toJson().has("challengeNoEntry"));
        ChallengeParameters parameters = new ChallengeParameters();
        parameters.resendChallenge = "Y".toCharArray();
        assertFalse(request("01", "2.2.0", parameters).toJson().has("challengeNoEntry"));
    }

    @Test
    void wipingOneRequestLeavesTheNextChallengeNoEntry() throws InterruptedException {
        ChallengeRequest wiped = request("01", "2.2.0", new ChallengeParameters());
        // Wipes a request that used the no-entry value, then checks that a fresh request still
        // sends Y, so wiping one request must not blank the value the next one sends.
        wiped.readAllFields();
        awaitWiped(() -> new String(wiped.getChallengeNoEntry()) + new String(wiped.getSdkTransId()));
        assertEquals("Y", request("01", "2.2.0", new ChallengeParameters()).toJson().getString("challengeNoEntry"));
    }

    @Test
    void uiTypeDecidesTheEntryFieldsOfToJson() {
        // UI type 01 sends only the plain data entry.
        JSONObject text = request("01", "2.2.0", dataEntry("1234")).toJson();
        assertTrue(text.has("challengeDataEntry"));
        assertFalse(text.has("challengeHTMLDataEntry") || text.has("oobContinue"));

        // UI type 04 drops the data entry and still sends oobContinue, false when the flag was
        // left unset.
        JSONObject oob = request("04", "2.2.0", dataEntry("1234")).toJson();
        assertFalse(oob.has("challengeDataEntry"));
        assertFalse(oob.getBoolean("oobContinue"));

        // UI type 05 sends the HTML entry; the empty data entry stays out of the JSON, as does
        // oobContinue.
        ChallengeParameters parameters = dataEntry("");
        parameters.challengeHtmlDataEntry = "a=b".toCharArray();
        JSONObject html = request("05", "2.2.0", parameters).toJson();
        assertEquals("a=b", html.getString("challengeHTMLDataEntry"));
        assertFalse(html.has("challengeDataEntry") || html.has("oobContinue"));
    }
}
