/*
 * Command-line front end for case work. The constructor splits argv into positional arguments and
 * repeatable --name options, then builds the project, repository, service and Subversion setting
 * from them. verb dispatches on the first argument. Case-file verbs load and resolve an
 * IncidentCase and go to caseVerb. Case-id verbs first check that a workflow state exists and then
 * go to lifecycle. log and revision query Subversion history. print writes every result as
 * indented JSON and maps it to an exit code. run turns IllegalArgumentException into usage output
 * with code 2 and any other exception into its message with code 1.
 */
package io.lorlato.bug2rule;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.lorlato.ai.ChatCompletionsProvider;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.project.SvnSetting;
import io.lorlato.repository.PackageVerifier;
import io.lorlato.repository.RuleRepository;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The {@code bug2rule} command. Options of every verb: {@code --project DIR} (cases live in
 * DIR/.lorlato/bug2rule, the rule repository in DIR/.lorlato/repository), {@code --actor NAME} and
 * {@code --locale TAG}. Results print as JSON on stdout; a refusal prints its message on stderr and
 * exits non-zero.
 */
public final class Bug2RuleCommand {

    /**
     * Path values are written with their toString form, so results holding paths print as plain
     * strings.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .registerModule(new SimpleModule().addSerializer(Path.class, new ToStringSerializer(Path.class)));

    private static final String USAGE = String.join("\n",
            "usage: bug2rule [--project DIR] [--actor NAME] [--locale TAG] [--svn EXE] VERB ...",
            "  recommend CASE.json",
            "  generate CASE.json TEMPLATE|auto RULE-ID [--param NAME=VALUE]... [--title T] [--severity S]"
                    + " [--reference RULE-ID]",
            "  validate|save|submit CASE-ID",
            "  approve CASE-ID [--notes TEXT]",
            "  release CASE-ID [--allow-local-draft]",
            "  reject CASE-ID REASON",
            "  suggest CASE.json [--path P] [--line N] [--revision R] [--message M] [--author A]",
            "  log [PATH] [--limit N]",
            "  revision PATH REV",
            "  ai CASE.json   (model server at $LORLATO_AI_URL, model $LORLATO_AI_MODEL)");

    /** Options that take no value. */
    private static final Set<String> FLAGS = Set.of("allow-local-draft");

    /**
     * Every occurrence of an option is kept in order; option reads the last one, while --param
     * reads them all.
     */
    private final List<String> args = new ArrayList<>();
    private final Map<String, List<String>> options = new HashMap<>();
    private final PrintStream out;
    private final DetectorRegistry registry = DetectorRegistry.builtIn();
    private final ResolvedProject project;
    private final Path workspace;
    private final RuleRepository repository;
    private final Bug2RuleService service;
    private final SvnSetting svnSetting;
    private final String actor;
    private final String locale;

    private Bug2RuleCommand(String[] argv, PrintStream out) {
        this.out = out;
        for (int i = 0; i < argv.length; i++) {
            // Anything starting with -- is an option, even after the verb. Its value is the next
            // argument whatever it looks like, so '--title --x' takes '--x' as the title.
            if (argv[i].startsWith("--")) {
                String name = argv[i].substring(2);
                // A value option in last place is a usage error, which run reports with exit code
                // 2.
                if (!FLAGS.contains(name) && i + 1 >= argv.length) {
                    throw new IllegalArgumentException("--" + name + " needs a value");
                }
                // A flag records an empty string, so containsKey can tell it was given. For
                // example, '--allow-local-draft release C1' leaves args as release and C1.
                options.computeIfAbsent(name, k -> new ArrayList<>()).add(FLAGS.contains(name) ? "" : argv[++i]);
            } else {
                args.add(argv[i]);
            }
        }
        // The project defaults to the working directory; the workspace and repository folders
        // below are both derived from its root.
        project = ResolvedProject.resolve(Path.of(option("project", ".")), Bug2RuleService.utf8());
        workspace = project.root().resolve(".lorlato/bug2rule");
        repository = new RuleRepository(project.root().resolve(".lorlato/repository"), registry);
        service = new Bug2RuleService(registry, repository, workspace);
        svnSetting = SvnSetting.of(option("svn", null));
        // The actor defaults to the user.name system property.
        actor = option("actor", System.getProperty("user.name"));
        locale = option("locale", null);
    }

