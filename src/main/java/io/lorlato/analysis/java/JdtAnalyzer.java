/*
 * Turns Java sources into JavaFileFacts by parsing them with JDT with bindings resolved. analyze
 * writes every source into one temporary folder and parses them together with createASTs, so types
 * declared in one source resolve in the others. Each unit it gets back passes through facts, which
 * keeps the unit's error problems as SyntaxProblems. withAst instead parses a single source from
 * memory against the project's source roots and hands the tree to a callback. Both paths build
 * their parser with parser and watch the same CancelToken through a progress monitor.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SyntaxProblem;
import io.lorlato.api.CancelToken;
import io.lorlato.api.TextRange;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FileASTRequestor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/** Parses Java sources with JDT and resolves their bindings, across all the sources given together. */
public final class JdtAnalyzer {

    /** Facts per source path, and the reason for every source that could not be analysed. */
    public record Result(Map<String, JavaFileFacts> files, Map<String, String> failures) {}

    /**
     * Analyses the sources as one batch, so each resolves the types the others declare. JDT reads
     * a batch from files, so the texts are written to a temporary folder for the run.
     */
    public Result analyze(JavaProjectContext ctx, List<SourceText> sources, CancelToken cancel) {
        // Insertion order is kept, so results and failures come out in the order of the input
        // list.
        Map<String, JavaFileFacts> files = new LinkedHashMap<>();
        Map<String, String> failures = new LinkedHashMap<>();
        Path tmp = null;
        try {
            // The folder lives only for this call; the finally block deletes it even when parsing
            // throws.
            tmp = Files.createTempDirectory("bug2rule-jdt");
            Map<String, SourceText> byFile = new LinkedHashMap<>();
            for (SourceText s : sources) {
                // Paths such as '../A.java' or an absolute path end up outside tmp, and an empty
                // path resolves to tmp itself. Each such source is refused on its own while the
                // others still run.
                Path file = tmp.resolve(s.path()).normalize();
                if (!file.startsWith(tmp) || file.equals(tmp)) {
                    failures.put(s.path(), "path outside the project");
                    continue;
                }
                Files.createDirectories(file.getParent());
                Files.writeString(file, s.text(), StandardCharsets.UTF_8);
                // Keyed by the same string later handed to createASTs and passed back to
                // acceptAST, so each tree maps back to its SourceText.
                byFile.put(file.toString(), s);
            }
            String[] paths = byFile.keySet().toArray(String[]::new);
            String[] encodings = new String[paths.length];
            Arrays.fill(encodings, StandardCharsets.UTF_8.name());
            // No classpath entries are given; types come from the batch itself and from the
            // environment set up in parser.
            parser(ctx).createASTs(paths, encodings, new String[0], new FileASTRequestor() {
                @Override
                public void acceptAST(String sourceFilePath, CompilationUnit ast) {
                    SourceText s = byFile.get(sourceFilePath);
                    files.put(s.path(), facts(s, ast));
                }
            }, monitor(cancel));
        } catch (IOException | RuntimeException e) {
            // One exception ends the whole batch, so every source gets it as its reason.
            // putIfAbsent keeps a reason already recorded, such as a path refusal.
            for (SourceText s : sources) {
                failures.putIfAbsent(s.path(), e.toString());
            }
        } finally {
            delete(tmp);
        }
        // Sources that never reached acceptAST, yet raised no exception, get the generic reason
        // 'not analysed'.
        for (SourceText s : sources) {
            if (!files.containsKey(s.path())) {
                failures.putIfAbsent(s.path(), "not analysed");
            }
        }
        // A success removes any failure entry for the same path, so the two maps never share a
        // key. When two inputs share a path, the success wins.
        files.keySet().forEach(failures::remove);
        return new Result(files, failures);
    }

    /**
     * Parses one source with bindings, resolving other types from the project's source roots,
     * and applies {@code use} to it; null when cancelled.
     */
    public <T> T withAst(JavaProjectContext ctx, SourceText source, Function<CompilationUnit, T> use,
                         CancelToken cancel) {
        // When the source is given as a char array, JDT needs a unit name to resolve bindings.
        ASTParser parser = parser(ctx);
        parser.setUnitName(source.path());
        parser.setSource(source.text().toCharArray());
        try {
            // JDT signals cancellation with OperationCanceledException; it becomes null, so
            // callers must check the result.
            return use.apply((CompilationUnit) parser.createAST(monitor(cancel)));
        } catch (org.eclipse.core.runtime.OperationCanceledException e) {
            return null;
        }
    }

    private static ASTParser parser(JavaProjectContext ctx) {
        // The latest JLS grammar is used, while the compliance options below decide which language
        // level is accepted.
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        Map<String, String> options = JavaCore.getOptions();
        // Fills the compliance, source and target settings for the level into the copied default
        // options.
        JavaCore.setComplianceOptions(level(ctx.sourceLevel()), options);
        parser.setCompilerOptions(options);
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setResolveBindings(true);
        // Recovered bindings keep the rest of a file analysable when one name is missing.
        parser.setBindingsRecovery(true);
        // Only existing source directories are passed. The final true adds the running VM's boot
        // classpath, so JDK types resolve.
        String[] roots = ctx.existingSourceRoots().toArray(String[]::new);
        String[] encodings = new String[roots.length];
        Arrays.fill(encodings, StandardCharsets.UTF_8.name());
        parser.setEnvironment(new String[0], roots, encodings, true);
        return parser;
    }

    /** "8" and "1.8" both mean Java 8; later levels are written as plain numbers. */
    private static String level(String level) {
        // Null or blank means 17, as in the builder's default. For example, '8' becomes '1.8',
        // '1.8' stays as it is, and '11' stays '11'.
        String l = level == null || level.isBlank() ? "17" : level.strip();
        return l.matches("[1-8]") ? "1." + l : l;
    }

    private static NullProgressMonitor monitor(CancelToken cancel) {
        // Only isCanceled is overridden; JDT polls it while parsing and resolving, and stops once
        // the token asks to.
        return new NullProgressMonitor() {
            @Override
            public boolean isCanceled() {
                return cancel.shouldStop();
            }
        };
    }

    private static JavaFileFacts facts(SourceText source, CompilationUnit unit) {
        List<SyntaxProblem> problems = new ArrayList<>();
        for (IProblem p : unit.getProblems()) {
            // Warnings are dropped; only errors become SyntaxProblems.
            if (p.isError()) {
                // JDT may report -1 for an unknown start, and its end is inclusive. Clamping and
                // adding one give an exclusive range whose end is never before its start: start 10
                // and end 14 become offsets 10 to 15, and start -1 with end -2 becomes 0 to 0.
                int start = Math.max(0, p.getSourceStart());
                int end = Math.max(start, p.getSourceEnd() + 1);
                // The end line is taken from the last character, end - 1, because end is
                // exclusive.
                problems.add(new SyntaxProblem(SyntaxProblem.categoryOf(p.getID()), p.getID(), p.getMessage(),
                        new TextRange(start, end, p.getSourceLineNumber(), unit.getLineNumber(end - 1))));
            }
        }
        return new JavaFileFacts(source, unit, List.copyOf(problems));
    }

    private static void delete(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each folder is empty by the
            // time it is deleted; single failed deletes are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a leftover temporary folder is harmless
        }
    }
}
