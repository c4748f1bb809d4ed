/*
 * Parses host configuration text into a synchronized map from key to host list.
 */
package com.solnorix.plugincommons.host;

import android.text.TextUtils;

import com.solnorix.plugincommons.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostResolver {

    private final Map<String, List<String>> hosts;

    public HostResolver(String hostText) {
        this.hosts = Collections.synchronizedMap(new HashMap<String, List<String>>());

        parse(hostText);
    }

    /**
     * 格式
     * key1=host1,host2,host3;key2=host4,host5
     *
     * @param hostText 待解析的主机配置文本
     */
    public void parse(String hostText) {
        if (!TextUtils.isEmpty(hostText)) {
            hostText = StringUtils.decode(hostText);
            String[] rawRules = hostText.split(";");
            if (rawRules.length > 0) {
                // Example: a=h1,h2;b=h3 gives a → [h1, h2] and b → [h3]. A later rule with the
                // same key replaces the earlier list, and text after a second '=' is ignored. Each
                // rule needs '=' followed by a value, or entries[1] throws
                // ArrayIndexOutOfBoundsException.
                for (String rawRule : rawRules) {
                    String[] entries = rawRule.split("=");
                    put(entries[0], Arrays.asList(entries[1].split(",")));
                }
            }
        }
    }

    public void put(String hostKey, List<String> ava) {
        this.hosts.put(hostKey, ava);
    }
}
