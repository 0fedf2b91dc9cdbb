/*
 * Builds a two-tier string cache: an in-memory LRU of CacheEntry objects in front of an OkHttp
 * DiskLruCache placed in the first suitable storage directory. createFileCache probes the external
 * and internal cache directories into an ordered array of Storage candidates, wraps them in
 * CacheParams and returns a CacheInstance. The disk tier exists only after initDiskCache runs,
 * which happens at construction only when initDiskCacheOnCreate is set. Reads try memory, then
 * disk; writes go to both. All disk work is serialized by one ReentrantLock taken with timeouts,
 * so a busy lock makes an operation give up rather than wait indefinitely.
 */
package com.solvirio.topplaces.Util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.log.SmartLog;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import okhttp3.internal.cache.DiskLruCache;
import okhttp3.internal.io.FileSystem;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

@SuppressLint("ObsoleteSdkInt")
public final class CacheHelper {
    /**
     * One digest shared by all callers, created lazily by hashKeyForDisk; every use is
     * synchronized on the instance because MessageDigest keeps internal state between calls.
     */
    private static MessageDigest messageDigest;

    private CacheHelper() {
    }

    /**
     * Must be called off the main thread (debug assertion). The memory tier is sized to 20% of the
     * maximum heap; for a 256 MiB heap, 0.2f * 268435456 gives 53687092 size units. The disk tier
     * is not opened here, because CacheParams defaults initDiskCacheOnCreate to false.
     */
    public static CacheInstance createFileCache(Context context, String uniqueName) {
        AsyncUtils.debugAssertIsBackgroundThread();
        Storage[] diskCacheVariants = getDiskCacheVariants(context);
        SmartLog.i("CacheHelper", "Initializing cache \"" + uniqueName + "\" ("
                            + (diskCacheVariants.length) + " variants)");
        // The index is used only to number the storages in the log.
        int index = 0;
        for (Storage diskCacheVariant : diskCacheVariants) {
            SmartLog.i("CacheHelper", " => cache storage " + index + ": " + diskCacheVariant);
            index++;
        }
        final CacheParams params = new CacheParams(diskCacheVariants, uniqueName);
        params.setMemCacheSizePercent(0.2f);
        return new CacheInstance(params);
    }

    /**
     * A null context falls back to the Application singleton; otherwise the application context is
     * used. External cache directories come first, with index 0 treated as primary, then the
     * internal cache directory. Entries are deduplicated by canonical path and ordered by
     * Storage.compareTo.
     */
    private static Storage[] getDiskCacheVariants(Context context) {
        AsyncUtils.debugAssertIsBackgroundThread();
        if (context == null)
            context = Application.getInstance();
        else
            context = context.getApplicationContext();

        // ContextCompat may return null slots for volumes that are unavailable;
        // addCacheStorageToMap skips them.
        final File[] dirs = ContextCompat.getExternalCacheDirs(context);

        File cacheDir = context.getCacheDir();
        final Map<String, Storage> unique = new HashMap<>(4);
        if (dirs != null) {
            int i = 0;
            final int len = dirs.length;
            while (i < len) {
                addCacheStorageToMap(unique, dirs[i], i, true);
                i++;
            }
        }

        // The internal directory is added last, so if its canonical path matches an external one,
        // the external entry is kept. The device index is ignored here because external is false.
        addCacheStorageToMap(unique, cacheDir, 0, false);
        // HashMap iteration order is arbitrary, so only the sort gives the array a meaningful
        // order.
        final Storage[] storage = unique.values().toArray(new Storage[0]);
        Arrays.sort(storage);
        Arrays.sort(storage);  // The first pass marks duplicates, the second orders by them.
        return storage;
    }

