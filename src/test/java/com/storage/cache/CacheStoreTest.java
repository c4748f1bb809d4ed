package com.storage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class CacheStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serializableEntriesSurviveInitOfTheSameDirectory() throws Exception {
        File dir = folder.newFolder("cache");
        CacheStore.init("etc", 10240, dir);
        CacheStore.put("cardNetNumber", "5201");
        CacheStore.put("last_get_tno_time", 1234L);
        CacheStore.put("ChargeRecord", new Object());
        CacheStore.put("gone", "x");
        CacheStore.remove("gone");

        CacheStore.init("etc", 10240, dir);
        assertEquals("5201", CacheStore.getString("cardNetNumber"));
        assertEquals(Long.valueOf(1234L), CacheStore.get("last_get_tno_time", 0L));
        assertNull(CacheStore.getObject("ChargeRecord"));
        assertNull(CacheStore.getObject("gone"));

        CacheStore.init("etc", 10240, folder.newFolder("other"));
        assertNull(CacheStore.getString("cardNetNumber"));
    }
}
