package com.telnerex.mobile.edge.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;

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

    if (uri.toString().contains("com.telnerex.mobile.edge.provider")) {
      return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_WRITE);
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
