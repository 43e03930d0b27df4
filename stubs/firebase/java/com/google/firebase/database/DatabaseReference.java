/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a path under the local database
 * folder, whose value is kept as its text in a file.
 */
package com.google.firebase.database;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DatabaseReference {
    private final File file;

    DatabaseReference(File file) {
        this.file = file;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(new File(file, pathString));
    }

    /**
     * Unlike Firebase, returns no Task; writes at once.
     */
    public void setValue(Object value) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The app does not read the outcome of this write.
        }
    }
}
