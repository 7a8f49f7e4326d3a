package com.bravotra.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

@SuppressWarnings("JavaDoc")
public class Utils {

    /**
     * Going by onPostExecute, exactly one argument is non-null: either the decoded bitmap or the
     * error.
     */
    public interface  BitmapListener {
        void onBitmap(Bitmap bitmap, Exception error);
    }

    /**
     * Each call to getBitmapFromURL creates one task, and each task runs once. The listener and
     * error fields are set in doInBackground on a worker thread, and AsyncTask makes them visible
     * to onPostExecute on the main thread.
     */
    private static class RetrieveBitmap extends AsyncTask<RetrieveBitmapParams, Void, Bitmap> {
        BitmapListener listener;
        Exception error;

        @Override
        protected Bitmap doInBackground(RetrieveBitmapParams... args) {
            Bitmap myBitmap = null;
            // Only the first params object is used, because getBitmapFromURL always passes exactly
            // one.
            listener = args[0].listener;
            try {
                URL url = new URL(args[0].src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
               error = e;
            }
            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread; a failed download is reported with its error,
            // and decodeStream returns null for data it cannot decode, which is reported here as an
            // exception.
            if( result != null )
                listener.onBitmap(result, null);
            else listener.onBitmap(null, error != null ? error : new Exception("bitmap returned null"));
        }
    }

    /**
     * AsyncTask.execute must be called on the main thread, so this method has the same
     * requirement. The listener is called later, never during this call.
     */
    public static void getBitmapFromURL(String src, BitmapListener bitmapListener) {
        RetrieveBitmapParams params = new RetrieveBitmapParams(bitmapListener, src);
        new RetrieveBitmap().execute(params);
    }

    public static String getBase(String src, String filename ) {
        PrintWriter out = null;
        String filePath = System.getProperty("java.io.tmpdir");
        try {
            out = new PrintWriter(filePath+"/"+filename);
            out.write(src);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            if( out != null ) out.close();
        }
        return "file://"+filePath+"/";
    }

    private static class RetrieveBitmapParams {
        BitmapListener listener;
        String src;
        public RetrieveBitmapParams(BitmapListener listener, String src )  {
            this.listener = listener;   this.src = src;
        }
    }


    public static String getSrc(String src, String filename ) {
        PrintWriter out = null;
        String filePath = System.getProperty("java.io.tmpdir");
        try {
            out = new PrintWriter(filePath+"/"+filename);
            out.println(src);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            if( out != null ) out.close();
        }
        return "file://"+filePath+"/"+filename;
    }


    /**
     * Load a text file from the res/raw folder
     */
    public static String readRawTextFile(Context ctx, int resId) {
        // readLine strips every line ending, and each line is then given '\n'. So "a\r\nb" becomes
        // "a\nb\n", and an empty resource gives "". Any read error gives null.
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }

        return text.toString();
    }

    /**
     * Load a text file from the class loader resources
     */
    public static String LoadResourceFile(Context mContext,String resourceName) {
        // The class loader of the Context's runtime class is tried first. If it cannot find the
        // resource, the Context's own getClassLoader is tried.
        ClassLoader mClassLoader = mContext.getClass().getClassLoader();
        InputStream mInputStream = mClassLoader.getResourceAsStream(resourceName);

        if (mInputStream == null) {
            mInputStream = mContext.getClassLoader().getResourceAsStream(resourceName);
        }
        InputStreamReader mInputStreamReader = null;
        try {
            mInputStreamReader = new InputStreamReader(mInputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader mBufferedReader = new BufferedReader(mInputStreamReader);
        StringBuilder mStringBuilder = new StringBuilder();
        String line;

        try {
            while ((line = mBufferedReader.readLine()) != null) {
                mStringBuilder.append(line + '\n');
            }
        } catch (IOException e) {
            return null;
        }
        return mStringBuilder.toString();
    }

    public static void write(Context ctx, String filename, String data) {
        FileOutputStream fos;
        try {
            // MODE_PRIVATE, not MODE_APPEND, so an existing file is replaced, not appended to.
            fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            // The data is dropped and the caller is not told, because this method returns nothing.
            Log.d("BravoTraUtilsLog", "writer - last update not found");
            return;
        }
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
        try {
            bw.write(data);
            bw.flush();
        } catch (IOException e) {
            Log.d("BravoTraUtilsLog", "unable to write");
        } finally {
            try {
                bw.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    /**
     * Returns null if the private file does not exist or a read fails. Otherwise every line, the
     * last one included, ends with line.separator, which is "\n" on Android.
     */
    public static String read(Context ctx, String filename) {
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(filename);
        } catch (FileNotFoundException e) {
            Log.d("BravoTraUtilsLog","last update not found: "+e.getMessage());
            return null;
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(fis));

        StringBuilder sbResult =  new StringBuilder();
        String line = null;

        try {
            while ((line = br.readLine()) != null) {
                sbResult.append(line).append(System.getProperty("line.separator"));
            }
        } catch (Exception e) {

            return null;
        }
        finally
        {
            try{br.close();}catch(IOException e){}
        }
        return sbResult.toString();
    }

    public static String WriteTemp(String creative,String nativeAdId,String ext) {
        String fileFullPath = null;
        try {
            // createTempFile needs a prefix of at least three characters. A shorter nativeAdId
            // throws IllegalArgumentException, which the Throwable branch turns into null. With
            // "ad42" and "html", the file is ad42 plus a random part plus .html in the default
            // temp directory.
            File temp = File.createTempFile(nativeAdId, "."+ext);
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(creative.getBytes(Charset.forName("UTF-8")));
            Log.d("BravoTraUtilsLog","temp absolute path: "+temp.getAbsolutePath());
            // The path is set only after the write succeeds, so the IOException branch also ends
            // up returning null.
            fileFullPath = temp.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            return null;
        }
        return fileFullPath;
    }

    /**
     * Toast must be shown from a thread with a Looper, usually the main thread.
     */
    public static void makeToast(Context context,String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
