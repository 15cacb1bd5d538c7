/*
 * Configures Glide for the app: sizes the memory cache and bitmap pool relative to Glide's own
 * defaults and lets the application add model loaders. Glide calls applyOptions while building its
 * instance and registerComponents while setting up its registry.
 */
package com.qs.baseframe.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.qs.baseframe.BaseApplication;

/**
 * Glide 全局配置：内存缓存与 Bitmap 池放大为默认值的 1.2 倍，
 * 并注册应用提供的各个 ModelLoader。
 **/
@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        // Glide's calculator derives the default sizes in bytes from the device's memory and
        // screen size.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context).build();
        int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
        // The int cast truncates; a default of 20,000,000 bytes becomes 24,000,000.
        builder.setMemoryCache(new LruResourceCache((int) (defaultMemoryCacheSize * 1.2)));
        builder.setBitmapPool(new LruBitmapPool((int) (defaultBitmapPoolSize * 1.2)));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // BaseApplication supplies the loaders; each one adds its own entries to Glide's registry.
        for (BaseModelLoader loader : BaseApplication.instance().glideLoaders()) {
            loader.regist(registry);
        }
    }
}
