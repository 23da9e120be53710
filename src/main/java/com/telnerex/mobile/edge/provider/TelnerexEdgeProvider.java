/*
 * A content provider that only serves files, through openFile. openFile takes everything after the
 * first hyphen of the uri string as a file path and resolves it canonically. It rejects any path
 * outside the app's data folder or external cache, then opens the file in the requested mode only
 * when the uri names this provider. query, getType, insert, delete and update do nothing and
 * return null or 0.
 */
package com.telnerex.mobile.edge.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TelnerexEdgeProvider extends ContentProvider {

  private static String tag = TelnerexEdgeProvider.class.getSimpleName();

  @Override
  public boolean onCreate() {
    return true;
  }

  @Nullable
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    final String path = uri.toString().substring(uri.toString().indexOf("-") + 1);

    // Only the app's own files are served, from its data folder or from the external cache that
    // ShareUtils.openFile copies to, and in the mode asked for.
    final File file = new File(path);
    try {
      // The canonical form resolves ".." segments and links before the prefix checks run.
      final String canonical = file.getCanonicalPath();
      final File cache = getContext().getExternalCacheDir();
      // The separator is appended so that a sibling folder whose name merely begins with the data
      // folder's name does not match.
      if (!canonical.startsWith(new File(getContext().getApplicationInfo().dataDir).getCanonicalPath() + File.separator)
          && (cache == null || !canonical.startsWith(cache.getCanonicalPath() + File.separator))) {
        throw new FileNotFoundException("Not a file of this app: " + uri);
      }
    } catch (IOException e) {
      // openFile may only throw FileNotFoundException, so a failed path resolution is reported as
      // one.
      throw new FileNotFoundException(e.getMessage());
    }
    if (uri.toString().contains("com.telnerex.mobile.edge.provider")) {
      // parseMode turns strings such as "r", "w" or "rw" into open flags.
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    } else {
      throw new FileNotFoundException("Unsupported uri: " + uri.toString());
    }
  }

  @Nullable
  @Override
  public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
    return null;
  }

  @Nullable
  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Nullable
  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    return null;
  }

  @Override
  public int delete(Uri uri, String s, String[] strings) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
    return 0;
  }
}
