package io.lorlato.bug2rule;

import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.spi.DetectorDescriptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Turns ranked template candidates into a {@link Suggestion}: pick one, reuse the closest
 * existing rule, flag what the project already covers, give the case a readable name, and –
 * when nothing fits – say why instead of failing.
 */
public final class Bug2RuleSuggestions {

    /**
     * A project rule that reports the incident's bad code and stays silent on the fix; severity is
     * the enum constant name.
     */
    public record Covered(String ruleId, String title, String packageId, boolean enabled,
            String severity) {
    }

    /** Where the reported code came from – used for readable names and titles. */
    public record Origin(String path, Integer line, String revision, String message,
            String author) {
    }

    /**
     * Decision holds a CapabilityAssessment.Decision name; template, templateTitle and
     * referenceRuleId are null and parameters is empty when no template was chosen.
     */
    public record Suggestion(String caseId, String title, String ruleId, String ruleTitle,
            String severity, String template, String templateTitle,
            Map<String, Object> parameters, String decision, boolean needsCounterExample,
            String referenceRuleId, List<Covered> coveredBy, List<String> unresolved,
            List<String> notes) {
    }

    /** Prefix of the rule ids suggested for team rules. */
    static final String RULE_PREFIX = "SR-TEAM-";

    /**
     * Locale.ROOT keeps the digits ASCII in every default locale; second resolution means two
     * cases in the same second share a base, which caseId resolves with a counter.
     */
    private static final DateTimeFormatter CASE_TIME = DateTimeFormatter.ofPattern(
            "yyyyMMdd-HHmmss", Locale.ROOT);

    private final DetectorRegistry registry;

    public Bug2RuleSuggestions(DetectorRegistry registry) {
        this.registry = registry;
    }

