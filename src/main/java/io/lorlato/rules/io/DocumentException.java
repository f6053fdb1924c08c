package io.lorlato.rules.io;

/** A document that cannot be read or is not acceptable JSON. */
public class DocumentException extends Exception {

    public DocumentException(String message) {
        super(message);
    }
}
