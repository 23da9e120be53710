/*
 * Part of the server stand-in (stubs/server): the download limit. A Recall of a drive file larger
 * than the limit (-Dstandin.maxDownloadBytes, 50 MB by default) is refused with 413, as the server
 * refuses a download over its size limit; other Recalls are left to the drive.
 */
package standin;

final class Downloads implements StandInServer.Routes {

    private final Drive drive;
    private final long maxBytes;

    Downloads(Drive drive, long maxBytes) {
        this.drive = drive;
        this.maxBytes = maxBytes;
    }

    @Override
    public StandInServer.Reply route(StandInServer.Call call) throws Exception {
        if (!call.path.equals("/RestServlet/Recall") || call.query.get("op") == null) {
            return null;
        }
        String guid = Drive.fromB64u(call.query.get("op"));
        if (guid.contains("|")) {
            guid = guid.substring(0, guid.indexOf('|'));
        }
        Drive.Item file = drive.find(call.user, guid);
        if (file != null && !file.folder && file.content.length > maxBytes) {
            return StandInServer.Reply.status(413);
        }
        return null;
    }
}
