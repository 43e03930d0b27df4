/*
 * Stand-in for Firebase Storage's StorageReference: a path under the local storage folder.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    /** Writes the bytes to the file; the task reports the write's failure, if any. */
    public UploadTask putBytes(byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            // Writes at once; Firebase uploads asynchronously.
            Files.write(file.toPath(), bytes);
            return new UploadTask(null);
        } catch (IOException e) {
            return new UploadTask(e);
        }
    }
}
