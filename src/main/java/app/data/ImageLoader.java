/*
 * Loads images from a URL into ImageView instances through three tiers: an LRU memory cache, files
 * on disk indexed in SharedPreferences by URL, and a network download. Request.into checks memory
 * on the calling thread, then queues a DiskLoadTask or NetworkLoadTask on a shared pool; both
 * decode, optionally downscale, cache, and hand the bitmap to showBitmap. The view's tag carries
 * the URL being loaded, which lets tasks drop results for views that have since been rebound.
 * getInstance requires appContext and initialized to be set first. As a lifecycle callback, the
 * loader prunes expired and unindexed disk files when no activity remains started.
 */
package app.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.data.AppData.Fetcher;
import util.LogUtils;

public class ImageLoader implements Application.ActivityLifecycleCallbacks {
    /**
     * Must be set, together with initialized, before the first getInstance call. It is also the
     * context used to pick storage directories in fetchToDisk and in the cleanup thread.
     */
    public static Context appContext = null;
    public static boolean initialized = false;
    /**
     * Created lazily by getInstance; volatile so that background tasks calling getInstance see the
     * reference once it is written.
     */
    public static volatile ImageLoader instance = null;

    // Maximální stáří souboru na disku v milisekundách (5 dní).
    public long maxAgeMillis = 5 * 24 * 60 * 60 * 1000;
    // Příznak, zda je možné expirovat soubory na disku.
    public boolean expireEnabled = true;
    // Příznak podkladového adresáře – false = uložiště aplikace, true = cache.
    public boolean useCacheDir = true;
    // Příznak můžnosti použití i externího uložiště.
    public boolean useExternal = true;
    // Ve výchozím stavu 1 = bez zmenšení.
    public int sampleSize = 1;

    /**
     * Incremented in onActivityCreated and decremented in onActivityDestroyed.
     */
    public int createdCount = 0;
    /**
     * Number of started activities not yet stopped; when onActivityStopped brings it back to zero,
     * disk cleanup starts.
     */
    public int startedCount = 0;

    /**
     * Objekt držící reference na zadané ImageView a případný listener.
     * Tady jde jenom o sadu parametrů pro požadavek na úlohu, samotné
     * načítání spouští jen metoda Request.into(view).
     */
    public static class Request {
        // Adresa obrázku.
        public final String url;
        /**
         * Held weakly so a pending load does not keep a discarded view alive; once the referent is
         * cleared, getView returns null and the tasks give up.
         */
        public WeakReference<ImageView> viewRef;
        /**
         * The listener is also held weakly, so the caller must keep its own strong reference or
         * the callbacks may stop arriving.
         */
        public WeakReference<LoadListener> listenerRef;
        /**
         * Null means the full-size bitmap is cached under the bare URL; otherwise cacheKey(url,
         * size) is the memory key.
         */
        public Rect size = null;

        public Request(String url) {
            this.url = url;
        }

        /**
         * Přibližná velikost načtené bitmapy, větší bitmapy je potřeba
         * zmenšit na tuto velikost.
         */
        public Request resize(int width, int height) {
            // Non-positive sizes are ignored and leave any earlier size in place, so resize(0,
            // 100) on a fresh request keeps it unscaled.
            if(width > 0 && height > 0) {
                size = new Rect(0, 0, width, height);
            }
            return this;
        }

