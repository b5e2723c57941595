package com.brirovan.magnifying.glass;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/** Scans one file into the media store: connects, scans the file, disconnects when done. */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection mConnection;
    private final String mPath;

    public SingleMediaScanner(Context context, String path) {
        mPath = path;
        mConnection = new MediaScannerConnection(context, this);
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        mConnection.scanFile(mPath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        mConnection.disconnect();
    }
}
