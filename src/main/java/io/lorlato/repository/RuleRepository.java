package io.lorlato.repository;

import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The project's local rule repository: verifies packages, installs them and hands out their rules. */
public final class RuleRepository {

    /** {@code installed} is null and {@code problems} says why when the import is refused. */
    public record ImportResult(boolean ok, PackageVerifier.Verification verification,
                               PackageStore.Installed installed, List<String> problems) {}

    private final PackageVerifier verifier;
    private final PackageStore store;

    public RuleRepository(Path root, DetectorRegistry registry) {
        this.verifier = new PackageVerifier(registry);
        this.store = new PackageStore(root.resolve("packages"));
    }

    public PackageVerifier.Verification verify(Path dir, boolean runTests) throws IOException {
        return verifier.verify(dir, runTests);
    }

    public PackageStore store() {
        return store;
    }

    /**
     * Installs a package that passes verification with its tests. An unapproved package needs
     * {@code allowLocalDraft}; an id and version already installed may only be installed again
     * with the same payload.
     */
    public ImportResult importPackage(Path dir, boolean allowLocalDraft, String source) throws IOException {
        PackageVerifier.Verification v = verifier.verify(dir, true);
        if (!v.ok()) {
            return new ImportResult(false, v, null, List.of("the package does not pass verification"));
        }
        if (v.trust() != PackageVerifier.Trust.APPROVED && !allowLocalDraft) {
            return new ImportResult(false, v, null, List.of("the package carries no matching approval;"
                    + " only an approved package is installed unless local drafts are allowed"));
        }
        String id = v.manifest().packageId();
        String version = v.manifest().packageVersion();
        Optional<PackageStore.Installed> existing = store.get(id, version);
        if (existing.isPresent() && !existing.get().payloadDigest().equals(v.payloadDigest())) {
            return new ImportResult(false, v, null, List.of(id + "@" + version
                    + " is already installed with other content; installed versions never change"));
        }
        return new ImportResult(true, v, store.install(dir,
                new PackageStore.Installed(id, version, v.payloadDigest(), v.trust(), source)), List.of());
    }

    /** The compiled rules of every installed package. */
    public List<CompiledRule> rules() throws IOException {
        List<CompiledRule> out = new ArrayList<>();
        for (PackageStore.Installed installed : store.list()) {
            out.addAll(verifier.verify(store.packageDir(installed), false).rules());
        }
        return out;
    }
}
