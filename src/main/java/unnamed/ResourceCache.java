/*
 * Finds resource models by name through a layered lookup: two in-memory tables keyed by bare file
 * name, then files saved in the record store under /resor/, then classpath resources, and finally
 * a server request that fills a placeholder model. readModel picks the model type from an int
 * header, and cacheResource files each result, unpacking packages, into the table its encodingMode
 * selects. Named groups hold models per category up to a set size, and cleanupExpired evicts
 * timed-out or disposable entries from the second table only when free memory is low. Record-store
 * access goes through one lazily opened store shared by all the static helpers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache {

    /**
     * Shared instance; the static stream helpers also use its class to resolve classpath
     * resources.
     */
    public static final ResourceCache INSTANCE = new ResourceCache();

    /**
     * When true, cacheModel skips the low-memory cleanup it otherwise runs before each insert.
     */
    public static boolean debugEnabled = false;

    /**
     * Set by loadNewModel when it starts the first background loader; while non-null, later calls
     * start no other thread.
     */
    public Thread cleanupThread;

    /**
     * Folder tried by openJarStream, as "/" + resourceDir + "/" + path, when the path is not found
     * at the classpath root.
     */
    public static String resourceDir = "";

    /**
     * Models created by loadNewModel, reached by the BackgroundLoader through getLoadedModels.
     */
    private Vector loadedModels = new Vector();
    /**
     * Template packet; loadFromServer copies it through its channel for each request, so it must
     * be set before any server load.
     */
    public Packet serverClient;

    /**
     * Both tables are keyed by bare file name. Models with encodingMode 1 go to memoryCache, which
     * cleanupExpired and removeCached never touch; all others go to rmsCache and may be evicted.
     */
    private Hashtable memoryCache = new Hashtable();
    private Hashtable rmsCache = new Hashtable();

    /**
     * Age in milliseconds (ten minutes) after which cleanupExpired drops an rmsCache entry,
     * measured from its loadTime.
     */
    private int cacheTimeout = 10 * 60 * 1000;

    /**
     * Per-category tables for getGroupModel; groupSizer holds each category's capacity as set by
     * setGroupSize.
     */
    private Hashtable groupCaches = new Hashtable();
    private SlotTable groupSizer = new SlotTable();

    /**
     * Gives other classes in the package the list that loadNewModel fills.
     */
    static Vector getLoadedModels(ResourceCache cache) {
        return cache.loadedModels;
    }

    /**
     * Builds one model from a stream. A magic of -1 means the int header is read from the stream
     * first, and in every case but the first the constructor's flag is then false; any other value
     * is taken as the header already known, as callers do for .png names. An unrecognised header
     * yields null.
     */
    private static ResourceModel readModel(InputStream stream, int magic) throws IOException {
        DataInputStream dis;
        if (stream instanceof DataInputStream) {
            dis = (DataInputStream) stream;
        } else {
            dis = new DataInputStream(stream);
        }

        boolean readMagic = magic == -1;
        ResourceModel result = null;
        try {
            if (readMagic) {
                magic = dis.readInt();
            }

            switch (magic) {
                case -1991225785:
                    result = new ModelResource(dis, (byte) 0);
                    break;
                case 1112757325:
                case 1113083212:
                case 1195594579:
                    result = new ByteModel(dis, !readMagic);
                    break;
                case 1397772880:
                    result = new PropertyBundle(dis, !readMagic);
                    break;
                case 1396919877:
                    result = new MapScreen(dis, !readMagic);
                    break;
                case 1095650644:
                    result = new AnimatedSprite(dis, !readMagic);
                    break;
                case 1346454347:
                    result = new PackageModel(dis, !readMagic);
                    break;
                case 1129336391:
                    result = new PngModel(dis, !readMagic);
                    break;
                case 1129860428:
                    result = new KeyedValueTable(dis, !readMagic);
                    break;
                // Unknown headers fall through and return null; the trailing int is still consumed
                // in the finally block.
                default:
            }

            return result;
        } finally {
            // A record whose header was read from the stream is followed by a trailing int
            if (readMagic) {
                // A missing trailing int is logged rather than thrown, so the model already built
                // is still returned.
                try {
                    dis.readInt();
                } catch (Exception e) {
                    Console.logError("EOF with header " + magic, e);
                }
            }
        }
    }

    /**
     * Reads a model saved in the record store. Returns null when no file exists and also when
     * parsing fails, since the exception is logged and swallowed; the stream is closed in every
     * case.
     */
    private ResourceModel loadFromRms(String name, boolean saveCache) {
        InputStream stream = openRmsStream(name);
        if (stream == null) {
            return null;
        }

        ResourceModel result = null;
        try {
            try {
                // For .png names the header value is supplied instead of being read from the
                // stream; every other name has its header read first.
                result = readModel(stream, name.endsWith(".png") ? -1991225785 : -1);
                if (name.endsWith(".png")) {
                    // The part after the last '/', as in createModel and getCached.
                    String nameOnly = name.substring(name.lastIndexOf(47) + 1);
                    result.modelName = nameOnly;
                }
                if (saveCache) {
                    cacheResource(name, result);
                }
            } catch (Exception e) {
                Console.logError("getResourceFromRms异常" + name, e);
            }
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    /**
     * Lookup order is caches, record store, classpath, then a server request if tryServer is set.
     * The first non-null result wins, and each loader caches what it reads only when saveCache is
     * true.
     */
    private ResourceModel loadResource(String name, boolean tryServer, boolean saveCache) {
        ResourceModel result = getCached(name);
        if (result == null) {
            result = loadFromRms(name, saveCache);
            if (result == null) {
                result = loadFromJar(name, saveCache);
                if (result == null && tryServer) {
                    result = loadFromServer(name, saveCache);
                }
            }
        }

        return result;
    }

    /**
     * Same steps as loadFromRms, but for classpath resources found by openJarStream, including its
     * folder and hex-name fallbacks.
     */
    private ResourceModel loadFromJar(String name, boolean saveCache) {
        InputStream stream = openJarStream(name);
        if (stream == null) {
            return null;
        }

        ResourceModel result = null;
        try {
            try {
                result = readModel(stream, name.endsWith(".png") ? -1991225785 : -1);
                if (name.endsWith(".png")) {
                    String nameOnly = name.substring(name.lastIndexOf(47) + 1);
                    result.modelName = nameOnly;
                }
                if (saveCache) {
                    cacheResource(name, result);
                }
            } catch (Exception e) {
                Console.logError("getResourceFromJar异常 " + name, e);
            }
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    /**
     * A package is not cached itself: each contained model is cached recursively under its own
     * key. A plain model is cached only when its encodingMode is non-zero, so mode-0 models reach
     * the caller but are never stored. A null name or model is ignored.
     */
    private void cacheResource(String name, ResourceModel resource) {
        if (name == null || resource == null) {
            return;
        }

        try {
            if (resource instanceof PackageModel) {
                PackageModel pack = (PackageModel) resource;
                Enumeration keys = pack.getModels().keys();
                Enumeration values = pack.getModels().elements();
                while (keys.hasMoreElements()) {
                    String innerName = (String) keys.nextElement();
                    ResourceModel innerResource = (ResourceModel) values.nextElement();
                    cacheResource(innerName, innerResource);
                }
            } else if (resource.encodingMode != 0) {
                cacheModel(name, resource);
            }
        } catch (Exception e) {
            Console.logError("tryCacheResource " + name + " " + resource.modelName, e);
        }
    }

    /**
     * Stores data under "resor/" + name in the shared store and returns false, after logging, if
     * opening or writing fails. Being static synchronized, it is serialised with saveToRmsByKey
     * and getStore on the class lock.
     */
    public static synchronized boolean saveToRms(String name, byte[] data) {
        boolean success;
        try {
            RecordFileSystem store = getStore();
            store.createFile("resor/" + name).write(data);
            success = true;
        } catch (Exception e) {
            Console.logError("保存" + name + "到rms异常", e);
            success = false;
        }

        return success;
    }

    /**
     * Returns at once with an empty model from createModel and asks the server for its data: a
     * copy of serverClient carrying the bare name is sent with the model as its handler, so the
     * reply fills this same instance. The placeholder is cached before the request, so later
     * lookups get the same object.
     */
    private ResourceModel loadFromServer(String name, boolean saveCache) {
        ResourceModel result = createModel(name);

        if (saveCache) {
            cacheResource(name, result);
        }

        try {
            String modelName = name.substring(name.lastIndexOf(47) + 1);
            result.modelName = modelName;

            Packet client = serverClient.channel.copyPacket(serverClient).writeString(result.modelName);
            client.handler = result;
            client.send();
        } catch (Exception e) {
            Console.logError("从服务器获取" + name + "异常", e);
        }

        return result;
    }

    /**
     * Like saveToRms, but the key is used as the file path without the resor/ prefix.
     */
    public static synchronized boolean saveToRmsByKey(String key, byte[] data) {
        boolean success;
        try {
            RecordFileSystem store = getStore();
            store.createFile(key).write(data);
            success = true;
        } catch (Exception e) {
            Console.logError("保存" + key + "到rms异常", e);
            success = false;
        }

        return success;
    }

    /**
     * Deletes the /resor directory holding saved resources; a store error is ignored and the
     * in-memory tables are left as they are.
     */
    public static void clearRms() {
        try {
            RecordFileSystem store = getStore();
            store.getDirectory("/resor").delete();
        } catch (FileSystemException ignored) {
        }
    }

    /**
     * Low means under 200 KB (204800 bytes) of free heap.
     */
    private static boolean isLowMemory() {
        return Runtime.getRuntime().freeMemory() < 200 * 1024;
    }

    /**
     * Loads a pack from any source, caching its parts, then swaps in each member that also exists
     * as its own file in the record store, so saved copies override the pack's. The result is cast
     * to PackageModel, so the name must resolve to a pack.
     */
    public final PackageModel loadPack(String name) {
        PackageModel result = (PackageModel) loadResource(name, true, true);
        Hashtable models = result.getModels();

        Enumeration keys = models.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            // Loading with saveCache also overwrites the entry the pack put under the same bare
            // name.
            ResourceModel replacement = loadFromRms(key, true);
            if (replacement != null) {
                models.put(key, replacement);
            }
        }

        return result;
    }

    public final ResourceModel readStream(InputStream stream) {
        return readNamedStream(null, stream);
    }

    /**
     * A .png name supplies the header; a null name reads the header from the stream and skips
     * caching. Parse errors are logged and yield null.
     */
    public final ResourceModel readNamedStream(String name, InputStream stream) {
        ResourceModel result = null;
        try {
            if (name != null && name.endsWith(".png")) {
                result = readModel(stream, -1991225785);
            } else {
                result = readModel(stream, -1);
            }

            if (name != null) {
                cacheResource(name, result);
            }
        } catch (Exception e) {
            Console.logError("getResource异常 " + name, e);
        }

        return result;
    }

    /**
     * Opens the store named modeldb on first use, creating it if absent, and reuses rmsStore on
     * every later call; synchronized so two threads cannot both create it.
     */
    private static synchronized final RecordFileSystem getStore() throws FileSystemException {
        if (rmsStore != null) {
            return rmsStore;
        }

        if (RecordFileSystem.storeExists("modeldb")) {
            rmsStore = RecordFileSystem.open("modeldb");
        } else {
            rmsStore = RecordFileSystem.create("modeldb");
        }

        return rmsStore;
    }

    /**
     * Returns a model from a bounded named group. A hit returns at once. On a miss with room, the
     * model is loaded without touching the general caches and added. When full, randomIfGroupFull
     * returns an existing member instead; otherwise the model is still loaded and added, so the
     * group can grow past its size. Throws if no positive size was set for the category.
     */
    public final ResourceModel getGroupModel(String category, String name, boolean randomIfGroupFull) {
        // Callers not on the secondary worker thread are held for 60 ms before the lookup.
        if (!TaskScheduler.secondary.isOnWorkerThread()) {
            try {
                Thread.sleep(60L);
            } catch (InterruptedException e) {
            }
        }

        int size = groupSizer.getInt(category);
        if (size <= 0) {
            throw new RuntimeException("缓存资源组大小非法或未指定");
        }

        Hashtable namedGroup = (Hashtable) groupCaches.get(category);
        if (namedGroup == null) {
            namedGroup = new Hashtable();
            groupCaches.put(category, namedGroup);
        }

        ResourceModel resource = (ResourceModel) namedGroup.get(name);
        if (resource != null) {
            return resource;
        }

        cleanupExpired();
        if (namedGroup.size() < size) {
            resource = loadResource(name, true, false);
            namedGroup.put(name, resource);
            return resource;
        }

        if (randomIfGroupFull) {
            // Walks the table's enumeration order and returns the member at the drawn position.
            int index = RandomUtil.nextIndex(size);
            Enumeration e = namedGroup.elements();
            for (int i = 0; e.hasMoreElements(); i++) {
                Object value = e.nextElement();
                if (i == index) {
                    return (ResourceModel) value;
                }
            }

            return resource;
        }

        resource = loadResource(name, true, false);
        namedGroup.put(name, resource);

        return resource;
    }

    /**
     * Parses an in-memory buffer; a non-null name also caches the result.
     */
    public final ResourceModel readBytes(String name, byte[] buf) {
        return readNamedStream(name, new ByteArrayInputStream(buf));
    }

    public final ResourceModel readBytesUnnamed(byte[] buf) {
        return readBytes(null, buf);
    }

    /**
     * Runs only while free memory is low. The first pass over rmsCache skips mode-1 entries, drops
     * any entry older than cacheTimeout and every mode-2 entry, and sets aside fresh mode-3
     * entries. If memory is still low, those mode-3 entries are dropped too: a mode-3 entry loaded
     * 11 minutes ago goes in the first pass, one loaded 5 minutes ago only in the second.
     */
    public final void cleanupExpired() {
        if (!isLowMemory()) {
            return;
        }

        int count = rmsCache.size();

        Vector oldPositionModels = new Vector();
        Enumeration elements = rmsCache.elements();
        while (elements.hasMoreElements()) {
            ResourceModel model = (ResourceModel) elements.nextElement();
            if (model.encodingMode == 1) {
                continue;
            }

            long loadTime = model.loadTime;
            if (System.currentTimeMillis() - loadTime >= cacheTimeout
                    || model.encodingMode == 2) {
                removeCached(model.modelName);
            } else if (model.encodingMode == 3) {
                oldPositionModels.addElement(model);
            }
        }

        count = rmsCache.size();

        if (!isLowMemory()) {
            return;
        }

        for (int i = oldPositionModels.size() - 1; i >= 0; i--) {
            ResourceModel resource = (ResourceModel) oldPositionModels.elementAt(i);
            removeCached(resource.modelName);
        }
    }

    /**
     * Sets how many models getGroupModel keeps for the category; zero or less makes getGroupModel
     * throw for it.
     */
    public final void setGroupSize(String name, int size) {
        groupSizer.putInt(name, size);
    }

    /**
     * Stamps loadTime with the current time and files the model under the part of name after its
     * last '/', so "m/hero.anmt" becomes "hero.anmt". A null name only stamps the time. Unless
     * debugEnabled is set, a low-memory cleanup runs first.
     */
    public final void cacheModel(String name, ResourceModel model) {
        if (!debugEnabled) {
            cleanupExpired();
        }

        model.loadTime = System.currentTimeMillis();
        if (name != null) {
            int splitIndex = name.lastIndexOf(47);
            String resName;
            if (splitIndex != -1) {
                resName = name.substring(splitIndex + 1);
            } else {
                resName = name;
            }

            if (model.encodingMode == 1) {
                memoryCache.put(resName, model);
            } else {
                rmsCache.put(resName, model);
            }
        }
    }

    /**
     * Resolves many names at once with result slots matching names by index. Cached names are
     * filled and blanked in requestCopy; if any remain, the named pack is asked for them by
     * position, and anything still missing is requested from the server. Null names stay null.
     */
    public final ResourceModel[] loadBatch(String[] names, String packName) {
        ResourceModel[] result = new ResourceModel[names.length];

        String[] requestCopy = new String[names.length];
        System.arraycopy(names, 0, requestCopy, 0, names.length);

        boolean allLoaded = true;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name != null) {
                result[i] = getCached(name);
                if (result[i] != null) {
                    requestCopy[i] = null;
                } else {
                    allLoaded = false;
                }
            }
        }

        if (!allLoaded) {
            // The pack stream may be null; it is closed only when present.
            InputStream stream = openJarStream(packName);
            try {
                ResourceModel[] catalog = PackageModel.getModelsByNames(stream, requestCopy);
                for (int i = 0; i < result.length; i++) {
                    if (result[i] == null) {
                        if (catalog != null && catalog[i] != null) {
                            result[i] = catalog[i];
                        } else if (names[i] != null) {
                            result[i] = loadFromServer(names[i], true);
                        }
                    }
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

        }

        return result;
    }

    /**
     * Full lookup that also caches what it loads.
     */
    public final ResourceModel getModel(String name) {
        return loadResource(name, true, true);
    }

    /**
     * Empties only rmsCache; memoryCache entries stay.
     */
    public final void clearCache() {
        rmsCache.clear();
    }

    /**
     * Full lookup that leaves newly loaded models out of the caches.
     */
    public final ResourceModel peekModel(String name) {
        return loadResource(name, true, false);
    }

    /**
     * Drops every group's members; capacities in groupSizer are kept.
     */
    public final void clearGroups() {
        groupCaches.clear();
    }

    /**
     * On a miss, creates an empty model, offers it to cacheResource and queues it on loadedModels,
     * starting the BackgroundLoader thread on first use. Unlike loadFromServer, no request is sent
     * here.
     */
    public final ResourceModel loadNewModel(String path) {
        ResourceModel model = getCached(path);
        if (model == null) {
            model = createModel(path);
            cacheResource(path, model);
            loadedModels.addElement(model);
            if (cleanupThread == null) {
                Runnable loadTask = new BackgroundLoader(this);
                cleanupThread = new Thread(loadTask);
                cleanupThread.start();
            }
        }

        return model;
    }

    /**
     * Lookup without the server step; returns null if no local copy exists.
     */
    public final ResourceModel getModelNoLoad(String name) {
        return loadResource(name, false, true);
    }

    /**
     * Picks a random member of a category's group, or null when the category has no group or the
     * group is empty. Members are copied into a Vector first so they can be indexed.
     */
    public final ResourceModel getRandomModel(String category) {
        Vector models = new Vector();
        Hashtable group = (Hashtable) groupCaches.get(category);
        if (group == null) {
            return null;
        }

        for (Enumeration e = group.elements(); e.hasMoreElements();) {
            models.addElement(e.nextElement());
        }

        if (models.size() == 0) {
            return null;
        }

        int size = models.size();
        int index = RandomUtil.nextIndex(size);
        return (ResourceModel) models.elementAt(index);
    }

    /**
     * Only the caches and a server request are tried; record store and classpath are skipped.
     */
    public final ResourceModel getOrLoad(String path) {
        ResourceModel model = getCached(path);
        if (model == null) {
            model = loadFromServer(path, true);
        }

        return model;
    }

    /**
     * The key is the bare name, so "a/x.png" and "b/x.png" share one entry. memoryCache is checked
     * before rmsCache, and a hit has resetLoadTime called on it.
     */
    public final ResourceModel getCached(String path) {
        int splitIndex = path.lastIndexOf(47);

        String name;
        if (splitIndex != -1)
            name = path.substring(splitIndex + 1);
        else {
            name = path;
        }

        ResourceModel result = (ResourceModel) memoryCache.get(name);
        if (result == null) {
            result = (ResourceModel) rmsCache.get(name);
        }
        if (result != null) {
            result.resetLoadTime();
        }

        return result;
    }

    /**
     * Removes only from rmsCache, keyed by the bare name; returns whether an entry existed.
     */
    private boolean removeCached(String path) {
        int splitIndex = path.lastIndexOf(47);

        String name;
        if (splitIndex != -1)
            name = path.substring(splitIndex + 1);
        else {
            name = path;
        }

        ResourceModel removed = (ResourceModel) rmsCache.remove(name);

        return removed != null;
    }

    /**
     * Creates an empty model whose type follows the file extension and names it with the bare file
     * name. An unsupported extension is logged and yields null.
     */
    private static ResourceModel createModel(String name) {
        ResourceModel result = null;

        if (name.endsWith(".pack")) {
            result = PackageModel.createNamed(name);
        } else if (name.endsWith(".png")) {
            result = ModelResource.create(name);
        } else if (name.endsWith(".cpng")) {
            result = PngModel.createNamed(name);
        } else if (name.endsWith(".anmt")) {
            result = AnimatedSprite.create(name);
        } else if (name.endsWith(".bprp")) {
            result = PropertyBundle.create(name);
        } else if (name.endsWith(".cxml")) {
            result = KeyedValueTable.createNamed(name);
        } else if (name.endsWith(".bxml")) {
            result = new ByteModel();
            result.modelName = name;
        } else {
            Console.logError("不支持的Model类型" + name);
        }

        if (result != null) {
            String nameOnly = name.substring(name.lastIndexOf(47) + 1);
            result.modelName = nameOnly;
        }

        return result;
    }

    /**
     * Tries, in order, the path at the classpath root, the path under resourceDir, and the path
     * with its base name hex-encoded, so "ab.png" becomes "6162.png". Returns null if none is
     * found.
     */
    private static InputStream openJarStream(String path) {
        InputStream stream = INSTANCE.getClass().getResourceAsStream(
                !path.startsWith("/") ? "/" + path : path);
        if (stream == null) {
            String dirPrefix = "/" + resourceDir + "/";
            stream = INSTANCE.getClass().getResourceAsStream(dirPrefix + path);
        }

        // Last resort: the base name is stored hex-encoded
        if (stream == null) {
            // Splits at the first '.', so only the part before it is encoded and the whole
            // extension is kept.
            int split = path.indexOf(46);
            path = hexEncodeGbk(path.substring(0, split)) + path.substring(split);
            stream = INSTANCE.getClass().getResourceAsStream("/" + path);
        }

        return stream;
    }

    /**
     * Reads a record-store file by the path as given, with a leading '/' added if absent; returns
     * null if the file is absent or the store fails.
     */
    public static final InputStream getResourceStream(String path) {
        try {
            String absolute = !path.startsWith("/") ? "/" + path : path;
            RecordFileSystem store = getStore();
            if (store.fileExists(absolute)) {
                InputStream stream = store.getFile(absolute).openDataInput();

                return stream;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * A record-store copy takes precedence over the classpath.
     */
    public static final InputStream openStream(String path) {
        InputStream stream = openRmsStream(path);
        if (stream == null) {
            stream = openJarStream(path);
        }

        return stream;
    }

    private static InputStream openRmsStream(String path) {
        try {
            // Downloads are saved by saveToRms as "/resor/" + their bare name, so the folder (b/, m/
            // or s/) is dropped here. getResourceStream looks the path up without this prefix.
            String absolute = new StringBuffer().append("/resor/")
                    .append(path.substring(path.lastIndexOf('/') + 1)).toString();
            RecordFileSystem store = getStore();
            if (store.fileExists(absolute)) {
                InputStream stream = store.getFile(absolute).openDataInput();

                return stream;
            }
        } catch (Exception e) {
        }

        return null;
    }

    private static final byte[] _hexArray = "0123456789abcdef".getBytes();

    /**
     * Turns each GBK byte into two lowercase hex digits, high nibble first, so the result is twice
     * the byte length. Returns null if GBK is unsupported.
     */
    private static String hexEncodeGbk(String path) {
        try {
            byte[] src = path.getBytes("GBK");
            byte[] dst = new byte[src.length * 2];

            for (int i = 0; i < src.length; ++i) {
                dst[(i << 1)] = _hexArray[(src[i] >> 4) & 0xf];
                dst[(i << 1) + 1] = _hexArray[src[i] & 0xf];
            }

            return new String(dst, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Opened lazily by getStore and shared by every static record-store helper.
     */
    private static RecordFileSystem rmsStore = null;
}
