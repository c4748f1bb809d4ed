// Stand-in for the maker's key/value cache library (CacheStore): one process-wide store in memory,
// whose serializable entries are also kept in a file under the directory given to init().
package com.storage.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CacheStore {

    private static final Map<String, Object> MEMORY = new LinkedHashMap<>();
    private static File sFile;
    private static int sMaxEntries = Integer.MAX_VALUE;

    private CacheStore() {
    }

    /** Opens the store "name" under dir (at most maxEntries entries) with what was saved there. */
    public static synchronized void init(String name, int maxEntries, File dir) {
        MEMORY.clear();
        sMaxEntries = maxEntries;
        sFile = dir == null ? null : new File(dir, name);
        if (sFile == null || !sFile.isFile()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(sFile))) {
            @SuppressWarnings("unchecked")
            Map<String, byte[]> saved = (Map<String, byte[]>) in.readObject();
            for (Map.Entry<String, byte[]> e : saved.entrySet()) {
                try (ObjectInputStream v = new ObjectInputStream(new ByteArrayInputStream(e.getValue()))) {
                    MEMORY.put(e.getKey(), v.readObject());
                } catch (IOException | ClassNotFoundException ignored) {
                    // an entry whose class is gone is dropped
                }
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            sFile.delete();
        }
    }

    public static synchronized void put(String key, Object value) {
        MEMORY.remove(key);
        MEMORY.put(key, value);
        Iterator<String> it = MEMORY.keySet().iterator();
        while (MEMORY.size() > sMaxEntries && it.hasNext()) {
            it.next();
            it.remove();
        }
        save();
    }

    public static void putString(String key, String value) {
        put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(String key) {
        return (T) MEMORY.get(key);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(String key, T defaultValue) {
        Object value = MEMORY.get(key);
        return value == null ? defaultValue : (T) value;
    }

    public static synchronized Object getObject(String key) {
        return MEMORY.get(key);
    }

    public static synchronized String getString(String key) {
        Object value = MEMORY.get(key);
        return value == null ? null : value.toString();
    }

    public static synchronized void remove(String key) {
        if (MEMORY.remove(key) != null) {
            save();
        }
    }

    public static void delete(String key) {
        remove(key);
    }

    private static void save() {
        if (sFile == null) {
            return;
        }
        HashMap<String, byte[]> saved = new HashMap<>();
        for (Map.Entry<String, Object> e : MEMORY.entrySet()) {
            if (!(e.getValue() instanceof Serializable)) {
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(e.getValue());
            } catch (IOException notSerializable) {
                continue;
            }
            saved.put(e.getKey(), bytes.toByteArray());
        }
        File dir = sFile.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(sFile))) {
            out.writeObject(saved);
        } catch (IOException e) {
            sFile.delete();
        }
    }
}
