/*
 * Runs CacheModule.clearCache on a background thread, then resolves the promise with null once it
 * finishes, so JavaScript can await cache clearing without blocking the UI thread.
 */
package tv.norvovan.box.mobile.cache;

import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;

public class CacheClearAsyncTask extends AsyncTask<Integer, Integer, String> {

    public CacheModule cacheModule;
    public Promise promise;

    public CacheClearAsyncTask(CacheModule cacheModule, Promise promise) {
        this.cacheModule = cacheModule;
        this.promise = promise;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(Integer... params) {
        cacheModule.clearCache();
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // Resolves with null rather than a result, since doInBackground always returns null.
        promise.resolve(null);
    }
}
