// Stand-in for the host program's XMP manager (not the real host): keeps an image's XMP in the
// sidecar beside it (photo.jpg -> photo.jpg.xmp).
package se.datadosen.milenix;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.SerializeOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XmpManager {
    private final File sidecar;
    private XMPMeta meta;

    public XmpManager(File image) {
        sidecar = new File(image.getPath() + ".xmp");
    }

    /** The sidecar's XMP, read once; empty when there is no sidecar. */
    public XMPMeta getXMPMeta() throws IOException {
        if (meta == null) {
            if (!sidecar.exists()) {
                meta = XMPMetaFactory.create();
            } else {
                try (InputStream in = new FileInputStream(sidecar)) {
                    meta = XMPMetaFactory.parse(in);
                } catch (XMPException ex) {
                    throw new IOException(sidecar + ": " + ex.getMessage(), ex);
                }
            }
        }
        return meta;
    }

    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(sidecar)) {
            XMPMetaFactory.serialize(getXMPMeta(), out, new SerializeOptions().setOmitPacketWrapper(true));
        } catch (XMPException ex) {
            throw new IOException(sidecar + ": " + ex.getMessage(), ex);
        }
    }
}
