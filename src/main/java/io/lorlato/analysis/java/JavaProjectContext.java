package io.lorlato.analysis.java;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The Java project a source belongs to: its root, its source level and the folders holding its
 * sources, so that types declared in other project files resolve.
 */
public record JavaProjectContext(Path root, String sourceLevel, List<Path> sourceRoots) {

    public static Builder builder(Path root) {
        return new Builder(root);
    }

    /** Source roots that exist on disk; the others cannot provide types. */
    List<String> existingSourceRoots() {
        return sourceRoots.stream().filter(Files::isDirectory).map(p -> p.toAbsolutePath().toString()).toList();
    }

    public static final class Builder {
        private final Path root;
        private String sourceLevel = "17";
        private List<Path> sourceRoots = List.of();

        private Builder(Path root) {
            this.root = root;
        }

        public Builder sourceLevel(String level) {
            this.sourceLevel = level;
            return this;
        }

        public Builder sourceRoots(List<Path> roots) {
            this.sourceRoots = List.copyOf(roots);
            return this;
        }

        public JavaProjectContext build() {
            return new JavaProjectContext(root, sourceLevel, sourceRoots);
        }
    }
}