    /**
     * @param workspace incident-workspace root; drafted rule ids are read from the
     *        {@code rules/<id>.json} files below it
     * @param takenRuleIds rule ids that are already taken, in addition to the project's rules
     *        and the drafted ones
     * @param origin locator of the reported code, for readable names; may be null
     * @param now time used for the case id and the fallback title
     */
    public Suggestion suggest(IncidentCase incident, List<TemplateRecommender.Candidate> ranked,
            List<CompiledRule> projectRules, Path workspace, Set<String> takenRuleIds,
            Origin origin, String locale, LocalDateTime now) {
        Bug2RuleTexts texts = Bug2RuleTexts.forLocale(locale);
        List<String> notes = new ArrayList<>();

        // Bad and good code that differ only in surrounding whitespace get a note.
        if (incident.source().badCode().strip()
                .equals(incident.source().goodCode().strip())) {
            notes.add(texts.get("note.identical"));
        }

        // May be null; the else branch below then explains why no template fits.
        TemplateRecommender.Candidate best = TemplateRecommender.choose(ranked);

        // A project rule that fires on the bad code but not on the fix already covers
        // this incident.
        List<RuleOutcome> outcomes = runProjectRules(incident, projectRules);
        // Outcomes keep the project-rule order, and the stable sort below keeps it among rules of
        // equal enabled state.
        List<Covered> covered = new ArrayList<>();
        for (RuleOutcome o : outcomes) {
            if (o.faulty() > 0 && o.corrected() == 0) {
                covered.add(new Covered(o.rule().id(), titleOf(o.rule(), texts),
                        o.rule().packageId(), o.rule().enabled(),
                        o.rule().severity().name()));
            }
        }
        // An enabled rule that already fires is the stronger lead.
        covered.sort((a, b) -> Boolean.compare(b.enabled(), a.enabled()));

        // A candidate whose template id is unknown to the registry is treated like no candidate at
        // all.
        RuleTemplates.Template template = best == null ? null
                : RuleTemplates.byId(registry, best.templateId());

        // The project may already carry a rule for this template; its title, severity and
        // id suffix are reused.
        CompiledRule reference = template == null ? null
                : reference(template, best.parameters(), projectRules, covered);

        String decision;
        String ruleTitle;
        String severity;
        String suffix;
        boolean needsCounter = false;
        List<String> unresolved = new ArrayList<>();

        if (template != null) {
            decision = best.decision().name();
            String templateTitle = Objects.requireNonNullElse(texts.templateTitle(template.detectorId()),
                    template.title());
            ruleTitle = reference != null ? titleOf(reference, texts) : templateTitle;
            severity = reference != null ? reference.severity().name() : "WARNING";
            String fromReference = reference == null ? null : suffixOfRule(reference.id());
            // A reference rule id such as SR-TEAM-EMPTY-BRANCH-002 gives EMPTY-BRANCH, so the new
            // id lands next to the team's existing one.
            suffix = fromReference != null
                    ? fromReference
                    : suffixOfTemplate(template.templateId());

            notes.add(texts.get("note.chosen",
                    templateTitle + " (" + template.templateId() + ")",
                    best.faultyFindings(), best.findingsOnChangedLines(),
                    best.correctedFindings()));
            if (!best.parameters().isEmpty()) {
                notes.add(texts.get("note.chosenParams", best.parameters()));
            }
            if (reference != null) {
                notes.add(texts.get("note.reference", reference.id(),
                        titleOf(reference, texts)));
            }
            if (best.decision() == CapabilityAssessment.Decision.PARTIALLY_SUPPORTED) {
                // Report the findings on the corrected code and on the counter-examples.
                notes.add(texts.get("note.partial", best.correctedFindings(),
                        best.counterExampleFindings()));
            }
            // A template without boundary cases of its own needs a counter-example from the
            // incident.
            needsCounter =
                    !DraftGenerator.hasOwnBoundaryCases(template) && incident.source().counterExamples().isEmpty();
            if (needsCounter) {
                notes.add(texts.get("note.counterExample"));
            }
        } else {
            // Unresolved inputs from all candidates, deduplicated in first-seen order; any of them
            // turns UNSUPPORTED into NEEDS_CONTEXT.
            for (TemplateRecommender.Candidate c : ranked) {
                for (String u : c.unresolved()) {
                    if (!unresolved.contains(u)) {
                        unresolved.add(u);
                    }
                }
            }
            ruleTitle = null;
            severity = "WARNING";
            suffix = "INCIDENT";
            if (!unresolved.isEmpty()) {
                decision = CapabilityAssessment.Decision.NEEDS_CONTEXT.name();
                notes.add(texts.get("note.needsContext", String.join(", ", unresolved)));
            } else {
                decision = CapabilityAssessment.Decision.UNSUPPORTED.name();
                notes.add(texts.get("note.unsupported"));
            }
        }

        for (Covered c : covered) {
            notes.add(texts.get(c.enabled() ? "note.coveredEnabled" : "note.coveredDisabled",
                    c.ruleId(), c.title()));
        }

        String originLabel = originLabel(origin, texts);
        // Only the no-template branch leaves ruleTitle null.
        if (ruleTitle == null) {
            ruleTitle = originLabel == null
                    ? texts.get("caseTitle.unknown", now.toLocalDate())
                    : texts.get("caseTitle.fallback", originLabel);
        }

        String caseId = caseId(workspace, now);
        // A commit message gives the case a title even when no template fits.
        boolean commitMessage =
                origin != null && origin.message() != null && !origin.message().isBlank();
        // Without a template the fallback ruleTitle already contains the origin label, so
        // caseTitle would repeat it.
        String title = template == null && !commitMessage
                ? ruleTitle
                : caseTitle(ruleTitle, originLabel, origin, texts);

        // Copied so the caller's set is never modified.
        Set<String> taken = new HashSet<>(takenRuleIds);
        projectRules.forEach(r -> taken.add(r.id()));
        taken.addAll(draftRuleIds(workspace));
        String ruleId = ruleId(suffix, taken);

        // The template title is resolved the same way as in the chosen-template branch.
        return new Suggestion(caseId, title, ruleId, ruleTitle, severity,
                template == null ? null : template.templateId(),
                template == null ? null
                        : Objects.requireNonNullElse(texts.templateTitle(template.detectorId()),
                                template.title()),
                template == null ? Map.of() : best.parameters(), decision, needsCounter,
                reference == null ? null : reference.id(), covered, unresolved, notes);
    }

    /**
     * Finding counts of one rule on the bad code and on the good code.
     */
    private record RuleOutcome(CompiledRule rule, int faulty, int corrected) {
    }

