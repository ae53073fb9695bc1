package com.mivorio.dev693396.app725108;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can stop it.
 */
final class HttpDownloader {
    interface TransferListener {
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        /** How many bytes pass between progress reports. */
        int getChunkSize();
    }

    /**
     * The file is written beside the destination and moved into place once whole; a stopped or
     * failed transfer leaves no file. An answer of an unacceptable MIME type is refused.
     */
    static void download(String fromUri, File dest, String accept, Collection<String> unacceptableTypes,
                         TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        File partial = new File(dest.getPath() + ".part");
        try {
            int status = connection.getResponseCode();
            // Only 2xx answers are accepted; redirects that are not followed and errors both throw
            // here.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // -1 when the server sends no length, so the listener has to handle an unknown total.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                // stopped is checked before each read, so a stop takes effect without reading more
                // data.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    // For example, a chunk size of 65536 with 8192-byte reads reports about every
                    // eighth read.
                    if (total - reported >= listener.getChunkSize()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                if (!stopped) {
                    // One last report covers the bytes after the last full chunk, so the listener
                    // always sees the final total.
                    stopped = listener.onProgress(total);
                }
            }
            if (!stopped && !partial.renameTo(dest)) {
                throw new IOException("Could not write " + dest);
            }
        } finally {
            // After a successful rename the part file is already gone; after a stop or a failure
            // this removes it, so dest is never left half written.
            partial.delete();
            connection.disconnect();
        }
    }

    private HttpDownloader() {
    }
}
