/*
 * Stores image bytes as files named "img_" plus an id, in an img directory under the app's files
 * directory, adding .jpg or .png when the content type is JPEG or PNG. saveImage writes files
 * under names from buildFileName. findFiles locates them through FileNameFilter, and the lookups,
 * deletes and bitmap loading build on it. Results are reported as int codes or null rather than
 * exceptions.
 */
package com.talmelix.ecid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureStore implements Constants {

	private static final String IMAGE_FILE_PREFIX = "img_";

	/**
	 * Returns 0 once the bytes are written, -2 for an empty id or no data (nothing is written),
	 * and -6 if opening or writing throws; an existing file of the same name is overwritten.
	 */
	public static int saveImage(String id, byte[] data, String contentType) {
		String fileName = buildFileName(id, contentType);
		if (TextUtils.isEmpty(id) || data == null || data.length == 0) {
			return -2;
		}

		File imageDirectory = getCacheDir();
		File imageFile = new File(imageDirectory, fileName);
		try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
			fileOutputStream.write(data);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			Log.e("ImageCache", "Failed to save image ID \"" + id
					+ "\", filename \"" + fileName + "\" - " + e.toString());
			return -6;
		}

		return 0;
	}

	/**
	 * Creates the img directory on first use; if mkdir fails it only logs and still returns the
	 * File, so a later write fails with an IOException.
	 */
	public static File getCacheDir() {
		File cacheDir = App.instance.getFilesDir();
		final File imageDir = new File(cacheDir, "img/");
		if (!imageDir.exists()) {
			if (!imageDir.mkdir()) {
				Log.e("ImageCache", "Failed to create image cache directory "
						+ "img/");
			}
		}
		return imageDir;
	}
	
	public static File findImage(final String imageId) {
		File[] files = findFiles(imageId);
		return ((files != null) && files.length > 0) ? files[0] : null;
	}

	/**
	 * For example id "42" with "image/PNG" gives "img_42.png", since the type comparison ignores
	 * case.
	 */
	public static String buildFileName(final String imageId,
			final String contentType) {
		if (!TextUtils.isEmpty(contentType)) {
			if (contentType.equalsIgnoreCase("image/jpeg")) {
				return IMAGE_FILE_PREFIX + imageId + ".jpg";
			} else if (contentType.equalsIgnoreCase("image/png")) {
				return IMAGE_FILE_PREFIX + imageId + ".png";
			}
		}

		// unknown content type: no extension
		return IMAGE_FILE_PREFIX + imageId;
	}

	public static void clearAll() {
		deleteImages("*");
	}

	public static boolean hasImage(final String imageId) {
		File[] files = findFiles(imageId);
		return ((files != null) && files.length > 0 && files[0] != null);
	}

	/**
	 * Returns null for an empty id or when listFiles fails; "*" reduces the pattern to the bare
	 * prefix so every stored image is matched, which clearAll relies on.
	 */
	public static File[] findFiles(final String imageId) {
		File[] files = null;
		if (!TextUtils.isEmpty(imageId)) {
			String idPattern = IMAGE_FILE_PREFIX
					+ (imageId.equals("*") ? "" : imageId);

			files = getCacheDir().listFiles(new FileNameFilter(idPattern));

		}
		return files;
	}

	/**
	 * Returns -9 only when findFiles gives null; individual delete failures are not reported.
	 */
	public static int deleteImages(final String imageId) {
		File[] files = findFiles(imageId);
		int result = 0;

		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		} else {
			result = -9;
		}

		return result;
	}

	/**
	 * Convenience method to directly load an Image saved on the filesystem; returns
	 * the Bitmap or null if it doesn't exist
	 */
	public static Bitmap loadBitmap(final String imageID) {
		// A missing image makes findImage return null and the FileInputStream constructor throw,
		// which the catch turns into a null result.
		try {
			File imageFile = findImage(imageID);
			try (FileInputStream inputStream = new FileInputStream(imageFile)) {
				Bitmap result = BitmapFactory
						.decodeStream(inputStream);
				return result;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
