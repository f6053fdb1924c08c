package io.lorlato.rules.compile;

import io.lorlato.api.Severity;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.spi.Detector;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A rule ready to run: its definition bound to a registry detector, with every parameter value
 * filled in (defaults included) as plain Java values.
 */
public record CompiledRule(String id, String packageId, String packageVersion, boolean enabled,
                           Severity severity, Detector detector, RuleDefinition definition,
                           Parameters parameters, List<String> excludes) {

    /** Parameter values by name. */
    public record Parameters(Map<String, Object> values) {
        public Map<String, Object> asMap() {
            return values;
        }
    }

    /** The language of a file, named by its extension: {@code x.java} is {@code java}. */
    public static String languageOf(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Whether the rule's scope includes the file: one include glob matches and no exclude glob does. */
    public boolean covers(String path) {
        String p = path.replace('\\', '/');
        return definition.scope().include().stream().anyMatch(g -> glob(g, p))
                && excludes.stream().noneMatch(g -> glob(g, p));
    }

    /** {@code **}&#47; spans any number of folders (none too), {@code *} and {@code ?} stay within one. */
    static boolean glob(String glob, String path) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*' && glob.startsWith("**/", i)) {
                re.append("(?:.*/)?");
                i += 2;
            } else if (c == '*' && glob.startsWith("**", i)) {
                re.append(".*");
                i++;
            } else if (c == '*') {
                re.append("[^/]*");
            } else if (c == '?') {
                re.append("[^/]");
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return path.matches(re.toString());
    }
}
