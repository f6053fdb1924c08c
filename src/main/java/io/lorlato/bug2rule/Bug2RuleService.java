package io.lorlato.bug2rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.SvnSetting;
import io.lorlato.repository.Envelope;
import io.lorlato.repository.PackageDigests;
import io.lorlato.repository.PackageStore;
import io.lorlato.repository.PackageVerifier;
import io.lorlato.repository.RuleRepository;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Drives one case through the Bug2Rule state machine: generate a draft from the incident
 * (with a capability pre-check), validate it, submit it for human review, approve it, and
 * install it into the repository only once it is approved.
 *
 * <p>Every step moves the state file and appends an entry to the case history.</p>
 */
public final class Bug2RuleService {

    /** States in which validation and approval have a generated draft to work on. */
    private static final Set<Bug2RuleWorkflow.State> WITH_DRAFT = EnumSet.of(
            Bug2RuleWorkflow.State.GENERATED, Bug2RuleWorkflow.State.VALIDATED,
            Bug2RuleWorkflow.State.REVIEW_PENDING, Bug2RuleWorkflow.State.APPROVED);

    /** The result of one {@link #generate} invocation. */
    public record Generation(Bug2RuleWorkflow.State state, CapabilityAssessment.Result assessment,
                             Path draft, List<String> messages, String templateId) {}

    private final DetectorRegistry registry;
    private final RuleRepository repository;
    private final Path workspace;

    /** Template id that lets the recommender pick the template. */
    public static final String AUTO = "auto";

    public Bug2RuleService(DetectorRegistry registry, RuleRepository repository, Path workspace) {
        this.registry = registry;
        this.repository = repository;
        this.workspace = workspace;
    }

    public Path workspace() {
        return workspace;
    }

    /**
     * When the case holds revision numbers instead of code, reads both revisions from
     * Subversion and returns the case normalized to SNIPPETS — from that point on it moves
     * through the workflow like any paste-in case.
     *
     * @throws ScmException when no Subversion client is available or reading a revision fails
     */
    public IncidentCase resolveSource(IncidentCase c, Path projectRoot, SvnSetting svnSetting,
                                      Charset encoding, CancelToken cancel) throws ScmException {
        // Snippet cases are returned unchanged and need no Subversion client.
        if (c.source().snippets()) {
            return c;
        }
        SvnClient svn = SvnClient.detect(svnSetting.executable()).orElseThrow(() ->
                new ScmException(ErrorCode.SVN_UNAVAILABLE, svnSetting.notFound()));
        String path = c.source().path();
        // Both reads pass the new revision as the third argument; only the second argument differs
        // between them.
        byte[] older = svn.cat(path, c.source().oldRevision(), c.source().newRevision(),
                projectRoot, cancel);
        byte[] newer = svn.cat(path, c.source().newRevision(), c.source().newRevision(),
                projectRoot, cancel);
        String oldText = SourceText.decode(path, older, encoding,
                SourceText.Origin.SVN_REVISION, c.source().oldRevision()).text();
        String newText = SourceText.decode(path, newer, encoding,
                SourceText.Origin.SVN_REVISION, c.source().newRevision()).text();
        // A null or other role compares false here. For FIXED, the old revision text takes the
        // first snippet slot and the new text the second; every other role swaps them.
        boolean fixed = "FIXED".equals(c.source().role());
        // The revision fields are cleared so the normalized case is treated as a plain SNIPPETS
        // case from here on.
        IncidentCase.Source snippets = new IncidentCase.Source("SNIPPETS",
                fixed ? oldText : newText, fixed ? newText : oldText,
                c.source().counterExamples(), null, null, null, null, c.source().supportFiles());
        // The case id and digest are carried over, so the workflow files stay keyed to the same
        // case.
        return new IncidentCase(c.caseId(), c.title(), c.impact(), c.history(), c.discovery(),
                c.confirmedCause(), c.requestedPattern(), c.owner(), c.javaSourceLevel(),
                snippets, c.privacy(), c.digest());
    }

