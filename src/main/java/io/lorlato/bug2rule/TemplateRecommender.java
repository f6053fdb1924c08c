package io.lorlato.bug2rule;

import io.lorlato.api.Finding;
import io.lorlato.bug2rule.CapabilityAssessment.Decision;
import io.lorlato.bug2rule.CapabilityAssessment.Result;
import io.lorlato.bug2rule.RuleTemplates.Template;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ranks the parameterised template catalog for one {@link IncidentCase} by running
 * {@link CapabilityAssessment} over a small deterministic set of parameter variants per template. Each probe compares
 * the template's findings on the captured faulty code against its findings on the corrected code, and counts how many
 * faulty-code findings land on a line that differs between the two versions.
 *
 * <p>The parameters that are varied come from the template's detector descriptor in the registry (via
 * {@link #variants}).
 *
 * <p>Ordering is stable and best-first: {@code SUPPORTED} &lt; {@code PARTIALLY_SUPPORTED} &lt;
 * {@code NEEDS_CONTEXT} &lt; {@code UNSUPPORTED}; ties break on whether findings land on a changed line, then on fewer
 * findings on the corrected code and counter-examples, then on fewer total faulty-code findings, then template id.
 */
public final class TemplateRecommender {

  static final String PROBE_RULE_ID = "SR-INC-RECOMMEND-001";

  /** Cap on parameter-variant probes per template. */
  static final int MAX_VARIANTS = 12;

  /**
   * One template&rsquo;s probe outcome. {@code faultyFindings} counts <em>every</em> finding the template raised on the
   * captured faulty code; {@code findingsOnChangedLines} is how many of those landed on a line that was changed to
   * produce the corrected version &mdash; one of the signals the ranking order uses.
   */
  public record Candidate(
      String templateId,
      String title,
      Decision decision,
      Map<String, Object> parameters,
      int faultyFindings,
      int correctedFindings,
      int counterExampleFindings,
      int findingsOnChangedLines,
      String firstFinding,
      List<String> reasons,
      List<String> unresolved) {

    /** Whether the assessment judged this candidate fully supported. */
    public boolean catchesTheIncident() {
      return decision == Decision.SUPPORTED;
    }
  }

  private final DetectorRegistry registry;

  public TemplateRecommender(DetectorRegistry registry) {
    this.registry = registry;
  }

  /** Score every template and return the best variant per template, ordered best-first (stable). */
  public List<Candidate> rank(IncidentCase incident) {
    CapabilityAssessment assessment = new CapabilityAssessment(registry);
    List<String> changed = changedLines(incident.source().badCode(), incident.source().goodCode());
    List<Candidate> out = new ArrayList<>();
    for (Template template : RuleTemplates.catalog(registry)) {
      Candidate best = null;
      for (Map<String, Object> params : variants(template)) {
        Candidate probe = tryOn(assessment, incident, template, params, changed);
        // The strict comparison keeps the earliest variant on a tie, so the default parameters
        // (probed first) win over an equally scored variant.
        if (best == null || ORDER.compare(probe, best) < 0) {
          best = probe;
        }
        // The best result so far is kept even when an earlier variant outranks this one, but no
        // later variant of this template is probed.
        if (probe.decision() == Decision.NEEDS_CONTEXT) {
          break; // stop probing further variants of this template
        }
      }
      out.add(best);
    }
    // The sort is stable, and the template id makes ties fully deterministic.
    out.sort(ORDER.thenComparing(Candidate::templateId));
    return out;
  }

  /**
   * Select the template to generate: the first candidate in ranked order whose decision is {@code SUPPORTED} or
   * {@code PARTIALLY_SUPPORTED}. {@code null} when none fits.
   */
  public static Candidate choose(List<Candidate> ranked) {
    // Because SUPPORTED sorts before PARTIALLY_SUPPORTED, this returns a fully supported candidate
    // whenever one exists.
    return ranked.stream()
        .filter(
            c ->
                c.decision() == Decision.SUPPORTED
                    || c.decision() == Decision.PARTIALLY_SUPPORTED)
        .findFirst()
        .orElse(null);
  }

  /** Best-first: lower compared first. */
  private static final Comparator<Candidate> ORDER =
      Comparator.<Candidate>comparingInt(c -> rank(c.decision()))
          // prefer candidates that fire on a changed line over ones that only fire elsewhere
          .thenComparing(c -> !(c.findingsOnChangedLines() > 0))
          .thenComparingInt(c -> c.correctedFindings() + c.counterExampleFindings())
          .thenComparingInt(Candidate::faultyFindings);

  private static int rank(Decision d) {
    return switch (d) {
      case SUPPORTED -> 0;
      case PARTIALLY_SUPPORTED -> 1;
      case NEEDS_CONTEXT -> 2;
      case UNSUPPORTED -> 3;
    };
  }

  private static Candidate tryOn(
      CapabilityAssessment assessment,
      IncidentCase incident,
      Template template,
      Map<String, Object> parameters,
      List<String> changed) {
    Result result = assessment.assess(incident, template, PROBE_RULE_ID, parameters);
    // A missing run counts as zero findings rather than failing the probe.
    List<Finding> faulty = result.badRun() == null ? List.of() : result.badRun().findings();
    int corrected = result.goodRun() == null ? 0 : result.goodRun().findings().size();
    int onChange = 0;
    for (Finding f : faulty) {
      // Without the faulty fixture content, no finding can be counted as on a changed line.
      if (result.bad() != null && touchesChangedLine(f, result.bad().content(), changed)) {
        onChange++;
      }
    }
    // This is null when there are no findings or the first finding has no message.
    String first = !faulty.isEmpty() && faulty.get(0).message != null ? faulty.get(0).message.summary : null;
    // Collect the unresolved items from both runs, even when this template did not report.
    Set<String> unresolved = new LinkedHashSet<>();
    if (result.badRun() != null) {
      unresolved.addAll(result.badRun().unresolved());
    }
    if (result.goodRun() != null) {
      unresolved.addAll(result.goodRun().unresolved());
    }
    return new Candidate(
        template.templateId(),
        template.title(),
        result.decision(),
        parameters,
        faulty.size(),
        corrected,
        result.counterExampleFindings(),
        onChange,
        first,
        result.reasons(),
        List.copyOf(unresolved));
  }

  // Candidate generation

  /**
   * Deterministic parameter variants for one template, bounded by {@link #MAX_VARIANTS}. The empty map (the template
   * defaults) is always first. Only {@code ENUM}, {@code ENUM_LIST}, and {@code BOOLEAN} parameters are varied. Each
   * value of an {@code ENUM_LIST} is tried individually, then the whole set, so a single-value default is also widened
   * rather than only swapped.
   */
  List<Map<String, Object>> variants(Template template) {
    List<Map<String, Object>> out = new ArrayList<>();
    // The defaults are always probed first and always survive truncation.
    out.add(Map.of());
    DetectorDescriptor descriptor =
        registry
            .find(template.detectorId(), VersionRange.parse(template.versionRange()))
            .map(Detector::descriptor)
            .orElse(null);
    if (descriptor == null) {
      return out;
    }
    for (ParameterSpec spec : descriptor.parameters()) {
      Object defaultValue = template.defaultParameters().get(spec.name());
      switch (spec.type()) {
        case ENUM -> spec.allowedValues().stream()
            .filter(v -> !v.equals(defaultValue))
            .forEach(v -> out.add(one(spec.name(), v)));
        case ENUM_LIST -> {
          for (String value : spec.allowedValues()) {
            // Defaults are compared as a singleton list, so an ENUM_LIST default of one value is
            // not probed twice.
            if (!List.of(value).equals(defaultValue)) {
              out.add(one(spec.name(), List.of(value)));
            }
          }
          // The whole-list variant is skipped when there is only one allowed value (it would
          // repeat the singleton) or when the default already equals the full list.
          if (spec.allowedValues().size() > 1 && !spec.allowedValues().equals(defaultValue)) {
            out.add(one(spec.name(), List.copyOf(spec.allowedValues())));
          }
        }
        // An absent or non-Boolean default is treated as false, so the probe uses true; only a
        // default of TRUE probes false.
        case BOOLEAN -> out.add(one(spec.name(), !Boolean.TRUE.equals(defaultValue)));
        default -> {
          /* other parameter types are not varied */ }
      }
    }
    // The sublist is a view over the full list, so the default map always survives. Variants of
    // parameters late in the descriptor are the ones dropped once the total passes MAX_VARIANTS.
    return out.size() > MAX_VARIANTS ? out.subList(0, MAX_VARIANTS) : out;
  }

  private static Map<String, Object> one(String name, Object value) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put(name, value);
    return m;
  }

  // Changed-line focus

  /**
   * The lines changed to produce the corrected version: the faulty code&rsquo;s lines with the unchanged lines
   * (matched as a multiset) removed, stripped and blank-filtered. A corrected-only line (an insertion) has no faulty
   * counterpart, so it is not included.
   */
  static List<String> changedLines(String badCode, String goodCode) {
    Map<String, Integer> remainingGood = new HashMap<>();
    for (String l : lines(goodCode)) {
      remainingGood.merge(l, 1, Integer::sum);
    }
    List<String> out = new ArrayList<>();
    for (String l : lines(badCode)) {
      Integer c = remainingGood.get(l);
      // A zero count means every matching corrected line is already used up. If the faulty code
      // has "x();" twice and the corrected code once, one copy is reported as changed.
      if (c == null || c == 0) {
        out.add(l);
      } else {
        remainingGood.put(l, c - 1);
      }
    }
    return out;
  }

  private static List<String> lines(String s) {
    List<String> out = new ArrayList<>();
    if (s == null) {
      return out;
    }
    // Lines are stripped before matching, so a change that only alters indentation does not count
    // as changed.
    for (String l : s.split("\\R")) {
      if (!l.isBlank()) {
        out.add(l.strip());
      }
    }
    return out;
  }

  /**
   * Whether {@code finding}&rsquo;s primary range covers at least one line of {@code changedLines} (stripped match
   * against the same-numbered line of {@code fixtureContent}).
   */
  private static boolean touchesChangedLine(Finding finding, String fixtureContent, List<String> changedLines) {
    if (finding.primaryLocation == null || finding.primaryLocation.range == null || changedLines.isEmpty()) {
      return false;
    }
    // The -1 limit keeps trailing empty lines, so the array index matches the finding's 1-based
    // line numbers.
    String[] fixtureLines = fixtureContent.split("\\R", -1);
    for (int line = finding.primaryLocation.range.startLine;
        line <= finding.primaryLocation.range.endLine && line <= fixtureLines.length;
        line++) {
      if (line < 1) {
        continue;
      }
      // Matching is by stripped text, so any fixture line in the range whose text equals a changed
      // line counts.
      if (changedLines.contains(fixtureLines[line - 1].strip())) {
        return true;
      }
    }
    return false;
  }
}
