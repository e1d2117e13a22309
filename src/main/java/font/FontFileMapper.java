/*
 * Opens a content URI for reading and maps the whole file into a read-only ByteBuffer, returning
 * null when the resolver yields no descriptor or an IOException occurs.
 */
package font;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public abstract class FontFileMapper {
    public static ByteBuffer mapFontFile(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel fileChannel = inputStream.getChannel();
                long size = fileChannel.size();
                // A mapped buffer does not depend on its channel staying open, so it stays usable
                // after the stream and descriptor close.
                ByteBuffer map = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
                return map;
            }
        } catch (IOException e) {
            return null;
        }
    }
}
