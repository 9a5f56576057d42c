package com.rennelin.djmalaysiafullbass;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This maps the source path (URI) of each track to its CacheItem, oldest first. A setter on a
 * path the map lacks creates its item. Past its capacity the map drops its oldest item and deletes
 * that item's file, reporting the result through deleteCallback.
 */
public class AudioCacheMap {

    /**
     * This stands for "no map". It holds nothing and nothing is written into it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleted(String path, String filePath, boolean success);
    }

    StatusCallback statusCallback;
    DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue().filePath);
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String path, final String filePath) {
        if (filePath != null && filePath.length() > 0 && new File(filePath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(path, filePath, success);
                    }
                }
            }).execute(filePath);
        }
    }

    private CacheItem item(String path) {
        CacheItem item = items.get(path);
        if (item == null) {
            item = new CacheItem();
            items.put(path, item);
        }
        return item;
    }

    private void statusChanged(String path, CacheItem.CacheStatus status) {
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(path, status);
        }
    }

    public void setStatus(String path, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(path).status = status;
        }
        statusChanged(path, status);
    }

    public void setProgressStatus(String path, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(path);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(path, status);
    }

    public synchronized void setProgress(String path, int progress) {
        item(path).progress = progress;
    }

    public synchronized void setCompleted(String path, boolean completed) {
        item(path).completed = completed;
    }

    public synchronized void setPath(String path, String filePath) {
        item(path).filePath = filePath;
    }

    /**
     * The file is named after the last segment of the source path, in the cache directory.
     */
    public String createPath(String path) {
        String name = Uri.parse(path).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = Integer.toHexString(path.hashCode());
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized CacheItem getItem(String path) {
        CacheItem item = items.get(path);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String path) {
        return items.containsKey(path);
    }

    public synchronized boolean isCached(String path) {
        CacheItem item = items.get(path);
        return item != null && item.completed;
    }

    public synchronized String getFilePath(String path) {
        CacheItem item = items.get(path);
        return item != null ? item.filePath : "";
    }

    public String getFileName(String path) {
        return new File(getFilePath(path)).getName();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * After this call this map holds the items of both maps; where both hold a path, the item of
     * the given map wins.
     */
    public synchronized void mergeInto(AudioCacheMap map) {
        synchronized (map) {
            items.putAll(map.items);
        }
    }

    synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.completed);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A file that is not one that save wrote throws IOException.
     */
    synchronized void load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String path = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.completed = in.readBoolean();
                items.put(path, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
