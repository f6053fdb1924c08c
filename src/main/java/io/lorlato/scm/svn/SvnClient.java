/*
 * Wraps the svn command-line client. Each operation builds an argument list and hands it to run.
 * run starts svn with --non-interactive and a C.UTF-8 locale, reads stdout and stderr
 * concurrently, polls the cancel token, and maps failures to ScmException codes. log and info
 * parse the --xml output with a DOM parser that refuses DOCTYPE declarations, then pick elements
 * by tag name. detect probes the executable with --version before handing out an instance.
 */
package io.lorlato.scm.svn;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

/** Runs the {@code svn} command-line client and reads its {@code --xml} output. */
public final class SvnClient {

    /**
     * path is the element's text; action and kind are its attributes.
     */
    public record LogPath(String path, String action, String kind) {}

    /**
     * Values are the raw strings from the XML. author, date and message are null when their
     * element is absent.
     */
    public record LogEntry(String revision, String author, String date, String message, List<LogPath> paths) {}

    /** {@code relativeUrl} is relative to the repository root, starting with {@code ^}. */
    public record Info(String url, String relativeUrl, String repositoryRoot, String revision) {}

    /** svn's codes for a path or node that is not there (in that revision). */
    private static final List<String> MISSING = List.of("E160013", "E195012", "E200009", "E155010", "E170000");

    /**
     * Placed first in every command line.
     */
    private final String executable;

    private SvnClient(String executable) {
        this.executable = executable;
    }

    /** The client, when the executable runs. */
    public static Optional<SvnClient> detect(String executable) {
        // Probes with no working directory and a token that never stops. Any ScmException, whether
        // svn cannot start or exits nonzero, gives an empty result.
        SvnClient svn = new SvnClient(executable);
        try {
            svn.run(List.of("--version", "--quiet"), null, CancelToken.none());
            return Optional.of(svn);
        } catch (ScmException e) {
            return Optional.empty();
        }
    }

    /**
     * The file's bytes in {@code revision}; {@code pegRevision} names the revision in which the path
     * is looked up (the working copy's when null).
     *
     * @throws ScmException NOT_FOUND when the path is not in that revision
     */
    public byte[] cat(String path, String revision, String pegRevision, Path cwd, CancelToken cancel)
            throws ScmException {
        // For example, cat("a/B.java", "42", null, …) runs svn cat -r 42 a/B.java@, an empty peg.
        return run(List.of("cat", "-r", revision, target(path, pegRevision)), cwd, cancel);
    }

    /** Log entries with their changed paths, newest first for a range such as {@code BASE:1}. */
    public List<LogEntry> log(String target, String range, String search, int limit, Path cwd, CancelToken cancel)
            throws ScmException {
        // -v adds each entry's changed paths, and -l caps the number of entries.
        List<String> args = new ArrayList<>(List.of("log", "--xml", "-v", "-r", range, "-l", Integer.toString(limit)));
        if (search != null) {
            args.addAll(List.of("--search", search));
        }
        args.add(target(target, null));
        List<LogEntry> out = new ArrayList<>();
        // children searches every descendant, so path elements are found inside their wrapping
        // element under each logentry.
        for (Element e : children(xml(run(args, cwd, cancel)), "logentry")) {
            List<LogPath> paths = new ArrayList<>();
            for (Element p : children(e, "path")) {
                paths.add(new LogPath(p.getTextContent(), p.getAttribute("action"), p.getAttribute("kind")));
            }
            out.add(new LogEntry(e.getAttribute("revision"), text(e, "author"), text(e, "date"), text(e, "msg"),
                    paths));
        }
        return out;
    }

    public Info info(String target, String revision, Path cwd, CancelToken cancel) throws ScmException {
        List<String> args = new ArrayList<>(List.of("info", "--xml"));
        if (revision != null) {
            args.addAll(List.of("-r", revision));
        }
        args.add(target(target, null));
        // Only the first entry is read. Output with no entry element makes get(0) throw
        // IndexOutOfBoundsException.
        Element entry = children(xml(run(args, cwd, cancel)), "entry").get(0);
        return new Info(text(entry, "url"), text(entry, "relative-url"), text(entry, "root"),
                entry.getAttribute("revision"));
    }

    /** A path with its peg; a trailing {@code @} keeps an {@code @} inside the path from reading as a peg. */
    private static String target(String path, String peg) {
        return path + "@" + (peg == null ? "" : peg);
    }

    private byte[] run(List<String> args, Path cwd, CancelToken cancel) throws ScmException {
        List<String> command = new ArrayList<>(List.of(executable, "--non-interactive"));
        command.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(command);
        // A fixed locale keeps svn's messages and output encoding independent of the user's
        // environment; stderr is decoded as UTF-8 below.
        pb.environment().put("LC_ALL", "C.UTF-8");
        if (cwd != null) {
            pb.directory(cwd.toFile());
        }
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            throw new ScmException(ErrorCode.SVN_UNAVAILABLE, "cannot run " + executable + ": " + e.getMessage());
        }
        // Both pipes are drained on other threads while this one waits. Otherwise svn could block
        // on a full pipe and never exit.
        CompletableFuture<byte[]> out = CompletableFuture.supplyAsync(() -> readAll(p.getInputStream()));
        CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> readAll(p.getErrorStream()));
        try {
            // Polls every 100 ms, so cancellation takes effect within about that long. The process
            // is killed before CANCELLED is thrown.
            do {
                if (cancel.shouldStop()) {
                    p.destroyForcibly();
                    throw new ScmException(ErrorCode.CANCELLED, "svn " + args.get(0) + " cancelled");
                }
            } while (!p.waitFor(100, TimeUnit.MILLISECONDS));
            String message = new String(err.join(), StandardCharsets.UTF_8).strip();
            if (p.exitValue() != 0) {
                // A nonzero exit gives NOT_FOUND when stderr contains any code in MISSING, and
                // SVN_FAILED otherwise. Empty stderr is replaced with "svn <subcommand> failed".
                boolean missing = MISSING.stream().anyMatch(message::contains);
                throw new ScmException(missing ? ErrorCode.NOT_FOUND : ErrorCode.SVN_FAILED,
                        message.isEmpty() ? "svn " + args.get(0) + " failed" : message);
            }
            return out.join();
        } catch (InterruptedException e) {
            // Kills the process and restores the thread's interrupt flag before reporting
            // CANCELLED.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new ScmException(ErrorCode.CANCELLED, "interrupted");
        }
    }

    private static byte[] readAll(InputStream in) {
        // try-with-resources closes the stream once it has been read to its end.
        try (in) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Element xml(byte[] bytes) throws ScmException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Refusing DOCTYPE declarations keeps entity definitions out of the parsed output. Any
            // parse failure is reported as SVN_FAILED.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
        } catch (Exception e) {
            throw new ScmException(ErrorCode.SVN_FAILED, "unreadable svn output: " + e.getMessage());
        }
    }

    private static List<Element> children(Element root, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }

    private static String text(Element e, String tag) {
        // Takes the first descendant with that tag, or null when there is none.
        Node n = e.getElementsByTagName(tag).item(0);
        return n == null ? null : n.getTextContent();
    }
}
