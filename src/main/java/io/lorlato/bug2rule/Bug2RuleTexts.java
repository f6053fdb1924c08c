package io.lorlato.bug2rule;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized wording for the product flow: chooser labels, reasons and draft titles/messages/docs.
 *
 * <p>{@link ResourceBundle}-based; a missing key yields the key itself.
 */
public final class Bug2RuleTexts {

    private final ResourceBundle bundle;
    private final Locale locale;

    private Bug2RuleTexts(Locale locale) {
        this.locale = locale;
        // Control.getNoFallbackControl: the bundle for the requested locale is used without
        // falling back to the default locale.
        this.bundle = ResourceBundle.getBundle("io.lorlato.bug2rule.texts", locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /** {@code zh} and {@code ja} are translated; every other language falls back to English. */
    public static Bug2RuleTexts forLocale(String tag) {
        // Underscores are accepted, so zh_CN and zh-CN both reduce to zh; null or blank means
        // English.
        String lang = tag == null || tag.isBlank()
                ? "en"
                : Locale.forLanguageTag(tag.replace('_', '-')).getLanguage();
        Locale locale = lang.equals("zh") || lang.equals("ja")
                ? Locale.forLanguageTag(lang)
                : Locale.ROOT;
        return new Bug2RuleTexts(locale);
    }

    /** The language in effect; {@code en} for the root bundle. */
    public String language() {
        // An identity check suffices because forLocale passes the Locale.ROOT constant itself.
        return locale == Locale.ROOT ? "en" : locale.getLanguage();
    }

    /** Formats a message; {@code {0}}, {@code {1}} are filled in order. */
    public String get(String key, Object... args) {
        try {
            String pattern = bundle.getString(key);
            // Quotes are doubled so apostrophes print literally instead of starting MessageFormat
            // quoting; without args the pattern is returned unformatted.
            return args.length == 0 ? pattern
                    : new MessageFormat(pattern.replace("'", "''"), locale).format(args);
        } catch (MissingResourceException e) {
            // A missing key yields the key itself, so a gap shows up in the output rather than
            // failing.
            return key;
        }
    }

    public boolean has(String key) {
        return bundle.containsKey(key);
    }

    /** Localized template title; null when there is no translation – not even a fallback. */
    public String templateTitle(String detectorId) {
        String key = "template." + detectorId;
        return has(key) ? get(key) : null;
    }

    /** Localized rule title; null when the rule is not translated. */
    public String ruleTitle(String ruleId) {
        String key = "rule." + ruleId;
        return has(key) ? get(key) : null;
    }
}
