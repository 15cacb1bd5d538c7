/*
 * Glide loader for data-URI strings. handles() claims a model that begins with "data:".
 * buildLoadData pairs the whole string, used as the cache key, with a Base64DataFetcher that
 * yields the bytes. factory() hands Glide this same instance.
 */
package com.qs.baseframe.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.nio.ByteBuffer;

/**
 * Loads "data:...;base64,..." strings through Base64DataFetcher.
 */
public class Base64ModelLoader extends BaseModelLoader<String, ByteBuffer> {

    @Override
    public LoadData<ByteBuffer> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        // Keying on the full string makes identical URIs share one cache entry; width, height and
        // options play no part in it.
        return new LoadData<>(new ObjectKey(model), new Base64DataFetcher(model));
    }

    @Override
    public boolean handles(@NonNull String model) {
        // The check is case-sensitive, so a model starting with "DATA:" is not claimed.
        return model.startsWith("data:");
    }

    @Override
    public Class<String> modelClass() {
        return String.class;
    }

    @Override
    public Class<ByteBuffer> dataClass() {
        return ByteBuffer.class;
    }

    @Override
    public ModelLoaderFactory<String, ByteBuffer> factory() {
        return new ModelLoaderFactory<String, ByteBuffer>() {
            @NonNull
            @Override
            public ModelLoader<String, ByteBuffer> build(@NonNull MultiModelLoaderFactory multiFactory) {
                // Every build returns this one instance, so any field added to the loader is
                // shared by all loads.
                return Base64ModelLoader.this;
            }

            @Override
            public void teardown() {
            }
        };
    }
}