    /**
     * Drives a {@code DRAFT} (or resubmitted) case through {@code ANALYZED} →
     * capability pre-check → draft generation. Unsupported patterns stop at
     * {@code UNSUPPORTED} with a development request; missing context stops at
     * {@code NEEDS_CONTEXT}.
     *
     * <p>Pass {@link #AUTO} as the template to let the recommender choose: candidates are
     * ranked by their results against the case's own snippets, and when no candidate fits
     * the state becomes {@code UNSUPPORTED} with a development request.</p>
     */
    public Generation generate(IncidentCase incident, String templateId, String ruleId,
                               Map<String, Object> params, String actor) throws IOException {
        return generate(incident, templateId, ruleId, params, actor,
                (t, p) -> DraftGenerator.Presentation.TEMPLATE);
    }

    /**
     * {@link #generate(IncidentCase, String, String, Map, String)} with a resolver choosing
     * the draft's presentation; it is asked only when a draft is generated.
     */
    public Generation generate(IncidentCase incident, String templateId, String ruleId,
                               Map<String, Object> params, String actor,
                               BiFunction<RuleTemplates.Template, Map<String, Object>,
                                       DraftGenerator.Presentation> presentation)
            throws IOException {
        Bug2RuleWorkflow wf = new Bug2RuleWorkflow(workspace, incident.caseId());
        // A null state means no state file exists yet, so this is the first registration of the
        // case.
        if (wf.state() == null) {
            wf.transition(Bug2RuleWorkflow.State.DRAFT, actor, "case registered",
                    Map.of("caseDigest", incident.digest()));
        } else if (wf.state() == Bug2RuleWorkflow.State.REJECTED
                || wf.state() == Bug2RuleWorkflow.State.NEEDS_CONTEXT) {
            wf.transition(Bug2RuleWorkflow.State.DRAFT, actor, "case resubmitted",
                    Map.of("caseDigest", incident.digest()));
        }
        // A retry from UNSUPPORTED skips DRAFT and goes straight to ANALYZED. Cases already past
        // ANALYZED, such as a regenerated GENERATED or VALIDATED case, keep their state here.
        if (wf.state() == Bug2RuleWorkflow.State.DRAFT
                || wf.state() == Bug2RuleWorkflow.State.UNSUPPORTED) {
            wf.transition(Bug2RuleWorkflow.State.ANALYZED, actor, "case parsed and validated", Map.of());
        }
        List<String> notes = new ArrayList<>();
        RuleTemplates.Template template;
        // The match ignores case, so "AUTO" also selects the recommender.
        if (AUTO.equalsIgnoreCase(templateId)) {
            List<TemplateRecommender.Candidate> ranked = new TemplateRecommender(registry).rank(incident);
            TemplateRecommender.Candidate best = TemplateRecommender.choose(ranked);
            if (best == null) {
                // With no ranked candidates, tried is an empty string.
                String tried = ranked.stream()
                        .map(c -> c.templateId() + " " + c.decision()).collect(Collectors.joining(", "));
                String request = "New detection capability needed for incident " + incident.caseId()
                        + ": " + incident.title()
                        + (incident.requestedPattern() == null ? "" : " — requested pattern: "
                        + incident.requestedPattern());
                wf.transition(Bug2RuleWorkflow.State.UNSUPPORTED, actor,
                        "no template flags the faulty code (" + tried + ")",
                        Map.of("developmentRequest", request));
                return new Generation(Bug2RuleWorkflow.State.UNSUPPORTED, null, null,
                        List.of("no template flags the faulty code and stays quiet on the corrected code; tried: "
                                + tried, request), null);
            }
            template = RuleTemplates.byId(registry, best.templateId());
            // The copy keeps the recommended parameters in their order. The caller's map is not
            // modified.
            Map<String, Object> merged = new LinkedHashMap<>(best.parameters());
            merged.putAll(params); // explicit parameters win over the recommendation
            params = merged;
            notes.add("template chosen automatically: " + best.templateId()
                    + (best.parameters().isEmpty() ? "" : " with " + best.parameters())
                    + " (faulty code: " + best.faultyFindings() + " finding(s), "
                    + best.findingsOnChangedLines() + " on the changed lines; corrected code: "
                    + best.correctedFindings() + (incident.source().counterExamples().isEmpty()
                    ? "" : "; counter-examples: " + best.counterExampleFindings()) + ")");
        } else {
            template = RuleTemplates.byId(registry, templateId);
        }
        // This is reached for an unknown explicit template id, and also when a recommended id does
        // not resolve.
        if (template == null) {
            wf.transition(Bug2RuleWorkflow.State.UNSUPPORTED, actor, "no detector template " + templateId, Map.of());
            return new Generation(Bug2RuleWorkflow.State.UNSUPPORTED, null, null,
                    List.of("no template " + templateId + "; available: "
                            + RuleTemplates.catalog(registry).stream().map(RuleTemplates.Template::templateId).toList()),
                    null);
        }
        // The assessment sees the merged parameters, so recommended values take part in the
        // capability check unless overridden.
        CapabilityAssessment.Result a = new CapabilityAssessment(registry).assess(incident, template, ruleId, params);
        switch (a.decision()) {
            case UNSUPPORTED -> {
                wf.transition(Bug2RuleWorkflow.State.UNSUPPORTED, actor, String.join("; ", a.reasons()),
                        Map.of("developmentRequest", String.join(" | ", a.developmentRequests())));
                return new Generation(Bug2RuleWorkflow.State.UNSUPPORTED, a, null,
                        with(notes, a.reasons()), template.templateId());
            }
            case NEEDS_CONTEXT -> {
                wf.transition(Bug2RuleWorkflow.State.NEEDS_CONTEXT, actor, String.join("; ", a.reasons()), Map.of());
                return new Generation(Bug2RuleWorkflow.State.NEEDS_CONTEXT, a, null,
                        with(notes, a.reasons()), template.templateId());
            }
            default -> {
                // CAPABILITY_CHECKED is recorded only on the way from ANALYZED. A regeneration
                // from a later state goes straight to GENERATED.
                if (wf.state() == Bug2RuleWorkflow.State.ANALYZED) {
                    wf.transition(Bug2RuleWorkflow.State.CAPABILITY_CHECKED, actor,
                            a.decision() + ": " + String.join("; ", a.reasons()), Map.of());
                }
                Path draft = DraftGenerator.generate(
                        workspace.resolve(incident.caseId()).resolve("draft"),
                        incident, template, ruleId, params, a, presentation.apply(template, params));
                // This digest is stored as draftPayloadDigest. saveLocalDraft() compares it with
                // the payload digest of an already installed package of the same id and version.
                String digest = Bug2RuleWorkflow.currentDigest(draft);
                wf.transition(Bug2RuleWorkflow.State.GENERATED, actor,
                        "draft package generated from template " + template.templateId(),
                        Map.of("draftDir", draft.toString(), "draftPayloadDigest", digest,
                                "ruleId", ruleId));
                List<String> messages = with(notes, a.reasons());
                // The draft is still returned as GENERATED. The warning only says validation will
                // fail until a boundary case exists.
                if (!DraftGenerator.hasOwnBoundaryCases(template)
                        && incident.source().counterExamples().isEmpty()) {
                    messages.add("no counter-example: the rule's tests need a BOUNDARY case,"
                            + " so the draft cannot pass validation yet; add similar code that"
                            + " is correct as a counter-example and generate again (or add a"
                            + " boundary case to tests/" + ruleId + "/suite.json)");
                }
                return new Generation(Bug2RuleWorkflow.State.GENERATED, a, draft, messages,
                        template.templateId());
            }
        }
    }

