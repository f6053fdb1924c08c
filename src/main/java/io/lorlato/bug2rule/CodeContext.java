/*
 * Reduces Java snippets to slices that compile on their own. Each request's file is parsed and the
 * enclosing non-local type is chosen. The members the selected ranges touch are kept, together
 * with the own fields they reach transitively, and own methods they call but do not keep become
 * throwing stubs. A Collector visitor walks the kept code and feeds every external type, field,
 * method and constructor it reaches into one StubModel shared by all requests, so stubs only grow
 * across slices. Each request first becomes a SliceDraft of text pieces and selection offsets.
 * Only after all requests does result() write one support file per top-level stub type and then
 * assemble every slice, so slices and stubs see the same members.
 */
package io.lorlato.bug2rule;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.CreationReference;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodReference;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodReference;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeMethodReference;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Cuts the Java type around each snippet down to the selected members plus the fields
 * they reference, and renders everything else the kept code uses — other types, their
 * fields, methods and constructors, and overridden supertype methods — as
 * {@link IncidentCase.SupportFile stub files}. Stubbed methods keep their name,
 * parameter types and thrown exceptions and throw {@link UnsupportedOperationException}.
 */
public final class CodeContext {

    /** Above this many stub files the result is truncated. */
    public static final int MAX_STUB_FILES = 150;

    /**
     * Shared by every request of one build, so stub types and their members only accumulate. The
     * same instance also carries the per-slice sliceTypes and keptTypes state that the visitor
     * reads.
     */
    private final StubModel model = new StubModel();
    /**
     * Drafts in request order, one or more per request; result() renders them in this order.
     */
    private final List<SliceDraft> drafts = new ArrayList<>();
    /**
     * Sorted, deduplicated source texts of names the parser could not resolve inside kept code,
     * gathered across all requests.
     */
    private final Set<String> unresolved = new TreeSet<>();

    /**
     * Instances exist only inside build, one per call, so no stub state carries over from one
     * build to the next.
     */
    private CodeContext() {}

    /**
     * One snippet to reduce: its file path and text, and the selected ranges in that text.
     * {@code wholeType} keeps every member of the enclosing type; {@code perMember} asks for
     * one slice per selected member as well as combined ones.
     */
    public record Request(
            String id, String path, String text, List<int[]> ranges,
            boolean wholeType, boolean perMember) {
        /**
         * With both flags off, only the members touched by the ranges are kept and a single slice
         * is produced under the request id.
         */
        public Request(String id, String path, String text, List<int[]> ranges) {
            this(id, path, text, ranges, false, false);
        }
    }

    /** A rendered context: the reduced program, the selection within it, and what it keeps and stubs. */
    public record Slice(
            String id, String code, int selectionStart, int selectionEnd,
            String typeName, List<String> members, List<String> fields, List<String> stubbedMethods) {}

    /**
     * @param supportFiles the stub files, shared by all slices of one result
     */
    public record Result(List<Slice> slices, List<IncidentCase.SupportFile> supportFiles,
                         List<String> stubbedTypes, List<String> unresolved, boolean truncated) {}

    /** Reduces every request, one parsed file at a time, then renders the slices and the shared stub files. */
    public static Result build(JavaProjectContext project, List<Request> requests, CancelToken cancel) {
        CodeContext pass = new CodeContext();
        JdtAnalyzer analyzer = new JdtAnalyzer();
        // Requests are handled in order. A cancellation stops before the next request, and the
        // drafts made so far are still rendered into the result.
        for (Request request : requests) {
            if (cancel.shouldStop()) break;
            SourceText source = SourceText.of(request.path(), request.text());
            // The AST callback returns the drafts. A non-Java path skips parsing, and a null or
            // empty list, as when no type in the file resolves, falls back to the selected text
            // unchanged.
            List<SliceDraft> drafts = supports(request.path())
                    ? analyzer.withAst(project, source, cu -> pass.slices(cu, request), cancel)
                    : null;
            if (drafts == null || drafts.isEmpty()) {
                // Nothing to reduce: keep the selected text as given.
                pass.drafts.add(SliceDraft.plain(request));
            } else {
                pass.drafts.addAll(drafts);
            }
        }
        return pass.result();
    }

    /** Files this pass can reduce; everything else is kept as given text. */
    public static boolean supports(String path) {
        // Case-insensitive suffix check, so "A.JAVA" is accepted; a null path is not.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".java");
    }

    // ----- per-request drafts ------------------------------------------------------

    private static final class SliceDraft {
        /**
         * typeQualifiedName is the JDT name of the sliced type and typeName its simple name;
         * header and enumConstants hold ready-made source text.
         */
        String id, typeQualifiedName, typeName, packageDeclaration, header, enumConstants;
        final List<String> imports = new ArrayList<>();
        final List<String> fieldTexts = new ArrayList<>();
        final List<String> methodStubs = new ArrayList<>();
        final List<String> memberTexts = new ArrayList<>();
        /**
         * Index into memberTexts of the member holding the selection start or end, plus the offset
         * inside that member's text; -1 means no kept member holds it.
         */
        int startMember = -1, startOffset, endMember = -1, endOffset;
        /**
         * members describes every kept member, fields only the fields pulled in by reference, and
         * stubbedMethods the signatures of own methods replaced by stubs.
         */
        final List<String> members = new ArrayList<>(), fields = new ArrayList<>(), stubbedMethods = new ArrayList<>();
        /**
         * Qualified names of nested types kept verbatim in this slice; they are neither stubbed
         * nor rendered again as nested stubs.
         */
        final Set<String> keptTypes = new LinkedHashSet<>();
        /**
         * Non-null only for drafts made by plain; render then returns this text as the whole
         * slice.
         */
        String plainText;

        /** A snippet kept as given text: its reported selection, nothing to reduce. */
        static SliceDraft plain(Request request) {
            SliceDraft draft = new SliceDraft();
            draft.id = request.id();
            // The reported selection runs from the first range's start to the last range's end,
            // and with no ranges it is the whole text. Ranges [[10,20],[30,40]] keep text[10,40];
            // an end before the start gives an empty text.
            int start = request.ranges().isEmpty() ? 0 : request.ranges().get(0)[0];
            int end = request.ranges().isEmpty() ? request.text().length()
                    : request.ranges().get(request.ranges().size() - 1)[1];
            draft.plainText = request.text().substring(
                    Math.max(0, start), Math.min(request.text().length(), Math.max(start, end)));
            return draft;
        }
    }

    // ----- reduction (one AST per snippet) ----------------------------------------

    private List<SliceDraft> slices(CompilationUnit cu, Request request) {
        String text = request.text();
        // No ranges means the whole text is selected.
        List<int[]> ranges = request.ranges().isEmpty()
                ? List.of(new int[] {0, text.length()}) : request.ranges();
        // Only the start of the first range chooses the type; later ranges are matched only
        // against that type's members.
        AbstractTypeDeclaration type = enclosingType(cu, ranges.get(0)[0], ranges.get(0)[1]);
        // No resolvable type: nothing to reduce.
        if (type == null || type.resolveBinding() == null) return null;

        List<BodyDeclaration> members = bodyDeclarations(type);
        List<BodyDeclaration> kept = new ArrayList<>();
        // A selection that starts at or before the type's name and reaches past it covers the
        // declaration itself, so every member is kept. Example: with the name at offset 50 and
        // ranges [[40,45],[60,70]], 40 <= 50 and 70 > 50 both hold.
        boolean headerTouched = ranges.get(0)[0] <= type.getName().getStartPosition()
                && ranges.get(ranges.size() - 1)[1] > type.getName().getStartPosition();
        for (BodyDeclaration member : members)
            if (request.wholeType() || headerTouched || overlaps(member, ranges)) kept.add(member);
        if (kept.isEmpty()) kept.addAll(members); // no member overlaps: keep them all

        // Per member: one slice for each selected member alone, one for all selected
        // members together (when more than one), and one for the whole type.
        List<SliceDraft> drafts = new ArrayList<>();
        // Example: kept members a() and b() of type T under id r give ids r#T.a(), r#T.b(), r#all
        // and r#whole. Each of these slices runs its own visitor pass, and all of them add to the
        // same shared stubs.
        if (request.perMember()) {
            String typeName = type.getName().getIdentifier();
            for (BodyDeclaration member : kept)
                drafts.add(slice(cu, text, type, members, List.of(member), ranges,
                        request.id() + "#" + describe(member, typeName)));
            if (kept.size() > 1)
                drafts.add(slice(cu, text, type, members, kept, ranges, request.id() + "#all"));
            drafts.add(slice(cu, text, type, members, members, ranges, request.id() + "#whole"));
        } else {
            drafts.add(slice(cu, text, type, members, kept, ranges, request.id()));
        }
        return drafts;
    }

