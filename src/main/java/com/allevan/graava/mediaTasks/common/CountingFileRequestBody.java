/*
 * Streams a file, or its tail from a byte offset, as an OkHttp request body and reports the
 * running byte count to a ProgressListener after each chunk. contentLength and writeTo both count
 * from the offset, so the length the request declares matches the bytes written.
 */
package com.allevan.graava.mediaTasks.common;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Request body that streams a file, from the given offset on, and reports every chunk written to a
 * ProgressListener.
 */
public class CountingFileRequestBody extends RequestBody {
    private static final int SEGMENT_SIZE = 8192;

    private final File file;
    private final long offset;
    private final String contentType;
    private final ProgressListener listener;

    public CountingFileRequestBody(File file, String contentType, ProgressListener listener) {
        this(file, 0, contentType, listener);
    }

    public CountingFileRequestBody(File file, long offset, String contentType, ProgressListener listener) {
        this.file = file;
        this.offset = offset;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        // Bytes from the offset to the end. For example, a 10,000-byte file with offset 4,000
        // declares 6,000.
        return file.length() - offset;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    /**
     * Called once per attempt, so a retried request reports its progress from zero again.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            // Skipping before the first read makes the stream start at the offset, matching
            // contentLength.
            source.skip(offset);
            long total = 0;
            long read;
            // Each read moves at most 8192 bytes into the sink's buffer, and each flush sends them
            // on before the report. The reported total therefore grows chunk by chunk and ends at
            // contentLength.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                sink.flush();
                listener.transferred(total, contentLength());
            }
        } finally {
            // Closes the file even when a write or the listener throws.
            if (source != null) {
                source.close();
            }
        }
    }
}