    private static List<String> with(List<String> notes, List<String> reasons) {
        // This copies the notes so they are never mutated, and returns a mutable list because
        // generate() may still append the boundary-case warning.
        List<String> out = new ArrayList<>(notes);
        out.addAll(reasons);
        return out;
    }

    /** Runs the package verifier (schemas + executed tests) and persists the test-report digest. */
    public PackageVerifier.Verification validate(String caseId, String actor) throws IOException {
        Bug2RuleWorkflow wf = new Bug2RuleWorkflow(workspace, caseId);
        Path draft = draftOf(wf, caseId, "validation");
        // The digest of the draft as validated is recorded with the transition.
        Bug2RuleWorkflow.State state = wf.state();
        String digest = Bug2RuleWorkflow.currentDigest(draft);

        PackageVerifier.Verification v = repository.verify(draft, true);
        // Every other combination leaves the state as it is: a pass while already VALIDATED or
        // later, or a failure while GENERATED. The verification is still returned.
        if (v.ok() && state == Bug2RuleWorkflow.State.GENERATED) {
            wf.transition(Bug2RuleWorkflow.State.VALIDATED, actor,
                    "schema, capabilities and " + v.testReports().size() + " test suite(s) passed",
                    Map.of("draftPayloadDigest", digest, "testReportDigest", v.testDigest()));
        } else if (!v.ok() && state == Bug2RuleWorkflow.State.VALIDATED) {
            // The draft was validated before and no longer passes: move it back so review
            // never sees a green status for a broken draft.
            wf.transition(Bug2RuleWorkflow.State.GENERATED, actor,
                    "validation of the unchanged draft failed", Map.of());
        }
        return v;
    }

