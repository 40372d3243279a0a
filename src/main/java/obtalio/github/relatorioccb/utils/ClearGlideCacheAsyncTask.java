/*
 * Clears Glide's disk cache on a background thread and prints the outcome from the main thread.
 * doInBackground sets result to true only if clearDiskCache returns without throwing. On an
 * exception, result keeps its default false, and onPostExecute prints the "not" message.
 */
package obtalio.github.relatorioccb.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;

public class ClearGlideCacheAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private boolean result;
    private Context mContext;

    public ClearGlideCacheAsyncTask(Context mContext){
        this.mContext = mContext;
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Glide.get(mContext).clearDiskCache();
            result = true;
        } catch (Exception e){
            System.out.println(e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {

        if(aBoolean){
            System.out.println("-------------------------- clearDiskCache!!!");
        } else {
            System.out.println("-------------------------- not clearDiskCache!!!");
        }

        super.onPostExecute(aBoolean);
    }

}
