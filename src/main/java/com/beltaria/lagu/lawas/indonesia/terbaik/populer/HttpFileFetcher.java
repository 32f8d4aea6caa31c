package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON
public final class HttpFileFetcher {
    public interface ProgressCallback {
        int getBufferSize();
        boolean reportProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    public static void download(String sourceUrl, File targetFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException { }
}
