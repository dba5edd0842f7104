package com.welleto.market.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.welleto.market.MarketApplication;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

/**
 * Holds two process-wide image loaders, one from Volley and one from Universal Image Loader. Each
 * is built on first use from the application context.
 */
public final class ImageLoaderCreateor {
    private static ImageLoader S_IMAGELOADER = null;
    private static com.nostra13.universalimageloader.core.ImageLoader S_UUNIVERSAL_IIMAGE_LOADER = null;
    
    public static final int UNIVERSAL_CORNERRADIUSPIXELS = 8;
    
    private ImageLoaderCreateor(){
        
    }
    
    /**
     * The Volley loader pairs a new request queue with MemoryCache. It is built once, under the
     * class lock.
     */
    public static ImageLoader getVolleyImageLoader(){
        if(S_IMAGELOADER == null){
            synchronized (ImageLoaderCreateor.class) {
                if(S_IMAGELOADER == null){
                    S_IMAGELOADER = new ImageLoader(Volley.newRequestQueue(MarketApplication.S_CONTEXT), new MemoryCache());
                }
            }
        }
        
        return S_IMAGELOADER;
    }
    
    public static com.nostra13.universalimageloader.core.ImageLoader getUniversalIimageLoader(){
        if(S_UUNIVERSAL_IIMAGE_LOADER == null){
            synchronized (ImageLoaderCreateor.class) {
                if(S_UUNIVERSAL_IIMAGE_LOADER == null){
                    S_UUNIVERSAL_IIMAGE_LOADER = buildUniversalIimageLoader();
                }
            }
        }
        return S_UUNIVERSAL_IIMAGE_LOADER;
    }
    
    private static com.nostra13.universalimageloader.core.ImageLoader buildUniversalIimageLoader(){
       
        // getInstance() returns the library's own singleton. The config below only takes effect
        // through init().
        com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        // Thread priority is NORM_PRIORITY - 2 = 3. LIFO order loads the most recently requested
        // images first. The memory cache uses 25% of the memory class. The disk cache is limited
        // to 100 * 1024 * 1024 = 104857600 bytes and 200 files. The builder ignores diskCacheSize and
        // diskCacheFileCount once a cache is given, so the cache holds the limits itself. If it can't
        // be opened, an unlimited cache in the same folder is used, as the library itself does.
        File cacheDir = getCacheDir(MarketApplication.S_CONTEXT);
        DiskCache diskCache;
        try {
            diskCache = new LruDiscCache(cacheDir, null, new HashCodeFileNameGenerator(), 100 * 1024 * 1024, 200);
        } catch (IOException e) {
            diskCache = new UnlimitedDiscCache(cacheDir);
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MarketApplication.S_CONTEXT)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .memoryCache(new LRULimitedMemoryCache(getMemCacheSizePercent(MarketApplication.S_CONTEXT, 0.25f)))
        .diskCache(diskCache)
        .defaultDisplayImageOptions(getDefaultDisplayImageOptions())//默认的DisplayOption
        .build();

        imageLoader.init(config);
        return imageLoader;
    }
    private static DisplayImageOptions getDefaultDisplayImageOptions(){
        // These options are the defaults for display calls that pass no options: cache in memory
        // and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build()
        ;
        return options;
    }
    
    public static class SimpleImageLoadingListener implements ImageLoadingListener{

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(ImageUtil.getRoundedCornerBitmap(loadedImage, 4));
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                FailReason failReason) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
        
    }
    /**
     * Returns the given percent of the max memory (per app) to use for a memory cache. This percent must
     * be between 0.05 and 0.8 (inclusive).
     *
     * @param context     context
     * @param percent     percent of memory class to use for memory cache
     * @return            cache size in bytes
     */
    private static int getMemCacheSizePercent(Context context, float percent) {
        // The allowed range is 0.05 to 0.8 inclusive. Any other value throws.
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        // The memory class is in megabytes. For example, 0.25 of a 64 MB class gives round(0.25 *
        // 64 * 1048576) = 16777216 bytes.
        return Math.round(percent * getMemoryClass(context) * 1024 * 1024);
    }
    
    /**
     * Get the memory class of this device (approx. per-app memory limit)
     *
     * @param context context
     * @return the memory class of this device
     */
    private static int getMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
    
    private static File getCacheDir(Context ctx) {
        String dir = getExternalCacheDir(ctx).getPath();
        return new File(dir + File.separator);
    }
    @TargetApi(8)
    private static File getExternalCacheDir(Context context) {
        // On API 8 and above, prefer the context's external cache directory. It can be null, for
        // example when external storage is not mounted, and then the path is built by hand below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            File dir = context.getExternalCacheDir();
            if(dir!=null){
                return context.getExternalCacheDir();
            }
        }
        // The fallback is <external root>/Android/data/<package>/cache/, created if it is missing.
        String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        String root = Environment.getExternalStorageDirectory().getPath();
        if(TextUtils.isEmpty(root)){
            root = "mnt/sdcard/";
        }
        File dir = new File(root+cacheDir);
        if(!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }
    /**
     * @param cornerRadiusPixels 圆角半径
     * @see #getRoundImageOptions(int, int)
     */
    public static DisplayImageOptions getRoundImageOptions(int cornerRadiusPixels){
        // This sets only the corner radius. Unlike the two-argument version, it has no placeholder
        // image and no caching flags.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .displayer(new RoundedBitmapDisplayer(cornerRadiusPixels))//设置圆角半径
        .build()
        ;
        return options;
    }
    /**
     * @param cornerRadiusPixels 圆角半径
     * @param defaultImage  地址为空或加载失败时显示的图片
     * @see RoundedBitmapDisplayer
     */
    public static DisplayImageOptions getRoundImageOptions(int cornerRadiusPixels,int defaultImage){
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .displayer(new RoundedBitmapDisplayer(cornerRadiusPixels))//设置圆角半径
        .showImageForEmptyUri(defaultImage)
        .showImageOnFail(defaultImage)
        .cacheOnDisk(true)
        .cacheInMemory(true)
        .build()
        ;
        return options;
    }
    
}