    private SliceDraft slice(CompilationUnit cu, String text, AbstractTypeDeclaration type,
                             List<BodyDeclaration> members, List<BodyDeclaration> kept,
                             List<int[]> ranges, String id) {
        // Uses the generic declaration, so uses through parameterized forms of this type compare
        // equal to it.
        ITypeBinding self = type.resolveBinding().getTypeDeclaration();
        SliceDraft draft = new SliceDraft();
        draft.id = id;
        draft.typeName = type.getName().getIdentifier();
        draft.typeQualifiedName = self.getQualifiedName();
        // Default-package files get no package line, and their source name is the bare simple
        // name.
        String pkg = cu.getPackage() == null ? "" : cu.getPackage().getName().getFullyQualifiedName();
        draft.packageDeclaration = pkg.isEmpty() ? null : "package " + pkg + ";";
        // Registered before visiting, so references to this type, or to types nested in it, render
        // under the slice's top-level name. A sliced nested type pkg.Outer.Inner maps to
        // pkg.Inner.
        model.sliceTypes.put(draft.typeQualifiedName,
                pkg.isEmpty() ? draft.typeName : pkg + "." + draft.typeName);
        // Nested types among the kept members are reproduced from source, so the visitor and the
        // stub model must not stub them.
        for (BodyDeclaration member : kept)
            if (member instanceof AbstractTypeDeclaration t && t.resolveBinding() != null)
                draft.keptTypes.add(t.resolveBinding().getTypeDeclaration().getQualifiedName());
        // The model holds one keptTypes set, replaced for each slice. It must be current before
        // the visitor below consults it.
        model.keptTypes = draft.keptTypes;

        // Header annotations, type parameters and supertypes are visited as well as the kept
        // members, so the types they name keep their imports.
        Collector usage = new Collector(self, cu, text);
        usage.visitHeader(type);
        for (BodyDeclaration member : kept) usage.keep(member);
        // Pull in the fields the kept members reference (transitively), so the slice is
        // self-contained and exactly those fields survive.
        Map<String, FieldDeclaration> ownFieldDecls = new HashMap<>();
        // Every fragment name maps to its whole declaration, so using one variable of int a, b;
        // keeps both.
        for (BodyDeclaration member : members)
            if (member instanceof FieldDeclaration field)
                for (Object f : field.fragments())
                    ownFieldDecls.put(((VariableDeclarationFragment) f).getName().getIdentifier(), field);
        Set<FieldDeclaration> keptFields = new LinkedHashSet<>();
        for (BodyDeclaration member : kept)
            if (member instanceof FieldDeclaration field) keptFields.add(field);
        // Fixed-point loop: keeping a field visits its initializer, which may name more own
        // fields. Example: a kept method reads a, and a's initializer reads b. The first pass
        // keeps a, the second keeps b, and the third adds nothing and ends the loop.
        for (boolean grew = true; grew; ) {
            grew = false;
            // Iterates over a copy because keep() adds to ownFields during the loop.
            for (String name : new ArrayList<>(usage.ownFields)) {
                FieldDeclaration field = ownFieldDecls.get(name);
                // add() returns false for a field already kept, which prevents re-visiting and
                // ends the loop.
                if (field != null && keptFields.add(field)) { usage.keep(field); grew = true; }
            }
        }

        // Imports that the kept code still references.
        for (Object imp : cu.imports()) {
            ImportDeclaration declaration = (ImportDeclaration) imp;
            if (usage.needs(declaration)) draft.imports.add(source(text, declaration).strip());
        }

        draft.header = header(type, text);
        // JDT holds enum constants outside bodyDeclarations, so they are copied verbatim into
        // every slice of an enum, whichever members are kept.
        if (type instanceof EnumDeclaration e) {
            List<String> constants = new ArrayList<>();
            for (Object c : e.enumConstants()) constants.add(source(text, (ASTNode) c));
            draft.enumConstants = String.join(",\n    ", constants) + ";";
        }
        // Fields reached from the kept members but not kept themselves are copied
        // verbatim ahead of the members, in declaration order.
        for (BodyDeclaration member : members) {
            if (!(member instanceof FieldDeclaration field)) continue;
            // Fields that are themselves kept members are printed with the other members below, so
            // only the fields reached by reference are listed here.
            if (!keptFields.contains(field) || kept.contains(member)) continue;
            draft.fieldTexts.add(indented(text, field));
            for (Object f : field.fragments())
                draft.fields.add(((VariableDeclarationFragment) f).getName().getIdentifier());
        }
        // Own methods the kept code uses but that are not kept get a throwing stub in the slice.
        Set<String> keptMethodKeys = new LinkedHashSet<>();
        // Keys are taken from the generic declaration so they match the keys the visitor stored
        // for the same methods.
        for (BodyDeclaration member : kept)
            if (member instanceof MethodDeclaration m && m.resolveBinding() != null)
                keptMethodKeys.add(model.methodKey(m.resolveBinding().getMethodDeclaration()));
        for (IMethodBinding m : usage.ownMethods.values())
            if (!keptMethodKeys.contains(model.methodKey(m))) {
                // The owner kind decides whether the stub has a body: abstract interface methods
                // and annotation elements end with a semicolon instead.
                draft.methodStubs.add(model.renderMethod(m, kind(self), "    ", true));
                draft.stubbedMethods.add(model.signature(m));
            }
        // Every kept member is reproduced verbatim, with its own offsets tracked for the
        // selection.
        int sliceStart = ranges.get(0)[0], sliceEnd = ranges.get(ranges.size() - 1)[1];
        for (BodyDeclaration member : members) {
            if (!kept.contains(member)) continue;
            int mStart = member.getStartPosition(), mEnd = mStart + member.getLength();
            // The member's own line indentation is prepended so the slice keeps its layout; the
            // length of that prefix shifts the selection offsets below.
            String memberSource = lineIndent(text, mStart) + text.substring(mStart, mEnd);
            int memberIndex = draft.memberTexts.size();
            // The first member ending after the selection start holds it. Its offset is the prefix
            // length plus the distance into the member, clamped to the member. Example: a member
            // at 100..150 with a 4-space prefix and a selection start of 120 gives 4 + 20 = 24; a
            // start of 80 gives 4 + 0 = 4, the member's first character.
            if (draft.startMember < 0 && sliceStart < mEnd) {
                draft.startMember = memberIndex;
                draft.startOffset = memberSource.length() - (mEnd - mStart)
                        + Math.max(0, Math.min(mEnd, sliceStart) - mStart);
            }
            // The last member starting before the selection end holds it, because later members
            // overwrite earlier ones. Example: a member at 100..150 with prefix 4 and a selection
            // end of 130 gives 4 + 30 = 34; an end past 150 clamps to 4 + 50.
            if (sliceEnd > mStart) {
                draft.endMember = memberIndex;
                draft.endOffset = memberSource.length() - (mEnd - mStart)
                        + Math.max(0, Math.min(mEnd, sliceEnd) - mStart);
            }
            draft.memberTexts.add(memberSource);
            draft.members.add(describe(member, draft.typeName));
        }
        // Text of the names inside the kept code that still do not resolve.
        for (IProblem problem : cu.getProblems())
            if (UNRESOLVED.contains(problem.getID()) && inside(problem.getSourceStart(), kept, keptFields)) {
                // Problem end offsets are inclusive, hence the +1; both ends are clamped to the
                // text.
                int from = Math.max(0, problem.getSourceStart()),
                    to = Math.min(text.length(), Math.max(from, problem.getSourceEnd() + 1));
                unresolved.add(text.substring(from, to));
            }
        return draft;
    }

    private static AbstractTypeDeclaration enclosingType(CompilationUnit cu, int from, int to) {
        // preVisit reaches nodes from outer to inner, so the innermost non-local type containing
        // the start offset is assigned last and wins.
        AbstractTypeDeclaration[] found = new AbstractTypeDeclaration[1];
        cu.accept(new ASTVisitor() {
            @Override public void preVisit(ASTNode node) {
                if (node instanceof AbstractTypeDeclaration t && !t.isLocalTypeDeclaration()
                        && node.getStartPosition() <= from && from < node.getStartPosition() + node.getLength())
                    found[0] = t;
            }
        });
        // With no type around the offset, the file's first top-level type is used; a file without
        // types gives null.
        if (found[0] == null && !cu.types().isEmpty())
            found[0] = (AbstractTypeDeclaration) cu.types().get(0);
        return found[0];
    }

