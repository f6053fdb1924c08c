package io.lorlato.rules.model;

/** The group a rule is listed under; GENERAL unless the rule names one. */
public enum RuleGroup {
    GENERAL
}
