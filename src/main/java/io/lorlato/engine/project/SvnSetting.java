package io.lorlato.engine.project;

/** Which Subversion client to run; {@code svn} on the PATH unless another is named. */
public record SvnSetting(String executable) {

    public static SvnSetting of(String executable) {
        return new SvnSetting(executable == null || executable.isBlank() ? "svn" : executable);
    }

    /** The message when the client cannot be run. */
    public String notFound() {
        return "no Subversion client found at '" + executable
                + "'; install Subversion (Debian package subversion) or name the client with --svn";
    }
}
