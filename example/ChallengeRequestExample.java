/*
 * Builds a CReq from command-line arguments with random ids and prints it as JSON indented by two
 * spaces, followed by any fields the request rejected. The first argument is the UI type, the
 * second the message version, and the optional third is the cardholder's answer.
 */
import java.util.UUID;

import com.solretix.challenge.ChallengeParameters;
import com.solretix.challenge.ChallengeRequest;
import com.solretix.challenge.TransactionData;

/**
 * Prints the CReq for a UI type, a message version and an optional cardholder entry.
 * Usage: java -cp "target/classes:target/dependency/*" example/ChallengeRequestExample.java UI_TYPE VERSION [ENTRY]
 */
public class ChallengeRequestExample {

    public static void main(final String[] args) {
        TransactionData transaction = new TransactionData(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                UUID.randomUUID().toString(), args[1], args[0]);
        ChallengeParameters parameters = new ChallengeParameters();
        // UI type 05 takes the answer as HTML form data and every other type takes it as plain
        // data entry; without a third argument, neither field is set.
        if (args.length > 2 && args[0].equals("05")) {
            parameters.challengeHtmlDataEntry = args[2].toCharArray();
        } else if (args.length > 2) {
            parameters.challengeDataEntry = args[2].toCharArray();
        }
        ChallengeRequest request = new ChallengeRequest(transaction, parameters);
        request.setSdkCounterStoA(1);
        System.out.println(request.toJson().toString(2));
        if (!request.getErrorReporter().getInvalidFields().isEmpty()) {
            System.out.println("dropped: " + request.getErrorReporter().getInvalidFields());
        }
    }
}
