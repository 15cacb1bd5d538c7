/*
 * Base for Glide model loaders that register themselves: regist prepends the subclass's model
 * class, data class and factory, so this loader is tried before Glide's built-in ones.
 */
package com.qs.baseframe.glide;

import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

public abstract class BaseModelLoader<Model, Data> implements ModelLoader<Model, Data> {

    public void regist(Registry registry) {
        registry.prepend(modelClass(), dataClass(), factory());
    }

    public abstract Class<Model> modelClass();
    public abstract Class<Data> dataClass();
    public abstract ModelLoaderFactory<Model, Data> factory();
}
