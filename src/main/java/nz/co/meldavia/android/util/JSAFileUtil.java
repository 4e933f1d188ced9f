/*
 * Builds file and folder paths and copies a file through a buffer.
 */
package nz.co.meldavia.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class JSAFileUtil {

    /**
     * Makes the folder and any missing parents under root.
     *
     * @return the folder's path.
     */
    public static String buildFolderStructure(String root, String folder) {
        File file = new File(root, folder);
        // The path is returned even when the folder already exists.
        file.mkdirs();
        return file.getAbsolutePath();
    }

    public static String buildLocalUrl(String folder, String name) {
        // Only builds the path; nothing is created on disk.
        return new File(folder, name).getAbsolutePath();
    }

    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            // Opened inside the outer try, so the input stream still closes when the destination
            // cannot be opened.
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the file, and only the bytes read in each pass are
                // written.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