    /**
     * Installs a validated draft into the local repository without routing it through
     * review, and records {@code LOCAL_DRAFT_SAVED} in the case history without changing
     * its state.
     *
     * <p>Installed versions never change: saving a draft whose content differs from an
     * already installed package of the same id and version is refused.</p>
     */
    public RuleRepository.ImportResult saveLocalDraft(String caseId, String actor) throws IOException {
        Bug2RuleWorkflow wf = new Bug2RuleWorkflow(workspace, caseId);
        Path draft = draftOf(wf, caseId, "saving");
        // draftOf() accepts GENERATED, so an unvalidated draft is refused here. Only VALIDATED,
        // REVIEW_PENDING and APPROVED drafts reach the import.
        if (wf.state() == Bug2RuleWorkflow.State.GENERATED) {
            throw new IllegalStateException("validate the draft of " + caseId
                    + " before saving it (state GENERATED)");
        }
        JsonNode manifest = new ObjectMapper()
                .readTree(draft.resolve("manifest.json").toFile());
        // Missing manifest fields read as empty strings through path().asText(); they do not
        // throw.
        String id = manifest.path("packageId").asText();
        String version = manifest.path("packageVersion").asText();
        Optional<PackageStore.Installed> installed = repository.store().get(id, version);
        // If the same id and version is installed with an identical payload digest, the check
        // passes and the import goes ahead. Only differing content is refused.
        if (installed.isPresent()
                && !installed.get().payloadDigest().equals(
                        wf.document().path("draftPayloadDigest").asText())) {
            throw new IllegalStateException(id + "@" + version + " is already installed with"
                    + " other content and installed versions never change; register the"
                    + " incident under a new case id");
        }
        RuleRepository.ImportResult r = repository.importPackage(draft, true,
                "bug2rule-draft:" + caseId);
        // The note is written only after a successful import and does not change the case state.
        if (r.ok()) {
            wf.note("LOCAL_DRAFT_SAVED", actor,
                    "installed as " + r.verification().trust() + " " + id + "@" + version,
                    Map.of("savedPackage", id + "@" + version));
        }
        return r;
    }

    private static Path draftOf(Bug2RuleWorkflow wf, String caseId, String step) throws IOException {
        Bug2RuleWorkflow.State state = wf.refresh();
        if (state == null) {
            throw new IllegalStateException("no Bug2Rule case " + caseId + " in this project");
        }
        String dir = wf.document().path("draftDir").asText("");
        // All three conditions must hold: a state with a draft, a recorded draft directory, and
        // that directory still existing on disk.
        if (!WITH_DRAFT.contains(state) || dir.isEmpty() || !Files.isDirectory(Path.of(dir))) {
            throw new IllegalStateException(step + " needs a generated draft, but case " + caseId
                    + " is " + state);
        }
        return Path.of(dir);
    }

    public void submitForReview(String caseId, String actor) throws IOException {
        Bug2RuleWorkflow wf = new Bug2RuleWorkflow(workspace, caseId);
        // Submission is accepted only from VALIDATED. A draft sent back to GENERATED must be
        // validated again first.
        if (wf.refresh() != Bug2RuleWorkflow.State.VALIDATED) {
            throw new IllegalStateException("only a validated, unchanged draft can be submitted (state "
                    + wf.state() + ")");
        }
        wf.transition(Bug2RuleWorkflow.State.REVIEW_PENDING, actor, "submitted for human review", Map.of());
    }

