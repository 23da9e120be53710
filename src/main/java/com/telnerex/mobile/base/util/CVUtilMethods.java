/*
 * Static helpers shared across the app. They clean and index file names, read typed values from
 * dom4j XML nodes with fallback defaults, and decode the pipe-prefixed hex escape format. They
 * also hash folder paths and convert between the task, backup, download, upload and share model
 * objects. The sizing, clearing and download-deletion methods all find the current session through
 * LoginHandler.getCurrentSession and use the folder named by sanitizeFileName of its label under
 * the app's files directory, so they all depend on that one naming rule. wipeAll runs
 * clearFileCaches, then clearDatabases, then clears the session and login preferences.
 */
package com.telnerex.mobile.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.database.ClientDatabase;
import com.telnerex.mobile.base.database.DownloadDatabase;
import com.telnerex.mobile.base.database.EdgeDatabaseHelper;
import com.telnerex.mobile.base.database.FavoritesDatabase;
import com.telnerex.mobile.base.database.ProfileStore;
import com.telnerex.mobile.base.database.ShareDatabaseHelper;
import com.telnerex.mobile.base.database.UploadDatabaseHandler;
import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.BackupItem2;
import com.telnerex.mobile.base.model.DownloadItem;
import com.telnerex.mobile.base.model.NetworkShareModel;
import com.telnerex.mobile.base.model.SelectionItem;
import com.telnerex.mobile.base.model.TaskInfo;
import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.sharing.Permissions;
import com.telnerex.mobile.base.sharing.ShareRequest;
import com.telnerex.mobile.base.util.text.StringTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.dom4j.Node;

/**
 * Every member is static, so the public static fields act as process-wide state for every caller.
 */
public class CVUtilMethods {
    /**
     * Literal path component that replaceSmartContentWithLibraries searches for, followed by a
     * separator and "SmartContent".
     */
    public static final String SMART_CONTENTS_GUID = "{20d03aa2-7726-42d8-8381-fdda7a8a1c47}";

    public static Context appContext;
    public static boolean cacheEnabled = true;
    public static boolean busy = false;
    public static boolean paused = false;

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Null and a lone backslash both become the empty string. Otherwise each backslash, slash,
     * colon and hyphen becomes an underscore, so "C:\a-b/c" turns into "C__a_b_c". The per-session
     * folder used by the size, clear and delete methods is named with this method, so changing the
     * mapping changes where they look.
     */
    public static String sanitizeFileName(String fileName) {
        if (fileName == null) {
            fileName = "";
        } else if (fileName.equals("\\")) {
            fileName = "";
        } else {
            if (fileName.contains("\\")) {
                // replaceAll takes a regular expression, so the four source backslashes form the
                // regex \\, which matches one literal backslash.
                fileName = fileName.replaceAll("\\\\", "_");
            }
            if (fileName.contains("/")) {
                fileName = fileName.replaceAll("/", "_");
            }
            if (fileName.contains(":")) {
                fileName = fileName.replaceAll(":", "_");
            }
            if (fileName.contains("-")) {
                fileName = fileName.replaceAll("-", "_");
            }
        }
        return fileName;
    }

    /**
     * Inserts "(index)" just before the last dot, so ("a.b.txt", 2) gives "a.b(2).txt". A null
     * name returns "". A non-null name must contain a dot, since lastIndexOf returns -1 otherwise
     * and substring(0, -1) throws.
     */
    public static String addIndexToFileName(String fileName, int index) {
        String newFileName = "";

        if (fileName != null) {

            int extensionSeparatorIndex = fileName.lastIndexOf('.');
            newFileName = fileName.substring(0, extensionSeparatorIndex) + "(" + index + ")" + fileName.substring(extensionSeparatorIndex);
        }

        return newFileName;
    }

    /**
     * Membership test against a fixed set of status codes. The order of the terms does not matter,
     * and any value outside the set gives false.
     */
    public static boolean isKnownStatusCode(int status) {
        return status == 2 || status == 3 || status == 27 || status == 11 || status == 39 || status == 33
                || status == 48 || status == 24 || status == 213 || status == 211 || status == 209
                || status == 21 || status == 34 || status == 43 || status == 42 || status == 35
                || status == 46 || status == 65 || status == 66 || status == 67 || status == 93
                || status == 210 || status == 212 || status == 208;
    }

    /**
     * Only these two status codes return true.
     */
    public static boolean isSpecialStatusCode(int status) {
        return (status == 40 || status == 63);
    }

    // Common method for handling null pointers
    public static Long getXmlLong(Node item, String str1) {
        // Returns 0 when the node is null, when the XPath expression selects nothing, or when the
        // text is not a valid long, for example "12a" or "". The expression is evaluated up to
        // three times on the same node.
        Long result = 0L;
        if(item != null && item.selectSingleNode(str1) != null && item.selectSingleNode(str1).getStringValue() != null) {
            try {
                result = Long.parseLong(item.selectSingleNode(str1).getStringValue());
            }catch (Exception nx) {
                result = 0L;
            }
        }
        return result;
    }

