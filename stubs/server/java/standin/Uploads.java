/*
 * Part of the server stand-in (stubs/server): the upload call, POST RestServlet/drive/file/upload.
 * The query names the destination (parentGuid, or else path: the drive's folder id, a folder GUID
 * or display path, whose missing last folders are made; with isEdgeDrive=0 the path of a folder of
 * the user's device clientId), fileName, offset and fileSize; the body is the file's bytes from
 * offset. Parts are kept until the file is whole, then it is stored in the folder (a device's in its
 * live tree); a file of that name already there keeps its old content as a version.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class Uploads implements StandInServer.Routes {

    static final int NAME_TAKEN = 3020;
    static final int OFFSET_MISMATCH = 3033;
    static final int QUOTA_EXCEEDED = 3040;
    static final int NO_FOLDER = 3042;

    private final Drive drive;
    private final Devices devices;
    /** Bytes received so far, by user, folder, name and size. */
    private final Map<String, ByteArrayOutputStream> parts = new HashMap<>();

    Uploads(Drive drive, Devices devices) {
        this.drive = drive;
        this.devices = devices;
    }

    @Override
    public StandInServer.Reply route(StandInServer.Call call) throws Exception {
        if (!call.path.equals("/RestServlet/drive/file/upload")) {
            return null;
        }
        if (!call.method.equals("POST")) {
            return StandInServer.Reply.status(405);
        }
        return StandInServer.Reply.xml(upload(call.user, call.query, call.bytes));
    }

    private static String reply(int code, String message, long offset, String guid) {
        return "<App_UploadFileResp errorCode=\"" + code + "\" errorMessage=\"" + Xml.esc(message) + "\" offset=\"" + offset
                + "\" fileGUID=\"" + Xml.esc(guid) + "\"/>";
    }

    private synchronized String upload(Accounts.User user, Map<String, String> query, byte[] bytes) throws IOException {
        String name = query.getOrDefault("fileName", "");
        long offset = parse(query.get("offset"));
        long size = parse(query.get("fileSize"));
        if (name.isEmpty() || name.contains("\\") || name.contains("/") || offset < 0 || size < 0) {
            return reply(2, "Bad upload request", 0, "");
        }
        String clientId = query.getOrDefault("clientId", "");
        boolean toDevice = "0".equals(query.get("isEdgeDrive"));
        // isEdgeDrive=0: a folder of one of the user's backed-up devices (clientId), by its path
        Devices.Node deviceFolder = toDevice ? devices.liveFolder(user, clientId, query.getOrDefault("path", "")) : null;
        String parentGuid = query.getOrDefault("parentGuid", "");
        Drive.Item folder = toDevice || !user.drive ? null : parentGuid.isEmpty() ? folderMade(user, query.getOrDefault("path", "")) : drive.folder(user, parentGuid);
        if (folder == null && deviceFolder == null) {
            return reply(NO_FOLDER, "No such folder", 0, "");
        }
        if (folder != null && drive.used(user) + size > user.quotaLimit) {
            return reply(QUOTA_EXCEEDED, "Quota exceeded", 0, "");
        }
        String key = user.login + "\n" + (folder != null ? folder.guid : clientId + ":" + deviceFolder.path) + "\n" + name.toLowerCase() + "\n" + size;
        ByteArrayOutputStream held = parts.get(key);
        if (offset == 0 || held == null) {
            held = new ByteArrayOutputStream();
            parts.put(key, held);
        }
        if (offset != held.size() || offset + bytes.length > size) {
            return reply(OFFSET_MISMATCH, "The server holds " + held.size() + " bytes of this file", held.size(), "");
        }
        held.write(bytes);
        if (held.size() < size) {
            return reply(0, "", held.size(), "");
        }
        parts.remove(key);
        if (deviceFolder != null) {
            return reply(0, "", size, devices.store(deviceFolder, Integer.parseInt(clientId.trim()), name, held.toByteArray()));
        }
        synchronized (drive) {
            Drive.Item file = folder.child(name);
            if (file != null && file.folder) {
                return reply(NAME_TAKEN, "A folder of that name is there", 0, "");
            }
            if (file == null) {
                file = drive.add(user, folder, name, false);
            } else {
                file.versions.add(file.content);
                file.versionTimes.add(file.modified);
                file.modified = System.currentTimeMillis() / 1000;
            }
            file.content = held.toByteArray();
            return reply(0, "", size, file.guid);
        }
    }

    /**
     * The folder a path names (its first part may be the drive's folder id or a folder GUID), with
     * the folders below an existing one made where missing, as auto-upload's "<id>\\Pictures" or
     * month-year subfolder needs; null where a file stands in the way or nothing of it exists.
     */
    private Drive.Item folderMade(Accounts.User user, String path) throws IOException {
        Drive.Item folder = drive.folder(user, path);
        int cut = path.lastIndexOf('\\');
        if (folder != null || cut < 0) {
            return folder;
        }
        Drive.Item parent = folderMade(user, path.substring(0, cut));
        String name = path.substring(cut + 1);
        return parent == null || name.isEmpty() || parent.child(name) != null ? null : drive.add(user, parent, name, true);
    }

    private static long parse(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