    private static List<BodyDeclaration> bodyDeclarations(AbstractTypeDeclaration type) {
        // A copy, so list operations on the result cannot change the AST's own list.
        return new ArrayList<>(type.bodyDeclarations());
    }

    private static boolean overlaps(ASTNode node, List<int[]> ranges) {
        int start = node.getStartPosition(), end = start + node.getLength();
        for (int[] range : ranges)
            if (range[0] < end && range[1] > start || range[0] == range[1] && range[0] >= start && range[0] < end)
                return true;
        return false;
    }

    private static boolean inside(int offset, List<BodyDeclaration> kept, Set<FieldDeclaration> fields) {
        // Node ranges are half-open, so an offset equal to a member's end lies outside it.
        for (BodyDeclaration member : kept)
            if (offset >= member.getStartPosition() && offset < member.getStartPosition() + member.getLength())
                return true;
        for (FieldDeclaration field : fields)
            if (offset >= field.getStartPosition() && offset < field.getStartPosition() + field.getLength())
                return true;
        return false;
    }

    private static String describe(BodyDeclaration member, String typeName) {
        // Labels a member for slice ids and member lists. Methods become T.m(int, String) with
        // parameter types as written, fields T.a, b, nested types T.Inner, and anything else, such
        // as initializers, T { ... }.
        if (member instanceof MethodDeclaration m) {
            List<String> parameters = new ArrayList<>();
            for (Object p : m.parameters()) parameters.add(((SingleVariableDeclaration) p).getType().toString());
            return typeName + "." + m.getName().getIdentifier() + "(" + String.join(", ", parameters) + ")";
        }
        if (member instanceof FieldDeclaration f) {
            List<String> names = new ArrayList<>();
            for (Object fr : f.fragments()) names.add(((VariableDeclarationFragment) fr).getName().getIdentifier());
            return typeName + "." + String.join(", ", names);
        }
        if (member instanceof AbstractTypeDeclaration t) return typeName + "." + t.getName().getIdentifier();
        return typeName + " { ... }";
    }

    /** The type's declaration line: its annotations and only the public, final and abstract keywords. */
    private static String header(AbstractTypeDeclaration type, String text) {
        StringBuilder annotations = new StringBuilder();
        List<String> keywords = new ArrayList<>();
        for (Object o : type.modifiers()) {
            IExtendedModifier modifier = (IExtendedModifier) o;
            if (modifier.isAnnotation()) {
                annotations.append(source(text, (ASTNode) modifier)).append('\n');
                continue;
            }
            String keyword = ((Modifier) modifier).getKeyword().toString();
            // Other modifiers, such as static or private, are dropped because the slice is emitted
            // as a top-level type.
            if (keyword.equals("public") || keyword.equals("final") || keyword.equals("abstract")) keywords.add(keyword);
        }
        StringBuilder sb = new StringBuilder(annotations);
        for (String keyword : keywords) sb.append(keyword).append(' ');
        // Superclass, interfaces, type parameters and record components are copied as written, so
        // their names depend on the imports kept for the slice.
        if (type instanceof TypeDeclaration t) {
            sb.append(t.isInterface() ? "interface " : "class ").append(t.getName().getIdentifier());
            appendTypeParameters(sb, t.typeParameters(), text);
            if (t.getSuperclassType() != null) sb.append(" extends ").append(source(text, t.getSuperclassType()));
            appendTypes(sb, t.isInterface() ? " extends " : " implements ", t.superInterfaceTypes(), text);
        } else if (type instanceof EnumDeclaration e) {
            sb.append("enum ").append(e.getName().getIdentifier());
            appendTypes(sb, " implements ", e.superInterfaceTypes(), text);
        } else if (type instanceof RecordDeclaration r) {
            sb.append("record ").append(r.getName().getIdentifier());
            appendTypeParameters(sb, r.typeParameters(), text);
            List<String> components = new ArrayList<>();
            for (Object c : r.recordComponents()) components.add(source(text, (ASTNode) c));
            sb.append('(').append(String.join(", ", components)).append(')');
            appendTypes(sb, " implements ", r.superInterfaceTypes(), text);
        } else if (type instanceof AnnotationTypeDeclaration a) {
            sb.append("@interface ").append(a.getName().getIdentifier());
        }
        return sb.toString();
    }

    private static void appendTypeParameters(StringBuilder sb, List<?> parameters, String text) {
        if (parameters.isEmpty()) return;
        List<String> rendered = new ArrayList<>();
        for (Object p : parameters) rendered.add(source(text, (TypeParameter) p));
        sb.append('<').append(String.join(", ", rendered)).append('>');
    }

    private static void appendTypes(StringBuilder sb, String keyword, List<?> types, String text) {
        if (types.isEmpty()) return;
        List<String> rendered = new ArrayList<>();
        for (Object t : types) rendered.add(source(text, (ASTNode) t));
        sb.append(keyword).append(String.join(", ", rendered));
    }

    private static String source(String text, ASTNode node) {
        // The offsets are valid only for the text the AST was parsed from.
        return text.substring(node.getStartPosition(), node.getStartPosition() + node.getLength());
    }

    private static String indented(String text, ASTNode node) {
        return lineIndent(text, node.getStartPosition()) + source(text, node);
    }

    /** Whitespace before the offset on its line, or four spaces when other code precedes it there. */
    private static String lineIndent(String text, int offset) {
        int lineStart = offset;
        while (lineStart > 0 && text.charAt(lineStart - 1) != '\n' && text.charAt(lineStart - 1) != '\r') lineStart--;
        String prefix = text.substring(lineStart, offset);
        return prefix.isBlank() ? prefix : "    ";
    }

    // ----- usage collection ------------------------------------------------------

    /** JDT problem ids for names that do not resolve. */
    private static final Set<Integer> UNRESOLVED = Set.of(
            IProblem.UndefinedType,
            IProblem.UndefinedName,
            IProblem.UndefinedField,
            IProblem.UndefinedMethod,
            IProblem.UndefinedConstructor,
            IProblem.ImportNotFound,
            IProblem.UnresolvedVariable);

    /**
     * Collects what the visited code uses: the type's own fields and methods, the external
     * types and members it reaches, and the static members it names.
     */
    private final class Collector extends ASTVisitor {
        /**
         * The generic declaration of the sliced type; members declared by it count as own rather
         * than external.
         */
        private final ITypeBinding self;
        private final CompilationUnit cu;
        private final String text;
        /**
         * Simple names of own fields the kept code reads or writes, matched by name against the
         * type's field declarations.
         */
        final Set<String> ownFields = new LinkedHashSet<>();
        /**
         * Own methods keyed by methodKey in first-use order; the first binding seen for a key is
         * kept.
         */
        final Map<String, IMethodBinding> ownMethods = new LinkedHashMap<>();
        /**
         * Qualified names of every type the kept code names, declaring types included; needs()
         * checks imports against this set.
         */
        final Set<String> usedTypes = new LinkedHashSet<>();
        final Set<String> usedStatic = new LinkedHashSet<>(); // "Type#member" static members used

        Collector(ITypeBinding self, CompilationUnit cu, String text) {
            this.self = self;
            this.cu = cu;
            this.text = text;
        }

        /**
         * Visits one node with this visitor; it may be called repeatedly, since all collections
         * only grow.
         */
        void keep(ASTNode member) { member.accept(this); }

        /**
         * Covers only the declaration parts the slice header reproduces, plus enum constants,
         * whose arguments call constructors.
         */
        void visitHeader(AbstractTypeDeclaration type) {
            for (Object modifier : type.modifiers())
                if (modifier instanceof Annotation annotation) annotation.accept(this);
            if (type instanceof TypeDeclaration t) {
                for (Object tp : t.typeParameters()) ((ASTNode) tp).accept(this);
                if (t.getSuperclassType() != null) t.getSuperclassType().accept(this);
                for (Object i : t.superInterfaceTypes()) ((ASTNode) i).accept(this);
            } else if (type instanceof EnumDeclaration e) {
                for (Object i : e.superInterfaceTypes()) ((ASTNode) i).accept(this);
                for (Object c : e.enumConstants()) ((ASTNode) c).accept(this);
            } else if (type instanceof RecordDeclaration r) {
                for (Object tp : r.typeParameters()) ((ASTNode) tp).accept(this);
                for (Object c : r.recordComponents()) ((ASTNode) c).accept(this);
                for (Object i : r.superInterfaceTypes()) ((ASTNode) i).accept(this);
            }
        }

