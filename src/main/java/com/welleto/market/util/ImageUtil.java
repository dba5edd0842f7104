/*
 * Fetches, decodes, transforms and caches bitmaps on shared storage. loadImageFromURL downloads
 * over HTTP, reads the body into memory with getBytes, and decodes it in two passes, using
 * calculateInSampleSize to cap the result near 1000x1000. saveBitmap2Sdcard, getCacheBitmap,
 * deleteBitmap and isExists all resolve file names against getExternalCacheDir. Writes go through
 * valid, which needs mounted storage from sdCardAvailable and enough free space from
 * getSDcardAvailableSize. rotate, toBitmap and getRoundedCornerBitmap are standalone in-memory
 * transforms.
 */
package com.welleto.market.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.welleto.market.MarketApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUtil {

	private static final String TAG = ImageUtil.class.getSimpleName();
	
	public static final String IMAGE_CACHE_NAME = "image_cache";
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	public static final int IMAGE_BUFFER_SIZE = 32 * 1024;
	public static final int MAX_REQUEST_WIDTH = 1000;
	public static final int MAX_REQUEST_HEIGHT = 1000;
	
	/**
	 * Expects options already filled by a bounds-only decode, so outWidth and outHeight hold the
	 * raw size. Example with 3000x2000 and a request of 1000x1000: the start value is
	 * round(2000/1000) = 2. The pixel check then gives 6,000,000 / 4 = 1,500,000, which is not
	 * above the 2,000,000 cap, so the result is 2. An image within both limits returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Use the ratio of the shorter side to its requested size
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

			// We want the actual sample size that will be used, so
			// we'll finish with some rough and ready math
			final float totalPixels = width * height;

			// See how many pixels our expected output image would contain
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			// Raises the factor one step at a time until the downsampled pixel count is at most
			// twice the requested area.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Reads the stream to its end into memory and closes it. The whole body is held as one array,
	 * so memory use grows with the response size.
	 */
	public static byte[] getBytes(BufferedInputStream inStream) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final BufferedOutputStream bufOut = new BufferedOutputStream(out, IMAGE_BUFFER_SIZE);

		byte[] buffer = new byte[IO_BUFFER_SIZE];
		int len;
		while ((len = inStream.read(buffer)) != -1) {
			bufOut.write(buffer, 0, len);
		}
		bufOut.flush();
		bufOut.close();

		inStream.close();

		return out.toByteArray();
	}

	public static Bitmap loadImageFromURL(String imgUrl) {
		String urlPath = new String(imgUrl);
		// Backslashes in the URL become forward slashes before the request is built.
		urlPath = urlPath.replace("\\", "/");
		PBLog.i(TAG, "loadImageFromURL urlPath[" + urlPath + "]");
		Bitmap bitmap = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(urlPath);
		try {
			HttpResponse response = httpClient.execute(getRequest);

			final int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 yields null. The finally block still shuts the client
			// down.
			if (statusCode != HttpStatus.SC_OK) {
				PBLog.i(TAG, "statusCode : " + statusCode);
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				final InputStream inputStream = entity.getContent();
				final BufferedInputStream bufferStream = new BufferedInputStream(inputStream, IMAGE_BUFFER_SIZE);
				final byte[] data = getBytes(bufferStream);
				if (inputStream != null) {
					inputStream.close();
				}
				bufferStream.close();
				if (data != null) {
					try {
						final BitmapFactory.Options options = new BitmapFactory.Options();
						// The first decode reads only the dimensions, without allocating pixels,
						// so the sample size can be chosen before the real decode.
						options.inJustDecodeBounds = true;
						options.inPurgeable = true;
						BitmapFactory.decodeByteArray(data, 0, data.length, options);

						options.inSampleSize = calculateInSampleSize(options, MAX_REQUEST_WIDTH, MAX_REQUEST_HEIGHT);
						options.inJustDecodeBounds = false;
						// The second decode uses the computed inSampleSize, so large images come
						// back smaller than their source, for example 3000x2000 becomes 1500x1000.
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					} catch (Throwable e) {
						PBLog.i(TAG, "loadImageFromURL decodeByteArray " + e.toString());
					}
				} else {
					PBLog.i(TAG, "data == null");
				}
				entity.consumeContent();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			bitmap = null;
		} finally {
			if (httpClient != null) {
				httpClient.clearRequestInterceptors();
				httpClient.getConnectionManager().shutdown();
			}
		}
		 
		return bitmap;
	}
	
	/**
	 * Returns a new bitmap turned 90 degrees clockwise. The input comes back unchanged if it is
	 * null, already recycled, or if creating the copy runs out of memory. The original is not
	 * recycled.
	 */
	public static Bitmap rotate(Bitmap bitmap) {
		if (null == bitmap) {
			return bitmap;
		}
		if (bitmap.isRecycled()) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(90);
		try {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {}

		return bitmap;
	}
	
	public static File saveBitmap2Sdcard(Bitmap bitmap, String fileName) {
		if (null == bitmap) {
			return null;
		}
		File dir = getExternalCacheDir();
		File savePath = new File(dir, fileName);
		boolean bSucc = false;

		// Uses the uncompressed pixel byte count as the space estimate, which is normally more
		// than the JPEG will take.
		long length = bitmap.getRowBytes() * bitmap.getHeight();
		// Fails when storage is not mounted, the name is empty, the file already exists, or free
		// space is too small. An existing file is therefore never overwritten, and this call
		// returns null.
		boolean valid = valid(dir, fileName, length);
		if (!valid) {
			return null;
		}

		try {
			savePath.createNewFile();
			FileOutputStream fileOut = new FileOutputStream(savePath);
			try {
				// JPEG at quality 50. The file is returned only when compress reports success.
				bSucc = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOut);
			} finally {
				fileOut.close();
			}
		} catch (Exception ex) {
			bSucc = false;
		}
		if (bSucc) {
			return savePath;
		}
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheDir() {
		// Before Froyo we need to construct the external cache dir ourselves
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			return MarketApplication.S_CONTEXT.getExternalCacheDir();
		} else {
			// /Android/data/<package name>/
			final String cacheDir = "/Android/data/" + MarketApplication.S_CONTEXT.getPackageName() + "/";
			String externalStorage = Environment.getExternalStorageDirectory().getPath();
			if (TextUtils.isEmpty(externalStorage)) {
				externalStorage = "mnt/sdcard/";
			}
			File file = new File(externalStorage + cacheDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			return file;
		}
	}
	
	public static Bitmap getCacheBitmap(String fileName) {
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(fileName)) {
			return bitmap;
		}

		File dir = getExternalCacheDir();
		File path = new File(dir, fileName);
		// Decodes the cached file at full size, with no sampling. A missing or unreadable file
		// yields null.
		bitmap = BitmapFactory.decodeFile(path.getAbsolutePath());
		return bitmap;
	}
	
	public static void deleteBitmap(String fileName) {
		File dir = getExternalCacheDir();
		File path = new File(dir, fileName);
		if (path.exists()) {
			path.delete();
		}
	}
	
	public static boolean isExists(String filePath) {
		File myFile = new File(getExternalCacheDir(), filePath);
		return myFile.exists();

	}
	
	/**
	 * Creates the directory as a side effect, even when the save is then refused.
	 */
	private static boolean valid(File savePath, String URL, long length) {
		boolean canSave = false;
		boolean bSDCardAvailable = sdCardAvailable();
		if (!bSDCardAvailable) {
			return canSave;
		}
		if (TextUtils.isEmpty(URL)) {
			return canSave;
		}
		File picfile = new File(savePath, URL);
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		if (!picfile.exists()) {
			long availableSize = getSDcardAvailableSize();
			if (length <= availableSize) {
				canSave = true;
			}
		}
		return canSave;
	}
	
	public static long getSDcardAvailableSize() {
		StatFs cacheFileStatFS = new StatFs(getSDcardCacheRootPath().getPath());
		// Subtracts four blocks from the free count before converting it to bytes.
		long size = cacheFileStatFS.getAvailableBlocks() - 4;
		return size * cacheFileStatFS.getBlockSize();
	}
	
	public static File getSDcardCacheRootPath() {
		File cacheFileDir = null;
		String path = getExternalCacheDir().getPath();

		path += File.separator;
		cacheFileDir = new File(path);
		return cacheFileDir;
	}
	
	/** The drawable as a Bitmap: icons are not always BitmapDrawables (adaptive icons are not). */
	public static Bitmap toBitmap(Drawable d) {
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}
		// Other drawables are painted onto a new ARGB bitmap at their intrinsic size. Each side is
		// clamped to at least 1, since drawables without an intrinsic size report -1.
		Bitmap b = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		d.draw(new Canvas(b));
		return b;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPx) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff000000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
			final float roundPx2 = roundPx;

			paint.setAntiAlias(true);
			// Clears the output to fully transparent, so the corners outside the rounded shape
			// stay transparent.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx2, roundPx2, paint);

			// SRC_IN keeps the source pixels only where the black rounded mask was drawn, which
			// clips the image to rounded corners of radius roundPx.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			canvas.drawBitmap(bitmap, src, rect, paint);
		} catch (Exception e) {
			// On failure the input bitmap is returned as is.
			output = bitmap;
		}

		return output;
	}
	
	public static boolean sdCardAvailable() {
		boolean mExternalStorageAvailable;
		String state = Environment.getExternalStorageState();
		if (null != state) {
			// Only MEDIA_MOUNTED counts as available. Storage mounted read-only reports false.
			mExternalStorageAvailable = state.equals(Environment.MEDIA_MOUNTED);
		} else {
			mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}
	
}
