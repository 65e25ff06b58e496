/*
 * Hands out pipe file descriptors to other components through content URIs. Code that owns a pipe
 * registers its descriptor with registerPipe and gets back an id that forms the last path segment
 * of a content URI under this provider's authority. openFile looks that id up in a static map and
 * returns a duplicate, so the registered descriptor stays open until unregisterPipe closes it. The
 * query, insert, delete and update methods do nothing.
 */
package tv.norvovan.box.mobile.audio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DSD 管道内容提供者：按 pipe ID 登记管道 fd，
 * 通过 content://{包名}.dsdpipe/{id} 打开时返回其副本。
 */
public class DsdPipeProvider extends ContentProvider {
    private static final String TAG = "DsdPipeProvider";
    private static final String AUTHORITY_SUFFIX = ".dsdpipe";
    private static final int PIPE = 1;

    /**
     * Static because the static registerPipe and unregisterPipe share it with the provider
     * instance. Concurrent because registration and openFile calls can run on different threads.
     */
    private static final ConcurrentHashMap<String, ParcelFileDescriptor> sPipeMap = new ConcurrentHashMap<>();

    private UriMatcher mUriMatcher;

    public static String registerPipe(ParcelFileDescriptor writeFd) {
        // The id is the current millisecond time, "_" and the descriptor's hashCode, e.g.
        // "1000_42". Uniqueness is not checked, so a repeated id replaces the earlier entry.
        String pipeId = String.valueOf(System.currentTimeMillis()) + "_" + writeFd.hashCode();
        sPipeMap.put(pipeId, writeFd);
        return pipeId;
    }

    public static void unregisterPipe(String pipeId) {
        // After removal, openFile for this id throws FileNotFoundException. Closing the registered
        // descriptor does not close duplicates already handed out.
        ParcelFileDescriptor fd = sPipeMap.remove(pipeId);
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                Log.w(TAG, "unregisterPipe: error closing fd", e);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as audio/wav, whatever its id.
        return "audio/wav";
    }

    @Override
    public boolean onCreate() {
        String authority = getContext().getPackageName() + AUTHORITY_SUFFIX;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches a single path segment of any text under the package-specific authority.
        mUriMatcher.addURI(authority, "*", PIPE);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last path segment is the pipe id; a URI with no path segments yields null.
        String pipeId = uri.getLastPathSegment();
        if (pipeId == null) {
            throw new FileNotFoundException("No pipeId in URI: " + uri);
        }

        // dup 返回新 fd，不消耗原 fd，支持重复打开
        ParcelFileDescriptor original = sPipeMap.get(pipeId);
        if (original == null) {
            throw new FileNotFoundException("Pipe not found: " + pipeId);
        }
        try {
            return original.dup();
        } catch (IOException e) {
            Log.e(TAG, "openFile: dup failed for pipeId=" + pipeId, e);
            throw new FileNotFoundException("Failed to dup fd: " + e.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
