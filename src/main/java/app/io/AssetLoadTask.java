/*
 * Reads the asset demo.dat as text on an AsyncTask background thread and hands the text to a
 * callback on the main thread. doInBackground delegates to readAsset and onPostExecute to
 * deliverResult, which notifies the callback at most once and then drops it.
 */
package app.io;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressWarnings("all")
public class AssetLoadTask extends AsyncTask<AssetManager, Void, String> {

    public AssetLoadCallback callback;

    public AssetLoadTask(AssetLoadCallback callback) {
        this.callback = callback;
    }

    public String readAsset(AssetManager... assetManager) {
        // Only the first AssetManager passed to execute is used; calling it with none throws
        // ArrayIndexOutOfBoundsException.
        AssetManager am = assetManager[0];
        InputStream in = null;
        StringBuilder buf = new StringBuilder();
        try {
            in = am.open("demo.dat");
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            do {
                if (isCancelled()) {
                    break;
                }
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // readLine strips line endings, so each line is followed by exactly one \n; a
                // two-line file with lines a and b yields "a\nb\n".
                buf.append(line).append("\n");
            } while (true);
            in.close();
        } catch (IOException e) {
            // On a read failure the text gathered so far, possibly empty, is still returned.
            e.printStackTrace();
        }
        return buf.toString();
    }

    public void deliverResult(String result) {
        if (!isCancelled() && callback != null) {
            callback.onLoaded(result);
        }
        // With the callback cleared, any later call delivers nothing.
        callback = null;
    }

    @Override
    protected String doInBackground(AssetManager... params) {
        return readAsset(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    public interface AssetLoadCallback {
        void onLoaded(String content);
    }

}