    /**
     * Canonical paths resolve links, so two routes to one directory collapse into a single entry;
     * if canonicalization fails, the absolute path is used. Internal storage is never probed for
     * removability and keeps the MEDIA_MOUNTED state. Removable storage that is readable but not
     * writable is kept and flagged read-only; storage that is neither is dropped.
     */
    private static void addCacheStorageToMap(Map<String, Storage> map, File dir,
                                             int deviceIndex, boolean external)
    {
        String path;
        if (dir == null)
            return;
        try {
            path = dir.getCanonicalPath();
        } catch (Throwable e) {
            path = dir.getAbsolutePath();
        }

        if (map.containsKey(path))
            return;

        boolean removable = false;
        boolean primary = false;
        String storageState = Environment.MEDIA_MOUNTED;
        // Storage.file uses the canonical path, so equals, hashCode and the path tie-break in
        // compareTo all work on resolved paths.
        dir = new File(path);
        if (external) {
            primary = (deviceIndex == 0);
            removable = FsUtils.isStorageRemovable(dir, primary);
        }

        long usableSpace = FsUtils.getUsableSpace(dir);
        if (removable)
            storageState = FsUtils.getStorageState(dir, primary);
        boolean rwStorage = true;
        // Only removable storage can be marked read-only, because the state of non-removable
        // storage is fixed to MEDIA_MOUNTED above.
        if (removable && !FsUtils.isStorageStateReadWritable(storageState))
            rwStorage = false;
        if ((!rwStorage) && (!FsUtils.isStorageStateReadable(storageState)))
            return;

        final Storage storage = new Storage(dir, primary, removable, usableSpace, rwStorage);
        map.put(path, storage);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private static String hashKeyForDisk(String key) {
        // Maps a caller key to the disk key: the SHA-1 digest of its UTF-8 bytes, hex-encoded. If
        // any step throws, it falls back to the decimal String.hashCode, which can be negative and
        // can collide for different keys.
        String keyHash;
        try {
            MessageDigest digest = messageDigest;
            if (digest == null) {
                try {
                    digest = MessageDigest.getInstance("SHA-1");
                } catch (Throwable e) {
                    SmartLog.e("CacheHelper", e,
                                "hashKeyForDisk (SHA-1): " + e);
                    // Retries with the alternate algorithm name when the first lookup fails; if
                    // this also throws, the outer catch uses the hashCode fallback.
                    digest = MessageDigest.getInstance("SHA1");
                }
                messageDigest = digest;
            }
            final byte[] sBytes = key.getBytes(Charsets.UTF_8);
            byte[] hashBytes;
            // Reset clears any partial state left in the shared digest before the new input is
            // hashed.
            synchronized (digest) {
                digest.reset();
                digest.update(sBytes);
                hashBytes = digest.digest();
            }
            keyHash = Hex.encodeHexString(hashBytes);
            return keyHash;
        } catch (Throwable e) {
            SmartLog.e("CacheHelper", e, "hashKeyForDisk: " + e);
        }

        return String.valueOf(key.hashCode());
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final class CacheInstance {
        private final        CacheParams              mCacheParams;
        /**
         * Volatile because initDiskCache reads it without holding the lock for its quick "already
         * open" check.
         */
        private volatile     DiskLruCache             mDiskLruCache;
        /**
         * One lock per instance covers opening the disk cache, reading, writing and removing
         * entries.
         */
        private final        ReentrantLock            diskCacheLock  = new ReentrantLock();
        /**
         * Stays null when the memory cache is disabled; every reader checks for that.
         */
        private              LruCache<String,CacheEntry> memoryCache;

        CacheInstance(final CacheParams cacheParams) {
            mCacheParams = cacheParams;
            if (mCacheParams.memoryCacheEnabled) {
                SmartLog.d("CacheHelper", "Memory cache created (size = " +
                                        FsUtils.readableFileSize(mCacheParams.memCacheSize) + ")");
                memoryCache = new LruCache<String, CacheEntry>(mCacheParams.memCacheSize) {
                    @Override
                    protected int sizeOf(String key, CacheEntry value) {
                        // Approximates memory footprint as two bytes per UTF-16 char of key and
                        // result plus 152 bytes of overhead. A 10-char key with a 1000-char result
                        // costs 152 + 2020 = 2172 units against memCacheSize.
                        return (int) (152L + (value.getResult().length() + key.length()) * 2L);
                    }
                    // Eviction affects memory only; the disk copy of an evicted entry stays until
                    // it is removed or DiskLruCache drops it.
                    @Override
                    protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue,
                                                CacheEntry newValue) { }
                };
            }
            if (cacheParams.initDiskCacheOnCreate)
                initDiskCache();
        }

        /**
         * Does nothing when the disk tier is disabled or already open. It waits up to 5 seconds
         * for the lock; on timeout or interruption it only logs, so the disk tier stays absent and
         * later disk operations simply skip it.
         */
        public void initDiskCache() {
            AsyncUtils.debugAssertIsBackgroundThread();
            if ((!mCacheParams.diskCacheEnabled) || mDiskLruCache != null)
                return;
            final ReentrantLock lock = diskCacheLock;
            try {
                if (lock.tryLock(5, TimeUnit.SECONDS))
                    initDiskCache0();
                else
                    SmartLog.w("CacheHelper", "Could not acquire diskCacheLock for initDiskCache");
            } catch (InterruptedException e) {
                SmartLog.w("CacheHelper", "initDiskCache diskCacheLock interruption: " + e);
            } finally {
                // The guard is needed because tryLock may have failed, and unlocking a lock the
                // thread does not hold throws IllegalMonitorStateException.
                if (lock.isHeldByCurrentThread())
                    lock.unlock();
            }
        }

        /**
         * Runs under diskCacheLock and rechecks the field, since another thread may have opened
         * the cache while this one waited. It walks the candidates in sorted order and uses the
         * first subdirectory named uniqueDirName that passes checkDirExistsAndWritable and has
         * strictly more usable space than diskCacheSize.
         */
        private void initDiskCache0() {
            final DiskLruCache diskCache = mDiskLruCache;
            if (diskCache == null || diskCache.isClosed()) {
                Storage[] candidates = mCacheParams.diskCacheVariants;
                if (candidates != null)
                    for (Storage cacheStorage : candidates) {
                        final File cacheDir = new File(cacheStorage.file, mCacheParams.uniqueDirName);
                        if (FsUtils.checkDirExistsAndWritable(cacheDir)
                                && FsUtils.getUsableSpace(cacheDir) > mCacheParams.diskCacheSize) {
                            try {
                                // The app version argument is stored in the journal, and
                                // DiskLruCache discards existing contents when it changes. A value
                                // count of 2 gives each entry the two files indexed by ENTRY_META
                                // and ENTRY_BODY.
                                mDiskLruCache = DiskLruCache.create(
                                                        FileSystem.SYSTEM, cacheDir,
                                                                201703283,
                                                                2, mCacheParams.diskCacheSize);

                                SmartLog.d("CacheHelper",
                                            "Disk cache initialized (" +
                                                FsUtils.readableFileSize(mDiskLruCache.size()) +
                                                ", " + FsUtils.readableFileSize(mCacheParams.diskCacheSize) +
                                                " max) at: " + cacheDir);
                                return;
                            } catch (Throwable e) {
                                // Later calls to initDiskCache0 find no candidates and leave the
                                // disk tier unopened. The loop in progress keeps its local array,
                                // so the remaining candidates are still tried.
                                mCacheParams.diskCacheVariants = null;
                                SmartLog.e("CacheHelper", e,
                                            "initDiskCache - " + e);
                            }
                        }
                    }
            }
        }

        /**
         * Wraps the value in a new entry stamped with the current time, which sets its age for
         * get(key, maxAgeInMs).
         */
        public void set(String key, String value, int radius) {
            set(key, new CacheEntry(value, radius));
        }

        /**
         * Null keys or values are ignored. The memory write happens even when the disk write is
         * skipped or fails.
         */
        public void set(String key, CacheEntry value) {
            if (key == null || value == null)
                return;

            SmartLog.v("CacheHelper", "Cache set");

            if (memoryCache != null)
                memoryCache.put(key, value);

            setToDiskCache(key, value);
        }

        private void setToDiskCache(String key, CacheEntry value) {
            final ReentrantLock lock = diskCacheLock;
            try {
                // Waits up to 2 seconds for the lock. The early return below when no disk cache is
                // open still releases the lock in the finally block.
                if (lock.tryLock(2, TimeUnit.SECONDS)) {
                    final DiskLruCache diskCache = mDiskLruCache;
                    if (diskCache == null)
                        return;

                    key = hashKeyForDisk(key);

                    DiskLruCache.Editor editor = null;
                    try {
                        // edit returns null while the same key is already being edited, and the
                        // write is then skipped without logging.
                        editor = diskCache.edit(key);
                        if (editor != null) {
                            value.writeTo(editor);
                            editor.commit();
                            SmartLog.v("CacheHelper", "Disk cache written");
                        }
                    } catch (Throwable e) {
                        // A failed write releases the key, so later writes to it are not dropped.
                        if (editor != null) editor.abortUnlessCommitted();
                        SmartLog.e("CacheHelper", "addToCache - " + e);
                    }
                }
                else
                    SmartLog.w("CacheHelper", "Could not acquire diskCacheLock for setToDiskCache");
            } catch (InterruptedException e) {
                SmartLog.w("CacheHelper", "setToDiskCache diskCacheLock interruption: " + e);
            } finally {
                if (lock.isHeldByCurrentThread())
                    lock.unlock();
            }
        }

        /**
         * Memory is checked first. A disk hit is returned without being copied back into the
         * memory cache. The disk lookup asserts that it runs on a background thread.
         */
        public CacheEntry get(String key) {
            CacheEntry value = getFromMemCache(key);
            if (value == null) {
                value = getFromDiskCache(key);
            }
            if (value == null)
                SmartLog.v("CacheHelper", "Cache miss");
            return value;
        }

        /**
         * @param maxAgeInMs Max. age allowed in ms
         * @return valid CacheEntry or null
         */
        public CacheEntry get(String key, long maxAgeInMs) {
            // An entry is stale when createMillis <= now - maxAgeInMs, which includes the exact
            // boundary. With maxAgeInMs = 60000, an entry created 60000 ms ago is dropped. With
            // maxAgeInMs = 0, every entry not dated in the future is stale. Stale entries are
            // removed from both tiers.
            CacheEntry entry = get(key);
            if (entry != null) {
                final long createMillis = entry.createMillis,
                        now = System.currentTimeMillis();
                if (createMillis <= (now - maxAgeInMs)
                        || createMillis > now) {  // Also handle clock changes
                    SmartLog.v("CacheHelper", "Stale cache, cleanup..");
                    this.remove(key);
                    entry = null;
                }
            }
            return entry;
        }

        public CacheEntry getFromMemCache(String key) {
            final LruCache<String, CacheEntry> cache = memoryCache;
            CacheEntry value = null;
            if (cache != null)
                value = cache.get(key);
            if (value != null)
                SmartLog.v("CacheHelper", "Memory cache hit");
            return value;
        }

        /**
         * The key is hashed before the lock is taken; the wait is limited to 1 second, the
         * shortest of the disk operations.
         */
        public CacheEntry getFromDiskCache(String key) {
            AsyncUtils.debugAssertIsBackgroundThread();
            key = hashKeyForDisk(key);
            final ReentrantLock lock = diskCacheLock;
            try {
                if (lock.tryLock(1, TimeUnit.SECONDS)) {
                    DiskLruCache.Snapshot snapshot = null;
                    final DiskLruCache diskCache = mDiskLruCache;
                    if (diskCache != null) {
                        try {
                            // An IOException while opening the snapshot deletes the entry and
                            // leaves snapshot null, so the lookup is a miss.
                            snapshot = diskCache.get(key);
                        } catch (IOException e) {
                            try {
                                diskCache.remove(key);
                            } catch (IOException ignored) {
                            }
                        }

                        if (snapshot != null) {
                            SmartLog.v("CacheHelper", "Disk cache hit");
                            try {
                                // An entry whose body did not read back is a miss.
                                CacheEntry entry = new CacheEntry(snapshot);
                                if (entry.getResult() != null) return entry;
                            } catch (IOException e) {
                                SmartLog.w("CacheHelper", "getFromDiskCache IOException: " + e);
                            } catch (Throwable e) {
                                SmartLog.e("CacheHelper", e, "getFromDiskCache - " + e);
                                try {
                                    diskCache.remove(key);
                                } catch (IOException ignored) {
                                }
                            } finally {
                                // Runs on every path, including the early return above, so the
                                // snapshot is always closed.
                                Utils.closeLogWarning(snapshot);
                            }
                        }
                    }
                }
                else
                    SmartLog.w("CacheHelper", "Could not acquire diskCacheLock for getFromDiskCache");
            } catch (InterruptedException e) {
                SmartLog.w("CacheHelper", "getFromDiskCache diskCacheLock interruption: " + e);
            } finally {
                if (lock.isHeldByCurrentThread())
                    lock.unlock();
            }

            // Reached on every miss, timeout, interruption or read failure.
            return null;
        }

        /**
         * Memory is cleared before disk, so a disk timeout still leaves the entry absent from
         * memory.
         */
        public void remove(String key) {
            SmartLog.v("CacheHelper", "Cache remove");

            final LruCache<String, CacheEntry> cache = memoryCache;
            if (cache != null)
                cache.remove(key);

            removeFromDiskCache(key);
        }

        public void removeFromDiskCache(String key) {
            final ReentrantLock lock = diskCacheLock;
            try {
                // Hashing happens before the lock is taken. The debug thread assertion below runs
                // only when a disk cache is open.
                key = hashKeyForDisk(key);

                if (lock.tryLock(2, TimeUnit.SECONDS)) {
                    final DiskLruCache diskCache = mDiskLruCache;
                    if (diskCache == null)
                        return;
                    AsyncUtils.debugAssertIsBackgroundThread();

                    try {
                        // An IOException from remove is swallowed, so a failed delete is not
                        // reported.
                        diskCache.remove(key);
                    } catch (IOException e) { }
                }
                else
                    SmartLog.w("CacheHelper", "Could not acquire diskCacheLock for removeFromDiskCache");
            } catch (InterruptedException e) {
                SmartLog.w("CacheHelper", "removeFromDiskCache diskCacheLock interruption: " + e);
            } finally {
                if (lock.isHeldByCurrentThread())
                    lock.unlock();
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final class CacheEntry {
        /**
         * Value indexes inside one DiskLruCache entry; they must stay below the value count of 2
         * passed to DiskLruCache.create.
         */
        private static final int ENTRY_META = 0;
        private static final int ENTRY_BODY = 1;

        private String result = null;
        /**
         * Filled only when an entry is read back from disk. Entries built from a string leave it
         * null, and writeTo then records a count of 0.
         */
        private Map<String, String> params = null;
        /**
         * Wall-clock creation time. It is persisted, so an entry's age survives process restarts.
         */
        public final  long createMillis;
        /**
         * Stored and restored alongside the result but not interpreted by the cache.
         */
        public final  int  radius;

        public CacheEntry(String result, int radius) {
            createMillis = System.currentTimeMillis();
            this.radius = radius;
            this.result = result;
        }

        /**
         * The metadata file holds a long createMillis, an int radius and an int count, followed by
         * count pairs; each pair member is an int length and then that many bytes read as UTF-8.
         * The body file holds the uncompressed byte count, the compressed byte count, then the
         * raw-deflate data.
         */
        private CacheEntry(DiskLruCache.Snapshot snapshot) throws IOException, DataFormatException {
            BufferedSource metaSource = null,
                           dataSource = null;
            try {
                metaSource = Okio.buffer(snapshot.getSource(ENTRY_META));
                createMillis = metaSource.readLong();
                radius       = metaSource.readInt();
                int count    = metaSource.readInt();
                if (count > 0) {
                    Map<String, String> params = new HashMap<>(count);
                    do {
                        String k = metaSource.readUtf8(metaSource.readInt()),
                               v = metaSource.readUtf8(metaSource.readInt());
                        params.put(k, v);
                    } while (--count > 0);
                    this.params = params;
                }

                dataSource = Okio.buffer(snapshot.getSource(ENTRY_BODY));
                int rawLength = dataSource.readInt();
                int length    = dataSource.readInt();
                // If either count is zero or negative, result stays null, and getFromDiskCache
                // treats the entry as a miss.
                if (length > 0 && rawLength > 0) {
                    byte[] body = new byte[length];
                    dataSource.readFully(body);

                    // rawLength sizes the output buffer. Decompression can stop early after
                    // repeated calls that produce no output, which shows up as the length mismatch
                    // below.
                    body = CompressHelper.decompress(body, rawLength);
                    count = body.length;
                    // On a mismatch, result stays null and the entry reads back as a miss; it is
                    // not deleted.
                    if (count != rawLength)
                        SmartLog.e("CacheHelper", "Invalid ENTRY_BODY decompression // " +
                                        "expected=" + rawLength + ", result=" + count);
                    else
                        this.result = new String(body, Charsets.UTF_8);
                }
                else
                    SmartLog.e("CacheHelper", "Empty cache ENTRY_BODY // rawLength=" + rawLength +
                                                    ", length=" + length);
            } finally {
                // Both sources are closed even when a read throws. The snapshot itself is closed
                // by the caller.
                Utils.closeLogWarning(metaSource);
                Utils.closeLogWarning(dataSource);
            }
        }

        /**
         * Writes the layout that the snapshot constructor reads. The metadata sink is flushed and
         * closed before the body sink is opened. The result is compressed at best compression with
         * a raw-deflate stream.
         */
        void writeTo(DiskLruCache.Editor editor) throws IOException {
            // Metadata
            BufferedSink sink = Okio.buffer(editor.newSink(ENTRY_META));
            sink.writeLong(createMillis);
            sink.writeInt(radius);
            Map<String, String> params = this.params;
            if (params != null && !params.isEmpty()) {
                sink.writeInt(params.size());
                final Set<Map.Entry<String, String>> entries = params.entrySet();
                for (Map.Entry<String, String> entry: entries) {
                    String k = entry.getKey(),
                           v = entry.getValue();
                    sink.writeInt(k.length());
                    sink.writeUtf8(k);
                    sink.writeInt(v.length());
                    sink.writeUtf8(v);
                }
            }
            else
                sink.writeInt(0);
            sink.flush();
            sink.close();

            // Result
            byte[] content = result.getBytes(Charsets.UTF_8),
                   toWrite = CompressHelper.compress(content,
                            Deflater.BEST_COMPRESSION);
            sink = Okio.buffer(editor.newSink(ENTRY_BODY));
            // The first count is in UTF-8 bytes, not chars, because decompress checks the byte
            // count. For example, "héllo" has 5 chars but is written as 6 bytes.
            sink.writeInt(content.length);
            sink.writeInt(toWrite.length);
            sink.write(toWrite);
            sink.flush();
            sink.close();
        }

        public String getResult() { return result; }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final class Storage implements Comparable<Storage> {
        public final  File    file;
        public final  boolean isPrimary;
        public final  boolean isRemovable;
        public final  boolean isMountedWritable;
        public final  long    usableSpace;
        /**
         * Mutable and set as a side effect of compareTo during sorting; the second sort in
         * getDiskCacheVariants relies on it.
         */
        public        boolean isDuplicate = false;

        public Storage(File file, boolean isPrimary, boolean isRemovable, long usableSpace,
                        boolean isMountedWritable) {
            this.file = file;
            this.isPrimary = isPrimary;
            this.isRemovable = isRemovable;
            this.usableSpace = usableSpace;
            this.isMountedWritable = isMountedWritable;
        }

        /**
         * Orders storages as follows: writable before read-only, then non-duplicates first, then
         * more usable space in 10 MiB units, then primary, then removable before internal, then by
         * path. Only exactly equal byte counts mark a duplicate.
         */
        @Override
        public int compareTo(Storage o) {
            // Order: preferred-storage > secondary-storage > readonly-storage

            if (isMountedWritable != o.isMountedWritable) {
                return isMountedWritable ? -1 : 1;

            } else {
            if (isDuplicate != o.isDuplicate) {
                return isDuplicate ? 1 : -1;
            } else {
            int comp;
            long thisSpace = usableSpace,
                 oSpace     = o.usableSpace;
            boolean equivalentSpaces = false;

            if (thisSpace != oSpace) {  // These checks reduce dupes
                // Rounding to 10 MiB units keeps small fluctuations from deciding the order. For
                // example, 25 MiB becomes 3 units and 14 MiB becomes 1, so the 25 MiB storage
                // sorts first; storages of 24 and 26 MiB both become 2 and fall through to the
                // primary check.
                thisSpace = Math.round(thisSpace / 1.048576e7);  // units of 10 MiB
                oSpace    = Math.round(oSpace / 1.048576e7);
                if (thisSpace != oSpace) {
                    // Larger space sorts first. When the rounded sizes are equal, the comparison
                    // continues, but neither storage is flagged.
                    return thisSpace <= oSpace ? 1 : -1;
                }
            }
            else
                equivalentSpaces = true;

            if (isPrimary != o.isPrimary) {
                comp = isPrimary ? -1 : 1;
            } else if (isRemovable != o.isRemovable) {
                // Removable storage is preferred over internal storage when both are equally
                // primary.
                comp = isRemovable ? -1 : 1;
            } else {
                comp  = file.compareTo(o.file);
            }

            if (equivalentSpaces) {
                // The storage that sorts later is flagged, so the preferred copy of what looks
                // like the same volume keeps its position on the second sort.
                final Storage filtered = comp >= 0 ? this : o;
                filtered.isDuplicate = true;
            }

            return comp;
        }}}

        @Override
        public boolean equals(Object obj) {
            // Equality uses only the file, consistent with hashCode; the flags and space are not
            // compared.
            return this == obj || (obj instanceof Storage && file.equals(((Storage) obj).file));
        }

        @Override
        public int hashCode() { return file.hashCode(); }

        @Override
        public String toString() {
            // Produces log lines such as "Storage[primary,removable,<size>: <path>]", with the
            // read-only and duplicate flags added when set.
            StringBuilder sb = new StringBuilder(128);
            sb.append("Storage[");
            if (isPrimary)
                sb.append("primary,");
            sb.append(isRemovable ? "removable," : "internal,");
            if (!isMountedWritable)
                sb.append("readonly,");
            if (isDuplicate)
                sb.append("duplicate,");
            sb.append(FsUtils.readableFileSize(usableSpace)).append(": ").append(file.getPath()).append(']');
            return sb.toString();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final class CacheParams {
        /**
         * Default of 5 MiB; createFileCache replaces it through setMemCacheSizePercent.
         */
        public int memCacheSize = 5242880;
        /**
         * Default of 10 MiB. It is both the disk cache limit and the free space a candidate must
         * exceed to be chosen.
         */
        public int diskCacheSize = 10485760;
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled   = true;
        /**
         * With the default false, the disk tier stays closed until initDiskCache is called.
         */
        public boolean initDiskCacheOnCreate = false;
        /**
         * Kept in the order produced by getDiskCacheVariants; set to null when creating the disk
         * cache throws.
         */
        public Storage[] diskCacheVariants;
        public String uniqueDirName;

        public CacheParams(Storage[] diskCacheVariants, String uniqueName) {
            this.diskCacheVariants = diskCacheVariants;
            this.uniqueDirName     = uniqueName;
        }

        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f)
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                                                   + "between 0.01 and 0.8 (inclusive)");
            // The float product is rounded to an int. For example, 0.2f with a 268435456-byte heap
            // gives 53687092, slightly above 20% because of float precision.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

}
