package nz.co.meldavia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Image helpers.
 */
public class JSAImageUtil {

    /**
     * @param sampleSize 1 for full size, 2 for half the width and height, and so on.
     * @throws IOException when the file cannot be decoded.
     */
    public static Bitmap loadImageFileWithException(File file, int sampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("image could not be decoded: " + file);
        }
        return bitmap;
    }
}
