/*
 * Glide data fetcher that turns a string model into image bytes. A model starting with http is
 * downloaded and its body taken as the Base64 text; otherwise the model itself is the text. Any
 * header before the first comma is cut off, the rest is decoded and handed to Glide as a
 * ByteBuffer, and any exception goes to onLoadFailed.
 */
package com.qs.baseframe.glide;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.qs.baseframe.utils.HttpRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Base64DataFetcher implements DataFetcher<ByteBuffer>{

    private final String model;

    public Base64DataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super ByteBuffer> callback) {
        try {
            String base64;
            // Any model beginning with http, including https, takes the download path.
            if (model.startsWith("http")) {
                base64 = loadDataOnline(model);
            } else {
                base64 = model;
            }
            byte[] bytes = Base64.decode(getBase64SectionOfModel(base64), Base64.DEFAULT);
            callback.onDataReady(ByteBuffer.wrap(bytes));
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @NonNull
    @Override
    public Class<ByteBuffer> getDataClass() {
        return ByteBuffer.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // Reported as LOCAL even when the text was downloaded.
        return DataSource.LOCAL;
    }
    
    //try load model from online
    private String loadDataOnline(String model)
            throws Exception {
        String base64 = HttpRequest.getRequest(model);
        // A null body becomes an IOException so loadData reports it through onLoadFailed.
        if (base64 == null) {
            throw new IOException("资源下载失败");
        }

        return base64;
    }

    private String getBase64SectionOfModel(String model) throws Exception {
        // Header is like: data:image/jpeg;base64,<base64>
        String section;
        // E.g. data:image/png;base64,<data> yields <data>; text with no comma is decoded whole.
        int index = model.indexOf(',');
        if (index == -1) {
            section = model;
        } else {
            section = model.substring(index + 1);
        }

        return section;
    }
}