    /** Enabled project rules are run as they are; a disabled rule may cover the incident too. */
    private List<RuleOutcome> runProjectRules(IncidentCase incident,
            List<CompiledRule> projectRules) {
        List<CompiledRule> runnable = new ArrayList<>();
        // Maps the id of the rule actually run to the project rule as listed, so outcomes report
        // the disabled original, not its recompiled copy; a later rule with the same id replaces
        // the earlier entry.
        Map<String, CompiledRule> original = new LinkedHashMap<>();
        for (CompiledRule r : projectRules) {
            if (r.detector() == null
                    || r.detector().descriptor().inputKind() == DetectorDescriptor.InputKind.SNAPSHOT_PAIR
                    || !CompiledRule.languageOf("x.java").equals(r.definition().language())) {
                continue; // only single-snapshot Java rules can run on the snippets
            }
            CompiledRule run = r;
            if (!r.enabled()) {
                // A disabled rule is recompiled with its definition switched on.
                RuleCompiler.Result c = new RuleCompiler(registry).compile(
                        switchedOn(r.definition()), r.packageId(), r.packageVersion(), null,
                        List.of());
                // A compile failure, or a result that is still disabled, drops the rule silently.
                run = c.rule() != null && c.rule().enabled() ? c.rule() : null;
            }
            if (run != null) {
                runnable.add(run);
                original.put(run.id(), r);
            }
        }
        if (runnable.isEmpty()) {
            return List.of();
        }
        // Source level 17 when the incident does not state one.
        String level = incident.javaSourceLevel() == null ? "17" : incident.javaSourceLevel();
        CapabilityAssessment a = new CapabilityAssessment(registry);
        List<IncidentCase.SupportFile> support = incident.source().supportFiles();
        Map<String, Integer> bad = a.findingsPerRule(runnable,
                SnippetFixtures.of(incident.source().badCode(), "IncidentBad"), level, support);
        Map<String, Integer> good = a.findingsPerRule(runnable,
                SnippetFixtures.of(incident.source().goodCode(), "IncidentGood"), level, support);
        List<RuleOutcome> out = new ArrayList<>();
        for (Map.Entry<String, CompiledRule> e : original.entrySet()) {
            // A rule absent from a result map produced no findings and counts as zero.
            out.add(new RuleOutcome(e.getValue(),
                    bad.getOrDefault(e.getKey(), 0), good.getOrDefault(e.getKey(), 0)));
        }
        return out;
    }

    /**
     * Copies every component positionally and only forces enabled to true; a component added to
     * RuleDefinition has to be added here too.
     */
    private static RuleDefinition switchedOn(RuleDefinition d) {
        return new RuleDefinition(d.formatVersion(), d.id(), d.ruleVersion(), d.title(),
                d.description(), d.language(), d.group(), d.status(), true, d.severity(),
                d.confidenceBand(), d.confidenceInterpretation(), d.scope(), d.detector(),
                d.message(), d.messages(), d.requiredEvidence(), d.tests(),
                d.ownership(), d.provenance(), d.sourceFile(), d.contentDigest());
    }

    /** The project rule that enforces the template with these parameters, if any. */
    private CompiledRule reference(RuleTemplates.Template template,
            Map<String, Object> found, List<CompiledRule> rules, List<Covered> covered) {
        // Template defaults overlaid with the parameters the candidate found.
        Map<String, Object> wanted = new LinkedHashMap<>(template.defaultParameters());
        wanted.putAll(found);
        CompiledRule best = null;
        int bestScore = Integer.MIN_VALUE;
        for (CompiledRule r : rules) {
            if (r.definition().detector() == null
                    || !template.detectorId().equals(r.definition().detector().id())) {
                continue;
            }
            int score = 0;
            Map<String, Object> have = r.parameters() == null
                    ? Map.of()
                    : r.parameters().asMap();
            // Only parameters that depart from the template default can distinguish rules.
            for (Map.Entry<String, Object> e : wanted.entrySet()) {
                // Example with default 10: found 20 and rule 20 scores +2, found 20 and rule 30
                // scores -2, both at 10 scores 0.
                Object def = template.defaultParameters().get(e.getKey());
                Object mine = e.getValue();
                Object theirs = have.containsKey(e.getKey()) ? have.get(e.getKey()) : def;
                boolean changed = !same(mine, def) || !same(theirs, def);
                if (changed) {
                    score += same(mine, theirs) ? 2 : -2;
                }
            }
            String id = r.id();
            if (covered.stream().anyMatch(c -> c.ruleId().equals(id))) {
                // Covering the incident outweighs any parameter agreement; being enabled only
                // breaks otherwise equal scores.
                score += 100;
            }
            if (r.enabled()) {
                score++;
            }
            // Strictly greater, so the first of equally scored rules wins; starting at MIN_VALUE
            // means any rule with the template's detector is returned, even with a negative score.
            if (score > bestScore) {
                best = r;
                bestScore = score;
            }
        }
        return best;
    }

    /** Parameter values compare by value, not type – {@code 10} and {@code 10.0} are equal. */
    static boolean same(Object a, Object b) {
        return Objects.equals(normalize(a), normalize(b));
    }

