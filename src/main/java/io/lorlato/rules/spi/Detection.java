package io.lorlato.rules.spi;

import java.util.Map;

/**
 * What a detector reports before a rule turns it into a finding: the primary source range, the
 * enclosing member (signature and range) and the evidence, offsets 0-based with exclusive ends.
 */
public record Detection(int startOffset, int endOffset, String containerSignature, int containerStart,
                        int containerEnd, Integer primaryElementIndex, Map<String, Object> evidence) {}
