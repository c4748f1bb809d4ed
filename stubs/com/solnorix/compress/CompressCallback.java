// Stand-in for the maker's image compressor callback (com.solnorix.compress, Luban-like).
package com.solnorix.compress;

import java.io.File;

public interface CompressCallback {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable error);
}
