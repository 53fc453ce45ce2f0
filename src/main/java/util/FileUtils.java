package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the stream into file and closes the stream; on failure the file is removed, so the
     * caller sees no file.
     */
    public static void copy(InputStream in, File file) {
        // The try closes both the stream passed in and the output.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end. Zero comes only for an empty buffer.
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * The text after the last dot of the name, or "" when there is none.
     */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // A trailing dot gives "". "a.tar.gz" gives "gz", and ".bin" gives "bin". Dots in
        // directory names are ignored.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The name after the last path separator.
     */
    public static String getFileName(String path) {
        // Only '/' counts as a separator. With none, the whole path comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