        /**
         * Example: import static a.b.C.m is needed when usedStatic holds a.b.C#m, import static
         * a.b.C.* when any a.b.C# entry exists, and import a.b.C only when a.b.C itself is used.
         */
        boolean needs(ImportDeclaration imp) {
            String name = imp.getName().getFullyQualifiedName();
            if (imp.isStatic()) {
                if (imp.isOnDemand()) return usedStatic.stream().anyMatch(s -> s.startsWith(name + "#"));
                int dot = name.lastIndexOf('.');
                return dot > 0 && usedStatic.contains(name.substring(0, dot) + "#" + name.substring(dot + 1));
            }
            if (imp.isOnDemand()) {
                // A package import covers only the package's direct types; a type import
                // covers any of its member types.
                boolean type = imp.resolveBinding() instanceof ITypeBinding;
                // Example: import a.b.* matches a.b.C but not a.b.C.D, while import a.b.C.*
                // matches both a.b.C.D and a.b.C.D.E.
                return usedTypes.stream().anyMatch(t -> t.startsWith(name + ".")
                        && (type || t.indexOf('.', name.length() + 1) < 0));
            }
            return usedTypes.contains(name);
        }

        private boolean isSelf(ITypeBinding type) {
            // Compares generic declarations, so a parameterized use of the sliced type still
            // counts as self.
            return type != null && type.getTypeDeclaration().isEqualTo(self);
        }

        /** Whether the type is local, anonymous, or (nested in) a type the slice keeps. */
        private boolean declaredInSample(ITypeBinding type) {
            // Walks outward through declaring classes, so a type nested in a local class or in a
            // kept type also counts.
            for (ITypeBinding t = type; t != null; t = t.getDeclaringClass())
                if (t.isLocal() || t.isAnonymous()
                        || model.keptTypes.contains(t.getTypeDeclaration().getQualifiedName())) return true;
            return false;
        }

        private void useType(ITypeBinding type) {
            // typeName is called for its side effects, recording names and queueing stubs; its
            // text is not needed here.
            if (type != null) model.typeName(type, usedTypes);
        }

        @Override public boolean visit(SimpleName node) {
            if (node.isDeclaration()) return true; // declared here, not used
            IBinding binding = node.resolveBinding();
            // Type, field and method names are dispatched. Local variables and parameters resolve
            // to non-field bindings and are ignored.
            if (binding instanceof ITypeBinding t) useType(t);
            else if (binding instanceof IVariableBinding v && v.isField()) field(v);
            else if (binding instanceof IMethodBinding m) method(m, false);
            return true;
        }

        private void field(IVariableBinding variable) {
            ITypeBinding owner = variable.getDeclaringClass();
            if (owner == null || declaredInSample(owner)) return;
            // Static fields are recorded for static-import matching, own ones included.
            if (Modifier.isStatic(variable.getModifiers()))
                usedStatic.add(owner.getTypeDeclaration().getQualifiedName() + "#" + variable.getName());
            // Own fields are kept by name and copied from source later. Fields of other types are
            // added to their owner's stub, with their declared type recorded for imports.
            if (isSelf(owner)) ownFields.add(variable.getName());
            else { useType(owner); model.field(variable.getVariableDeclaration(), usedTypes); }
        }

        private void method(IMethodBinding method, boolean functionalBody) {
            // The generic declaration, so every instantiation of a generic method maps to one stub
            // key.
            IMethodBinding declaration = method.getMethodDeclaration();
            ITypeBinding owner = declaration.getDeclaringClass();
            if (owner == null || declaredInSample(owner)) return;
            if (Modifier.isStatic(declaration.getModifiers()))
                usedStatic.add(owner.getTypeDeclaration().getQualifiedName() + "#" + declaration.getName());
            if (isSelf(owner)) {
                // The compiler synthesizes default constructors and they have no source, so they
                // are not stubbed.
                if (!declaration.isDefaultConstructor()) {
                    // putIfAbsent keeps the first binding per key; later uses change nothing.
                    ownMethods.putIfAbsent(model.methodKey(declaration), declaration);
                    // The rendered text is discarded. The call records the method's return,
                    // parameter and exception types in usedTypes and queues them for stubbing, so
                    // their imports survive even when the method is replaced by a stub.
                    model.renderMethod(declaration, kind(self), "    ", true, usedTypes); // dependency types
                }
            } else {
                // For an external owner, the type name is recorded and the member is added to the
                // owner's stub.
                useType(owner);
                model.method(declaration, functionalBody, usedTypes);
            }
        }

        @Override public boolean visit(ClassInstanceCreation node) {
            IMethodBinding constructor = node.resolveConstructorBinding();
            // A constructor whose declaring class is anonymous has no declaration outside the
            // creation, so it is skipped; the anonymous body's overrides are handled instead.
            if (constructor != null && (constructor.getDeclaringClass() == null
                    || !constructor.getDeclaringClass().isAnonymous()))
                method(constructor, false);
            if (node.getAnonymousClassDeclaration() != null) overridden(node.getAnonymousClassDeclaration());
            return true;
        }

        @Override public boolean visit(ConstructorInvocation node) {
            IMethodBinding constructor = node.resolveConstructorBinding();
            if (constructor != null) method(constructor, false);
            return true;
        }

        @Override public boolean visit(SuperConstructorInvocation node) {
            IMethodBinding constructor = node.resolveConstructorBinding();
            if (constructor != null) method(constructor, false);
            return true;
        }

        @Override public boolean visit(LambdaExpression node) {
            // The target interface's abstract method is marked functional, so its stub stays
            // bodyless and the lambda still compiles against it.
            IMethodBinding lambda = node.resolveMethodBinding();
            if (lambda != null) {
                ITypeBinding target = node.resolveTypeBinding();
                if (target != null) {
                    useType(target);
                    IMethodBinding functional = target.getFunctionalInterfaceMethod();
                    if (functional != null) method(functional, true);
                }
            }
            return true;
        }

        @Override public boolean visit(ExpressionMethodReference node) { return reference(node); }
        @Override public boolean visit(TypeMethodReference node) { return reference(node); }
        @Override public boolean visit(SuperMethodReference node) { return reference(node); }
        @Override public boolean visit(CreationReference node) { return reference(node); }

        /**
         * Both the referenced method and the target interface's functional method are needed: the
         * first must exist, and the second must stay abstract.
         */
        private boolean reference(MethodReference node) {
            IMethodBinding target = node.resolveMethodBinding();
            if (target != null) method(target, false);
            ITypeBinding targetType = node.resolveTypeBinding();
            if (targetType != null) {
                useType(targetType);
                IMethodBinding functional = targetType.getFunctionalInterfaceMethod();
                if (functional != null) method(functional, true);
            }
            return true;
        }

        @Override public boolean visit(MemberValuePair node) {
            IMemberValuePairBinding pair = node.resolveMemberValuePairBinding();
            // @A(x = 1) uses the element method x() of A, which must exist in the annotation stub.
            if (pair != null && pair.getMethodBinding() != null) method(pair.getMethodBinding(), false);
            return true;
        }

        @Override public boolean visit(SingleMemberAnnotation node) {
            // `@Anno(x)` binds to the annotation's `value()` element.
            IAnnotationBinding annotation = node.resolveAnnotationBinding();
            if (annotation != null && annotation.getAnnotationType() != null)
                for (IMethodBinding element : annotation.getAnnotationType().getDeclaredMethods())
                    if (element.getName().equals("value")) method(element, false);
            return true;
        }

        @Override public boolean visit(AnonymousClassDeclaration node) {
            overridden(node);
            return true;
        }

        /**
         * The supertype methods an anonymous class overrides are used too; besides a real
         * override, a method with the same name and parameter count counts as one.
         */
        private void overridden(AnonymousClassDeclaration anon) {
            // A null binding, as when the anonymous type does not resolve, leaves nothing to
            // record.
            ITypeBinding type = anon.resolveBinding();
            if (type == null) return;
            List<ITypeBinding> supers = new ArrayList<>();
            if (type.getSuperclass() != null) supers.add(type.getSuperclass());
            supers.addAll(List.of(type.getInterfaces()));
            // Each declared method is checked only against the methods declared directly in the
            // superclass and in each direct interface.
            for (IMethodBinding own : type.getDeclaredMethods())
                for (ITypeBinding superType : supers)
                    for (IMethodBinding inherited : superType.getTypeDeclaration().getDeclaredMethods())
                        if (own.overrides(inherited)
                                || own.getName().equals(inherited.getName())
                                        && own.getParameterTypes().length == inherited.getParameterTypes().length)
                            method(inherited, false);
        }

