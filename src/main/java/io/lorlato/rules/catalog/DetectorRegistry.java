package io.lorlato.rules.catalog;

import io.lorlato.rules.spi.Detector;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/** The detectors rules can use, in a fixed order. */
public final class DetectorRegistry {

    private final List<Detector> detectors;

    public DetectorRegistry(List<Detector> detectors) {
        this.detectors = List.copyOf(detectors);
    }

    /** The detectors that ship with the engine. */
    public static DetectorRegistry builtIn() {
        return new DetectorRegistry(List.of(new ArrayDuplicateReferenceDetector(),
                new SequenceDuplicateGapDetector()));
    }

    public List<Detector> detectors() {
        return detectors;
    }

    /** The newest detector of that id whose version lies in the range. */
    public Optional<Detector> find(String id, VersionRange range) {
        return detectors.stream()
                .filter(d -> d.descriptor().id().equals(id) && range.contains(d.descriptor().version()))
                .max(Comparator.comparing(d -> d.descriptor().version()));
    }
}
