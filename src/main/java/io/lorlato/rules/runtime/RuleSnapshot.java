package io.lorlato.rules.runtime;

import io.lorlato.rules.compile.CompiledRule;

import java.time.Instant;
import java.util.List;

/**
 * The rules in force for one run: the compiled rules, the ids a project switched off, and, when
 * known, the digest of the rule set and when it was loaded.
 */
public record RuleSnapshot(List<CompiledRule> rules, List<String> disabledRuleIds, String digest,
                           Instant loadedAt) {}
