/*
 * Fetches previews for backup items and caches them as files, then returns them in a
 * PreviewResult. Images are downloaded over HttpURLConnection with the session's token headers and
 * decoded into a Drawable; other files are fetched as HTML through ApiClient and read back as a
 * string. Both paths build a directory from the session label, item sequence and timestamp, name
 * the file from the item's size and path, and give up when that file resolves outside the
 * directory. A cached file is reused on later calls instead of a new request, and a partial write
 * is deleted so it is never taken for a cached copy.
 */
package com.telnerex.mobile.base.browse;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.base.util.text.StringUtils;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.edge.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Previewloader will download all required content from server for preview and store in phone memory
 * 
 */
public class PreviewLoader {

    Logger logger = LoggerFactory.getLogger(PreviewLoader.class);

    /**
     * content holds a Drawable from loadCachedPreview or a String from loadHtmlPreview, and path
     * the absolute cache file path. Being an inner class, an instance needs an enclosing
     * PreviewLoader.
     */
    public class PreviewResult {
        public Object content;
        public String path;

        public Object getContent() {
            return content;
        }

        public void setContent(Object content) {
            this.content = content;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Download the file from source by path, store into destination file.
     */
    public Drawable downloadPreview(String source, File destination, Context context, String shareToken) {
        // The session's url is sent as the token and its color as the user name, the fields
        // LoginService.loginOnOwnCs fills that way.
        ViewOptions currentSession = LoginHandler.getCurrentSession(context);
        Drawable preview = null;
        try {
            logger.debug("requesting preview from server using url: " + source);
            URL url = new URL(source);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // The same token value goes out in both the Cookie2 and the Authtoken header.
            httpConnection.setRequestProperty("Cookie2", currentSession.getUrl());
            httpConnection.setRequestProperty("Console-Type", "Android");
            httpConnection.setRequestProperty("Authtoken", currentSession.getUrl());
            httpConnection.setRequestProperty("User-Name", currentSession.getColor());
            httpConnection.setDoInput(true);
            if (!TextUtils.isEmpty(shareToken)) {
                httpConnection.setRequestProperty("Authsharetoken", shareToken);
            }
            httpConnection.connect();
            // A 401 renews the session and returns null without retrying. Any other status goes on
            // to getInputStream, which throws IOException for error statuses; the catch below then
            // leaves the result null.
            if (httpConnection.getResponseCode() != 401) {
                InputStream connectionInputStream = httpConnection.getInputStream();
                // Opening the stream truncates any existing file at the destination before the
                // copy starts.
                FileOutputStream cachedFileOutputStream = new FileOutputStream(destination);
                boolean copied = false;
                try {
                    int bytesReaded = 0;
                    byte buffer[] = new byte[5 * 1024];
                    while ((bytesReaded = connectionInputStream.read(buffer, 0, buffer.length)) != -1)
                        cachedFileOutputStream.write(buffer, 0, bytesReaded);

                    cachedFileOutputStream.flush();
                    copied = true;
                } finally {
                    cachedFileOutputStream.close();
                    connectionInputStream.close();
                    httpConnection.disconnect();
                    // A failed copy removes the partial file, so a later existence check does not
                    // treat it as a cached preview.
                    if (!copied) {
                        destination.delete();
                    }
                }
                // The image is decoded from the file just written, so the stream is read once and
                // the cache and the result match; the file stays on disk even when decoding yields
                // null.
                FileInputStream cachedFileInputStream = new FileInputStream(destination);
                preview = Drawable.createFromStream(cachedFileInputStream, "not_found");
                cachedFileInputStream.close();
            } else {
                LoginHandler.renewSession(context);
                preview = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Error e) {
            // Probably out of memory error
            logger.error("Probably out of memory error - " + e.getMessage());
        }
        return preview;
    }

    /**
     * Returns the preview image from the local cache, or downloads it from the server when it is not cached.
     */

    public PreviewResult loadCachedPreview(BackupItem item, Context context) {

        File filesDir = CVUtilMethods.getFilesDirectory(context);
        ViewOptions profile = LoginHandler.getCurrentSession(context);
        String comment = item.getName();
        if (comment.startsWith("/")) {
        }
        // The directory combines the sanitized session label, the item sequence and the sanitized
        // timestamp, e.g. label srv1, sequence 7 and timestamp t1 give srv1/7/t1.
        String imageDir = CVUtilMethods.sanitizeFileName(profile.getLabel()) + "/" + item.getSequence() + "/"
                + CVUtilMethods.sanitizeFileName(item.getTimestamp());
        File rootPath = new File(imageDir);
        // The relative path is first tested against the process working directory; only when it is
        // absent there is it placed under the app files directory and created.
        if (!rootPath.exists()){
            rootPath = new File( filesDir, imageDir);
            rootPath.mkdirs();
        }
        // The file name is size and path joined by an underscore, e.g. 2048 and a.jpg give
        // 2048_a.jpg. The path part is not sanitized, which is why containment is checked next.
        String cacheKey = ""+item.getBytes()+"_"+item.getPath();
        File cachedFile = new File(rootPath + "/" + cacheKey);

        PreviewResult r = new PreviewResult();
        // A name such as ../../x resolves outside the cache directory, and an empty result with
        // null content and path comes back.
        if (!isWithinDirectory(rootPath, cachedFile)) {
            logger.error("Preview cache path is outside of the cache directory: " + cachedFile.getPath());
            return r;
        }
        if (!cachedFile.exists()) {
            logger.debug("Preview not found in cache, requesting the server for preview");
            String source = RequestBuilder.buildThumbnailUrl(item, profile);
            // The path is set before downloading, so it is filled even when the download yields no
            // image.
            r.path = cachedFile.getAbsolutePath();
            // The item's extension field is passed as the share token header value.
            r.content = downloadPreview(source, cachedFile, context, item.extension);
        } else {//Preview found locally
            logger.debug("Preview found in cache");
            FileInputStream cachedFileInputStream;
            try {
                cachedFileInputStream = new FileInputStream(cachedFile);
                Drawable preview = Drawable.createFromStream(cachedFileInputStream, "not_found");
                cachedFileInputStream.close();
                r.content = preview;
                r.setPath(cachedFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                r.content = null;
                e.printStackTrace();
            } catch (IOException e) {
                r.content = null;
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Uses the same cache layout as loadCachedPreview with an .html suffix. On a miss it posts the
     * item's search filter XML and caches the body; the file, old or new, is then read back as a
     * string.
     */
    public PreviewResult loadHtmlPreview(BackupItem item, Context context, AsyncTask task) {
        File filesDir = CVUtilMethods.getFilesDirectory(context);
        PreviewResult pr = new PreviewResult();
        ViewOptions viewOptions = LoginHandler.getCurrentSession(context);

        String comment = item.getName();
        if (comment.startsWith("/")) {
        }

        String htmlDir = CVUtilMethods.sanitizeFileName(viewOptions.getLabel()) + "/" + item.getSequence() + "/"
                + CVUtilMethods.sanitizeFileName(item.getTimestamp());
        File rootPath = new File(htmlDir);
        if (!rootPath.exists()){
            rootPath = new File( filesDir, htmlDir);
            rootPath.mkdirs();
        }
        // The .html suffix keeps an item's HTML entry apart from its image entry in the same
        // directory.
        String comment2 = ""+item.getBytes()+"_"+item.getPath()+".html";
        File cachedFile = new File(rootPath + "/" + comment2);
        if (!isWithinDirectory(rootPath, cachedFile)) {
            logger.error("Preview cache path is outside of the cache directory: " + cachedFile.getPath());
            return pr;
        }
        if (!cachedFile.exists()) {// Preview not present in the cache
            String source = RequestBuilder.buildWebConsoleUrl(context, "/GetDocPreviewWithFields", false);
            try {
                String postData = RequestBuilder.buildSearchFilterXml(item);
                HttpRequest request = HttpRequest.post(source, postData);
                logger.debug("request sent to server for preview of non-image file - " + postData);
                // The share token header is added only for read-only items whose extension is
                // non-empty.
                if (item.isReadOnly() && !TextUtils.isEmpty(item.extension)) {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authsharetoken", item.extension);
                    request.setHeaders(headers);
                }
                HttpResponse response = ApiClient.send(context, request);
                if (response.getError()) {
                    pr.content = null;
                    int errorCode = response.getErrorCode();
                    // Only error code 9999 shows the no-network toast; other errors just leave
                    // content null.
                    if (errorCode == 9999) {
                        CVUtilMethods.showToast(context,context.getString(R.string.no_network_connection_toast));
                    }
                } else {
                    String responseString = response.getBody();
                    if (responseString != null && responseString.trim().length() > 0) {
                        // Bodies holding either marker, in any case, are not cached, so no file
                        // exists, content stays null and the next call asks the server again.
                        if (StringUtils.containsIgnoreCase(responseString, "Preview not available") 
                                || StringUtils.containsIgnoreCase(responseString, "PREVIEW_CV_ERROR_")) {
                            logger.debug("Response Received is - " + responseString);
                            logger.debug("Preview is not available");
                        } else {
	                            FileWriter fw = new FileWriter(cachedFile);
	                            boolean written = false;
	                            try {
	                                fw.write(responseString);
	                                fw.flush();
	                                written = true;
	                            } finally {
	                                fw.close();
	                                // A failed write removes the partial file so it is not read
	                                // back below or on later calls.
	                                if (!written) {
	                                    cachedFile.delete();
	                                }
	                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                // Probably out of memory error
            }
        }
        // Also runs right after a fresh write, so new and cached previews both come back through
        // this read.
        if (cachedFile.exists()) {// Preview found locally
            try {
                // Construct the BufferedReader object
                BufferedReader bufferedReader = new BufferedReader(new FileReader(cachedFile));
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    // readLine drops line terminators, so lines are joined without newlines, e.g.
                    // "<p>" and "x" on two lines become "<p>x".
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    pr.content = stringBuilder.toString();
                    pr.setPath(cachedFile.getAbsolutePath());
                    pr.setContent(stringBuilder.toString());
                    // Returning inside the try still runs the finally block, which closes the
                    // reader.
                    return pr;
                } finally {
                    bufferedReader.close();
                }
            } catch (FileNotFoundException e) {
                pr.content = null;
            } catch (IOException e) {
                pr.content = null;
            }
        }
        return pr;
    }

    /**
     * Checks whether the given file lies inside the given directory.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        try {
            // Canonical paths resolve "..", "." and symbolic links, so the comparison is on the
            // real locations.
            String base = directory.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator keeps a sibling with the same prefix out, e.g. base /d/a
            // rejects /d/ab/f because the prefix is /d/a/. The directory itself is also rejected.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so callers give up instead of
            // using it.
            return false;
        }
    }
}
