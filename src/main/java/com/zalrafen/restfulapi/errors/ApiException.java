/*
 * Carries one failed call as a checked exception holding a numeric error, the reason (also the
 * message) and, when RestfullApiManager could read it, the parsed error body.
 */
package com.zalrafen.restfulapi.errors;

import com.zalrafen.restfulapi.models.ApiResponse;

/**
 * A failed API call. error is the HTTP status (404 becomes -404) or a negative code of the client:
 * -1 no answer (network), -2 an answer that cannot be deserialized, -426 no account to sign in
 * with. response is the server's error body when it could be read.
 */
public class ApiException extends Exception {
    public final int error;
    public final String reason;
    public ApiResponse<?> response;

    public ApiException(int error, String reason) {
        super(reason);
        this.error = error;
        this.reason = reason;
    }

    /**
     * For example error 422, reason bad and detail {name=[required]} give "422 bad
     * {name=[required]}".
     */
    public String getErrorDetail() {
        return error + " " + reason + (response == null || response.detail() == null ? "" : " " + response.detail());
    }
}
