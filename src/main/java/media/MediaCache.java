package media;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies bundled assets to files that a FileProvider can share.
 */
public class MediaCache {

    final Context context;

    public MediaCache(Context context) {
        this.context = context;
    }

    /** Copies assetPath to dest unless dest exists. Errors are ignored. */
    public void copyAsset(File dest, String assetPath) {
        if (dest.exists()) return;
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath);
                FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } catch (IOException e) {
            dest.delete();
        }
    }
}
