package io.lorlato.rules.spi;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;

import java.util.List;
import java.util.Map;

/** A detection capability that rules configure: it finds one kind of pattern in a file. */
public interface Detector {

    DetectorDescriptor descriptor();

    /**
     * Reports the pattern in {@code current}. {@code base} is the earlier snapshot of the same file
     * for {@link DetectorDescriptor.InputKind#SNAPSHOT_PAIR} detectors and null otherwise;
     * {@code parameters} holds a value for every declared parameter. Stops early when
     * {@code cancel} says so.
     */
    List<Detection> detect(JavaFileFacts current, JavaFileFacts base, Map<String, Object> parameters,
                           CancelToken cancel);
}
