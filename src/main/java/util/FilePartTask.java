/*
 * Does the packing on AsyncTask's background thread and reports the output path on the main thread
 * through Callback, on failure as well as on success. doInBackground works in one of two ways.
 * Without names, it walks the inputs as given and names each entry after its file. With names, it
 * walks the names and, for each one, takes the first remaining input with a matching extension.
 * onPostExecute turns the Boolean result into onSuccess or onFail.
 */
package util;

import android.content.Context;
import android.os.AsyncTask;

import bluz.protocol.PacketCodec.ByteUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the given files into one file part, FILE_PART_NAME in outputPath. Each entry is the
 * file's name (NAME_SIZE bytes, UTF-8, zero-padded), its length (4 bytes, little-endian) and its
 * bytes. With configured names, entry i takes the i-th name and the first unused input file whose
 * extension matches it.
 */
public class FilePartTask extends AsyncTask<List<String>, Void, Boolean> {

    public interface Callback {
        void onSuccess(String filePath);

        void onFail(String filePath);
    }

    public static final String FILE_PART_NAME = "filepart.bin";
    /**
     * Longer UTF-8 names are cut at this many bytes, which can split a multi-byte character.
     */
    public static final int NAME_SIZE = 32;

    private final String outputFile;
    private final List<String> fileNames;
    private final Callback callback;

    /**
     * Without names, every input becomes an entry, in list order.
     */
    public FilePartTask(Context context, String outputPath, Callback callback) {
        this(context, outputPath, null, callback);
    }

    public FilePartTask(Context context, String outputPath, List<String> fileNames, Callback callback) {
        // The output always has the fixed name inside outputPath; an existing file there is
        // overwritten.
        this.outputFile = outputPath + "/" + FILE_PART_NAME;
        this.fileNames = fileNames;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(List<String>... lists) {
        // Copied so takeMatching can remove used inputs without changing the caller's list.
        List<String> inputs = new ArrayList<>(lists[0]);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            // With names, the number of names sets the number of entries; inputs left unmatched
            // are not written.
            int count = (fileNames == null) ? inputs.size() : fileNames.size();
            for (int i = 0; i < count; i++) {
                String name;
                String path;
                if (fileNames == null) {
                    path = inputs.get(i);
                    name = FileUtils.getFileName(path);
                } else {
                    name = fileNames.get(i);
                    path = takeMatching(inputs, FileUtils.getFileExtension(name));
                    // No unused input has this extension, so the task reports failure; entries
                    // already written stay in the output file.
                    if (path == null) {
                        return false;
                    }
                }
                byte[] data = Files.readAllBytes(new File(path).toPath());
                // A new array is all zeros, which gives the padding after a short name.
                byte[] head = new byte[NAME_SIZE + 4];
                byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(nameBytes, 0, head, 0, Math.min(nameBytes.length, NAME_SIZE));
                // For example, a 1000-byte file gives E8 03 00 00 after the name field.
                ByteUtil.writeInt(head, NAME_SIZE, data.length);
                out.write(head);
                out.write(data);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String takeMatching(List<String> inputs, String extension) {
        for (int i = 0; i < inputs.size(); i++) {
            // Extensions compare without case, so a name ending .MP3 takes an input ending .mp3; a
            // name without a dot matches only inputs without one.
            if (extension.equalsIgnoreCase(FileUtils.getFileExtension(inputs.get(i)))) {
                // Removing the match keeps it from serving a later name.
                return inputs.remove(i);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // doInBackground returns only true or false, so this unboxing never meets null.
        if (success) {
            callback.onSuccess(outputFile);
        } else {
            callback.onFail(outputFile);
        }
    }
}
