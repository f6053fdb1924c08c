package io.lorlato.ai;

import io.lorlato.api.CancelToken;

/** A language model that answers one request. */
public interface AiProvider {

    AiResponse complete(AiRequest request, CancelToken cancel) throws AiException;
}
