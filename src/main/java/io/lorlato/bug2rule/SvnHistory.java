/*
 * Reads evidence from an SVN working copy through SvnClient. log lists committed revisions with
 * the project-relative Java and XHTML files each one touched, using the repository prefix from svn
 * info to turn repository paths into project paths. revision fetches a file's text at a revision
 * and at the revision before it, then hands both to compare. compare runs a line diff, turns each
 * hunk into character ranges in both texts, asks CodeContext for slices of those ranges and pairs
 * the old and new slices by key into changes. Localized notes describe added, deleted or unchanged
 * files and any truncation, stubs or unresolved names.
 */
package io.lorlato.bug2rule;

import io.lorlato.analysis.diff.LineDiff;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Uses a local SVN working copy to recover historical evidence for a finding. File contents
 * come from {@code svn cat}; the project prefix is obtained from {@code svn info}.
 */
public final class SvnHistory {

    /**
     * Matched against the lowercased path, so suffix case does not matter.
     */
    private static final List<String> CODE = List.of(".java", ".xhtml");

    public record Entry(String revision, String author, String date, String message, List<String> files) {}

    /**
     * kind is "member", "all" or "file" in what compare builds.
     */
    public record Change(String id, String label, String kind,
                         CodeContext.Slice before, CodeContext.Slice after) {}

    public record Revision(String path, String revision, String oldRevision,
                           List<Change> changes, List<IncidentCase.SupportFile> supportFiles,
                           List<String> stubbedTypes, List<String> unresolved, List<String> notes) {}

    private SvnHistory() {}

    /** Committed revisions of the working copy, each with the Java/XHTML files it touched. */
    public static List<Entry> log(SvnClient svn, ResolvedProject project, String path, int limit,
                                  CancelToken cancel) throws ScmException {
        // A null or blank path means the working copy root.
        String target = (path == null || path.isBlank()) ? "." : path;
        String prefix = projectPrefix(svn, project, cancel);
        List<Entry> out = new ArrayList<>();
        // "BASE:1" walks from the working copy's base revision down to revision 1, newest first;
        // the limit is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500.
        for (SvnClient.LogEntry e : svn.log(target, "BASE:1", null,
                Math.max(1, Math.min(limit, 500)), project.root(), cancel)) {
            List<String> files = new ArrayList<>();
            for (SvnClient.LogPath p : e.paths()) {
                String rel = relative(p.path(), prefix);
                // Drops paths outside this project (relative returns null) and deleted paths,
                // whose content cannot be read at that revision.
                if (rel == null || "D".equals(p.action())) continue;
                // An empty or missing kind is kept; only an explicit non-file kind such as a
                // directory is skipped.
                if (p.kind() != null && !p.kind().isEmpty() && !"file".equals(p.kind())) continue;
                if (CODE.stream().anyMatch(ext -> rel.toLowerCase(Locale.ROOT).endsWith(ext))) {
                    files.add(rel);
                }
            }
            out.add(new Entry(e.revision(), e.author(), e.date(), e.message(), files));
        }
        return out;
    }

    /**
     * Turns svn info's relative URL into a repository path prefix, e.g. "^/trunk/my%20app/"
     * becomes "/trunk/my app".
     */
    private static String projectPrefix(SvnClient svn, ResolvedProject project, CancelToken cancel)
            throws ScmException {
        SvnClient.Info info = svn.info(".", null, project.root(), cancel);
        String rel = info.relativeUrl() == null ? "" : info.relativeUrl();
        rel = rel.startsWith("^") ? rel.substring(1) : rel;
        // URLDecoder would turn a literal '+' into a space, so each '+' is escaped first to
        // survive decoding unchanged.
        rel = URLDecoder.decode(rel.replace("+", "%2B"), StandardCharsets.UTF_8);
        return rel.endsWith("/") ? rel.substring(0, rel.length() - 1) : rel;
    }

