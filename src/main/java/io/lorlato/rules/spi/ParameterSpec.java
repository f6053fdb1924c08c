package io.lorlato.rules.spi;

import java.util.List;

/**
 * A parameter a detector accepts. The default is a plain Java value: a String, a
 * {@code List<String>} for ENUM_LIST, a Boolean or an Integer. {@code minimum} bounds INTEGER values.
 */
public record ParameterSpec(String name, Type type, Object defaultValue, List<String> allowedValues,
                            Integer minimum) {

    public enum Type { ENUM, ENUM_LIST, BOOLEAN, INTEGER }
}