        /**
         * Metoda spouští samotný kód pro načtení.
         * @param view ImageView, kde se má zobrazit výsledek.
         */
        public void into(ImageView view) {
            // Stored first because getView, and through it both tasks, read the view back from
            // this reference.
            viewRef = new WeakReference<>(view);
            ImageLoader data = ImageLoader.getInstance();
            String key = url;
            ImageView view2 = (viewRef == null ? null : viewRef.get());
            // A null or empty URL clears the view and reports failure synchronously, without
            // touching the caches or the executor.
            if (key == null || key.length() == 0) {
                // dočasně možné volání bez url => vyčistit pohled
                if(view2 != null) {
                    view2.setImageBitmap(null);
                    LoadListener listener = getListener(this);
                    view2.setTag(null);
                    if (null != listener) {
                        listener.onLoadFailed(view2);
                    }
                }
            } else {
                if (view2 != null) {
                    Object tag = view2.getTag();
                    // A tag already equal to this URL means a load for it is in flight, so the
                    // repeated request is dropped; any other tag value means the view was rebound
                    // and a new load starts.
                    if (tag == null || !tag.toString().equals(key)) {
                        // The tag is set before any work so that tasks can later confirm through
                        // getView that the view still wants this URL.
                        view2.setTag(key);
                        Bitmap bitmap = data.getFromMemory(key);
                        Rect size2 = size;
                        if (size2 != null) {
                            // A resized entry overrides the full-size one when both exist, e.g.
                            // with size 200x100 the key "K;(200x100)" wins over "K".
                            Bitmap bitmap2 = data.getFromMemory(cacheKey(key, size2));
                            if (bitmap2 != null) {
                                bitmap = bitmap2;
                            }
                        }

                        if (bitmap != null) {
                            data.showBitmap(view2, bitmap, false, Request.getListener(this));
                        } else {
                            // An index entry selects decoding from the existing file; without one,
                            // the network task downloads the file and indexes it.
                            DiskEntry entry = data.getDiskEntry(key);
                            try {
                                if (entry != null) {
                                    DiskLoadTask task = new DiskLoadTask(this, entry);
                                    task.executeOnExecutor(data.executor, new String[0]);
                                } else {
                                    NetworkLoadTask task = new NetworkLoadTask(this);
                                    task.executeOnExecutor(data.executor, new String[0]);
                                }
                            } catch (RejectedExecutionException e) {
                                // Pokus o přidání do fronty neuspěl, nebudeme nic načítat.
                            }
                        }
                    }
                }
            }
        }

        /**
         * Nepovinná metoda pro odchycení vlastních událostí v úspěchu nebo neúspěchu.
         */
        public Request listener(LoadListener listener) {
            // Optional; without it, success and failure only change the view.
            this.listenerRef = new WeakReference<>(listener);
            return this;
        }

        /**
         * Returns the view only while its tag still equals the request's URL. A view rebound to
         * another URL, or one whose tag was cleared, yields null, and the caller then discards its
         * result.
         */
        public static ImageView getView(Request request) {
            ImageView result = (request.viewRef == null ? null : request.viewRef.get());
            if (result != null) {
                Object cached = result.getTag();
                if (cached == null || !cached.toString().equals(request.url)) {
                    result = null;
                }
            }
            return result;
        }

        public static LoadListener getListener(Request request) {
            return (request.listenerRef == null ? null : request.listenerRef.get());
        }
    }

    /**
     * onLoadComplete is called from showBitmap; onLoadFailed is called on task failure and for an
     * empty URL in into.
     */
    public interface LoadListener {

        void onLoadComplete(Bitmap bitmap, ImageView view);

        void onLoadFailed(ImageView view);
    }

