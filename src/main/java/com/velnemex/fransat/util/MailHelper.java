/*
 * Builds and launches a share intent for an HTML mail, attaching a PNG of the given image stacked
 * above the app's mail footer. getFooterBitmap composes the picture. sendMail writes it to a file
 * and passes that file's URI to whichever app handles ACTION_SEND.
 */
package com.velnemex.fransat.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.text.Spanned;

import com.velnemex.fransat.R;

import java.io.File;
import java.io.FileOutputStream;

public class MailHelper {

	/**
	 * With no image, returns the footer alone. Otherwise the result is as wide as the footer and
	 * as tall as the scaled image plus the footer, less a 16-pixel overlap. The caller's image is
	 * not recycled here.
	 */
	public static Bitmap getFooterBitmap(Context context, Bitmap image) {
		if (image == null) {
		    return BitmapFactory.decodeResource(context.getResources(), R.drawable.mail_footer);
		
		} else {
	        Bitmap footerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mail_footer);
	        Bitmap innerShadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inner_shadow);
	        
	        /* Reduce the size of image to keep aspect ratio within corner drawables */
	        float shrink = footerBitmap.getWidth() * (125f / 150f) / image.getWidth();
	        Bitmap scaledImage = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * shrink), (int) (image.getHeight() * shrink), true);
	        Bitmap scaledImageInnerShadow = Bitmap.createScaledBitmap(innerShadowBitmap, scaledImage.getWidth(), scaledImage.getHeight(), true); 
	        
	        /* Only the scaled shadow is drawn, on top of the image */
	        innerShadowBitmap.recycle();

	        Point scaledImageLocation = new Point((footerBitmap.getWidth() - scaledImage.getWidth()) / 2, 0);
	        // The footer starts 16 pixels above the image's bottom edge and is drawn last, so it
	        // covers that strip.
	        Point footerLocation = new Point(0, scaledImage.getHeight() - 16);
	        Point requiredBitmapSize = new Point(footerBitmap.getWidth(), scaledImage.getHeight() + footerBitmap.getHeight() - 16);
	        
	        Bitmap returnBitmap = Bitmap.createBitmap(requiredBitmapSize.x, requiredBitmapSize.y, image.getConfig());
	        Canvas canvas = new Canvas(returnBitmap);
	        
	        canvas.drawBitmap(scaledImage, scaledImageLocation.x, scaledImageLocation.y, null);
	        canvas.drawBitmap(scaledImageInnerShadow, scaledImageLocation.x, scaledImageLocation.y, null);
	        canvas.drawBitmap(footerBitmap, footerLocation.x, footerLocation.y, null);
	        
	        /* Free up memory */
	        footerBitmap.recycle();
	        scaledImage.recycle();
	        scaledImageInnerShadow.recycle();
	        return returnBitmap;
		}
	}

	public static void sendMail(Context context, String subject, Spanned text, Bitmap image) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/html");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		// Never null: without an image this is the footer bitmap itself.
		Bitmap bitmapToSend = getFooterBitmap(context, image);
	
            try {
            	
                // A relative path, resolved against the process working directory; if any step
                // throws, the error is printed and the mail goes out without EXTRA_STREAM.
                File imageFile = new File("sdcard/data/com.dotcreen.fransat/MailAttachement.png");
                imageFile.getParentFile().mkdirs();
                
                imageFile.createNewFile();
                FileOutputStream chan = new FileOutputStream(imageFile);                
                // PNG is lossless, so the quality value 50 has no effect.
                bitmapToSend.compress(Bitmap.CompressFormat.PNG, 50, chan);
                
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
                
            } catch (Exception e) {
                e.printStackTrace();
            }
		
		// Recycled before the mail app opens; from here on the attachment exists only as the
		// written file.
		bitmapToSend.recycle();
	
		context.startActivity(sendIntent);	
	}
}
