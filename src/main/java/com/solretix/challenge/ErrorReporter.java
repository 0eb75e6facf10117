/*
 * Collects the names of rejected fields in the order they are reported; valid fields are ignored,
 * and getInvalidFields returns the held list itself rather than a copy.
 */
package com.solretix.challenge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the fields that ChallengeRequest rejected.
 */
public final class ErrorReporter implements Serializable {

    private final List<String> invalidFields = new ArrayList<>();

    public final void reportField(final boolean valid, final String fieldName) {
        if (!valid) {
            this.invalidFields.add(fieldName);
        }
    }

    public final List<String> getInvalidFields() {
        return this.invalidFields;
    }
}
