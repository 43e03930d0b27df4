/*
 * Stand-in for Firebase Realtime Database, which no registry here serves and whose server can't be
 * had. Values are stored as text files under <firebase.stub.dir>/database (default target/firebase).
 */
package com.google.firebase.database;

import java.io.File;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /**
     * Needs no initialized FirebaseApp, unlike Firebase.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new File(System.getProperty("firebase.stub.dir", "target/firebase"), "database"));
    }
}
