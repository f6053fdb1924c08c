package io.lorlato.api;

import java.util.Map;

/** One thing a rule reports on one file, with the evidence its detector collected. */
public final class Finding {

    /** Where a finding points. */
    public static final class Location {
        public final String path;
        public final TextRange range;

        public Location(String path, TextRange range) {
            this.path = path;
            this.range = range;
        }
    }

    /** The rule's message rendered for one finding. */
    public static final class Message {
        public final String summary;
        public final String explanation;
        public final String suggestion;
        public final String businessVerdict;

        public Message(String summary, String explanation, String suggestion, String businessVerdict) {
            this.summary = summary;
            this.explanation = explanation;
            this.suggestion = suggestion;
            this.businessVerdict = businessVerdict;
        }
    }

    public final String ruleId;
    public final Severity severity;
    public final Location primaryLocation;
    /** The enclosing member, e.g. {@code Foo.bar(int, String)}; equal for every finding of one member. */
    public final String containerSignature;
    /** Index of the element the finding points at, when the detector reports one. */
    public final Integer primaryElementIndex;
    public final Map<String, Object> evidence;
    public final Message message;

    public Finding(String ruleId, Severity severity, Location primaryLocation, String containerSignature,
                   Integer primaryElementIndex, Map<String, Object> evidence, Message message) {
        this.ruleId = ruleId;
        this.severity = severity;
        this.primaryLocation = primaryLocation;
        this.containerSignature = containerSignature;
        this.primaryElementIndex = primaryElementIndex;
        this.evidence = evidence;
        this.message = message;
    }
}
