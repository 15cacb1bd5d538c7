/*
 * Plain holder that Jackson fills from JSON through the public fields; the private no-argument
 * constructor lets Jackson create it, and the accessors simply return the fields.
 */
package com.zalrafen.restfulapi.models;

import java.util.Map;

/**
 * A coded message; also the server's error body {code, message, detail}, where detail maps each
 * invalid field to its messages.
 */
public class ApiResponse<T> {
    public int code;
    public String message;
    public Map<String, Object> detail;

    private ApiResponse() {
    }

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public Map<String, Object> detail() {
        return detail;
    }
}
