/*
 * Collects issues while a document is checked. Callers add errors through error, which returns the
 * report for chaining, and later ask hasErrors or read the list. ok is a plain field that the
 * accepting code sets itself; nothing here derives it from the issues.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Issues found while loading or checking a document; {@code ok} is set by whoever accepts it. */
public final class ValidationReport {

    /** One problem, located by file and JSON pointer where known. */
    public static final class Issue {
        public final Severity severity;
        public final ErrorCode code;
        public final String file;
        public final String pointer;
        public final String message;

        public Issue(Severity severity, ErrorCode code, String file, String pointer, String message) {
            this.severity = severity;
            this.code = code;
            this.file = file;
            this.pointer = pointer;
            this.message = message;
        }

        @Override
        public String toString() {
            // For example, a NOT_FOUND error in file rule.json at pointer /id prints 'ERROR
            // NOT_FOUND rule.json#/id: ' and the message. With neither file nor pointer, the
            // location part and its space are left out.
            String where = (file == null ? "" : file) + (pointer == null || pointer.isEmpty() ? "" : "#" + pointer);
            return severity + " " + code + (where.isEmpty() ? "" : " " + where) + ": " + message;
        }
    }

    public final List<Issue> issues = new ArrayList<>();
    public boolean ok;

    public ValidationReport error(ErrorCode code, String file, String pointer, String message) {
        issues.add(new Issue(Severity.ERROR, code, file, pointer, message));
        return this;
    }

    public boolean hasErrors() {
        return issues.stream().anyMatch(i -> i.severity == Severity.ERROR);
    }
}
