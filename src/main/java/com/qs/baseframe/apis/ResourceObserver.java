/*
 * Lets one observer serve LiveData streams of Resource values by routing each emission onto the
 * ApiObserver callbacks. Each emitted resource first records whether it is local and its request
 * arguments, then its status selects onRequestStart, onSuccess, onFailure or onRequestEnd.
 */
package com.qs.baseframe.apis;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.zalrafen.restfulapi.models.Resource;

public abstract class ResourceObserver<ResponseType> extends ApiObserver<ResponseType> implements Observer<Resource<ResponseType>> {

    /**
     * Overwritten on every onChanged before the callback runs, so subclasses can read them inside
     * onSuccess or onFailure.
     */
    protected boolean isLocal = false;
    protected Object[] requestArgs = null;

    @Override
    public ResourceObserver<ResponseType> progress(Context activity, CharSequence message) {
        super.progress(activity, message);
        return this;
    }

    @Override
    public final void onChanged(@Nullable Resource<ResponseType> resource) {
        this.isLocal = resource.isLocal;
        this.requestArgs = resource.requestArgs;
        switch (resource.status) {
            case LOADING: {
                onRequestStart();
            }
            break;

            case SUCCEED: {
                onSuccess(resource.data);
            }
            break;

            case ERROR: {
                onFailure(resource.exception);
            }
            break;

            case COMPLETE: {
                onRequestEnd();
            }
            break;

            default:
                break;
        }
    }
}
