package com.allevan.graava.network;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.allevan.graava.R;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;

/**
 * Background S3 uploads through the TransferUtility, signed with the Cognito credentials. The
 * transfers are kept by the TransferUtility, so their ids can be resumed or looked up later.
 */
public class FileTransferAsyncSupport {

    private static final String TAG = FileTransferAsyncSupport.class.getSimpleName();

    private final TransferUtility mTransferUtility;

    public FileTransferAsyncSupport(Context context, CognitoCachingCredentialsProvider credentialsProvider) {
        AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
        s3Client.setEndpoint(context.getString(R.string.s3_url));
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        mTransferUtility = new TransferUtility(s3Client, context.getApplicationContext());
    }

    /**
     * Queues the upload of the file to bucket/key with the given metadata and returns the
     * transfer id.
     */
    public int sendFile(String key, String bucketName, File file, ObjectMetadata metadata, TransferListener listener) {
        TransferObserver observer = mTransferUtility.upload(bucketName, key, file, metadata);
        observer.setTransferListener(listener);
        Log.d(TAG, "sendFile: " + file + " to " + bucketName + "/" + key + " as transfer " + observer.getId());
        return observer.getId();
    }

    /**
     * Returns false when the transfer can't be resumed: its record is gone or it has completed.
     */
    public boolean resumeTransfer(int transferId, TransferListener listener) {
        TransferObserver observer = mTransferUtility.resume(transferId);
        if (observer == null || observer.getState() == TransferState.COMPLETED) {
            return false;
        }
        observer.setTransferListener(listener);
        return true;
    }

    public TransferObserver getTransferStateById(int transferId) {
        return mTransferUtility.getTransferById(transferId);
    }
}