        @Override public boolean visit(EnumConstantDeclaration node) {
            // A constant's arguments call the enum's constructor, which must exist in the slice.
            IMethodBinding constructor = node.resolveConstructorBinding();
            if (constructor != null) method(constructor, false);
            return true;
        }

        @Override public boolean visit(MethodDeclaration node) {
            IMethodBinding method = node.resolveBinding();
            // Only methods of the sliced type itself are checked; methods of anonymous or nested
            // classes inside it are not.
            if (method != null && isSelf(method.getDeclaringClass()))
                overriddenBy(method, self, new HashSet<>());
            return true;
        }

        /** Every supertype method, anywhere up the hierarchy, that an own method overrides is used too. */
        private void overriddenBy(IMethodBinding method, ITypeBinding type, Set<String> seen) {
            List<ITypeBinding> supers = new ArrayList<>();
            if (type.getSuperclass() != null) supers.add(type.getSuperclass());
            supers.addAll(List.of(type.getInterfaces()));
            for (ITypeBinding superType : supers) {
                ITypeBinding declaration = superType.getTypeDeclaration();
                // seen holds type keys, so a supertype reached along several paths, such as a
                // shared interface, is searched only once.
                if (!seen.add(declaration.getKey())) continue;
                for (IMethodBinding candidate : declaration.getDeclaredMethods())
                    if (!candidate.isConstructor() && method.overrides(candidate))
                        method(candidate, false);
                // Recursion continues from the generic declaration, so supertypes of supertypes
                // are searched as well.
                overriddenBy(method, declaration, seen);
            }
        }

        @Override public void endVisit(SingleVariableDeclaration node) {
            // A declared parameter or variable type is used as a whole.
            Type type = node.getType();
            if (type != null && type.resolveBinding() != null) useType(type.resolveBinding());
        }
    }

    // ----- stub model -------------------------------------------------------------

    enum Kind { CLASS, INTERFACE, ENUM, ANNOTATION, RECORD }

    /**
     * The reachable part of one type, accumulated across every slice: members as
     * ready-to-render declarations, so a later slice can only ADD to what an earlier one
     * reached.
     */
    private static final class StubType {
        /**
         * outer is the qualified name of the declaring type for nested stubs and null for
         * top-level ones; result() groups stubs by it.
         */
        String packageName, name, qualifiedName, outer;
        Kind kind;
        boolean isStatic, isAbstract;
        /**
         * typeParameters is rendered source such as <T extends Foo>, or empty. superclass is null
         * for none or for java.lang.Object.
         */
        String typeParameters = "", superclass;
        final List<String> interfaces = new ArrayList<>();
        final Map<String, String> fields = new LinkedHashMap<>();          // name -> "type name;"-decl
        final Set<String> enumConstants = new LinkedHashSet<>();           // enum constants
        // key -> [renderedSignature; "isStatic"; annotation element line]
        final Map<String, String[]> methods = new LinkedHashMap<>();
        /**
         * Interface method keys that stay abstract; every other reached instance method of an
         * interface stub gets a default body.
         */
        final Set<String> functional = new LinkedHashSet<>();              // keys rendered as bodyless
        /**
         * Constructor keys mapped to full rendered constructors with empty bodies.
         */
        final Map<String, String> constructors = new LinkedHashMap<>();
    }

    /**
     * Reachable types: {@link #method} (and {@link #field}) do all the resolving work,
     * {@link #render} only walks the accumulated strings.
     */
    private static final class StubModel {
        final Map<String, StubType> types = new LinkedHashMap<>();          // qualifiedName -> stub
        /**
         * Maps a sliced type's JDT qualified name to the top-level name its slice declares, e.g.
         * pkg.Outer.Inner to pkg.Inner.
         */
        final Map<String, String> sliceTypes = new HashMap<>();            // qualified -> source name
        /**
         * Replaced for each slice by CodeContext.slice; empty until the first slice.
         */
        Set<String> keptTypes = Set.of();                                   // slice-scope: NOT stubbed
        /**
         * Caches platform-loader lookups by binary name, negative results included.
         */
        private final Map<String, Boolean> jdk = new HashMap<>();

        /** The source name of a sliced type or of a type nested in one, or null. */
        private String sampleName(String qualified) {
            // Example: with pkg.Outer.Inner mapped to pkg.Inner, pkg.Outer.Inner.Deep becomes
            // pkg.Inner.Deep; an unrelated name gives null.
            String sliceName = sliceTypes.get(qualified);
            if (sliceName != null) return sliceName;
            for (Map.Entry<String, String> slice : sliceTypes.entrySet())
                if (qualified.startsWith(slice.getKey() + "."))
                    return slice.getValue() + qualified.substring(slice.getKey().length());
            return null;
        }

        /** Slice-scope type, declared by a kept member in this slice: its own file, not a stub. */
        private boolean kept(String qualified) {
            // Matches the kept type itself and any type nested in it by name prefix.
            for (String kept : keptTypes)
                if (qualified.equals(kept) || qualified.startsWith(kept + "."))
                    return true;
            return false;
        }

        /** Locals and anonymous types have no source name outside their member. */
        private static boolean localOrAnonymous(ITypeBinding type) {
            for (ITypeBinding t = type; t != null; t = t.getDeclaringClass())
                if (t.isLocal() || t.isAnonymous()) return true;
            return false;
        }

        /**
         * The source text naming a type, queueing every type it touches for stubbing.
         * {@code used}, when not null, collects the qualified names of the types the text
         * depends on, declaring types included.
         */
        String typeName(ITypeBinding type, Set<String> used) {
            // Null and the null type render as java.lang.Object.
            if (type == null || type.isNullType()) return "java.lang.Object";
            if (type.isPrimitive()) return type.getName();
            // Example: int[][] renders as int followed by [][] from its two dimensions.
            if (type.isArray())
                return typeName(type.getElementType(), used) + "[]".repeat(type.getDimensions());
            if (type.isTypeVariable()) return type.getName();
            // A capture renders as its wildcard, and a wildcard as ? or as ? extends/super its
            // bound.
            if (type.isCapture())
                return type.getWildcard() == null ? "java.lang.Object" : typeName(type.getWildcard(), used);
            if (type.isWildcardType())
                return type.getBound() == null ? "?"
                        : "? " + (type.isUpperbound() ? "extends " : "super ") + typeName(type.getBound(), used);
            if (type.isIntersectionType()) {
                ITypeBinding[] bounds = type.getTypeBounds();
                // An intersection keeps only its first bound, since it cannot be written as a
                // plain type.
                return bounds.length == 0 ? "java.lang.Object" : typeName(bounds[0], used);
            }
            if (localOrAnonymous(type)) {
                // Anonymous types cannot be named outside their method; widen to the most
                // specific declared supertype.
                if (type.isAnonymous() || type.isLocal()) {
                    // Example: new Runnable() { ... } has java.lang.Object as its superclass, so
                    // its first interface Runnable is used; an anonymous subclass of Foo uses Foo.
                    ITypeBinding object = type.getSuperclass() != null
                            && !"java.lang.Object".equals(type.getSuperclass().getQualifiedName())
                            ? type.getSuperclass() : type.getInterfaces().length > 0
                            ? type.getInterfaces()[0] : type.getSuperclass();
                    // A named local class keeps its simple name, which stays valid inside the kept
                    // member that declares it.
                    return type.isLocal() && !type.isAnonymous() ? type.getName()
                            : object == null ? "java.lang.Object" : typeName(object, used);
                }
                // A member type nested in a local or anonymous type keeps its simple name.
                return type.getName();
            }
            // Recording and stubbing go by the generic declaration; type arguments are rendered
            // separately below.
            ITypeBinding declared = type.getTypeDeclaration();
            String base = record(declared);
            if (used != null) {       // dependency types of a signature must keep their imports
                used.add(declared.getQualifiedName());
                for (ITypeBinding o = declared.getDeclaringClass(); o != null; o = o.getDeclaringClass())
                    used.add(o.getQualifiedName());
            }
            // Example: List<String> renders the base java.util.List plus its arguments, giving
            // java.util.List<java.lang.String>.
            if (type.isParameterizedType()) {
                List<String> arguments = new ArrayList<>();
                for (ITypeBinding argument : type.getTypeArguments()) arguments.add(typeName(argument, used));
                return base + "<" + String.join(", ", arguments) + ">";
            }
            return base;
        }