    public static void main(String[] argv) {
        // main ends the process with run's code, so code that must keep running should call run
        // instead.
        System.exit(run(argv, System.out, System.err));
    }

    /** Runs one verb; the exit code is 0 on success, 1 on a refusal and 2 on a usage error. */
    public static int run(String[] argv, PrintStream out, PrintStream err) {
        try {
            return new Bug2RuleCommand(argv, out).verb();
        } catch (IllegalArgumentException e) {
            err.println(e.getMessage());
            err.println(USAGE);
            return 2;
        } catch (Exception e) {
            // An exception with no message prints its toString instead of 'null'.
            err.println(e.getMessage() == null ? e.toString() : e.getMessage());
            return 1;
        }
    }

    private int verb() throws Exception {
        if (args.isEmpty()) {
            throw new IllegalArgumentException("no verb given");
        }
        switch (args.get(0)) {
            case "recommend", "generate", "suggest", "ai" -> {
                // load has already printed the report when it returns null, so an invalid case
                // ends with code 1 without running the verb.
                IncidentCase incident = load(arg(1, "CASE.json"));
                return incident == null ? 1 : caseVerb(incident);
            }
            case "validate", "save", "submit", "approve", "release", "reject" -> {
                String caseId = arg(1, "CASE-ID");
                // A case id with no stored workflow state prints a not-found result and returns 1
                // before any lifecycle step runs.
                if (new Bug2RuleWorkflow(workspace, caseId).state() == null) {
                    print(Bug2RuleService.notFound("no Bug2Rule case " + caseId + " in " + workspace));
                    return 1;
                }
                return lifecycle(caseId);
            }
            case "log" -> {
                // The path is optional and the limit defaults to 50; the query gets
                // CancelToken.none(), so it cannot be cancelled.
                return print(SvnHistory.log(svn(), project, args.size() > 1 ? args.get(1) : null,
                        Integer.parseInt(option("limit", "50")), CancelToken.none()));
            }
            case "revision" -> {
                return print(SvnHistory.revision(svn(), project, arg(1, "PATH"), arg(2, "REV"), locale,
                        CancelToken.none()));
            }
            default -> throw new IllegalArgumentException("unknown verb " + args.get(0));
        }
    }

    private int caseVerb(IncidentCase incident) throws Exception {
        switch (args.get(0)) {
            case "recommend" -> {
                // Candidates are ranked once. choose picks from that ranking and may return null,
                // which prints as chosen null next to the full list.
                List<TemplateRecommender.Candidate> ranked = new TemplateRecommender(registry).rank(incident);
                TemplateRecommender.Candidate chosen = TemplateRecommender.choose(ranked);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("chosen", chosen == null ? null : chosen.templateId());
                result.put("candidates", ranked);
                return print(result);
            }
            case "generate" -> {
                Map<String, Object> params = new LinkedHashMap<>();
                for (String p : options.getOrDefault("param", List.of())) {
                    // eq < 1 rejects both a missing '=' (-1) and an empty name (0). Only the first
                    // '=' splits, so 'a=b=c' gives name a and value 'b=c'.
                    int eq = p.indexOf('=');
                    if (eq < 1) {
                        throw new IllegalArgumentException("--param needs NAME=VALUE: " + p);
                    }
                    // value makes '3' a number, 'true' a boolean and '[1,2]' a list, and keeps
                    // text that does not parse, such as abc, as a string.
                    params.put(p.substring(0, eq), value(p.substring(eq + 1)));
                }
                DraftGenerator.Presentation presentation = new DraftGenerator.Presentation(option("title", null),
                        option("severity", null), reference(option("reference", null)));
                // The callback ignores its arguments and returns the same presentation on every
                // call.
                Bug2RuleService.Generation g = service.generate(incident, arg(2, "TEMPLATE"), arg(3, "RULE-ID"),
                        params, actor, (t, p) -> presentation);
                // The result prints either way; the exit code is 0 only when the generation
                // reached GENERATED.
                return print(g, g.state() == Bug2RuleWorkflow.State.GENERATED);
            }
            case "ai" -> {
                // The model server settings are read from the environment here, at the moment the
                // verb runs.
                AiDraftAssistant.Result r = new AiDraftAssistant(registry).propose(incident,
                        ChatCompletionsProvider.fromEnvironment(), CancelToken.none());
                return print(r, r.usable());
            }
            default -> {
                String line = option("line", null);
                // An origin is built only when at least one of the five origin options was given;
                // otherwise null is passed on.
                Bug2RuleSuggestions.Origin origin = options.keySet().stream()
                        .anyMatch(Set.of("path", "line", "revision", "message", "author")::contains)
                        ? new Bug2RuleSuggestions.Origin(option("path", null),
                                line == null ? null : Integer.valueOf(line), option("revision", null),
                                option("message", null), option("author", null))
                        : null;
                // The timestamp comes from the local clock at call time.
                return print(new Bug2RuleSuggestions(registry).suggest(incident,
                        new TemplateRecommender(registry).rank(incident), repository.rules(), workspace, Set.of(),
                        origin, locale, LocalDateTime.now()));
            }
        }
    }

