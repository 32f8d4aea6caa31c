package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HttpFileFetcher - copies the body of an HTTP GET to a file, reporting progress as it goes.
 */
public final class HttpFileFetcher {

    /**
     * Receives the size of the download and its progress. reportProgress returns true when the
     * download must stop.
     */
    public interface ProgressCallback {
        int getBufferSize();
        boolean reportProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    private HttpFileFetcher() {
    }

    /**
     * Any failure ends in an IOException with a readable message: an error status, an
     * unacceptable content type, or a failed read or write. The content type is compared without
     * its parameters, so "text/html; charset=utf-8" counts as "text/html".
     */
    public static void download(String sourceUrl, File targetFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + sourceUrl);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + sourceUrl);
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(targetFile);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (callback.reportProgress(progressBytes)) {
                        break;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
