/*
 * Writes form parts as a multipart body. Each part is "--", the boundary and CRLF, then its header
 * lines, a blank CRLF, the body and a closing CRLF. The stream ends with "--boundary--" and CRLF.
 * getContentLength adds the bodies' declared lengths to the framing size, which it measures by
 * running writeTo without bodies into a byte array. All text passes through encodeToBuffer before
 * being written.
 */
package org.syvevex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MinimalField;
import org.apache.http.util.ByteArrayBuffer;

public final class MultipartWriter {
    /**
     * Framing pieces encoded once in the default MIME charset and reused for every part.
     */
    private static final ByteArrayBuffer colonBytes = encodeToBuffer(MIME.DEFAULT_CHARSET, ": ");
    private static final ByteArrayBuffer crlfBytes  = encodeToBuffer(MIME.DEFAULT_CHARSET, "\r\n");
    private static final ByteArrayBuffer dashBytes  = encodeToBuffer(MIME.DEFAULT_CHARSET, "--");

    private final Charset charset;
    private final String subtype;
    private final String boundary;

    final List<FormBodyPart> parts;
    /**
     * Header mode that getContentLength passes to writeTo. Any value other than 1 or 2 writes no
     * header lines at all.
     */
    final int mode;

    /**
     * Writes one "Name: body" line ending in CRLF. A null field, such as a part lacking
     * Content-Disposition in mode 2, throws NullPointerException at getName.
     */
    private static void writeHeader(MinimalField header, Charset charset, OutputStream out)
            throws IOException {
        writeString(header.getName(), charset, out);
        writeBuffer(colonBytes, out);
        writeString(header.getBody(), charset, out);
        writeBuffer(crlfBytes, out);
    }

    final void writeTo(int mode, OutputStream out, boolean writeContent) throws IOException {
        // The boundary is encoded in this writer's charset on every call and used for both the
        // part openers and the final delimiter.
        ByteArrayBuffer boundary = encodeToBuffer(this.charset, this.boundary);

        for (FormBodyPart part : this.parts) {
            writeBuffer(dashBytes, out);
            writeBuffer(boundary, out);
            writeBuffer(crlfBytes, out);

            final org.apache.http.entity.mime.Header headers = part.getHeader();

            // mode 1 writes every header as is; mode 2 only Content-Disposition
            // and, when present, Content-Type in the writer's charset
            switch (mode) {
                case 1:
                    for (MinimalField header : headers) {
                        writeString(header.getName(), out);
                        writeBuffer(colonBytes, out);
                        writeString(header.getBody(), out);
                        writeBuffer(crlfBytes, out);
                    }
                    break;
                case 2:
                    writeHeader(part.getHeader().getField("Content-Disposition"), this.charset, out);
                    // Content-Type is written only when the body reports a charset or a file name.
                    if (part.getBody().getCharset() != null || part.getBody().getFilename() != null) {
                        writeHeader(part.getHeader().getField("Content-Type"), this.charset, out);
                    }
                    break;
            }
            // Write content
            writeBuffer(crlfBytes, out);
            // With writeContent false only framing and header bytes are produced, which is how
            // getContentLength measures overhead.
            if (writeContent) {
                part.getBody().writeTo(out);
            }
            writeBuffer(crlfBytes, out);
        }
        // The closing delimiter adds a trailing "--" after the boundary. With no parts, only this
        // line is written.
        writeBuffer(dashBytes, out);
        writeBuffer(boundary, out);
        writeBuffer(dashBytes, out);
        writeBuffer(crlfBytes, out);
    }

    public final long getContentLength() {
        long contentlen = 0;
        for (FormBodyPart part : this.parts) {
            // A negative length means unknown, and one unknown part makes the whole result -1. For
            // example, bodies of 10 and 20 bytes plus 150 framing bytes give 180.
            long len = part.getBody().getContentLength();
            if (len >= 0) {
                contentlen += len;
            } else {
                return -1;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(this.mode, out, false);
            contentlen += out.toByteArray().length;
        } catch (IOException ex) {
            return -1;
        }
        return contentlen;
    }

    public MultipartWriter(String subtype, String boundary, int mode)
    {
        // Only the boundary is checked. The subtype is stored as given, and the charset is always
        // the default MIME charset.
        if (boundary == null)
            throw new IllegalArgumentException("Multipart boundary may not be null");

        this.subtype = subtype;
        this.charset = MIME.DEFAULT_CHARSET;
        this.boundary = boundary;
        this.parts = new ArrayList<FormBodyPart>();
        this.mode = mode;
    }

    private static ByteArrayBuffer encodeToBuffer(final Charset charset, final String str)
    {
        ByteBuffer encoded = charset.encode(CharBuffer.wrap(str));
        ByteArrayBuffer bab = new ByteArrayBuffer(encoded.remaining());
        // Copies only the bytes from the buffer's position over its remaining count, so spare
        // capacity in the encoder's array is left out.
        bab.append(encoded.array(), encoded.position(), encoded.remaining());
        return bab;
    }

    private static void writeString(String s, OutputStream out) throws IOException {
        writeBuffer(encodeToBuffer(MIME.DEFAULT_CHARSET, s), out);
    }

    private static void writeString(String s, Charset charset, OutputStream out) throws IOException {
        writeBuffer(encodeToBuffer(charset, s), out);
    }

    private static void writeBuffer(ByteArrayBuffer bab, OutputStream out) throws IOException {
        // Writes length() bytes rather than the full backing array, whose capacity can be larger
        // than its content.
        out.write(bab.buffer(), 0, bab.length());
    }
}
