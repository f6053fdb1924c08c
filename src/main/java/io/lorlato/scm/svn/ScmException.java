package io.lorlato.scm.svn;

import io.lorlato.api.ErrorCode;

/** A Subversion operation that failed, with the reason as a code. */
public class ScmException extends Exception {

    private final ErrorCode code;

    public ScmException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCode code() {
        return code;
    }
}
