/*
 * RequestOptions subclass whose apply keeps the GlideOptions type, so chained calls stay typed.
 */
package com.qs.baseframe.glide;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestOptions type of this app's generated Glide API (what the Glide annotation processor
 * makes from MyAppGlideModule), kept to the members GlideRequests uses.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    @Override
    @NonNull
    @CheckResult
    public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        // The cast relies on super.apply handing back an object of this runtime class.
        return (GlideOptions) super.apply(options);
    }
}
