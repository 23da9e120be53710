package com.telnerex.mobile.preferences.image;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A size-bounded cache of files in one directory. Each entry has a key and valueCount values,
 * stored as the files key.0, key.1, ...; when the total size passes maxSize the least recently
 * used entries are removed. Values are written through an {@link Editor} into temporary files
 * that only replace the entry on commit, and read through a {@link Snapshot}. Keys must be
 * usable as file names (hashKeyForDisk in {@link ThumbnailCaches} makes such keys).
 */
public final class DiskCache implements Closeable {

    private static final String VERSION_FILE = "cache.version";
    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    // key -> size in bytes of all its values, least recently used first
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(0, 0.75f, true);
    private final Set<String> editing = new HashSet<String>();
    private long size;
    private boolean closed;

    private DiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it if needed. Entries written by another appVersion
     * are dropped.
     */
    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskCache cache = new DiskCache(directory, valueCount, maxSize);
        File versionFile = new File(directory, VERSION_FILE);
        String version = appVersion + " " + valueCount;
        if (!version.equals(readText(versionFile))) {
            deleteContents(directory);
            writeText(versionFile, version);
        }
        cache.readEntries();
        return cache;
    }

    private void readEntries() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Map<String, Integer> found = new LinkedHashMap<String, Integer>();
        Map<String, Long> sizes = new LinkedHashMap<String, Long>();
        Map<String, Long> used = new LinkedHashMap<String, Long>();
        for (File file : files) {
            String name = file.getName();
            if (name.equals(VERSION_FILE)) {
                continue;
            }
            if (name.endsWith(TEMP_SUFFIX)) {
                // left over from an edit that never finished
                file.delete();
                continue;
            }
            int dot = name.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            String key = name.substring(0, dot);
            Integer count = found.get(key);
            found.put(key, count == null ? 1 : count + 1);
            Long total = sizes.get(key);
            sizes.put(key, (total == null ? 0L : total) + file.length());
            Long lastUsed = used.get(key);
            used.put(key, Math.max(lastUsed == null ? 0L : lastUsed, file.lastModified()));
        }
        List<String> keys = new ArrayList<String>(found.keySet());
        final Map<String, Long> usedTimes = used;
        java.util.Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                long ta = usedTimes.get(a);
                long tb = usedTimes.get(b);
                return ta < tb ? -1 : (ta == tb ? 0 : 1);
            }
        });
        for (String key : keys) {
            if (found.get(key) == valueCount) {
                entries.put(key, sizes.get(key));
                size += sizes.get(key);
            } else {
                deleteValues(key);
            }
        }
        trimToSize();
    }

    private File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File tempFile(String key, int index) {
        return new File(directory, key + "." + index + TEMP_SUFFIX);
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    /**
     * The values stored under key, or null when there is no such entry. The entry becomes the
     * most recently used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        if (entries.get(key) == null) {
            return null;
        }
        FileInputStream[] ins = new FileInputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(valueFile(key, i));
            }
        } catch (FileNotFoundException e) {
            // a value file went away behind the cache's back: forget the entry
            for (FileInputStream in : ins) {
                closeQuietly(in);
            }
            remove(key);
            return null;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            valueFile(key, i).setLastModified(now);
        }
        return new Snapshot(ins);
    }

    /**
     * An editor for the entry under key, or null while another edit of it is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        if (editing.contains(key)) {
            return null;
        }
        editing.add(key);
        return new Editor(key);
    }

    /** Removes the entry under key; true if there was one. */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        Long removed = entries.remove(key);
        if (removed == null) {
            return false;
        }
        size -= removed;
        deleteValues(key);
        return true;
    }

    private void deleteValues(String key) {
        for (int i = 0; i < valueCount; i++) {
            valueFile(key, i).delete();
        }
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        String key = editor.key;
        try {
            if (closed) {
                success = false;
            }
            if (success) {
                for (int i = 0; i < valueCount; i++) {
                    if (!tempFile(key, i).exists()) {
                        // every value must be written for the entry to be complete
                        success = false;
                        break;
                    }
                }
            }
            if (!success) {
                for (int i = 0; i < valueCount; i++) {
                    tempFile(key, i).delete();
                }
                return;
            }
            Long old = entries.remove(key);
            if (old != null) {
                size -= old;
            }
            long total = 0;
            for (int i = 0; i < valueCount; i++) {
                File clean = valueFile(key, i);
                clean.delete();
                if (!tempFile(key, i).renameTo(clean)) {
                    deleteValues(key);
                    throw new IOException("cannot store " + clean);
                }
                total += clean.length();
            }
            entries.put(key, total);
            size += total;
            trimToSize();
        } finally {
            editing.remove(key);
        }
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            size -= eldest.getValue();
            it.remove();
            deleteValues(eldest.getKey());
        }
    }

    /** The bytes taken by all entries. */
    public synchronized long size() {
        return size;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Brings the stored files within maxSize. The values themselves are written at commit. */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
    }

    /** Closes the cache; edits in progress are dropped when they end. */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        trimToSize();
        closed = true;
    }

    /** Closes the cache and deletes all its files. */
    public void delete() throws IOException {
        close();
        synchronized (this) {
            entries.clear();
            size = 0;
        }
        deleteContents(directory);
    }

    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete() && file.exists()) {
                throw new IOException("cannot delete " + file);
            }
        }
    }

    private static String readText(File file) {
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(Arrays.copyOf(buffer, read), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static void writeText(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /** The values of one entry as read when it was looked up. */
    public final class Snapshot implements Closeable {
        private final FileInputStream[] ins;

        private Snapshot(FileInputStream[] ins) {
            this.ins = ins;
        }

        /** The stream of value index; it is a FileInputStream over the stored file. */
        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            for (FileInputStream in : ins) {
                closeQuietly(in);
            }
        }
    }

    /** Writes the values of one entry; nothing is visible until commit. */
    public final class Editor {
        private final String key;
        private boolean done;

        private Editor(String key) {
            this.key = key;
        }

        /** A stream that writes value index of the entry. */
        public OutputStream newOutputStream(int index) throws IOException {
            if (index < 0 || index >= valueCount) {
                throw new IllegalArgumentException("no value " + index);
            }
            return new FileOutputStream(tempFile(key, index));
        }

        /** Stores the written values as the entry, replacing what was there. */
        public void commit() throws IOException {
            if (done) {
                throw new IllegalStateException("edit already ended");
            }
            done = true;
            completeEdit(this, true);
        }

        /** Drops the written values; the entry stays as it was. */
        public void abort() throws IOException {
            if (done) {
                return;
            }
            done = true;
            completeEdit(this, false);
        }
    }
}