    /** Project-relative path for a repository path, or null when outside this working copy. */
    private static String relative(String repoPath, String prefix) {
        // A working copy at the repository root holds every path, so only the leading slash is
        // stripped.
        if (prefix.isEmpty() || prefix.equals("/")) {
            return repoPath.startsWith("/") ? repoPath.substring(1) : repoPath;
        }
        // Requires the prefix to be followed by a slash, so "/trunk/app2/x" does not match the
        // prefix "/trunk/app".
        return repoPath.startsWith(prefix + "/") ? repoPath.substring(prefix.length() + 1) : null;
    }

    /**
     * Parses the trimmed revision number, so a non-numeric value is reported as INVALID_REQUEST;
     * revision 1 has no predecessor, so its old text is null and it is reported as added.
     */
    public static Revision revision(SvnClient svn, ResolvedProject project, String path, String revision,
                                    String locale, CancelToken cancel) throws ScmException {
        long rev;
        try {
            rev = Long.parseLong(revision.trim());
        } catch (NumberFormatException e) {
            throw new ScmException(ErrorCode.INVALID_REQUEST, "revision must be a number: " + revision);
        }
        String newText = cat(svn, project, path, Long.toString(rev), cancel);
        String oldText = rev > 1 ? cat(svn, project, path, Long.toString(rev - 1), cancel) : null;
        return compare(project, path, rev, oldText, newText, locale, cancel);
    }

