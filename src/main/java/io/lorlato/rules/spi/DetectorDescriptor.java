package io.lorlato.rules.spi;

import java.util.List;

/**
 * What a detector is: its id and version, the parameters it takes, the capabilities it needs, its
 * input and the evidence keys it produces.
 */
public record DetectorDescriptor(String id, Version version, List<ParameterSpec> parameters,
                                 List<String> capabilities, InputKind inputKind, String description,
                                 List<String> produces) {

    /** One snapshot of a file, or two snapshots (before and after) of the same file. */
    public enum InputKind { SINGLE_SNAPSHOT, SNAPSHOT_PAIR }

    /** The parameter of that name, or null when the detector has none. */
    public ParameterSpec parameter(String name) {
        return parameters.stream().filter(p -> p.name().equals(name)).findFirst().orElse(null);
    }
}
