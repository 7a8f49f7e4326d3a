package com.pelvera.internal.js;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

class ImageHttpUtilities {
  private static final String TAG = "ImageUtilities";
  
  /**
   * Calls out to the given url with the given image 
   * 
   * @param image The image whose data will be extracted for uploading.
   * @param url The url where we're sending the image using a post request.
   * @param compression The JPEG quality passed to Bitmap.compress before the image is encoded.
   * @return The HTTP response status code.
   */
  private static Integer postImageToSite(Bitmap image, String url, int compression) throws IOException {
      // Setup a new base client and our post.
      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost(url);
      // The body is form-encoded, so the '+', '/', '=' and line breaks in the base64 text get
      // escaped.
      httppost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      
      String base64Image = ImageCaptureUtilities.base64StringFromBitmap(image, compression);
      
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
      // The server receives the image as the single form field "photo".
      nameValuePairs.add(new BasicNameValuePair("photo", base64Image));
      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

      // Execute HTTP Post Request
      HttpResponse response = httpclient.execute(httppost);
      // Shutting down closes the connection, whatever the response held.
      httpclient.getConnectionManager().shutdown();
      
      // Only the status code is returned; the response body is never read.
      return response.getStatusLine().getStatusCode();
  }
  
  /**
   * 
   * Interface that users of uploadImageToUrl can implement, handles the custom callbacks from the image upload.
   *
   */
  public static interface ImageUploadCallbacks {
    void imageUploadSuccess();
    void imageUploadFailure(Error err);
  }
  
  /**
   * Background task that posts the image and reports the result to the callbacks.
   *
   */
  private static class UploadImageTask extends AsyncTask<Void, Void, Integer> {
    private Bitmap originalImage;
    private String url;
    private int compression;
    private ImageUploadCallbacks callbacks;
    
    public UploadImageTask(Bitmap origImage, String url, int compression, ImageUploadCallbacks callbacks) {
      this.originalImage = origImage;
      this.url = url;
      this.compression = compression;
      this.callbacks = callbacks;
    }
    
    @Override
    protected Integer doInBackground(Void... params) {
      // Send the request to the server.
      DebugLog.i(TAG, "Starting image upload: " + this.url);
      // 0 stands for an IOException, and onPostExecute treats it like any other non-200 result.
      // Only IOException is caught here.
      Integer resultOrNull = 0;
      try {
        resultOrNull = postImageToSite(this.originalImage, this.url, this.compression);
      } catch (IOException e) {
        resultOrNull = 0;
      }
      return resultOrNull;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
      DebugLog.i(TAG, "Response from server for image upload: " + result);     
      // Only exactly 200 counts as success; every other code, including other 2xx codes, reports a
      // failure.
      if (result != 200) {
        Error err = new Error("Image upload failed with result code: " + result);
        // This runs on the UI thread, and callbacks must not be null.
        this.callbacks.imageUploadFailure(err);
      } else {
        this.callbacks.imageUploadSuccess();
      }
    }
  }
  
  /**
   * Launches an AsyncTask that uploads the given image to the given URL.
   * 
   * @param origImage The image that'll be uploaded to the url.
   * @param url The url where we'll be sending the post request for the image.
   * @param compression The JPEG quality passed to Bitmap.compress before the image is encoded.
   * @param callbacks The callbacks notified about the upload result.
   */
  public static void uploadImageToUrl(Bitmap origImage, String url, int compression, ImageUploadCallbacks callbacks) {
    UploadImageTask uploadImageTask = new UploadImageTask(origImage, url, compression, callbacks);
    // AsyncTask requires execute to be called from the UI thread.
    uploadImageTask.execute();
  }
}
