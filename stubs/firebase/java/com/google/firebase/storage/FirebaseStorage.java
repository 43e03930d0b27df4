/*
 * Stand-in for Firebase Storage, which no registry here serves and whose server can't be had.
 * Uploads are stored as files under <firebase.stub.dir>/storage (default target/firebase).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    /**
     * Needs no initialized FirebaseApp, unlike Firebase.
     */
    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.stub.dir", "target/firebase"), "storage"));
    }
}
