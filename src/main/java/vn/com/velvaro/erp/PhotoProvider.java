/*
 * Serves existing JPEG files from the cache "photos" directory through content URIs under
 * "<package>.photos". Only names shaped like receipt-<letters, digits, hyphens>.jpg are allowed.
 * photo resolves and checks each URI, and openFile and query both go through it; insert, delete
 * and update are refused.
 */
package vn.com.velvaro.erp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class PhotoProvider extends ContentProvider {
  /**
   * Requires the authority, exactly one path segment and the name pattern. It then requires the
   * canonical parent to be the photos directory and the file to exist, so a link resolving
   * elsewhere is rejected. Every failure becomes FileNotFoundException.
   */
  private File photo(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    if (!(getContext().getPackageName() + ".photos").equals(uri.getAuthority())
        || uri.getPathSegments().size() != 1 || name == null
        || !name.matches("receipt-[a-zA-Z0-9-]+\\.jpg")) throw new FileNotFoundException();
    File directory = new File(getContext().getCacheDir(), "photos");
    File file = new File(directory, name);
    try {
      if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
          || !file.isFile()) throw new FileNotFoundException();
    } catch (IOException error) {
      throw new FileNotFoundException();
    }
    return file;
  }

  @Override
  public boolean onCreate() { return true; }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the listed mode strings pass. Because photo requires an existing file, write modes
    // never create one.
    if (!mode.matches("r|w|wt|wa|rw|rwt")) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(photo(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(Uri uri) { return "image/jpeg"; }

  /**
   * A null projection yields name and size; unknown columns stay null. Returns null instead of
   * throwing for an invalid URI or a missing file.
   */
  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    try {
      File file = photo(uri);
      if (projection == null) projection = new String[] {"_display_name", "_size"};
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int index = 0; index < projection.length; index++) {
        if ("_display_name".equals(projection[index])) row[index] = file.getName();
        else if ("_size".equals(projection[index])) row[index] = file.length();
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException error) {
      return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
