package io.lorlato.bug2rule;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.lorlato.rules.catalog.DetectorRegistry;

import java.io.PrintStream;
import java.nio.file.Path;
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

    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .registerModule(new SimpleModule().addSerializer(Path.class, new ToStringSerializer(Path.class)));

    private static final String USAGE = "usage: bug2rule [--project DIR] [--actor NAME] [--locale TAG] "
            + "recommend CASE.json";

    /** Options that take no value. */
    private static final Set<String> FLAGS = Set.of();

    private final List<String> args = new ArrayList<>();
    private final Map<String, List<String>> options = new HashMap<>();
    private final PrintStream out;

    private Bug2RuleCommand(String[] argv, PrintStream out) {
        this.out = out;
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].startsWith("--")) {
                String name = argv[i].substring(2);
                if (!FLAGS.contains(name) && i + 1 >= argv.length) {
                    throw new IllegalArgumentException("--" + name + " needs a value");
                }
                options.computeIfAbsent(name, k -> new ArrayList<>()).add(FLAGS.contains(name) ? "" : argv[++i]);
            } else {
                args.add(argv[i]);
            }
        }
    }

    public static void main(String[] argv) {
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
            err.println(e.getMessage() == null ? e.toString() : e.getMessage());
            return 1;
        }
    }

    private int verb() throws Exception {
        if (args.isEmpty()) {
            throw new IllegalArgumentException("no verb given");
        }
        DetectorRegistry registry = DetectorRegistry.builtIn();
        switch (args.get(0)) {
            case "recommend" -> {
                IncidentCase incident = load(arg(1, "CASE.json"));
                if (incident == null) {
                    return 1;
                }
                List<TemplateRecommender.Candidate> ranked = new TemplateRecommender(registry).rank(incident);
                TemplateRecommender.Candidate chosen = TemplateRecommender.choose(ranked);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("chosen", chosen == null ? null : chosen.templateId());
                result.put("candidates", ranked);
                return print(result);
            }
            default -> throw new IllegalArgumentException("unknown verb " + args.get(0));
        }
    }

    /** The case, or null after printing the report of an invalid one. */
    private IncidentCase load(String file) throws Exception {
        IncidentCase.Loaded loaded = IncidentCase.load(Path.of(file));
        if (loaded.value() == null) {
            print(loaded.report());
            return null;
        }
        return loaded.value();
    }

    private String arg(int index, String name) {
        if (args.size() <= index) {
            throw new IllegalArgumentException("missing " + name);
        }
        return args.get(index);
    }

    private int print(Object result) throws Exception {
        out.println(JSON.writeValueAsString(result));
        return 0;
    }
}
