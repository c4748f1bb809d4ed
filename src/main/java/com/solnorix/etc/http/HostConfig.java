/*
 * Keeps named host lists parsed from one encoded configuration string. It hands out one host per
 * key, picked at random from that key's list.
 */
package com.solnorix.etc.http;

import android.text.TextUtils;

import com.solnorix.utils.StringDecoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class HostConfig {

  private final Map<String, List<String>> hosts = Collections.synchronizedMap(new HashMap<String, List<String>>());

  /**
   * Parsing happens here once. A null or empty raw string leaves the map empty, so getHost returns
   * null for every key.
   */
  HostConfig(String rawConfig) {
    parse(rawConfig);
  }

  private void parse(String rawConfig) {
    if (TextUtils.isEmpty(rawConfig)) {
      return;
    }

    String hostConfig = StringDecoder.decode(rawConfig);

    // entries look like KEY=host1,host2;KEY2=host3
    String[] configs = hostConfig.split(";");
    if (configs.length > 0) {
      for (String config : configs) {
        String[] kv = config.split("=");
        String key = kv[0];
        String[] hosts = kv[1].split(",");
        // A key that appears twice replaces its earlier list, because putHosts overwrites.
        putHosts(key, Arrays.asList(hosts));
      }
    }
  }

  public String getHost(String key) {
    if (hosts.containsKey(key)) {
      final List<String> items = hosts.get(key);
      if (!items.isEmpty()) {
        int length = items.size();
        // For a list [a, b] the length is 2, so the index is 0 or 1.
        int index = randomIndex(0, length);
        return items.get(index);
      }
    }
    // Also reached when the key was never configured.
    return null;
  }

  public void putHosts(String key, List<String> hostList) {
    hosts.put(key, hostList);
  }

  /**
   * nextInt(max) is below max, and with min 0 the modulo by max + 1 leaves it unchanged. For max 3
   * the result is 0, 1 or 2. max must be positive, which getHost ensures by checking that the list
   * is not empty.
   */
  private static int randomIndex(int min, int max) {
    return new Random().nextInt(max) % (max - min + 1) + min;
  }
}
