package com.telnerex.mobile.edge.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.util.CVUtilMethods;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Local file work for picked documents and media: names, copies for upload, deletes.
 */
public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();

	/** Folder under the cache directory that holds copies of picked documents waiting to upload. */
	private static final String UPLOAD_COPY_FOLDER = "uploads";

	/**
	 * Reads the display name of a picked document. A file: URI gives its file name; when the
	 * provider reports no name, the last path segment is used.
	 */
	public static FileInfo getFileDetails(Context context, Uri uri) {
		FileInfo info = new FileInfo();
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			info.fileName = new File(uri.getPath()).getName();
			return info;
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					info.fileName = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		if (info.fileName == null) {
			info.fileName = uri.getLastPathSegment();
		}
		return info;
	}

	/**
	 * Gives a local path for each picked URI, in order. A file: URI is used where it is; any other
	 * URI is copied under the cache folder "uploads" with its display name, given a number prefix
	 * when an earlier URI of the same call took that name. A URI that cannot be
	 * read is logged and left out.
	 */
	public static List<String> resolveUriPaths(Context context, List<Uri> uris) {
		List<String> paths = new ArrayList<String>();
		File folder = new File(CVUtilMethods.getCacheDirectory(context), UPLOAD_COPY_FOLDER);
		for (Uri uri : uris) {
			if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				paths.add(uri.getPath());
				continue;
			}
			// Only the last segment of the reported name is kept, so a name cannot leave the folder.
			String name = new File(getFileDetails(context, uri).fileName).getName();
			File copy = new File(folder, name);
			for (int i = 1; paths.contains(copy.getAbsolutePath()); i++) {
				copy = new File(folder, i + "_" + name);
			}
			InputStream in = null;
			OutputStream out = null;
			try {
				if (!folder.isDirectory() && !folder.mkdirs()) {
					throw new IOException("Cannot create " + folder.getAbsolutePath());
				}
				in = context.getContentResolver().openInputStream(uri);
				if (in == null) {
					throw new IOException("No stream for " + uri);
				}
				out = new FileOutputStream(copy);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				paths.add(copy.getAbsolutePath());
			} catch (Exception e) {
				Log.e(TAG, "Copying " + uri + " failed - " + e.getMessage());
			} finally {
				closeQuietly(in);
				closeQuietly(out);
			}
		}
		return paths;
	}

	/**
	 * Deletes a document made through the storage access framework, such as an export target.
	 * Returns whether the provider deleted it.
	 */
	@TargetApi(19)
	public static boolean deleteDocument(Context context, Uri uri) {
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			Log.e(TAG, "Deleting " + uri + " failed - " + e.getMessage());
			return false;
		}
	}

	/**
	 * Deletes a media file by its full path from the media store table of its type, and the file
	 * itself if it is still on disk afterwards. Returns the number of media store rows deleted.
	 */
	public static int deleteMediaFile(Context context, String filePath, UploadTask.MediaType mediaType) {
		Uri table;
		if (mediaType == UploadTask.MediaType.IMAGE) {
			table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if (mediaType == UploadTask.MediaType.VIDEO) {
			table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else if (mediaType == UploadTask.MediaType.AUDIO) {
			table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else {
			table = MediaStore.Files.getContentUri("external");
		}
		int deleted = context.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[]{filePath});
		File file = new File(filePath);
		if (deleted > 0 && file.exists() && !file.delete()) {
			Log.e(TAG, "Media row removed but file kept - " + filePath);
		}
		return deleted;
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}
}
