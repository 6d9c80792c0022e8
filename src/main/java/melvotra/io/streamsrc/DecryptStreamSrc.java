/*
 * Wraps another stream source and decrypts it transparently when its content starts with an
 * encryption header. getEncryptionHeader reads the header once and caches it in transient fields
 * keyed on the base source's modification time, so it is read again only when that time changes.
 * When option bit 1 is set, detection is skipped and open and getSize go straight to the base
 * source. Otherwise open layers mark-capable buffering and a DecryptInputStream on top, and
 * getSize reports the header's data length.
 */
package melvotra.io.streamsrc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import melvotra.io.DecryptInputStream;
import melvotra.io.TeciEncrypt;
import melvotra.io.TeciLogging;

/** Handle encryption header so the reader doesn't have to. */
public class DecryptStreamSrc implements IFilterStreamSrc, Serializable {

    private static final long serialVersionUID = 0L;

    public final IStreamSrc baseSrc;
    /** Retrieve header info once and then cache it. if the last mod date is different then re-calc. */
    private transient long d_headerRetrievalTime = -1L;
    /**
     * Null until first computed, and null again after deserialization because the field is
     * transient, which forces the header to be read again.
     */
    private transient DecryptInputStream.Header d_encryptHeader;

    public DecryptStreamSrc(IStreamSrc baseSrc) {
        this.baseSrc = baseSrc;
        d_encryptHeader = null; // need to compute
    }

    @Override
    public IStreamSrc getBaseSource() { return baseSrc; }

    @Override
    public long getSize(int options) throws IOException {
        // With bit 1 clear, an encrypted source reports the plaintext length from its header
        // instead of the base size; an unencrypted one falls through to the base size.
        if ((options & 1) == 0) {
            DecryptInputStream.Header header = getEncryptionHeader(0);
            if (header.type.encrypted)
                return header.dataLen;
        }
        return baseSrc.getSize(options);
    }

    // Overridden to detect encryption and include that in the input stream
    @Override
    public InputStream open(int options) throws IOException {
        if ((options & 1) == 1) {
            return baseSrc.open(options);
        }
        DecryptInputStream.Header header = getEncryptionHeader(options);

        InputStream stream = baseSrc.open(options);
        if (header.type.encrypted) {
            // Buffering is added only when the stream can't mark by itself, which matches how
            // getEncryptionHeader prepares the stream it reads.
            if (!stream.markSupported())
                stream = new BufferedInputStream(stream);
            stream = new DecryptInputStream(stream);
        }

        return stream;
    } // open()

    public DecryptInputStream.Header getEncryptionHeader(int openOptions) {
        long srcModTime = baseSrc.getModTime();
        if ((d_encryptHeader == null) || (srcModTime != d_headerRetrievalTime)) {
            // Defaults to unencrypted with length 0, so if opening or reading fails the error is
            // logged and the source is treated as plain data.
            DecryptInputStream.Header header = new DecryptInputStream.Header(TeciEncrypt.Type.UNENCRYPTED, 0);
            InputStream is = null;
            try {
                is = baseSrc.open(openOptions);

                // Reading the header needs mark/reset; buffer only if the stream can't do it itself.
                if (!is.markSupported())
                    is = new BufferedInputStream(is);

                header = DecryptInputStream.getEncryptionHeader(is);
            } catch (IOException e) {
                TeciLogging.logUnhandledException(e);
            } finally {
                if (is != null) {
                    try { is.close(); } catch (Exception e) { TeciLogging.logUnhandledException(e); }
                }
            }
            // The header is cached even after a failure, so the unencrypted fallback stays in
            // place until the base modification time changes. For example, a base that always
            // reports 0 is probed only on the first call.
            d_encryptHeader = header;
            d_headerRetrievalTime = srcModTime;
        }
        return d_encryptHeader;
    } // getEncryptionHeader()

    @Override
    public long getModTime() { return baseSrc.getModTime(); }

    @Override
    public boolean isLocal() { return baseSrc.isLocal(); }

    /**
     * Builds a new wrapper around the refiltered base, and the new wrapper starts with an empty
     * header cache.
     */
    @Override
    public IStreamSrc refilter(IStreamSrc src) { return new DecryptStreamSrc(baseSrc.refilter(src)); }

} // class DecryptStreamSrc