    /**
     * Approves a {@code REVIEW_PENDING} draft: the draft is verified again, an approval
     * envelope is attached to it and the state moves to {@code APPROVED}. The author of
     * the draft cannot approve it; when the results changed since validation the case goes
     * back to {@code GENERATED}.
     */
    public void approve(String caseId, String approver, String notes) throws IOException {
        Bug2RuleWorkflow wf = new Bug2RuleWorkflow(workspace, caseId);
        if (wf.refresh() != Bug2RuleWorkflow.State.REVIEW_PENDING) {
            throw new IllegalStateException("approval needs state REVIEW_PENDING"
                    + " (state " + wf.state() + ")");
        }
        JsonNode doc = wf.document();
        // Any history entry that moved the case to GENERATED under the approver's name blocks
        // approval. That includes regenerations and the rollback written by validate(), not only
        // the first generation.
        for (JsonNode h : doc.path("history")) {
            if ("GENERATED".equals(h.path("to").asText()) && approver.equals(h.path("actor").asText())) {
                throw new IllegalStateException("the author of the draft cannot approve it");
            }
        }
        Path draft = Path.of(doc.path("draftDir").asText());
        PackageVerifier.Verification v = repository.verify(draft, true);
        // The draft is verified again, and its test digest must equal the one recorded at
        // validation. On a mismatch or failure the case is first moved back to GENERATED as
        // "system", then the exception is thrown, so the caller sees the error after the state has
        // already changed.
        if (!v.ok() || !v.testDigest().equals(doc.path("testReportDigest").asText())) {
            wf.transition(Bug2RuleWorkflow.State.GENERATED, "system", "results changed since validation", Map.of());
            throw new IllegalStateException("draft no longer matches the validated results; validate again");
        }
        // The envelope is written into the draft before the APPROVED transition, so the approval
        // payload digest is computed over the draft with the envelope attached.
        Envelope.approve(draft, v.manifest().packageId(), v.manifest().packageVersion(),
                approver, v.testDigest(), notes);
        // With no notes, "approved" is recorded as the history message.
        wf.transition(Bug2RuleWorkflow.State.APPROVED, approver, notes == null ? "approved" : notes,
                Map.of("approvalPayloadDigest", PackageDigests.payloadDigest(draft)));
    }

    /**
     * Installs an approved draft into the repository and moves the case to
     * {@code RELEASED} when the import succeeds. {@code allowLocalDraft} is passed on to
     * the import.
     *
     * @throws IllegalStateException when the draft is not approved
     */
    public RuleRepository.ImportResult release(String caseId, String actor, boolean allowLocalDraft)
            throws IOException {
        Bug2RuleWorkflow wf = new Bug2RuleWorkflow(workspace, caseId);
        if (wf.refresh() != Bug2RuleWorkflow.State.APPROVED) {
            throw new IllegalStateException("release needs state APPROVED"
                    + " (state " + wf.state() + ")");
        }
        Path draft = Path.of(wf.document().path("draftDir").asText());
        // The source label "bug2rule:" distinguishes a reviewed release from a local save, which
        // uses "bug2rule-draft:".
        RuleRepository.ImportResult r = repository.importPackage(draft, allowLocalDraft, "bug2rule:" + caseId);
        // A failed import leaves the case APPROVED, so release can be retried with the same draft.
        if (r.ok()) {
            wf.transition(Bug2RuleWorkflow.State.RELEASED, actor, "installed as " + r.verification().trust(),
                    Map.of("releasedPackage", r.installed().packageId() + "@" + r.installed().packageVersion()));
        }
        return r;
    }

    public void reject(String caseId, String actor, String reason) throws IOException {
        // No state check is made here; which states may move to REJECTED is left to transition().
        new Bug2RuleWorkflow(workspace, caseId).transition(Bug2RuleWorkflow.State.REJECTED, actor, reason, Map.of());
    }

    static ValidationReport notFound(String what) {
        return new ValidationReport().error(ErrorCode.NOT_FOUND, null, null, what);
    }

    static Charset utf8() {
        return StandardCharsets.UTF_8;
    }
}