        /**
         * The name a reference to this type carries in source: the slice's own name when a
         * sliced type declares it, otherwise its qualified name; stubs it when needed.
         */
        String record(ITypeBinding declared) {
            String qualified = declared.getQualifiedName();
            String sampleName = sampleName(qualified);
            if (sampleName != null) {
                // Nested in a sliced type but not kept: stub the members it is used for.
                if (!sliceTypes.containsKey(qualified) && !kept(qualified)) stub(declared);
                return sampleName;
            }
            // Recovered bindings, nameless types and platform types are named by qualified name
            // and never stubbed; an empty name falls back to java.lang.Object.
            if (declared.isRecovered() || qualified.isEmpty() || isJdk(declared)) return qualified.isEmpty() ? "java.lang.Object" : qualified;
            // Every other type gets a stub and is referred to by its qualified name.
            stub(declared);
            return qualified;
        }

        private boolean stubbable(ITypeBinding owner) {
            String qualified = owner.getQualifiedName();
            // Stubs receive members only for types that have a source name, are neither sliced nor
            // kept, and do not load from the platform.
            return !owner.isRecovered() && !qualified.isEmpty()
                    && !localOrAnonymous(owner)
                    && !sliceTypes.containsKey(qualified) && !kept(qualified)
                    && !isJdk(owner);
        }

        /**
         * Whether the type's binary name loads from the platform class loader; such types
         * are not stubbed.
         */
        private boolean isJdk(ITypeBinding declared) {
            String binaryName = declared.getBinaryName();
            if (binaryName == null) return false;
            // Class.forName with initialize set to false only checks loading. The platform loader
            // delegates to the bootstrap loader, so java.lang types are found too. Linkage errors
            // count as not found.
            return jdk.computeIfAbsent(binaryName, name -> {
                try {
                    Class.forName(name, false, ClassLoader.getPlatformClassLoader());
                    return true;
                } catch (ClassNotFoundException | LinkageError unavailable) {
                    return false;
                }
            });
        }

        private StubType stub(ITypeBinding declared) {
            String qualified = declared.getQualifiedName();
            StubType stub = types.get(qualified);
            if (stub != null) return stub;
            stub = new StubType();
            types.put(qualified, stub);          // before members, so recursive types terminate
            stub.qualifiedName = qualified;
            stub.name = declared.getName();
            stub.packageName = declared.getPackage() == null ? "" : declared.getPackage().getName();
            stub.kind = kind(declared);
            // Nested interfaces, enums, records and annotations are implicitly static. render()
            // emits "static" only for nested classes and records, which it writes as classes.
            stub.isStatic = Modifier.isStatic(declared.getModifiers()) || stub.kind != Kind.CLASS;
            // Only classes are marked abstract; interfaces and annotations are abstract
            // implicitly.
            stub.isAbstract = Modifier.isAbstract(declared.getModifiers()) && stub.kind == Kind.CLASS;
            if (declared.getDeclaringClass() != null) {
                ITypeBinding outer = declared.getDeclaringClass().getTypeDeclaration();
                stub.outer = outer.getQualifiedName();
                // A nested stub needs a host, so record creates the outer stub too. When the outer
                // type is sliced, the slice renders this stub inside itself instead.
                if (!sliceTypes.containsKey(stub.outer)) record(outer); // the outer type is needed too
            }
            ITypeBinding[] parameters = declared.getTypeParameters();
            if (parameters.length > 0) {
                List<String> rendered = new ArrayList<>();
                for (ITypeBinding parameter : parameters) {
                    StringBuilder sb = new StringBuilder(parameter.getName());
                    List<String> bounds = new ArrayList<>();
                    for (ITypeBinding bound : parameter.getTypeBounds())
                        if (!"java.lang.Object".equals(bound.getQualifiedName()))
                            bounds.add(typeName(bound, null));
                    // Example: <T extends java.lang.Comparable<T>> keeps its bound, while a plain
                    // <T> has only the implicit Object bound and renders as T.
                    if (!bounds.isEmpty()) sb.append(" extends ").append(String.join(" & ", bounds));
                    rendered.add(sb.toString());
                }
                stub.typeParameters = "<" + String.join(", ", rendered) + ">";
            }
            ITypeBinding superclass = declared.getSuperclass();
            // Only classes take a superclass. Records extend java.lang.Record and enums
            // java.lang.Enum implicitly, so theirs are dropped.
            if (superclass != null && stub.kind == Kind.CLASS
                    && !"java.lang.Object".equals(superclass.getQualifiedName()))
                stub.superclass = typeName(superclass, null);
            for (ITypeBinding iface : declared.getInterfaces())
                if (stub.kind != Kind.ANNOTATION) stub.interfaces.add(typeName(iface, null));
            return stub;
        }

        /** A field the snippet reaches: constants keep their value, other final fields get a default. */
        void field(IVariableBinding variable, Set<String> into) {
            ITypeBinding owner = variable.getDeclaringClass().getTypeDeclaration();
            // Owners that are not stubbable, such as platform types, contribute nothing.
            if (!stubbable(owner)) return;
            StubType stub = stub(owner);
            // Enum constants go to the constant list rather than to the fields.
            if (variable.isEnumConstant()) { stub.enumConstants.add(variable.getName()); return; }
            // A field is rendered once, and the first rendering wins.
            if (stub.fields.containsKey(variable.getName())) return;
            String type = typeName(variable.getType(), into);
            // Interface fields are implicitly public static final, so interface stubs write no
            // modifiers.
            boolean isStatic = Modifier.isStatic(variable.getModifiers()) || stub.kind == Kind.INTERFACE;
            boolean isFinal = Modifier.isFinal(variable.getModifiers()) || stub.kind == Kind.INTERFACE;
            StringBuilder decl = new StringBuilder(stub.kind == Kind.INTERFACE ? "" : "public ");
            if (isStatic && stub.kind != Kind.INTERFACE) decl.append("static ");
            if (isFinal && stub.kind != Kind.INTERFACE) decl.append("final ");
            decl.append(type).append(' ').append(variable.getName());
            Object constant = variable.getConstantValue();
            // A compile-time constant keeps its value, so switch labels and constant expressions
            // that use it still compile. Other finals get a default, since a blank final would not
            // compile. Example: static final int MAX = 5 becomes public static final int MAX = 5;.
            if (constant != null) decl.append(" = ").append(literal(constant, variable.getType()));
            else if (isFinal) decl.append(" = ").append(defaultValue(variable.getType()));
            stub.fields.put(variable.getName(), decl.append(';').toString());
        }

        /**
         * A method the snippet reaches; {@code functionalBody} marks an interface method as the
         * functional one, rendered without a body.
         */
        void method(IMethodBinding method, boolean functionalBody, Set<String> into) {
            ITypeBinding owner = method.getDeclaringClass().getTypeDeclaration();
            // As with fields, methods of owners that are not stubbable are ignored.
            if (!stubbable(owner)) return;
            StubType stub = stub(owner);
            String key = methodKey(method);
            if (method.isConstructor()) {
                // Only classes and records get constructor stubs; enum and interface stubs get
                // none.
                if (stub.kind == Kind.CLASS || stub.kind == Kind.RECORD)
                    stub.constructors.computeIfAbsent(key, k -> renderConstructor(method, stub.name, into));
                return;
            }
            // Enums already get their synthesized values/valueOf from the declaration.
            if (stub.kind == Kind.ENUM && (method.getName().equals("values") && method.getParameterTypes().length == 0
                    || method.getName().equals("valueOf") && method.getParameterTypes().length == 1))
                return;
            // A method is marked even when it is already present, so a later lambda use still
            // makes it bodyless.
            if (functionalBody) stub.functional.add(key);
            // Stored parts: the signature, the static flag as text, and, for annotation types
            // only, the element line such as int value();.
            stub.methods.computeIfAbsent(key, k -> new String[] {renderMethodParts(method, into),
                    Boolean.toString(Modifier.isStatic(method.getModifiers())),
                    stub.kind == Kind.ANNOTATION
                            ? typeName(method.getReturnType(), into) + " " + method.getName() + "();" : null});
        }

