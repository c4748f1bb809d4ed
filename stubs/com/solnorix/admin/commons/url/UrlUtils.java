// Stand-in for the admin commons library's UrlUtils as its callers use it: the AntiShakeListener
// click listener under another name.
package com.solnorix.admin.commons.url;

import com.solnorix.admin.commons.listener.AntiShakeListener;

public abstract class UrlUtils extends AntiShakeListener {
}
