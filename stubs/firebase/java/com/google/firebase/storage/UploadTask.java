/*
 * Stand-in for Firebase Storage's UploadTask. The write has already ended when the task is made,
 * so each listener is called as it is added: on success, or on failure with the write's exception.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class UploadTask {
    /**
     * Empty; Firebase's snapshot carries metadata and byte counts.
     */
    public class TaskSnapshot {
    }

    private final Exception exception;

    UploadTask(Exception exception) {
        this.exception = exception;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        if (exception == null) {
            listener.onSuccess(new TaskSnapshot());
        }
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
