/*
 * Writes a PNG that has the requested aspect ratio, made from a photo. The largest centred region
 * with the ratio of outWidth to outHeight is cropped, only that region is decoded with
 * power-of-two subsampling, the result is scaled down if it is larger than the output size, and it
 * is then rotated by its EXIF orientation. The parameters are the source path, the destination
 * path, the width and the height. Returns true once the file is written, and false when decoding
 * or I/O fails.
 */
package org.pelvomex.ticketscanner.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;

public class BaseResizingTask extends AsyncTask<Object, Void, Object> {

	@Override
	protected Object doInBackground(Object... params) {
		String photoPath = (String) params[0];
		String destFilePath = (String) params[1];
		int outWidth = (Integer) params[2];
		int outHeight = (Integer) params[3];
		
		BitmapFactory.Options bitmapSizeOptions = new BitmapFactory.Options();
		
		try {
			ExifInterface ei = new ExifInterface(photoPath);
			int orientation = ei.getAttributeInt(
			        ExifInterface.TAG_ORIENTATION, 
			        ExifInterface.ORIENTATION_NORMAL);

			// The crop is computed in stored orientation, so with 90 or 270 degrees the saved
			// image is outHeight wide and outWidth tall.
			float rotationAngle = Utils.exifOrientationToDegrees(orientation);
			
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(photoPath, false);
			int regionWidth = decoder.getWidth();
            int regionHeight = decoder.getHeight();
            
            float outRatio = (float) outWidth / outHeight;
            float regRatio = (float) regionWidth / regionHeight;
            
            int cropWidth = regionWidth;
            int cropHeight = regionHeight;

            // crop the centered region with the output aspect ratio
            if(regRatio <= outRatio){
                cropHeight = (int) (regionWidth / outRatio);
                
                if (cropHeight > regionHeight) {
                	cropHeight = regionHeight;
                	cropWidth = regionWidth;
                }
            }else{
                cropWidth = (int) (regionHeight * outRatio);
                if (cropWidth > regionWidth)
                	cropWidth = regionWidth;
                cropHeight = regionHeight;
            }

            final Rect rect = new Rect();
            rect.top    = (regionHeight - cropHeight) / 2;
            rect.bottom = (regionHeight + cropHeight) / 2;
            rect.left   = (regionWidth  - cropWidth ) / 2;
            rect.right  = (regionWidth  + cropWidth ) / 2;
            
            // Uses integer division on heights only. In the example, 3000/200 is 15, which gives
            // inSampleSize 8 and a 375x375 decode. That is still no smaller than the output before
            // the exact scaling below.
            if (cropHeight/outHeight >= 2) {
            	bitmapSizeOptions.inSampleSize = 2;
            	if (cropHeight/outHeight >= 4) {
            		bitmapSizeOptions.inSampleSize = 4;
            		if ((cropHeight/outHeight >= 8))
            			bitmapSizeOptions.inSampleSize = 8;
            	}
            }
            
			Bitmap bitmap = decoder.decodeRegion(rect, bitmapSizeOptions);
			// The decoder is released right away because only one region is needed.
			decoder.recycle();

			Matrix m = new Matrix();
			
			// Only shrinks. A decoded bitmap that is smaller than the output in both dimensions is
			// kept at its own size.
			if (bitmap != null && (outWidth < bitmap.getWidth() || outHeight < bitmap.getHeight())) {
				Bitmap resized = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
				bitmap.recycle();
				bitmap = resized;
			}

	        if (rotationAngle != 0 && bitmap != null) {
	            m.preRotate(rotationAngle);
	            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	            bitmap.recycle();
	            bitmap = rotated;
	        }
	        
	        if (bitmap != null) {
	        	FileOutputStream out = new FileOutputStream(destFilePath);
	        	// PNG is lossless, so the quality argument is ignored.
	        	bitmap.compress(Bitmap.CompressFormat.PNG , 90, out);
	        	out.close();
	            return true;
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

}