    public ImageLoader(Context context) {
        // getMemoryClass is in megabytes, so a class of 256 gives 268,435,456 bytes. An eighth of
        // that, 33,554,432, becomes the LRU budget.
        int maxMemory = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measuring entries by byte count makes the budget above a byte limit rather than
                // a count of bitmaps.
                return value.getByteCount();
            }
        };

        int cores = Runtime.getRuntime().availableProcessors();
        // The pool has a fixed size of twice the core count, e.g. 8 threads on 4 cores. Because
        // the queue is unbounded, loads beyond that wait in the queue rather than being rejected.
        int poolSize = cores * 2;
        executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // The "diskindex" preferences map each URL to "absolutePath timestamp", the format that
        // DiskEntry parses and the cleanup thread scans.
        prefs = context.getSharedPreferences("diskindex", Context.MODE_PRIVATE);
    }

    /**
     * Builds the singleton on first use. It throws NullPointerException if initialized is false or
     * appContext is null, so that setup must precede any Request.into.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            boolean ok;
            synchronized (ImageLoader.class){
                ok = initialized && appContext != null;
            }
            if (!ok) {
                throw new NullPointerException("Image not initialized, make sure to call Image.initApp first!");
            }
            instance = new ImageLoader(ImageLoader.appContext);
        }
        return instance;
    }

    /**
     * Keys are either the bare URL, for full-size bitmaps, or cacheKey(url, size), for scaled
     * ones.
     */
    public final LruCache<String, Bitmap> memoryCache;
    public final ThreadPoolExecutor executor;
    public final SharedPreferences prefs;

    /**
     * Parsed form of one index value. E.g. "/data/cache/diskcache/abc 12345" gives path
     * "/data/cache/diskcache/abc" and lastAccess 12345. A value with no space after position 0
     * leaves path null and lastAccess 0.
     */
    public static class DiskEntry {
        public String path;
        public long lastAccess;
        public final String key;

        public DiskEntry(String key, String value) {
            this.key = key;
            int pos = value.indexOf(" ");
            if (pos > 0) {
                String path = value.substring(0, pos);
                value = value.substring(pos + 1);
                long lastMillis;
                try {
                    lastMillis = Long.parseLong(value);
                } catch (Exception e) {
                    // An unparsable timestamp becomes the current time, so the entry looks freshly
                    // used.
                    lastMillis = System.currentTimeMillis();
                }
                this.path = path;
                this.lastAccess = lastMillis;
            }
        }

        @Override
        public String toString() {
            // Produces the same "path timestamp" layout that the index stores.
            return path + " " + lastAccess;
        }
    }

    /**
     * Inserts only when nothing is cached under the key and returns true in that case. An existing
     * entry is kept and the new bitmap is not stored.
     */
    public boolean putToMemory(String key, Bitmap bitmap) {
        if (memoryCache == null) {
            return false;
        }
        Bitmap b = getFromMemory(key);
        if (b == null) {
            memoryCache.put(key, bitmap);
            return true;
        }
        return false;
    }

    public Bitmap getFromMemory(String key) {
        if (memoryCache != null) {
            return memoryCache.get(key);
        } else {
            return null;
        }
    }

    /**
     * Returns null for a null or empty key, or when the index has no value for it.
     */
    public final DiskEntry getDiskEntry(String key) {
        DiskEntry entry = null;
        if (key != null && key.length() > 0) {
            String input = prefs.getString(key, null);
            if (input != null) {
                entry = new DiskEntry(key, input);
            }
        }
        return entry;
    }

    /**
     * Decodes as RGB_565 (2 bytes per pixel, no alpha) at the loader's sampleSize, then rotates by
     * the EXIF orientation so the image appears upright. A 4000x3000 file with sampleSize 2
     * decodes to 2000x1500. Reading EXIF throws IOException if the file cannot be read.
     */
    public final Bitmap decodeOriented(String path) throws java.io.IOException {
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotate = 0;
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
        factoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        factoryOptions.inSampleSize = sampleSize;
        // Disables density scaling, so pixel dimensions depend only on the file and inSampleSize.
        factoryOptions.inScaled = false;
        Bitmap b = BitmapFactory.decodeFile(path, factoryOptions);
        // hodnoty EXIF orientace: 6 = 90°, 3 = 180°, 8 = 270°
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default: // nic
                break;
        }
        if (rotate != 0) {
            // otočit
            Matrix matrix = new Matrix();
            // A 90 or 270 degree turn swaps the dimensions, so 2000x1500 becomes 1500x2000.
            matrix.postRotate(rotate);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        }
        return b;
    }

    /**
     * Builds the memory key for a scaled bitmap, e.g. key "K" with a 200x100 size gives
     * "K;(200x100)"; a null size returns the key unchanged.
     */
    public static String cacheKey(String key, Rect size) {
        StringBuilder sb = new StringBuilder(key);
        if(size != null) {
            sb.append(";(").append(size.width()).append("x").append(size.height()).append(")");
        }
        return sb.toString();
    }

    /**
     * Returns a factor only when the bitmap exceeds the target in both dimensions, taking the
     * smaller ratio so the result fits inside. E.g. 1000x500 into 200x200 gives min(0.2, 0.4) =
     * 0.2, i.e. 200x100. Every other case returns 0, which scaleBitmap treats as "leave
     * unchanged".
     */
    public static float computeScale(Bitmap bitmap, Rect size) {
        int w = size.width();
        int h = size.height();
        if(w > 0 && h > 0 && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            if(bitmap.getWidth() > w && bitmap.getHeight() > h) {
                float fx = (float)w/bitmap.getWidth();
                float fy = (float)h/bitmap.getHeight();
                return Math.min(fx, fy);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Downloads the URL into diskcache/targetName, decodes it with orientation applied, caches it
     * in memory, and records the file in the index with the current time. It returns the bitmap,
     * or null on any exception or OutOfMemoryError.
     */
    public final Bitmap fetchToDisk(String url, String targetName, Rect size) {
        // dočasně ukládá bitmapu zadanou přes url na disk, podle přednastavení cache nebo úložiště
        if (url == null || url.length() == 0) {
            return null;
        }
        try {
            Context context = ImageLoader.appContext;
            File targetDir = (useCacheDir ? context.getCacheDir() : context.getFilesDir());

            // External storage, when enabled and mounted, takes precedence over internal storage;
            // useCacheDir picks cache versus files on both sides.
            if (useExternal && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File exstore = (useCacheDir ? context.getExternalCacheDir() : context.getExternalFilesDir(null));
                if (exstore != null) {
                    targetDir = exstore;
                }
            }
            // The same diskcache subdirectory name is what the cleanup thread scans on both
            // storages.
            File diskCache = new File(targetDir + File.separator + "diskcache");
            if (!diskCache.exists()) {
                if (!diskCache.mkdirs()) {
                    return null;
                }
            }

            // musí existovat uložiště
            File tempFile = new File(diskCache, targetName);

            // stáhne soubor
            ApiResult result = (new Fetcher(url)).download(tempFile);
            // On a failed download, any partly written file is deleted and null is returned.
            if (result.isSuccess()) {
                Bitmap bitmap = decodeOriented(tempFile.getAbsolutePath());
                if (bitmap != null) {
                    if (size == null) {
                        putToMemory(url, bitmap);
                    } else {
                        Bitmap b = bitmap;
                        Bitmap b2 = scaleBitmap(b, computeScale(b, size));
                        // scaleBitmap returns its input when the scale is 0, so the original is
                        // recycled only when a new scaled copy was made.
                        if (b2 != b) {
                            b.recycle();
                            b = b2;
                        }
                        putToMemory(cacheKey(url, size), b);
                        bitmap = b;
                    }

                    String source = tempFile.getAbsolutePath();
                    long now = System.currentTimeMillis();

                    SharedPreferences.Editor editor = prefs.edit();
                    // The index is keyed by the bare URL even for scaled loads, so any later size
                    // can reuse the same file.
                    editor.putString(url, source + " " + now);
                    editor.apply();
                }
                return bitmap;
            } else {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        } catch (Exception | OutOfMemoryError ex) {
            // nic, skoro void jen se výsledek nemuselo načíst.. ok
        }
        return null;
    }

    /**
     * A non-positive scale returns the same object. Callers compare references to decide whether
     * to recycle the original.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if(scale > 0) {
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return bitmap;
    }

    /**
     * Decodes an indexed file on the pool. If decoding yields nothing, it deletes the file and its
     * index entry and falls back to a fresh download under a new random name. In that case it sets
     * animate so the downloaded result fades in.
     */
    public static class DiskLoadTask extends BackgroundTask {
        public final Request request;
        public final DiskEntry entry;
        public boolean animate = false;

        public DiskLoadTask(Request request, DiskEntry entry) {
            this.request = request;
            this.entry = entry;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            Bitmap result = null;
            // The view is checked before the expensive decode, so rebound or collected views cost
            // no I/O.
            ImageView iOk = Request.getView(request);
            if (iOk != null) {
                ImageLoader loader = ImageLoader.getInstance();
                DiskEntry entry = this.entry;
                Rect size = request.size;
                try {
                    // Načti bitmapu z disku a případně ji vlož do cache.
                    Bitmap b = loader.decodeOriented(entry.path);
                    if (b != null) {
                        // This changes only the in-memory entry; the cleanup thread's expiry reads
                        // the timestamp stored in preferences.
                        entry.lastAccess = System.currentTimeMillis();
                        if (size != null) {
                            Bitmap b2 = scaleBitmap(b, computeScale(b, size));
                            // A scaled copy replaces the original, which is recycled; an unscaled
                            // bitmap is stored as is.
                            if (b != b2) {
                                b.recycle();
                            }
                            loader.putToMemory(cacheKey(entry.key, size), b2);
                            result = b2;
                        } else {
                            loader.putToMemory(entry.key, b);
                            result = b;
                        }
                    }
                } catch (Exception | OutOfMemoryError ex) {
                    // nic, skoro void jen se výsledek nemuselo načíst.. ok
                }
                if (result == null) {
                    // soubor z disku nejde načíst => zahodit záznam a stáhnout znovu
                    ImageLoader data = ImageLoader.getInstance();
                    String key = request.url;
                    DiskEntry old = data.getDiskEntry(key);
                    if (old != null) {
                        File file = new File(old.path);
                        if (file.exists()) {
                            file.delete();
                        }
                        SharedPreferences.Editor editor = data.prefs.edit();
                        editor.remove(key);
                        editor.apply();
                        // Only the bare-URL memory entry is removed here; scaled entries under
                        // cacheKey stay cached.
                        data.memoryCache.remove(key);
                    }
                    // A UUID without dashes gives a 32-character hex file name.
                    result = ImageLoader.getInstance().fetchToDisk(request.url, UUID.randomUUID().toString().replace("-", ""), request.size);
                    this.animate = true;
                }
            }  else {
                // view již ztratil platnost => jdeme na konec
                cancelled.set(true);
                // When the view is gone or now tagged with another URL, the task flags itself
                // cancelled instead of loading.
                future.cancel(true);
            }
            return result;
        }

        @Override
        public void onPostExecute(Object o) {
            Bitmap result = (Bitmap) o;
            if (isCancelled()) {
                // při zrušení bitmapu zahodit, disk může být dál zachován
                result = null;
            }
            // The view is checked again because it may have been rebound while the task ran.
            ImageView iOk = Request.getView(request);
            if (iOk != null) {
                if (result == null) {
                    LoadListener listener = Request.getListener(request);
                    // Clearing the tag on failure lets a later into with the same URL start a new
                    // load instead of being treated as in flight.
                    iOk.setTag(null);
                    if (listener != null) {
                        listener.onLoadFailed(iOk);
                    }
                } else {
                    ImageLoader.getInstance().showBitmap(iOk, result, animate, Request.getListener(request));
                }
            }
        }

        /**
         * Blanks the view before loading so a recycled view does not keep showing its previous
         * image.
         */
        @Override
        public void onPreExecute() {
            ImageView iOk = Request.getView(request);
            if (iOk != null) {
                iOk.setImageBitmap(null);
            }
        }
    }

    /**
     * Always downloads. The random name chosen at construction becomes the cached file's name, and
     * fetchToDisk records it in the index.
     */
    public static class NetworkLoadTask extends BackgroundTask {
        public final Request request;
        public final String tempName;
        /**
         * Downloads always fade in; memory hits shown from into never do.
         */
        public final boolean animate = true;

        public NetworkLoadTask(Request request) {
            this.request = request;
            this.tempName = UUID.randomUUID().toString().replace("-", "");
        }

        @Override
        public Object doInBackground(Object[] objects) {
            Bitmap result = null;
            ImageView iOk = Request.getView(request);
            if (iOk != null) {
                result = ImageLoader.getInstance().fetchToDisk(request.url, tempName, request.size);
            } else {
                // view již ztratil platnost => jdeme na konec
                cancelled.set(true);
                future.cancel(true);
            }
            return result;
        }

        @Override
        public void onPostExecute(Object o) {
            Bitmap result = (Bitmap) o;
            if (isCancelled()) {
                // při zrušení bitmapu zahodit, disk může být dál zachován
                result = null;
            }
            // The view is checked again because it may have been rebound while the download ran.
            ImageView iOk = Request.getView(request);
            if (iOk != null) {
                if (result == null) {
                    LoadListener listener = Request.getListener(request);
                    // Clearing the tag lets the same URL be requested again after a failure.
                    iOk.setTag(null);
                    if (listener != null) {
                        listener.onLoadFailed(iOk);
                    }
                } else {
                    ImageLoader.getInstance().showBitmap(iOk, result, animate, Request.getListener(request));
                }
            }
        }

        /**
         * Blanks the view so the old image is not shown during the download.
         */
        @Override
        public void onPreExecute() {
            ImageView iOk = Request.getView(request);
            if (iOk != null) {
                iOk.setImageBitmap(null);
            }
        }
    }

    /**
     * Must run on the thread that owns the view, as it is called from into and from the tasks'
     * post-execute step.
     */
    public final void showBitmap(ImageView view, Bitmap bitmap, boolean animate, LoadListener listener) {
        // Bitmapu nahraje do zadaného view s možností animace a zároveň spustí
        // předaný listener.
        view.setImageBitmap(bitmap);
        // Clearing the tag after display means the view no longer counts as loading, so a repeated
        // into with the same URL runs again and is served from memory.
        view.setTag(null);
        if(animate) {
            // Fades in from fully transparent to opaque over 500 ms, decelerating.
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(500);
            view.startAnimation(animation);
        }
        if(listener != null) {
            listener.onLoadComplete(bitmap, view);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Sledování životního cyklu aplikace (aktivit).
        createdCount += 1;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Sledování životního cyklu aplikace (aktivit).
        createdCount -= 1;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Sledování životního cyklu aplikace (aktivit).
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Sledování životního cyklu aplikace (aktivit).
        startedCount += 1;
    }

    /**
     * When the last started activity stops, a background thread makes three passes. First it drops
     * index entries whose file is missing or older than maxAgeMillis, deleting the expired files.
     * Then it deletes files in the external and internal diskcache directories that no index value
     * names.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // Sledování životního cyklu aplikace (aktivit).
        startedCount -= 1;
        if(startedCount == 0) {
            // vymazat disk ?
            new Thread() {
                @Override
                public void run() {
                    ImageLoader data = ImageLoader.getInstance();
                    try {
                        Context context = ImageLoader.appContext;
                        long c = System.currentTimeMillis();
                        SharedPreferences.Editor editor = data.prefs.edit();
                        for (Map.Entry<String, ?> setting : data.prefs.getAll().entrySet()) {
                            String key = setting.getKey();
                            // Values are parsed the same way as in DiskEntry: the path comes
                            // before the first space and the timestamp after it.
                            String value = setting.getValue().toString();
                            int pos = value.indexOf(" ");
                            String path = null;
                            long last;
                            if (pos > 0) {
                                path = value.substring(0, pos);
                                value = value.substring(pos + 1);
                                try {
                                    last = Long.parseLong(value);
                                } catch (Exception e) {
                                    last = System.currentTimeMillis();
                                }
                            } else {
                                last = 0;
                            }
                            File image = new File(path);
                            if (!image.exists()) {
                                editor.remove(key);
                            } else {
                                boolean expire = data.expireEnabled;
                                // Timestamps 0 and -1 are exempt from expiry. With the default
                                // limit of 432,000,000 ms, an entry where c - last is 500,000,000
                                // is expired.
                                if (expire && last != -1 && last != 0) {
                                    if (c - last > data.maxAgeMillis) {
                                        // kontrola stáří souborů
                                        if (image.exists()) {
                                            boolean r = image.delete();
                                            if (!r) {
                                                LogUtils.log("nelze smazat obrazek: " + path + " => " + key);
                                            }
                                        }
                                        // The key is removed even when the delete fails; the
                                        // failure is only logged.
                                        editor.remove(key);
                                    }
                                }
                            }
                        }
                        // All removals are applied in one batch after the loop.
                        editor.apply();

                        // kontrola souborů na uložišti
                        if (data.useExternal && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            File exstore = (data.useCacheDir ? context.getExternalCacheDir() : context.getExternalFilesDir(null));
                            if (exstore != null) {
                                File spath = new File(exstore.getAbsolutePath() + File.separator + "diskcache");
                                if (!spath.exists()) {
                                    // Creates only the last directory level; the listing below
                                    // then returns an empty array.
                                    spath.mkdir();
                                }
                                String[] dirs = spath.list();
                                if (dirs != null) {
                                    for (String d : dirs) {
                                        String filepath = spath.getAbsolutePath() + File.separator + d;
                                        File img = new File(filepath);
                                        boolean index = false;
                                        // The whole index is scanned for each file, so the cost
                                        // grows with files times entries.
                                        for (Map.Entry<String, ?> setting : data.prefs.getAll().entrySet()) {
                                            String key = setting.getKey();
                                            String value = setting.getValue().toString();
                                            int pos = value.indexOf(" ");
                                            String path = null;
                                            if (pos > 0) {
                                                path = value.substring(0, pos);
                                                value = value.substring(pos + 1);
                                                long last;
                                                try {
                                                    last = Long.parseLong(value);
                                                } catch (Exception e) {
                                                    last = System.currentTimeMillis();
                                                }
                                            }
                                            // A match requires the exact absolute path stored by
                                            // fetchToDisk.
                                            if (filepath.equals(path)) {
                                                index = true;
                                                break;
                                            }
                                        }

                                        if (!index) {
                                            // A file that no index value names is deleted.
                                            img.delete();
                                        }
                                    }
                                }
                            }
                        }

                        // kontrola souborů dočasných
                        File targetDir = (data.useCacheDir ? context.getCacheDir() : context.getFilesDir());
                        // The internal directory is checked whatever useExternal says, since
                        // fetchToDisk writes there when external storage is unavailable or
                        // disabled.
                        File spath = new File(targetDir.getAbsolutePath() + File.separator + "diskcache");
                        if (!spath.exists()) {
                            spath.mkdir();
                        }
                        String[] dirs = spath.list();
                        if (dirs != null) {
                            for (String d : dirs) {
                                String filepath = spath.getAbsolutePath() + File.separator + d;
                                File img = new File(filepath);
                                boolean index = false;
                                for (Map.Entry<String, ?> setting : data.prefs.getAll().entrySet()) {
                                    String key = setting.getKey();
                                    String value = setting.getValue().toString();
                                    int pos = value.indexOf(" ");
                                    String path = null;
                                    if (pos > 0) {
                                        path = value.substring(0, pos);
                                        value = value.substring(pos + 1);
                                        long last;
                                        try {
                                            last = Long.parseLong(value);
                                        } catch (Exception e) {
                                            last = System.currentTimeMillis();
                                        }
                                    }
                                    // The same exact-path match as in the external pass decides
                                    // whether an internal file is kept.
                                    if (filepath.equals(path)) {
                                        index = true;
                                        break;
                                    }
                                }

                                if (!index) {
                                    img.delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }

    /**
     * Pausing and resuming do not touch the counters; only start/stop and create/destroy do.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        // Sledování životního cyklu aplikace (aktivit).
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Sledování životního cyklu aplikace (aktivit).
    }
}