        String methodKey(IMethodBinding method) {
            // Example: foo(List<String>, int) gives foo(java.util.List,int,), and a constructor
            // taking a String gives <init>(java.lang.String,). Erasure makes generic
            // instantiations share a key.
            StringBuilder sb = new StringBuilder(method.isConstructor() ? "<init>" : method.getName()).append('(');
            for (ITypeBinding parameter : method.getParameterTypes()) sb.append(parameter.getErasure().getQualifiedName()).append(',');
            return sb.append(')').toString();
        }

        /** The method's name with the simple names of its erased parameter types. */
        String signature(IMethodBinding method) {
            // Example: foo(List<String>, int) gives foo(List, int); a constructor uses its class's
            // simple name.
            List<String> parameters = new ArrayList<>();
            for (ITypeBinding parameter : method.getParameterTypes())
                parameters.add(parameter.getErasure().getName());
            return (method.isConstructor() ? method.getDeclaringClass().getName() : method.getName())
                    + "(" + String.join(", ", parameters) + ")";
        }

        private String renderMethodParts(IMethodBinding method, Set<String> into) {
            StringBuilder sb = new StringBuilder();
            ITypeBinding[] typeParameters = method.getTypeParameters();
            if (typeParameters.length > 0) {
                List<String> rendered = new ArrayList<>();
                for (ITypeBinding parameter : typeParameters) {
                    List<String> bounds = new ArrayList<>();
                    for (ITypeBinding bound : parameter.getTypeBounds())
                        if (!"java.lang.Object".equals(bound.getQualifiedName()))
                            bounds.add(typeName(bound, into));
                    rendered.add(parameter.getName()
                            + (bounds.isEmpty() ? "" : " extends " + String.join(" & ", bounds)));
                }
                // Type parameters come first, giving forms such as <T extends java.lang.Number> T
                // max(java.util.List<T> p0).
                sb.append('<').append(String.join(", ", rendered)).append("> ");
            }
            sb.append(typeName(method.getReturnType(), into)).append(' ').append(method.getName())
                    .append('(').append(parameters(method, into)).append(')');
            appendThrows(sb, method, into);
            return sb.toString();
        }

        private String parameters(IMethodBinding method, Set<String> into) {
            ITypeBinding[] parameters = method.getParameterTypes();
            List<String> rendered = new ArrayList<>();
            for (int i = 0; i < parameters.length; i++) {
                // Parameters are named p0, p1 and so on. A varargs method's last array type is
                // written with ... instead, e.g. java.lang.String[] becomes java.lang.String....
                String type = typeName(parameters[i], into);
                if (method.isVarargs() && i == parameters.length - 1 && type.endsWith("[]"))
                    type = type.substring(0, type.length() - 2) + "...";
                rendered.add(type + " p" + i);
            }
            return String.join(", ", rendered);
        }

        private void appendThrows(StringBuilder sb, IMethodBinding method, Set<String> into) {
            ITypeBinding[] thrown = method.getExceptionTypes();
            if (thrown.length > 0) {
                List<String> names = new ArrayList<>();
                for (ITypeBinding type : thrown) names.add(typeName(type, into));
                sb.append(" throws ").append(String.join(", ", names));
            }
        }

        private String renderConstructor(IMethodBinding constructor, String name, Set<String> into) {
            StringBuilder sb = new StringBuilder("public ").append(name)
                    .append('(').append(parameters(constructor, into)).append(')');
            appendThrows(sb, constructor, into);
            // Constructor stubs have empty bodies, which call the superclass's no-arg constructor
            // implicitly.
            return sb.append(" {\n").append("    ").append("}").toString();
        }

        /**
         * Renders one method of the sliced type: abstract interface and annotation members
         * without a body, everything else with a throwing body; {@code keepVisibility}
         * keeps its access modifier.
         */
        String renderMethod(IMethodBinding method, Kind owner, String indent, boolean keepVisibility) {
            return renderMethod(method, owner, indent, keepVisibility, null);
        }

        String renderMethod(IMethodBinding method, Kind owner, String indent,
                            boolean keepVisibility, Set<String> into) {
            StringBuilder sb = new StringBuilder(indent);
            int flags = method.getModifiers();
            // Package-private methods get no access modifier, as in source.
            if (keepVisibility) sb.append(Modifier.isPublic(flags) ? "public " : Modifier.isProtected(flags) ? "protected "
                    : Modifier.isPrivate(flags) ? "private " : "");
            // Constructors of the sliced type get an empty body under the type's simple name.
            if (method.isConstructor()) {
                sb.append(method.getDeclaringClass().getName()).append('(')
                        .append(parameters(method, into)).append(')');
                appendThrows(sb, method, into);
                return sb.append(" {\n").append(indent).append("}").toString();
            }
            if (Modifier.isStatic(flags)) sb.append("static ");
            // Interface methods that are not static, default or private are abstract and get no
            // body.
            boolean abstractInInterface = owner == Kind.INTERFACE
                    && !Modifier.isStatic(flags) && !Modifier.isDefault(flags) && !Modifier.isPrivate(flags);
            if (owner == Kind.INTERFACE && Modifier.isDefault(flags)) sb.append("default ");
            sb.append(renderMethodParts(method, into));
            // Example: private static int f(String) in a class renders as private static int
            // f(java.lang.String p0) followed by a body that throws UnsupportedOperationException,
            // with its lines placed at the given indent.
            return abstractInInterface || owner == Kind.ANNOTATION
                    ? sb.append(';').toString()
                    : sb.append(STUB_BODY.formatted(indent, indent)).toString();
        }

        static String literal(Object value, ITypeBinding type) {
            // Writes a constant as Java source: strings and chars re-escaped, longs with L, floats
            // with F, doubles with D, and everything else through String.valueOf.
            if (value instanceof String s) return quote(s, '"');
            if (value instanceof Character c) return quote(String.valueOf(c), '\'');
            if (value instanceof Long l) return l + "L";
            // NaN and the infinities have no literal form, so they render as the named constants
            // of Float or Double.
            if (value instanceof Float f)
                return f.isNaN() ? "Float.NaN"
                        : f.isInfinite() ? f > 0 ? "Float.POSITIVE_INFINITY" : "Float.NEGATIVE_INFINITY"
                        : f + "F";
            if (value instanceof Double d)
                return d.isNaN() ? "Double.NaN"
                        : d.isInfinite() ? d > 0 ? "Double.POSITIVE_INFINITY" : "Double.NEGATIVE_INFINITY"
                        : d + "D";
            // Byte and short constants print as plain int literals, so a cast is added, e.g.
            // (byte) 5.
            if ((value instanceof Byte || value instanceof Short) && type != null)
                return "(" + type.getName() + ") " + value;
            return String.valueOf(value);
        }

        /** A literal re-escaped for the quote character it is written in, control characters included. */
        private static String quote(String value, char quote) {
            StringBuilder sb = new StringBuilder().append(quote);
            for (char c : value.toCharArray())
                switch (c) {
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    case '\\' -> sb.append("\\\\");
                    case '"' -> sb.append(quote == '"' ? "\\\"" : "\"");
                    case '\'' -> sb.append(quote == '\'' ? "\\'" : "'");
                    default -> {
                        if (c < 0x20 || c == 0x7F) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                    }
                }
            return sb.append(quote).toString();
        }

        static String defaultValue(ITypeBinding type) {
            // byte, short and int fall to 0, which converts implicitly for byte and short;
            // reference types get null.
            if (type == null || !type.isPrimitive()) return "null";
            return switch (type.getName()) {
                case "boolean" -> "false";
                case "char" -> "'\\0'";
                case "long" -> "0L";
                case "float" -> "0F";
                case "double" -> "0D";
                default -> "0";
            };
        }