    private int lifecycle(String caseId) throws Exception {
        switch (args.get(0)) {
            case "validate" -> {
                PackageVerifier.Verification v = service.validate(caseId, actor);
                return print(v, v.ok());
            }
            case "save" -> {
                RuleRepository.ImportResult r = service.saveLocalDraft(caseId, actor);
                return print(r, r.ok());
            }
            case "release" -> {
                // allow-local-draft is a flag, so only whether it was given is passed on.
                RuleRepository.ImportResult r = service.release(caseId, actor, options.containsKey("allow-local-draft"));
                return print(r, r.ok());
            }
            // submit, approve and reject print nothing of their own; after they return, the state
            // is read back and printed with the case id.
            case "submit" -> service.submitForReview(caseId, actor);
            case "approve" -> service.approve(caseId, actor, option("notes", null));
            default -> service.reject(caseId, actor, arg(2, "REASON"));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("caseId", caseId);
        // A fresh workflow object reads the state that the step just run left in the workspace.
        result.put("state", new Bug2RuleWorkflow(workspace, caseId).state());
        return print(result);
    }

    /** The case, resolved to snippets, or null after printing the report of an invalid one. */
    private IncidentCase load(String file) throws Exception {
        // An invalid case file gives a null value, with a report that says why.
        IncidentCase.Loaded loaded = IncidentCase.load(Path.of(file));
        if (loaded.value() == null) {
            print(loaded.report());
            return null;
        }
        // The case is resolved against the project root, the Subversion setting and UTF-8 before
        // any verb sees it.
        return service.resolveSource(loaded.value(), project.root(), svnSetting, Bug2RuleService.utf8(),
                CancelToken.none());
    }

    private SvnClient svn() throws ScmException {
        // If the configured executable is not found, SVN_UNAVAILABLE is thrown, and run prints its
        // message with exit code 1.
        return SvnClient.detect(svnSetting.executable())
                .orElseThrow(() -> new ScmException(ErrorCode.SVN_UNAVAILABLE, svnSetting.notFound()));
    }

    /** The definition of an installed rule, for a draft's presentation. */
    private RuleDefinition reference(String ruleId) throws IOException {
        if (ruleId == null) {
            return null;
        }
        // Only installed rules can be referenced. An unknown id throws IllegalStateException,
        // which gives exit code 1, not a usage error.
        return repository.rules().stream().filter(r -> r.id().equals(ruleId)).findFirst()
                .map(CompiledRule::definition)
                .orElseThrow(() -> new IllegalStateException("no installed rule " + ruleId));
    }

    /** A parameter value: JSON where it parses, else plain text. */
    private static Object value(String text) {
        try {
            return JSON.readValue(text, Object.class);
        } catch (IOException e) {
            return text;
        }
    }

    private String option(String name, String fallback) {
        List<String> values = options.get(name);
        // The last value wins: '--actor a --actor b' gives b.
        return values == null ? fallback : values.get(values.size() - 1);
    }

    private String arg(int index, String name) {
        // For example, 'generate case.json' without a template fails here with 'missing TEMPLATE',
        // a usage error.
        if (args.size() <= index) {
            throw new IllegalArgumentException("missing " + name);
        }
        return args.get(index);
    }

    private int print(Object result) throws Exception {
        return print(result, true);
    }

    /** Prints the result; the exit code is 1 when it is not a success. */
    private int print(Object result, boolean ok) throws Exception {
        // The JSON is printed even when ok is false, so a failed step still shows its details on
        // stdout.
        out.println(JSON.writeValueAsString(result));
        return ok ? 0 : 1;
    }
}
