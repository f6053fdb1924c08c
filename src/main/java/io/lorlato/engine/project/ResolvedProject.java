package io.lorlato.engine.project;

import io.lorlato.analysis.java.JavaProjectContext;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The project a command works on: its root folder, its Java sources and their encoding. */
public record ResolvedProject(Path root, JavaProjectContext java, Charset encoding) {

    /**
     * The Maven source folders when the project has them, else {@code src}, else the root itself,
     * so that types of other project files resolve; UTF-8 unless an encoding is given.
     */
    public static ResolvedProject resolve(Path root, Charset encoding) {
        Path r = root.toAbsolutePath().normalize();
        List<Path> maven = List.of(r.resolve("src/main/java"), r.resolve("src/test/java"));
        List<Path> sources = maven.stream().anyMatch(Files::isDirectory) ? maven
                : Files.isDirectory(r.resolve("src")) ? List.of(r.resolve("src")) : List.of(r);
        return new ResolvedProject(r, JavaProjectContext.builder(r).sourceRoots(sources).build(),
                encoding == null ? StandardCharsets.UTF_8 : encoding);
    }

    /** The encoding of a project file. */
    public Charset encodingOf(String path) {
        return encoding;
    }
}