    private static Object normalize(Object v) {
        if (v instanceof Number n) {
            // Both 10 and 10.0 become "10".
            return new BigDecimal(n.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Collection<?> c) {
            // Collections become sets sorted by string form, so order and duplicates are ignored:
            // [1, 2] equals [2.0, 1, 1].
            Set<Object> out = new TreeSet<>(Comparator.comparing(String::valueOf));
            c.forEach(x -> out.add(normalize(x)));
            return out;
        }
        // Everything else compares by string form, so the string "10" equals the number 10.
        return v == null ? null : String.valueOf(v);
    }

    private static String titleOf(CompiledRule r, Bug2RuleTexts texts) {
        String localized = texts.ruleTitle(r.id());
        return localized != null ? localized : r.definition().title();
    }

    /** {@code SR-TEAM-X-001} -> {@code X} – reuse of a name the team already knows. */
    static String suffixOfRule(String ruleId) {
        // Ids without a trailing number yield null; SR-JAVA-X-001 and SR-TEAM-X-001 both give X.
        if (!ruleId.matches("SR-[A-Z0-9-]+-\\d+")) {
            return null;
        }
        String s = ruleId.replaceFirst("^SR-", "").replaceFirst("-\\d+$", "")
                .replaceFirst("^(JAVA|TEAM)-", "");
        return s.isEmpty() ? null : s;
    }

    /** {@code JAVA_EMPTY_BRANCH} -> {@code EMPTY-BRANCH}. */
    static String suffixOfTemplate(String templateId) {
        List<String> words = new ArrayList<>(List.of(
                templateId.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_").split("_")));
        words.removeIf(String::isEmpty);
        // A lone JAVA is kept, so the suffix is never empty because of it; an id with no letters
        // or digits gives INCIDENT.
        if (words.size() > 1 && words.get(0).equals("JAVA")) {
            words.remove(0); // drop the language prefix
        }
        List<String> last = words.subList(Math.max(0, words.size() - 2), words.size());
        return last.isEmpty() ? "INCIDENT" : String.join("-", last);
    }

    /** First {@code SR-TEAM-<suffix>-###} not taken by a current or drafted project rule. */
    static String ruleId(String suffix, Set<String> taken) {
        // Tries 001 through 999; only when all are taken does it fall back to a time-derived
        // number.
        for (int n = 1; n < 1000; n++) {
            String id = RULE_PREFIX + suffix + "-" + String.format(Locale.ROOT, "%03d", n);
            if (!taken.contains(id)) {
                return id;
            }
        }
        return RULE_PREFIX + suffix + "-" + (System.currentTimeMillis() % 100000);
    }

    /** Rule ids already drafted into the workspace: {@code rules/<id>.json} up to five levels deep. */
    static Set<String> draftRuleIds(Path workspace) {
        Set<String> out = new HashSet<>();
        // A null or missing workspace means no drafts.
        if (workspace == null || !Files.isDirectory(workspace)) {
            return out;
        }
        // Depth counts from the workspace itself; symbolic links are not followed. Any folder
        // named rules qualifies, not only the top-level one.
        try (Stream<Path> s = Files.walk(workspace, 5)) {
            s.filter(p -> p.getFileName().toString().endsWith(".json")
                            && p.getParent() != null
                            && p.getParent().getFileName().toString().equals("rules"))
                    .forEach(p -> out.add(p.getFileName().toString()
                            .replaceFirst("\\.json$", "")));
        } catch (IOException | UncheckedIOException ignored) {
            // an unreadable workspace degrades to "no known drafts", not to failure
        }
        return out;
    }

    /** A case folder named by the given time: readable and chronological. */
    static String caseId(Path workspace, LocalDateTime now) {
        // Existing folders push the id to -2, -3 and so on; the first case keeps the bare base. A
        // null workspace is never checked.
        String base = "incident-" + CASE_TIME.format(now);
        String id = base;
        int n = 2;
        while (workspace != null && Files.exists(workspace.resolve(id))) {
            // The folder already exists: append a counter.
            id = base + "-" + n;
            n++;
        }
        return id;
    }

    private static String originLabel(Origin origin, Bug2RuleTexts texts) {
        if (origin == null || origin.path() == null || origin.path().isBlank()) {
            return null;
        }
        // Backslashes are turned into slashes so Windows-style paths yield their file name on any
        // platform.
        String file = Path.of(origin.path().replace('\\', '/')).getFileName().toString();
        // A revision takes precedence over a line number; a line is shown only when positive.
        if (origin.revision() != null && !origin.revision().isBlank()) {
            return texts.get("origin.revision", file, origin.revision());
        }
        return origin.line() != null && origin.line() > 0
                ? texts.get("origin.line", file, origin.line())
                : file;
    }

    private static String caseTitle(String ruleTitle, String originLabel, Origin origin,
                                    Bug2RuleTexts texts) {
        // The first line of a commit message is used as the title when present.
        if (origin != null && origin.message() != null && !origin.message().isBlank()) {
            // Only the first line of the stripped message is used; titles are cut to 300
            // characters.
            String first = origin.message().strip().lines().findFirst().orElse("").strip();
            if (!first.isEmpty()) {
                String t = originLabel == null
                        ? first
                        : texts.get("caseTitle", first, originLabel);
                return t.length() > 300 ? t.substring(0, 300) : t;
            }
        }
        String t = originLabel == null
                ? ruleTitle
                : texts.get("caseTitle", ruleTitle, originLabel);
        return t.length() > 300 ? t.substring(0, 300) : t;
    }

}