    /**
     * Same lookup as getXmlLong, parsed as an int. Text outside the int range, such as
     * "3000000000", fails to parse and yields 0.
     */
    public static Integer getXmlInt(Node item, String str1) {
        Integer result = 0;
        if(item != null && item.selectSingleNode(str1) != null && item.selectSingleNode(str1).getStringValue() != null) {
            try {
                result = Integer.parseInt(item.selectSingleNode(str1).getStringValue());
            }catch (Exception nx) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Differs from getXmlInt only in its fallback: missing or unparsable text yields 1, while a
     * literal "0" still yields 0.
     */
    public static Integer getXmlIntOrOne(Node item, String str1) {
        Integer result = 1;
        if(item != null && item.selectSingleNode(str1) != null && item.selectSingleNode(str1).getStringValue() != null) {
            try {
                result = Integer.parseInt(item.selectSingleNode(str1).getStringValue());
            }catch (Exception nx) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Returns the selected node's string value unchanged, with no trimming, or "" when the node or
     * the match is missing.
     */
    public static String getXmlText(Node item, String str1) {
        String result = "";
        if(item != null && item.selectSingleNode(str1) != null && item.selectSingleNode(str1).getStringValue() != null) {
            try {
                result = item.selectSingleNode(str1).getStringValue();
            }catch (Exception nx) {
                // keep the empty default
            }
        }
        return result;
    }

    /**
     * Compares the text after the last dot without regard to case. With no dot, lastIndexOf gives
     * -1, so the whole name is compared and the bare name "png" counts as an image. The name must
     * be non-null.
     */
    public static boolean isImageFile(String filename) {
        String extn = filename.substring(filename.lastIndexOf('.') + 1);
        return extn.equalsIgnoreCase("jpg") || extn.equalsIgnoreCase("jpeg")
                || extn.equalsIgnoreCase("jpe") || extn.equalsIgnoreCase("png")
                || extn.equalsIgnoreCase("gif") || extn.equalsIgnoreCase("bmp");
    }

    /**
     * Uses the same extension rule as isImageFile, checked against a list of video extensions.
     */
    public static boolean isVideoFile(String filename) {
        String extn = filename.substring(filename.lastIndexOf('.') + 1);
        return extn.equalsIgnoreCase("mp4") || extn.equalsIgnoreCase("mov")
                || extn.equalsIgnoreCase("flv") || extn.equalsIgnoreCase("mkv")
                || extn.equalsIgnoreCase("wmv") || extn.equalsIgnoreCase("avi")
                || extn.equalsIgnoreCase("webm") || extn.equalsIgnoreCase("3gp");
    }

    /**
     * Category lookup is delegated entirely to the FileTypes singleton.
     */
    public static UploadTask.MediaType getFileType(String filename) {
        return FileTypes.getInstance().getCategory(filename);
    }

    /**
     * Skips only one character past the match, so it assumes a one-character delimiter. ("a/b/c",
     * "/") gives "c". If the delimiter is absent, -1 + 1 = 0 and the whole string is returned.
     */
    public static String substringAfterLast(String fullpath, String delimiter) {
        return fullpath.substring(fullpath.lastIndexOf(delimiter) + 1);
    }

    /**
     * Decodes escapes of the form |#hex! in strings that begin with '|'. Control characters
     * outside tab, LF and CR become real characters, while printable ASCII and the listed high
     * range stay as escape text. Example: "|a|#1!b" decodes to "a", char 1, "b", and the leading
     * '|' is dropped. By contrast, "|a|#41!" decodes 0x41 = 65, a printable code, so nothing
     * changes and the input comes back unchanged with its '|'.
     */
    public static String decodeHexEscapes(String source) {
        String seqStart = "|#";
        String seqEnd = "!";
        // Strings that are null, empty or do not start with the '|' marker are returned as they
        // are.
        if (source == null || source.length() <= 0
                || source.charAt(0) != '|') {
            return source;
        }
        StringBuffer result = new StringBuffer();
        int startIndex = 0;
        // Scanning starts at 1 so the leading marker is never copied. It is added back at the end
        // only when nothing was decoded.
        int compareIndex = 1;
        boolean modified = false;
        while (compareIndex > 0) {
            startIndex = source.indexOf(seqStart, compareIndex);
            // The search starts at index 1, so only -1 (no more escapes) can reach this branch.
            // The rest of the text is copied and the loop ends.
            if (startIndex <= 0) {
                result.append(source.substring(compareIndex));
                break;
            }
            int endIndex;
            int code;
            // One hex digit: the '!' sits at startIndex + 3, so the whole sequence is 4 characters
            // long.
            if (source.length() > startIndex + seqStart.length() + 1
                    && source
                    .charAt(startIndex + seqStart.length() + 1) == seqEnd
                    .charAt(0)) {
                code = Integer.parseInt(source.substring(startIndex + 2,
                        startIndex + seqStart.length() + 1), 16);
                // Holds the sequence length, not an absolute index; it becomes absolute by adding
                // startIndex below.
                endIndex = seqStart.length() + seqEnd.length() + 1;
            } else if (source.length() > startIndex + seqStart.length() + 2
                    && source.charAt(startIndex + seqStart.length() + 2) == seqEnd
                    .charAt(0)) {
                // Two hex digits: the '!' sits at startIndex + 4, giving a 5-character sequence
                // such as "|#41!".
                code = Integer.parseInt(source.substring(startIndex + 2,
                        startIndex + seqStart.length() + 2), 16);
                endIndex = seqStart.length() + seqEnd.length() + 2;
            } else {
                // Longer sequences: the digits run up to the next '!'. Without one, the remainder
                // is copied verbatim.
                int newEndIndex = source.indexOf(seqEnd.charAt(0), startIndex);
                if (newEndIndex <= 0) {
                    result.append(source.substring(compareIndex));
                    break;
                }
                String codeText = source.substring(startIndex + seqStart.length(), newEndIndex);
                endIndex = seqStart.length() + 1 + codeText.length();
                try {
                    code = Integer.parseInt(codeText, 16);
                } catch (NumberFormatException ex) {
                    // Digits that are not valid hex leave the sequence text in place, including
                    // the '!', and scanning resumes after it.
                    result.append(source.substring(compareIndex,
                            newEndIndex + 1));
                    compareIndex = newEndIndex + 1;
                    continue;
                }
            }
            // Tab, LF, CR, printable ASCII 32–126 and the open range 57344–65533 keep their
            // escaped text verbatim. Any other code is replaced by its char, which marks the
            // string as modified.
            if (code == 9 || code == 10 || code == 13
                    || (code >= 32 && code <= 126)
                    || (code > 57344 && code < 65533) || code == 32) {

                endIndex = startIndex + endIndex;
                result.append(source.substring(compareIndex, endIndex));
            } else {
                result.append(source.substring(compareIndex, startIndex));
                result.append((char) code);
                endIndex = startIndex + endIndex;
                modified = true;
            }
            compareIndex = endIndex;
        }
        // Nothing was decoded, so restoring the '|' dropped at index 0 makes the result equal to
        // the input.
        if (!modified) {
            result.insert(0, '|');
        }
        source = result.toString();
        return source;
    }

    /**
     * Returns an MD5 hex string per path component, each followed by "/". Example: "a\b" with a
     * backslash delimiter becomes "\a\b", which splits to "", "a", "b", giving
     * md5("\")/md5("a")/md5("b")/. If MD5 is unavailable, the result is "".
     */
    public static String hashPath(String strpath, String delimit) {
        // A leading backslash is always prepended, whichever delimiter is chosen, so a rooted path
        // produces an empty first component.
        if (!strpath.equals("\\")) { // not the root path
            strpath = "\\" + strpath;
        }
        String hashedPath = "";
        String[] components = null;
        MessageDigest mDigest;
        try {
            mDigest = MessageDigest.getInstance("MD5");

            // The first split pattern is the regex for one literal backslash, and the second
            // splits on a forward slash.
            if (delimit.equals("\\")) { // delimiter windows
                components = strpath.split("\\\\");
            } else { // delimiter Unix based
                components = strpath.split("/");
            }

            // iterate through path components for hashing
            for (String component : components) {
                if (component.trim().length() == 0) {
                    // an empty component restarts the hashed path
                    String strtemp = "\\";
                    mDigest.update(strtemp.getBytes(), 0, strtemp.length());
                    // digest() resets the MessageDigest, so each hash covers only its own
                    // component. BigInteger.toString(16) drops leading zeros, so a hash can be
                    // shorter than 32 characters.
                    String shortHash = new BigInteger(1, mDigest.digest())
                            .toString(16);
                    hashedPath = shortHash + "/";
                } else {
                    mDigest.update(component.getBytes());
                    String shortHash = new BigInteger(1, mDigest.digest())
                            .toString(16);
                    hashedPath = hashedPath + shortHash + "/";
                }
            }

            // for root folders
            if (hashedPath.trim().length() == 0) {
                // A root path "\" splits into zero components because String.split removes
                // trailing empty strings, so the whole path is hashed once, with no trailing
                // slash.
                mDigest.update(strpath.getBytes(), 0, strpath.length());
                String shortHash = new BigInteger(1, mDigest.digest())
                        .toString(16);
                hashedPath = shortHash;
            }

        } catch (NoSuchAlgorithmException nx) {
            nx.printStackTrace();
        }

        return hashedPath;
    }

    /**
     * Encoding is delegated entirely to UrlSafeBase64.
     */
    public final static String encodeName(String name) {
        return UrlSafeBase64.encodeStringUrlSafe(name);
    }

    /**
     * Takes the text after the last dot, or the whole URL if there is no dot, and asks the
     * platform MimeTypeMap using the lower-cased extension. If that fails, it falls back to
     * FileTypes with the original case. A null URL returns null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = null;
        if (url != null) {
            extension = url.substring(url.lastIndexOf('.') + 1);
        }
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
            if (type == null) {
                type = FileTypes.getInstance().getMimeType(extension);
            }
            Log.d("CVUtilMethods", "Mime type for filepath - " + url + " is - " + type);
        }
        return type;
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none.
     */
    public static String getLastPathSegment(String url) {
        return substringAfterLast(url, "/");
    }

    /**
     * Removes one downloaded file from filesDir/<sanitized session
     * label>/<folder>/<subfolder>/<local path>. The folder is livebrowsedownloads when the item is
     * paused, otherwise downloads. The subfolder name concatenates category, batch size, slot and
     * offset, so the values 3, 12, 5 and 0 give "31250". The method returns only whether the file
     * was deleted. The current session must be non-null.
     */
    public static boolean deleteDownloadFile(Context context,
                                             DownloadItem downloadItem) {
        boolean deleted = false;
        ViewOptions session = LoginHandler.getCurrentSession(context);
        File dir = getFilesDirectory(context);
        File folder = new File(dir, sanitizeFileName(session.getLabel()));
        // The mkdir calls create any missing level of the path, and a failure to create one is
        // ignored.
        folder.mkdir();
        File downloadFolder;
        if (downloadItem.isPaused()) {
            downloadFolder = new File(folder, "/livebrowsedownloads");
        } else {
            downloadFolder = new File(folder, "/downloads");
        }
        downloadFolder.mkdir();
        StringBuilder sb = new StringBuilder();
        sb.append(downloadItem.getCategory());
        sb.append(downloadItem.getBatchSize());
        sb.append(downloadItem.getSlot());
        sb.append(downloadItem.getOffset());
        String childfoldername = sb.toString();
        File subFolder = new File(downloadFolder + "/"
                + childfoldername);
        subFolder.mkdir();
        File file = new File(subFolder + "/"
                + downloadItem.getLocalPath());

        if (file.exists()) {
            deleted = file.delete();
        }

        if (subFolder.exists()) {
            // File.delete does not remove a directory that still has entries, so this removes the
            // subfolder only once the file is gone and the subfolder is empty.
            subFolder.delete();
        }

        return deleted;
    }

    /**
     * Gets icon drawable from file type
     */
    public static Drawable getIconDrawable(Context context, String filePath) {
        return FileTypes.getInstance().getIcon(context, filePath);
    }

    /**
     * Reverses toStoredEntity: each TaskInfo field is read back into the BackupItem field it was
     * stored from, and the name is taken from the stored parent path. Child count, modification
     * time and item type are not stored, so they reset to 0. The long elapsed value is narrowed to
     * an int client id.
     */
    public static BackupItem toCachedItem(TaskInfo taskInfo) {
        BackupItem backupItemDetails = new BackupItem();
        backupItemDetails.setClientId((int) taskInfo.getElapsed());

        backupItemDetails.setChildCount(0);
        backupItemDetails.setModified(0L);
        backupItemDetails.setParentPath(taskInfo.getTitle());
        backupItemDetails.setStatus(taskInfo.getRank());

        // A page size of 1 marks a file; any other value, including the 0 written by
        // toStoredEntity, marks a folder.
        if (taskInfo.getPageSize() == 1) {
            backupItemDetails.setFolder(false);
            backupItemDetails.setDeleted(false);
        } else {
            backupItemDetails.setFolder(true);
            backupItemDetails.setDeleted(false);
        }
        backupItemDetails.setName(taskInfo.getTitle());
        backupItemDetails.setTotalBytes(taskInfo.getEndTime());
        backupItemDetails.setLabel(taskInfo.getSummary());
        backupItemDetails.setBytes(taskInfo.getStartTime());
        backupItemDetails.setRevision(taskInfo.getRemaining());
        backupItemDetails.setItemType(0);
        backupItemDetails.setStarred(taskInfo.isEnabled());
        backupItemDetails.setOwner(taskInfo.getReference());
        backupItemDetails.setSequence(taskInfo.getItemCount());
        backupItemDetails.setDepth(taskInfo.getOrder());
        backupItemDetails.setPath(taskInfo.getSourcePath());
        backupItemDetails.setSortOrder(taskInfo.getCode());
        return backupItemDetails;
    }

    /**
     * Root for each per-session folder that the size, clear and download-deletion methods work on.
     */
    public static File getFilesDirectory(Context context) {
        File dir = context.getFilesDir();
        return dir;
    }

    /**
     * Cleared wholesale by clearCache and clearFileCaches, and counted by getTotalCacheSize.
     */
    public static File getCacheDirectory(Context context) {
        File dir = context.getCacheDir();
        return dir;
    }

    /**
     * Packs a BackupItem, plus the session's count and label, into a TaskInfo. toCachedItem reads
     * it back. The subtitle, retries and note written here are not read back by toCachedItem.
     */
    public static TaskInfo toStoredEntity(BackupItem item, ViewOptions options, String summary) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setSourcePath(item.getPath());
        taskInfo.setTitle(item.getParentPath());
        taskInfo.setSubtitle(summary);
        taskInfo.setItemCount(item.getSequence());

        if (item.isFile()) {
            taskInfo.setPageSize(1);
        } else {
            taskInfo.setPageSize(0);
        }
        taskInfo.setSummary(item.getLabel());
        taskInfo.setRank(item.getStatus());
        taskInfo.setOrder(item.getDepth());
        taskInfo.setStartTime(item.getBytes());
        taskInfo.setEndTime(item.getTotalBytes());
        taskInfo.setElapsed((long) item.getClientId());
        taskInfo.setRemaining(item.getRevision());
        taskInfo.setRetries(options.getCount());
        taskInfo.setNote(options.getLabel());
        taskInfo.setCode(item.getSortOrder());
        taskInfo.setEnabled(item.isStarred());
        // The owner is kept only for starred items, so an unstarred item comes back from
        // toCachedItem with an empty owner.
        if (item.isStarred()) {
            taskInfo.setReference(item.getOwner());
        } else {
            taskInfo.setReference("");
        }

        return taskInfo;

    }

    public static boolean isValidPassword(String password, int passwordPolicy) {
        Log.d("CVUtilMethods", "The public share password policy is - " + passwordPolicy);
        // Strong rule: at least two digits, two lowercase letters, two uppercase letters, two of
        // @#$%, and at least 8 characters. "AB12@#cd" passes, while "Ab1@cdef" fails because it
        // has only one uppercase letter.
        String pattern = "((?=(.*\\d){2,})(?=(.*[a-z]){2,})(?=(.*[A-Z]){2,})(?=(.*[@#$%]){2,}).{8,})";
        if (passwordPolicy != Permissions.PasswordComplexity.STRONG_COMPLEXITY.getLevel()) {
            if (passwordPolicy != Permissions.PasswordComplexity.MEDIUM_COMPLEXITY.getLevel()) {
                // no complexity rule: any non-empty password is accepted
                return password != null && password.length() != 0;
            }
            // Medium rule: at least one of each class and at least 8 characters, so "Ab1@cdef"
            // passes here.
            pattern = "((?=(.*\\d))(?=(.*[a-z]))(?=(.*[A-Z]))(?=(.*[@#$%])).{8,})";
        }
        // Reached only for the strong and medium levels, so the password must be non-null for
        // those two.
        return password.matches(pattern);
    }

    /**
     * Opens a new FavoritesDatabase on each call and passes the favorite type as a decimal string.
     */
    public static boolean existsInDatabase(Context context, int favoriteType, String path,
                                           String label) {
        FavoritesDatabase favoritesDatabase = new FavoritesDatabase(context);
        return (favoritesDatabase.getFavorite(Integer.toString(favoriteType), path,
                label) != null);
    }

    /**
     * Streams the file through MD5 in 8 KB blocks and returns 32 lowercase hex characters. It
     * returns null when MD5 is unavailable or the file cannot be opened. A read error becomes a
     * RuntimeException, and the stream is closed in every case.
     */
    public static String md5OfFile(File file) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return (null);
        }
        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return (null);
        }
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            byte[] md5 = md.digest();
            // %32s left-pads with spaces, and the replace turns them into zeros, so a digest
            // starting with 0x00 still gives 32 characters.
            String str = String.format("%32s", new BigInteger(1, md5).toString(16));
            return str.replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // Ignore errors on close
            }
        }
    }

    /**
     * Builds a READY_TO_UPLOAD task from a download record. The parent folder is stored as the
     * error message: the source URL up to its last backslash for aborted items, otherwise the
     * remote path up to its last backslash or, failing that, its last slash. For example,
     * "C:\docs\a.txt" gives "C:\docs".
     */
    public static UploadTask toUploadTask(DownloadItem download, String targetName) {
        UploadTask task = new UploadTask();

        task.setProgress(download.getCategory());
        task.setThumbnailUrl(download.getThumbnailUrl());
        task.setOffset(download.getLane());
        task.setRemotePath(download.getLocalPath());
        task.setSize(download.getTotalBytes());
        task.setEncrypted(false);
        task.setReadOnly(true);

        // Creation time is stored in milliseconds, while the modification time on the next line is
        // in seconds.
        task.setCreatedAt(System.currentTimeMillis());
        task.setModifiedAt(System.currentTimeMillis() / 1000);
        task.setResumable(false);
        task.setMimeType(download.getRemotePath());
        task.setFileName(download.getChecksum());
        task.setPosition(download.getBatchSize());
        task.setErrorCode(0);
        task.setDeleted(download.isAborted());
        if (download.isAborted()) {
            if (download.getSourceUrl().indexOf('\\') != -1)
                task.setErrorMessage(download.getSourceUrl().substring(0,
                        download.getSourceUrl().lastIndexOf("\\")));
        } else {
            // Without a backslash, the remote path must contain a '/', because lastIndexOf
            // otherwise gives -1 and substring(0, -1) throws.
            if (download.getRemotePath().indexOf('\\') != -1)
                task.setErrorMessage(download.getRemotePath().substring(0,
                        download.getRemotePath().lastIndexOf("\\")));
            else
                task.setErrorMessage(download.getRemotePath().substring(0,
                        download.getRemotePath().lastIndexOf("/")));

        }
        task.setWidth(download.getAttempts());
        task.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
        task.setDestination(download.getUri());
        task.setRetries(download.getPageCount());
        task.setPriority(0);
        task.setShared(false);
        task.setMediaType(getFileType(download.getLocalPath()));
        task.setDescription(targetName);

        return task;
    }

    /**
     * Builds a DownloadItem in the DOWNLOAD_STARTED state. Sequence, depth, client id and revision
     * become the category, batch size, slot and offset that deleteDownloadFile joins into the
     * subfolder name. The shared flag becomes paused, which selects the livebrowsedownloads folder
     * there.
     */
    public static DownloadItem toDownloadItem(BackupItem item, ViewOptions options, BackupItem2 item2) {
        DownloadItem item3 = new DownloadItem();
        item3.setPageCount(options.getCount());
        item3.setUri(options.getLabel());
        item3.setCategory(item.getSequence());

        // A positive level marks a share: the thumbnail is set to "Share", the start time to 0,
        // and item2 is ignored. When item2 is null and the level is not positive, neither field is
        // set.
        if (item.getLevel() > 0) {
            item3.setThumbnailUrl("Share");
            item3.setStartTime(0L);
        } else if (item2 != null) {
            item3.setThumbnailUrl(item2.getName());
            item3.setStartTime(item2.getUploadTime());
        }
        item3.setRemotePath(item.getName());

        // A starred item is marked aborted and carries its owner as the source URL, which
        // toUploadTask then uses to derive the parent folder.
        if (item.isStarred()) {
            item3.setAborted(true);
            item3.setSourceUrl(item.getOwner());
        } else {
            item3.setAborted(false);
            item3.setSourceUrl("");
        }
        item3.setAttempts(item.getLevel());

        // Visible and comment are set only for a non-empty extension; otherwise they keep the
        // DownloadItem defaults.
        if (item.getExtension() != null && item.getExtension().length() > 0) {
            item3.setVisible(true);
            item3.setComment(item.getExtension());
        }

        item3.setChecksum("");
        item3.setLocalPath(item.getPath());
        item3.setRetryCount(item.getItemType());
        item3.setTotalBytes(item.getTotalBytes());
        item3.setEndTime(item.getBytes());
        item3.setLastModified(item.getModified());
        item3.setSlot(item.getClientId());
        item3.setPriority(item.getChildCount());
        item3.setPaused(item.isShared());

        item3.setOffset(item.getRevision());
        item3.setDestination(item.getLabel());
        item3.setStatus(DownloadItem.DownloadStatus.DOWNLOAD_STARTED);
        item3.setSequence(0);

        item3.setLane(item.getStatus());
        item3.setGroupId(item.getSortOrder());
        item3.setBatchSize(item.getDepth());

        // The ticket and token are copied only when the item's checked flag is set.
        if (item.checked) {
            item3.setVerified(true);
            item3.setTicket(item.contentType);
            item3.setToken(item.summary);
        }
        return item3;
    }

    /**
     * Builds a READY_TO_UPLOAD task for a local file. The name, size and modification time in
     * seconds are read from disk. File.length and lastModified return 0 for a missing file. The
     * file type is stored both as the MIME type and as the error message.
     */
    public static UploadTask createUploadTaskFromPath(String folderName, int folderCat,
                                                      String folderLabel, int startFrom, String path, String fileType, int index,
                                                      String destPath, int mediaSetId, boolean selectedForUpload, UploadTask.MediaType mediaType,
                                                      boolean fromShare, int itemId, String tagId) {

        UploadTask task = new UploadTask();

        task.setDescription(folderName);
        task.setProgress(folderCat);
        task.setThumbnailUrl(folderLabel);
        task.setOffset(startFrom);

        File temp = new File(path);
        task.setRemotePath(temp.getName());

        task.setSize(temp.length());
        task.setEncrypted(false);
        task.setReadOnly(false);

        task.setLocalPath("");
        task.setCreatedAt(System.currentTimeMillis());
        task.setModifiedAt(temp.lastModified() / 1000);
        task.setResumable(false);
        task.setMimeType(fileType);
        task.setFileName(temp.getAbsolutePath());
        task.setPosition(index);
        task.setErrorCode(0);
        task.setErrorMessage(fileType);
        task.setStatus(UploadTask.UploadStatus.READY_TO_UPLOAD);
        task.setDestination(destPath);
        task.setRetries(mediaSetId);
        task.setPriority(0);
        task.setShared(selectedForUpload);
        // A null media type is derived from the file name through FileTypes.
        if (mediaType == null) {
            task.setMediaType(getFileType(temp.getName()));
        } else {
            task.setMediaType(mediaType);
        }
        task.setDeleted(fromShare);
        task.setWidth(itemId);
        task.setTag(tagId);
        return task;
    }

    /**
     * Maps the session and remote item onto createUploadTaskFromPath's parameters. It passes a
     * null media type, so the media type always comes from the file name.
     */
    public static UploadTask createUploadTaskFromItem(ViewOptions currentSession,
                                                      BackupItem2 remoteItem, String path, String fileType, boolean selectedForUpload,
                                                      int itemId, String tagId) {

        return createUploadTaskFromPath(currentSession.getCategory(), remoteItem.getItemState(),
                remoteItem.getName(), remoteItem.getOwnerId(), path, fileType, remoteItem.getVersion(),
                currentSession.getLabel(), currentSession.getCount(), selectedForUpload, null,
                remoteItem.isPinned(), itemId, tagId);

    }

    /**
     * Measures the session folder, subtracts its downloads and livebrowsedownloads subfolders, and
     * adds the cache directory. For example, 100 MB total minus 60 MB of downloads plus 5 MB of
     * cache gives 45 MB. The current session must be non-null.
     */
    public static long getTotalCacheSize(Context context) {
        long netSize = 0;
        long size = 0;
        // Check for list caches
        File dir = getFilesDirectory(context);
        ViewOptions session = LoginHandler.getCurrentSession(context);
        File parentFolder = new File(dir + "/"
                + CVUtilMethods.sanitizeFileName(session.getLabel()) + "/");

        File[] filesList = parentFolder.listFiles();
        size = CVUtilMethods.getFolderSize(parentFolder);
        if (filesList != null) {
            for (File file : filesList) {
                // Folder names are matched without regard to case, the same rule clearCache uses
                // to skip these folders.
                if ((file.isDirectory() && file.getName()
                        .equalsIgnoreCase("downloads"))
                        || (file.isDirectory() && file
                        .getName().equalsIgnoreCase("livebrowsedownloads"))) {
                    size = size - CVUtilMethods.getFolderSize(file); // exclude
                    // downloads folder/livebrowse folder
                }
            }
        }

        // Check for cache directory here
        File cacheDir = getCacheDirectory(context);
        size += CVUtilMethods.getFolderSize(cacheDir);
        netSize = size;
        return netSize;
    }

    // get the size of the downloads folder
    public static long getDownloadsSize(Context context) {
        // Sums only the downloads and livebrowsedownloads subfolders. It returns 0 when the
        // session folder is missing, because listFiles returns null.
        long netSize = 0;
        long size = 0;
        File dir = getFilesDirectory(context);
        ViewOptions session = LoginHandler.getCurrentSession(context);
        File parentFolder = new File(dir + "/"
                + CVUtilMethods.sanitizeFileName(session.getLabel()) + "/");
        File[] filesList = parentFolder.listFiles();
        if (filesList != null) {
            for (File file : filesList) {
                if ((file.isDirectory() && file.getName()
                        .equalsIgnoreCase("downloads"))
                        || (file.isDirectory() && file
                        .getName().equalsIgnoreCase("livebrowsedownloads"))) {
                    size += CVUtilMethods.getFolderSize(file); // count
                    // downloads folder/livebrowse folder
                }
            }
        }

        netSize = size;
        return netSize;
    }

    /**
     * Sums file lengths recursively; directories themselves add nothing. A path that is not a
     * readable directory gives null from listFiles and counts as 0.
     */
    private static long getFolderSize(File dir) {
        long size = 0;
        File[] filesList = dir.listFiles();
        if (filesList != null) {
            for (File file : filesList) {
                if (file != null && file.isDirectory()) {
                    size += getFolderSize(file);
                } else if (file != null) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Returns 1 for a file or an empty directory. A non-empty directory starts at 0 and adds each
     * child's result, so a folder holding two files and one empty subfolder returns 3, whether or
     * not each delete succeeded. An exception at this level returns 0.
     */
    public static int deleteRecursively(File folder) {
        int deletionStatus = 1;
        try {
            if (folder.isDirectory()) {
                if (folder.list().length == 0) {
                    folder.delete();
                } else {
                    String files[] = folder.list();
                    deletionStatus = 0;
                    try {
                        for (String temp : files) {
                            File childFile = new File(folder, temp);
                            deletionStatus += deleteRecursively(childFile);
                        }
                        // The directory itself is deleted only after its children, because
                        // File.delete does not remove a non-empty directory.
                        if (folder.list().length == 0) {
                            folder.delete();
                        }
                    } catch (Exception ex) {
                        // keep the count of children handled so far
                    }
                }
            } else {
                folder.delete();
            }
        } catch (Exception ex) {
            deletionStatus = 0;
        }
        return deletionStatus;
    }

    /**
     * Does nothing for a null context or when there is no external cache directory.
     */
    public static void clearExternalCache(Context context) {
        if (context != null) {
            final File cache = context.getExternalCacheDir();
            if (cache != null && cache.exists()) {
                deleteRecursively(cache);
            }
        }
    }

    /**
     * Deletes the session folder's entries, or the whole files directory's entries when there is
     * no session. A logout removes the downloads folders too; otherwise the downloads and
     * livebrowsedownloads folders are kept. The internal and external caches are cleared in both
     * cases. A logout also clears the session preferences and the client, download, favorite,
     * share and user tables. Profiles are cleared in every case. Upload records are cleared only
     * by clearDatabases.
     */
    public static void clearCache(Context context, boolean fromLogout) {

        File dir = getFilesDirectory(context);
        Log.d("CVUtilMethods",
                "Cache directory is - " + dir.getAbsolutePath());

        ViewOptions options = LoginHandler.getCurrentSession(context);

        File parentFolder = dir;

        if (options != null) {
            parentFolder = new File(dir + "/"
                    + CVUtilMethods.sanitizeFileName(options.getLabel()) + "/");
        }

        File[] filesList = parentFolder.listFiles();
        if (filesList != null) {
            for (File file : filesList) {
                if (fromLogout) {
                    CVUtilMethods.deleteRecursively(file); // delete all including
                    // downloads
                } else {
                    if (file.getName().equalsIgnoreCase("downloads")
                            || file.getName().equalsIgnoreCase(
                            "livebrowsedownloads")) {

                        continue; // do nothing (exclude downloads)
                    } else {
                        CVUtilMethods.deleteRecursively(file); // delete everything
                        // except downloads
                    }
                }

            }

        }

        // clear stuff in cache directory as well
        CVUtilMethods.deleteRecursively(getCacheDirectory(context));
        CVUtilMethods.clearExternalCache(context);
        // only from Logout
        if (fromLogout) {
            if (options != null) {
                // The preference file name is built the same way as in wipeAll, from the label
                // followed by the category.
                String preferenceName = "edge_preferences"
                        + options.getLabel() + options.getCategory();
                SharedPreferences sharedPreferences = context
                        .getSharedPreferences(preferenceName,
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                // commit writes synchronously, so the preferences are empty before the database
                // clearing starts.
                editor.commit();
            }
            new ClientDatabase(context).clearClients();
            new DownloadDatabase(context).clearAll();
            new FavoritesDatabase(context).clearFavorites();
            new ShareDatabaseHelper(context).clearShareModels();
            new EdgeDatabaseHelper(context).deleteAllUsers();
        }
        new ProfileStore(context).clearProfiles();
    }

    public static void clearFileCaches(Context context) {
        // Deletes the whole files directory, including every session's folder and downloads, not
        // only the current session's.
        CVUtilMethods.deleteRecursively(getCacheDirectory(context));
        CVUtilMethods.deleteRecursively(getFilesDirectory(context));
        CVUtilMethods.clearExternalCache(context);
    }

    public static void clearDatabases(Context context) {
        // Unlike the logout path of clearCache, this also clears the upload table.
        new ClientDatabase(context).clearClients();
        new DownloadDatabase(context).clearAll();
        new FavoritesDatabase(context).clearFavorites();
        new UploadDatabaseHandler(context).clearUploads();
        new ShareDatabaseHelper(context).clearShareModels();
        new EdgeDatabaseHelper(context).deleteAllUsers();
        new ProfileStore(context).clearProfiles();
    }

    /**
     * Clears files first, then databases, then the session preference file (if options is given),
     * and finally the "LOGIN" preferences. Each step commits before the next one starts.
     */
    public static void wipeAll(Context context, ViewOptions options) {
        Log.d("CVUtilMethods", "Wipe everything -- Begin");

        CVUtilMethods.clearFileCaches(context);
        CVUtilMethods.clearDatabases(context);

        if (options != null) {
            String preferenceName = "edge_preferences" + options.getLabel() + options.getCategory();
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    preferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.commit();
        }

        String preferenceName = "LOGIN";
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
        Log.d("CVUtilMethods", "Wipe everything -- End");
    }

    /**
     * Lowercase digit table that toHex indexes with 4-bit values 0–15.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes two characters per byte, high nibble first, so {0x0A, (byte) 0xF3} gives "0af3". The
     * & 0x0f mask removes the sign extension from >>> on negative bytes. Unlike
     * BigInteger.toString(16), leading zeros are kept and the output always has twice as many
     * characters as there are bytes.
     */
    public static String toHex(byte[] bytes) {
        char[] buff = new char[bytes.length * 2];
        for (int i = 0, index = 0; i < bytes.length; i++) {
            buff[index++] = HEX_DIGITS[(bytes[i] >>> 4) & 0x0f];
            buff[index++] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(buff);
    }

    /**
     * Hashes "cellname:user:apidomain" as UTF-8 and returns 32 lowercase hex characters. It
     * returns null when cellname is null or empty, when user or apidomain is null, or when hashing
     * throws.
     */
    public static String md5Key(String cellname, String user, String apidomain) {
        String hash = null;
        if (cellname != null && !cellname.isEmpty() && user != null
                && apidomain != null) {
            String joinedStr = cellname + ":" + user + ":" + apidomain;

            try {
                hash = toHex(MessageDigest.getInstance("MD5").digest(
                        joinedStr.getBytes("UTF-8")));
            } catch (Exception e) {
                Log.e("CVUtilMethods", "error is - " + e.getMessage());
            }
        }
        return hash;
    }

    /**
     * Replaces the first occurrence of the label anywhere in the path, not only at the start. For
     * example, "Srv\a" with the label "Srv" gives "Drive\a". A null or absent label leaves the
     * path unchanged.
     */
    public static String replacePrefixWithDrive(String label,
                                                String actualPath) {
        String renamedPath = actualPath;
        if (actualPath != null && label != null && actualPath.contains(label)) {
            // the label is literal text, not a regular expression
            renamedPath = actualPath.replaceFirst(Pattern.quote(label), "Drive");
        }
        return renamedPath;
    }

    /**
     * Takes the text before the first backslash and replaces its first occurrence with "Drive", so
     * "C:\docs" gives "Drive\docs". A non-empty input must contain a backslash, because indexOf
     * otherwise gives -1 and substring throws. Null or empty input gives "".
     */
    public static String replaceDriveLetter(String labelDrive) {
        if (labelDrive != null && !labelDrive.isEmpty()) {
            String drive = labelDrive.substring(0, labelDrive.indexOf("\\"));
            String renamedPath = labelDrive.replaceFirst(drive, "Drive");
            return renamedPath;
        } else {
            return "";
        }
    }

    /**
     * The separator after the GUID is '/' when the input starts with '/', otherwise a backslash.
     * Every occurrence of GUID + separator + "SmartContent" becomes "Libraries", so
     * "<guid>\SmartContent\x" gives "Libraries\x".
     */
    public static String replaceSmartContentWithLibraries(String ipString) {
        String pathSeparator = "\\";
        return ipString.replace(SMART_CONTENTS_GUID
                + (ipString.startsWith("/") ? "/" : pathSeparator)
                + "SmartContent", "Libraries");
    }

    /**
     * Concatenates repo, app name and the formatted time with no separators, so the key changes
     * only when formatMonthYear's output for the time changes.
     */
    public static String buildKey(String repo, String appName, long time) {
        String key = null;
        String timeStamp = DisplayFormatter.getInstance().formatMonthYear(time);
        key = repo + appName + timeStamp;
        return key;
    }

    /**
     * Writes the list with Java serialization; the list and its elements must be Serializable. If
     * writing fails, the bytes produced so far are still returned. deserializeList reads this
     * format back.
     */
    public static byte[] serializeList(List<SelectionItem> selectedItems) {
        byte[] yourBytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(selectedItems);
        } catch (IOException e) {
            e.printStackTrace();
        }
        yourBytes = bos.toByteArray();
        return yourBytes;
    }

    /**
     * Returns null when the bytes are corrupt, unreadable or name a class that cannot be found.
     * The cast is unchecked, so element types are checked only when the elements are used.
     */
    public static List<SelectionItem> deserializeList(byte[] data) {
        List<SelectionItem> selectedItems = null;
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(data));
            selectedItems = (List<SelectionItem>) in.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return selectedItems;

    }

    public static String transformString(String text) {
        // Transformation is delegated entirely to StringTransformer.
        return StringTransformer.transform(text);
    }

    public static boolean isEmptyText(String text) {
        // True for null or a zero-length string; whitespace alone counts as not empty.
        return TextUtils.isEmpty(text);
    }

    /**
     * Uses https when the session's visible flag is set, takes the host from the session category,
     * and appends the path as given, without URL encoding.
     */
    public static String buildWebConsoleUrl(ViewOptions session, String path) {
        String scheme = (session.isVisible() ? "http" + "s" : "http") + "://";
        return scheme + session.getCategory() + "/webconsole/gtl.do?gid=" + path;
    }

    /**
     * Posts the toast to the main looper, so the method can be called from any thread; the toast
     * appears after the method returns.
     */
    public static void showToast(final Context context, final String message) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Access is PUBLIC only when the raw string contains "&iP=PUBLIC", case-sensitively and
     * preceded by '&'. Otherwise it is PRIVATE.
     */
    public static ShareRequest parseShareLink(String urlRequest) {
        ShareRequest request = new ShareRequest();
        if (urlRequest.contains("&iP=PUBLIC")) {
            request.access = Permissions.LinkAccess.PUBLIC;
        } else {
            request.access = Permissions.LinkAccess.PRIVATE;
        }
        StringTokenizer queryStringTok = new StringTokenizer(urlRequest, "?");
        String query = "";
        // The query is read only when the string splits into exactly two tokens on '?'. With no
        // '?', or more than one, the query stays empty.
        if (queryStringTok.countTokens() == 2) {
            queryStringTok.nextToken();
            query = queryStringTok.nextToken();
        }
        StringTokenizer scanToken = new StringTokenizer(query, "&");
        while (scanToken.hasMoreTokens()) {
            String tokenName = scanToken.nextToken();
            // The first parameter whose text contains shareFolderId ends the search. Its value is
            // parsed as a decimal int only when it splits on '=' into exactly two parts and the
            // second part is not empty.
            if (tokenName.contains("shareFolderId")) {
                String[] findVersion = tokenName.split("=");
                if (findVersion.length == 2 && findVersion[1] != null
                        && !findVersion[1].isEmpty()) {
                    request.version = Integer.parseInt(findVersion[1]);
                }
                break;
            }
        }
        return request;
    }

    /**
     * Decodes each key and value with URLDecoder, where '+' and %20 both become a space. The map
     * keeps insertion order, and a repeated key keeps its last value. A URL with no query, or a
     * pair without '=', throws inside the try, and the method returns the pairs collected so far.
     */
    public static Map<String, String> parseQueryParams(URL url) {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        try {
            String query = url.getQuery();
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                query_pairs.put(
                        URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        } catch (Exception e) {
            Log.e("CVUtilMethods",
                    "Exception while fetching query parameters - "
                            + e.getMessage());
        }
        return query_pairs;
    }

    public static BackupItem2 toDetails(NetworkShareModel networkShareModel) {
        // Copies only the modified time, name, description, label, owner and hash; every other
        // BackupItem2 field keeps its default.
        BackupItem2 itemDetails = new BackupItem2();

        itemDetails.setModifiedTime(networkShareModel.getModifiedTime());
        itemDetails.setName(networkShareModel.getName());
        itemDetails.setDescription(networkShareModel.getDescription());
        itemDetails.setLabel(networkShareModel.getLabel());
        itemDetails.setOwner(networkShareModel.getOwner());
        itemDetails.setHash(networkShareModel.getHash());
        return itemDetails;
    }

    /** Application id the server gives Windows file system subclients (value picked here). */
    public static final int WINDOWS_FILE_SYSTEM_APPLICATION_ID = 33;

    /** True for a client whose subclient application id is the Windows file system one. */
    public static boolean isWindowsOs(int applicationId) {
        return applicationId == WINDOWS_FILE_SYSTEM_APPLICATION_ID;
    }

    /**
     * Returns the text after the last backslash, so "C:\a\b.txt" gives "b.txt". A path with no
     * backslash is returned whole.
     */
    public static String getWindowsBaseName(String path) {
        return path.substring(path.lastIndexOf('\\') + 1);
    }

}