        /** A stub type's declaration: its fields, constructors, methods and nested stub types. */
        String render(StubType type, String indent, Map<String, List<StubType>> nestedByOwner) {
            StringBuilder sb = new StringBuilder(indent);
            // Every stub type is public, so it is reachable from any package.
            sb.append("public ");
            // Nested classes, and records written as classes, need an explicit static; other
            // nested kinds are implicitly static.
            if (type.outer != null && type.isStatic && (type.kind == Kind.CLASS || type.kind == Kind.RECORD))
                sb.append("static ");
            if (type.isAbstract) sb.append("abstract ");
            switch (type.kind) {
                case INTERFACE -> sb.append("interface ").append(type.name).append(type.typeParameters)
                        .append(type.interfaces.isEmpty() ? "" : " extends " + String.join(", ", type.interfaces));
                case ENUM -> sb.append("enum ").append(type.name)
                        .append(type.interfaces.isEmpty() ? "" : " implements " + String.join(", ", type.interfaces));
                case ANNOTATION -> sb.append("@interface ").append(type.name);
                // Records are written as final classes with only the reached constructors, so only
                // the shapes the code uses have to exist.
                default -> sb.append(type.kind == Kind.RECORD ? "final class " : "class ").append(type.name)
                        .append(type.typeParameters)
                        .append(type.superclass == null ? "" : " extends " + type.superclass)
                        .append(type.interfaces.isEmpty() ? "" : " implements " + String.join(", ", type.interfaces));
            }
            sb.append(" {\n");
            String in = indent + "    ";
            // An enum stub lists its reached constants; with none it writes a lone ;, which is
            // still valid.
            if (type.kind == Kind.ENUM)
                sb.append(in).append(String.join(", ", type.enumConstants)).append(";\n");
            for (String field : type.fields.values()) sb.append(in).append(field).append('\n');
            if (type.kind == Kind.CLASS || type.kind == Kind.RECORD) {
                // A class with explicit constructors gets no synthesized one; make sure a
                // no-arg constructor still exists.
                if (!type.constructors.containsKey("<init>()"))
                    sb.append(in).append(type.constructors.isEmpty() ? "public " : "protected ")
                            .append(type.name).append("() {\n").append(in).append("}\n");
                // Continuation lines of a rendered constructor are re-indented to the current
                // depth.
                for (String constructor : type.constructors.values())
                    sb.append(in).append(constructor.replace("\n", "\n" + in)).append('\n');
            }
            for (Map.Entry<String, String[]> method : type.methods.entrySet()) {
                String[] parts = method.getValue();                 // [signature, isStatic, annotationText]
                boolean isStatic = Boolean.parseBoolean(parts[1]);
                if (type.kind == Kind.ANNOTATION) {
                    // Annotation stubs write the element line, e.g. int value();, with no body.
                    sb.append(in).append(parts[2]).append('\n');
                } else if (type.kind == Kind.INTERFACE && !isStatic
                        && type.functional.contains(method.getKey())) {
                    // The marked functional method stays abstract, so lambdas that target the stub
                    // compile.
                    sb.append(in).append(parts[0]).append(";\n");
                } else {
                    // Other interface methods get static or default bodies; class methods are
                    // public, optionally static, and all have throwing bodies.
                    sb.append(in)
                            .append(type.kind == Kind.INTERFACE
                                    ? (isStatic ? "static " : "default ")
                                    : "public " + (isStatic ? "static " : ""))
                            .append(parts[0]).append(STUB_BODY.formatted(in, in)).append('\n');
                }
            }
            // Nested stubs render inside their owner, one indent deeper, recursively.
            for (StubType nested : nestedByOwner.getOrDefault(type.qualifiedName, List.of()))
                sb.append(render(nested, in, nestedByOwner)).append('\n');
            return sb.append(indent).append("}").toString();
        }
    }

    /**
     * Both %s take the surrounding indent, so the throw line sits one level deeper than the
     * braces.
     */
    private static final String STUB_BODY =
            " {\n%s    throw new UnsupportedOperationException(\"stub\");\n%s}";

    private static Kind kind(ITypeBinding type) {
        // Annotation types also report isInterface, so they must be checked first.
        if (type.isAnnotation()) return Kind.ANNOTATION;
        if (type.isInterface()) return Kind.INTERFACE;
        if (type.isEnum()) return Kind.ENUM;
        return type.isRecord() ? Kind.RECORD : Kind.CLASS;
    }

    // ----- rendering --------------------------------------------------------------

    private Result result() {
        // Stubs are split into top-level ones, which each get a file, and nested ones grouped
        // under their outer qualified name.
        Map<String, List<StubType>> nestedByOwner = new HashMap<>();
        List<StubType> roots = new ArrayList<>();
        for (StubType type : model.types.values())
            if (type.outer == null) roots.add(type);
            else nestedByOwner.computeIfAbsent(type.outer, k -> new ArrayList<>()).add(type);

        List<IncidentCase.SupportFile> supportFiles = new ArrayList<>();
        List<String> stubbed = new ArrayList<>();
        boolean truncated = false;
        for (StubType type : roots) {
            // Stub entries for sliced types are skipped; their nested stubs appear inside the
            // slice's own rendering instead.
            if (model.sliceTypes.containsKey(type.qualifiedName)) continue;   // its snippets own it
            // At most MAX_STUB_FILES top-level files are written, and nested stubs of a written
            // type do not count toward that limit. truncated marks that some types were left out.
            if (supportFiles.size() >= MAX_STUB_FILES) { truncated = true; break; }
            String dir = type.packageName.isEmpty() ? "" : type.packageName.replace('.', '/') + "/";
            StringBuilder sb = new StringBuilder();
            if (!type.packageName.isEmpty()) sb.append("package ").append(type.packageName).append(";\n\n");
            sb.append("/** Stub generated by LorlaTo Bug2Rule: only the members that the incident's code uses. */\n");
            sb.append(model.render(type, "", nestedByOwner)).append('\n');
            // Example: a.b.Foo is written to src/a/b/Foo.java, with its nested stubs inside it.
            supportFiles.add(new IncidentCase.SupportFile("src/" + dir + type.name + ".java", sb.toString()));
            stubbed.add(type.qualifiedName);
            // stubbedTypes lists each written top-level type followed by its nested stubs, depth
            // first.
            collectNested(type, nestedByOwner, stubbed);
        }

        // Rendered last, because only now is every reachable member known: a slice and the
        // stubs must agree on which members exist.
        List<Slice> slices = new ArrayList<>();
        for (SliceDraft draft : drafts) slices.add(render(draft, nestedByOwner));
        return new Result(slices, supportFiles, stubbed, List.copyOf(unresolved), truncated);
    }

    private static void collectNested(StubType type, Map<String, List<StubType>> nestedByOwner, List<String> out) {
        for (StubType nested : nestedByOwner.getOrDefault(type.qualifiedName, List.of())) {
            out.add(nested.qualifiedName);
            collectNested(nested, nestedByOwner, out);
        }
    }

    private Slice render(SliceDraft draft, Map<String, List<StubType>> nestedByOwner) {
        // A plain draft selects its whole text.
        if (draft.plainText != null)
            return new Slice(draft.id, draft.plainText, 0, draft.plainText.length(),
                    null, List.of(), List.of(), List.of());
        StringBuilder sb = new StringBuilder();
        // Layout order: package, kept imports, header, enum constants, reached fields, own-method
        // stubs, kept members, then nested stubs. The selection offsets depend on everything
        // written before the members.
        if (draft.packageDeclaration != null) sb.append(draft.packageDeclaration).append("\n\n");
        for (String imp : draft.imports) sb.append(imp).append('\n');
        if (!draft.imports.isEmpty()) sb.append('\n');
        sb.append(draft.header).append(" {\n");
        if (draft.enumConstants != null) sb.append("    ").append(draft.enumConstants).append("\n\n");
        for (String field : draft.fieldTexts) sb.append(field).append('\n');
        if (!draft.fieldTexts.isEmpty()) sb.append('\n');
        for (String method : draft.methodStubs) sb.append(method).append("\n\n");
        int selectionStart = -1, selectionEnd = -1;
        for (int i = 0; i < draft.memberTexts.size(); i++) {
            int memberStart = sb.length();
            // Selection offsets are relative to each member's text, so they are shifted by where
            // that member lands in the output.
            if (i == draft.startMember) selectionStart = memberStart + draft.startOffset;
            if (i == draft.endMember) selectionEnd = memberStart + draft.endOffset;
            sb.append(draft.memberTexts.get(i)).append(i + 1 < draft.memberTexts.size() ? "\n\n" : "\n");
        }
        // Nested types of this type that the slice did not keep get a stub body; kept ones
        // are members above and need none.
        for (StubType nested : nestedByOwner.getOrDefault(draft.typeQualifiedName, List.of()))
            if (!draft.keptTypes.contains(nested.qualifiedName))
                sb.append('\n').append(model.render(nested, "    ", nestedByOwner)).append('\n');
        sb.append("}\n");
        // When the selection misses every kept member, e.g. it ends before the first one, both
        // ends collapse to 0.
        if (selectionStart < 0 || selectionEnd < selectionStart) selectionStart = selectionEnd = 0;
        return new Slice(draft.id, sb.toString(), selectionStart, selectionEnd,
                draft.typeName, List.copyOf(draft.members), List.copyOf(draft.fields),
                List.copyOf(draft.stubbedMethods));
    }
}
