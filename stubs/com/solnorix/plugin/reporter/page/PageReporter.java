// Stand-in for the host's page reporter: keeps page resume/pause reports in memory (no network).
package com.solnorix.plugin.reporter.page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PageReporter {

    private static final List<String> REPORTS = new ArrayList<>();

    private PageReporter() {
    }

    public static synchronized void onPageResume(String pageId, String pageName, String className) {
        REPORTS.add("resume:" + pageId + "/" + pageName + "/" + className);
    }

    public static synchronized void onPagePause(String pageId, String pageName, String className,
                                                HashMap<String, String> params) {
        REPORTS.add("pause:" + pageId + "/" + pageName + "/" + className + (params == null ? "" : params.toString()));
    }
}
