package com.pelvera.internal.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 
 * This class provides utilities for capturing, retrieving, and processing images.
 *
 */
class ImageCaptureUtilities {
  /**
   * The calling activity matches this request code in onActivityResult to pick out the capture
   * result.
   */
  static final int REQUEST_IMAGE_CAPTURE = 34;
  
  /**
   * Converts the entire bitmap image to a base 64 string where the image is compressed based upon the provided quality. 
   * 
   * @param image The image to be compressed.
   * @param compression The level of compression to be done on the image prior to base 64 conversion.
   * @return The base 64 representation of the compressed image.
   */
  public static String base64StringFromBitmap(Bitmap image, int compression) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // compression is the JPEG quality, 0 to 100. Base64.DEFAULT inserts line breaks into the
      // output.
      image.compress(Bitmap.CompressFormat.JPEG, compression, baos);
      byte[] byteArray = baos.toByteArray();
      return Base64.encodeToString(byteArray, Base64.DEFAULT);
  }
  
  /**
   * Calls out to the image capture intent where we'll be storing the image in the provided filename
   * 
   * @param context The UI context so we can provide an activity result.
   * @param imageFile The file where the image will be stored.
   * @throws IOException
   */
  public static void captureImage(Context context, File imageFile) throws IOException {
      // Quick null requirement check
      if(context == null)
          throw new IllegalArgumentException("context cannot be null");
      // context must be an Activity because it is cast below. If no camera app resolves the
      // intent, nothing starts and no result ever arrives.
      if(imageFile == null)
          throw new IllegalArgumentException("imageFile cannot be null");
      
      // Construct intent for capturing image
      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      
      // Set URI to the provided file
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
      
      // Start activity if we can find the intent
      if (takePictureIntent.resolveActivity(context.getPackageManager()) != null)
        ((Activity) context).startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
  }
  
  /**
   * Create a unique filename that'll be used to store the jpg file.
   * 
   * @param context The UI context where we can get the appropriate directory where this file will be stored.
   * @return The file that can be used to store an image.
   * @throws IOException
   */
  public static File createImageFile(Context context) throws IOException {
    // createTempFile needs a prefix of at least three characters and adds a unique part between
    // the prefix and ".jpg".
    String imageFileName = "com_yext_xone_";
    // This can be null when external storage is unavailable; createTempFile then uses the default
    // temp directory.
    File storageDir = context.getExternalCacheDir();
    return File.createTempFile(
        imageFileName,  /* prefix */
        ".jpg",         /* suffix */
        storageDir      /* directory */
    );
  }
  
  /**
   * Delete the given file at the provided filename location, returning true if the deletion was successful and false otherwise.
   * 
   * @param filename The filename where the file to be deleted is and where the deletion should happen.
   * @return When the deletion was successful, true is returned, false otherwise.
   */
  public static boolean deleteFile(String filename) {
      File file = new File(filename);
      // Returns false when the file does not exist.
      return file.delete();
  }
  
  /**
   * Retrieves the image stored at the given filename as a bitmap.
   * 
   * @param filename The filename where the image is stored.
   * @return The bitmap representation of the image.
   */
  public static Bitmap fetchImageFromStorage(String filename) {
      // Returns null when the file cannot be decoded.
      return BitmapFactory.decodeFile(filename);
  }
  
  /**
   * Returns a bitmap that is within the given pixel constraints of max width or height.
   * 
   * @param filename The filename where the image is stored.
   * @param width The max width of the image.
   * @param height The max height of the image.
   * @return The bitmap such that the image is shrunk to fit the bounds if necessary, otherwise the same size as the original.
   */
  public static Bitmap imageScaledToBounds(String filename, int width, int height) {
      // Create an options object we can use to read the boundaries of the image without actually loading it in memory.
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // Fetch out the boundaries of the image
      BitmapFactory.decodeFile(filename, options);
      // These are -1 when the file cannot be decoded. The fit check below then passes, and the
      // method returns null from fetchImageFromStorage.
      int cropWidth = options.outWidth;
      int cropHeight = options.outHeight;

      // The image already fits within the bounds, so return it unscaled.
      if (width >= cropWidth && height >= cropHeight)
          return fetchImageFromStorage(filename);

      // True when the width has to shrink by a larger ratio than the height.
      boolean cropHeightSmaller = (double)width/cropWidth < (double)height/cropHeight ? true : false;

      // Continue with the side that needs the most shrinking.
      cropWidth = cropHeightSmaller ? cropWidth : cropHeight;
      // From here, cropWidth and width stand for the chosen side, whichever axis it is. Example: a
      // 4000x3000 image with 1000x1000 bounds keeps the width side, 4000 against 1000.
      width = cropHeightSmaller ? width : height;
      
      // Shrink the image if possible (in powers of 2) such that we
      // shrink down towards this many pixels along the chosen side.
      int sampleSize = 1;
      // This stops before a halving would drop below the target, so shrinkFactor stays between
      // about 0.5 and 1. Example: 4000 becomes 2000 with sampleSize 2, then stops because 1000 is
      // not > 1000.
      while (cropWidth / 2 > width){
          cropWidth /= 2;
          sampleSize *= 2;
      }
      
      // After sampling, possibly we are not below the threshold, so shrink again by this ratio.
      float shrinkFactor = (float)width/cropWidth;
      
      // Reuse the options object for the real decode, ensuring all flags are set for sampling.
      options.inJustDecodeBounds = false;
      options.inDither = false;
      options.inSampleSize = sampleSize;
      // Density scaling stays off so the decoded size matches the sampleSize arithmetic above. In
      // the example, the image decodes at 2000x1500.
      options.inScaled = false;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      
      // Get the bitmap object that has been sampled down.
      Bitmap sampledSrcBitmap = BitmapFactory.decodeFile(filename, options);

      // Now scale by the remaining shrink factor.
      Matrix shrinkMatrix = new Matrix();
      shrinkMatrix.postScale(shrinkFactor, shrinkFactor);
      // Filtering smooths the downscale. In the example, 0.5 turns 2000x1500 into 1000x750.
      return Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(),
           sampledSrcBitmap.getHeight(), shrinkMatrix, true);
  }
}