    /** Builds the comparison from the two revision contents. */
    public static Revision compare(ResolvedProject project, String path, long rev, String oldText,
                                   String newText, String locale, CancelToken cancel) {
        // Checks run in a fixed order: a missing side, identical texts, an unsupported file type
        // and then the hunk-based comparison; each earlier case returns with no code context
        // built.
        Bug2RuleTexts texts = Bug2RuleTexts.forLocale(locale);
        String older = Long.toString(rev - 1);
        List<String> notes = new ArrayList<>();
        if (oldText == null) notes.add(texts.get("svn.added", rev));
        if (newText == null) notes.add(texts.get("svn.deleted", rev));
        // If both texts are null, both the added and the deleted notes are recorded.
        if (oldText == null || newText == null) {
            return new Revision(path, Long.toString(rev), older, List.of(),
                    List.of(), List.of(), List.of(), notes);
        }
        if (oldText.equals(newText)) {
            notes.add(texts.get("svn.noChange", rev));
            return new Revision(path, Long.toString(rev), older, List.of(),
                    List.of(), List.of(), List.of(), notes);
        }
        // Files CodeContext cannot analyse are shown as one whole-file change, with the full texts
        // and zero offsets.
        if (!CodeContext.supports(path)) {
            CodeContext.Slice before = new CodeContext.Slice("old", oldText, 0, 0, null,
                    List.of(), List.of(), List.of());
            CodeContext.Slice after = new CodeContext.Slice("new", newText, 0, 0, null,
                    List.of(), List.of(), List.of());
            return new Revision(path, Long.toString(rev), older,
                    List.of(new Change("file", texts.get("svn.wholeFile"), "file", before, after)),
                    List.of(), List.of(), List.of(), notes);
        }
        // Map each diff hunk to character ranges in both versions.
        List<int[]> oldRanges = new ArrayList<>();
        List<int[]> newRanges = new ArrayList<>();
        int[] oldLines = lineStarts(oldText);
        int[] newLines = lineStarts(newText);
        // Hunk line numbers index the line-start tables, so both tables must come from the same
        // texts that were diffed.
        for (LineDiff.Hunk h : LineDiff.hunks(oldText, newText)) {
            oldRanges.add(range(oldText, oldLines, h.baseFrom(), h.baseTo()));
            newRanges.add(range(newText, newLines, h.currentFrom(), h.currentTo()));
        }
        // Both requests go in one build call; the returned slice ids are "old#key", "new#key" or
        // the bare request id for a whole file.
        CodeContext.Result r = CodeContext.build(project.java(), List.of(
                new CodeContext.Request("old", path, oldText, oldRanges, false, true),
                new CodeContext.Request("new", path, newText, newRanges, false, true)), cancel);
        Map<String, CodeContext.Slice> before = new LinkedHashMap<>();
        Map<String, CodeContext.Slice> after = new LinkedHashMap<>();
        for (CodeContext.Slice s : r.slices()) {
            if (s.id().startsWith("old#")) {
                // substring(4) strips the "old#" or "new#" prefix, so slices from both versions
                // share the same key.
                before.put(s.id().substring(4), s);
            } else if (s.id().startsWith("new#")) {
                after.put(s.id().substring(4), s);
            } else if (s.id().equals("old") || s.id().equals("new")) {
                (s.id().equals("old") ? before : after).put("whole", s);
            }
        }
        List<Change> changes = new ArrayList<>();
        int members = 0;
        // Only keys present in both versions become member changes, in the order the old slices
        // arrived; "all" and "whole" are handled separately below.
        for (Map.Entry<String, CodeContext.Slice> e : before.entrySet()) {
            String key = e.getKey();
            if (key.equals("all") || key.equals("whole") || !after.containsKey(key)) continue;
            changes.add(new Change(key, texts.get("svn.member", key), "member",
                    e.getValue(), after.get(key)));
            members++;
        }
        // The combined "all" change is put first, and only when more than one member was paired.
        if (members > 1 && before.containsKey("all") && after.containsKey("all")) {
            changes.add(0, new Change("all", texts.get("svn.allChanges", members), "all",
                    before.get("all"), after.get("all")));
        }
        if (before.containsKey("whole") && after.containsKey("whole")) {
            changes.add(new Change("whole", texts.get("svn.wholeFile"), "file",
                    before.get("whole"), after.get("whole")));
        }
        if (r.truncated()) notes.add(texts.get("context.truncated", CodeContext.MAX_STUB_FILES));
        if (!r.stubbedTypes().isEmpty()) {
            notes.add(texts.get("context.stubs", r.stubbedTypes().size(), String.join(", ", r.stubbedTypes())));
        }
        if (!r.unresolved().isEmpty()) {
            notes.add(texts.get("context.unresolved", String.join(", ", r.unresolved())));
        }
        return new Revision(path, Long.toString(rev), older, changes, r.supportFiles(),
                r.stubbedTypes(), r.unresolved(), notes);
    }

    private static String cat(SvnClient svn, ResolvedProject project, String path, String revision,
                              CancelToken cancel) throws ScmException {
        byte[] bytes;
        try {
            bytes = svn.cat(path, revision, null, project.root(), cancel);
        } catch (ScmException e) {
            // A path missing at that revision becomes null, which compare reports as added or
            // deleted; any other SVN error is rethrown.
            if (e.code() == ErrorCode.NOT_FOUND) return null;
            throw e;
        }
        return SourceText.decode(path, bytes, project.encodingOf(path),
                SourceText.Origin.SVN_REVISION, revision).text();
    }

    /**
     * Treats "\n", "\r\n" and a lone "\r" each as one line break; a trailing break adds a start
     * equal to the text length. Example: "a\r\nb\rc" gives [0, 3, 5].
     */
    private static int[] lineStarts(String text) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
                starts.add(i + 1);
            }
        }
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int[] range(String text, int[] starts, int from, int to) {
        int start = starts[Math.max(0, Math.min(starts.length - 1, from - 1))];
        // A hunk with to < from adds nothing on that side and becomes a zero-length range at the
        // start of line from.
        if (to < from) return new int[] {start, start};
        // When to is the last line or beyond, the range runs to the end of the text.
        int end = to < starts.length ? starts[to] : text.length();
        return new int[] {start, Math.max(start, end)};
    }
}
