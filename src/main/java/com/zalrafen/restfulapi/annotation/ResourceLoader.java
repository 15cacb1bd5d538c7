/*
 * Declares a method annotation kept at runtime so RestfullApiManager can read it through the
 * request's Invocation tag and set caching per service method.
 */
package com.zalrafen.restfulapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where an API method's answer may come from, as bits in the manner of IResourceLoader:
 * 1 loads: a local copy that is still fresh answers without asking the server (shouldFetchRemote
 * is true once its Cache-Control max-age is over); 2 saves: the server's answer is kept locally
 * for the max-age of the request's Cache-Control header. 0 always asks the server and keeps
 * nothing; 3 does both.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResourceLoader {
    /**
     * A method without the annotation counts as policy 0.
     */
    int policy();
}
