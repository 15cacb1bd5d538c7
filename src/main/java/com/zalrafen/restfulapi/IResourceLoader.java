/*
 * Declares loading a Response by Type and params, saving it, and deciding on remote fetch.
 */
package com.zalrafen.restfulapi;

import java.lang.reflect.Type;

public interface IResourceLoader<Response> {
    Response load(Type type, Object[] params) throws Exception;

    void save(int code, Response response) throws Exception;

    boolean shouldFetchRemote(Response local);
}
