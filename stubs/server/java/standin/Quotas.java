/*
 * Part of the server stand-in (stubs/server): each user's drive quota. A user named in
 * stubs/server/quotas.csv (login,bytes) has that limit, every other user Clients.QUOTA_LIMIT.
 * Restoring from the trash is refused with HTTP 413 where the drive's tree (the trash not counted)
 * and the items restored would not fit in the limit.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.w3c.dom.Element;

final class Quotas implements StandInServer.Routes {

    private final Drive drive;

    Quotas(Path quotasFile, Accounts accounts, Drive drive) throws IOException {
        this.drive = drive;
        if (Files.exists(quotasFile)) {
            for (String line : Files.readAllLines(quotasFile, StandardCharsets.UTF_8)) {
                String[] row = line.split(",");
                Accounts.User user = line.isBlank() || line.startsWith("#") ? null : accounts.user(row[0].trim());
                if (user != null) {
                    user.quotaLimit = Long.parseLong(row[1].trim());
                }
            }
        }
    }

    @Override
    public StandInServer.Reply route(StandInServer.Call call) throws Exception {
        if (!call.path.equals("/RestServlet/drive/trash/operation/recover")) {
            return null;
        }
        synchronized (drive) {
            long held = size(drive.root(call.user));
            Element request = call.xml();
            org.w3c.dom.NodeList infos = request.getElementsByTagName("fileFolderInfo");
            for (int i = 0; i < infos.getLength(); i++) {
                Drive.Item item = drive.find(call.user, ((Element) infos.item(i)).getAttribute("fileGUID"));
                if (item != null && item.deletedFrom != null) {
                    held += size(item);
                }
            }
            // within the limit the drive's own recover call answers
            return held > call.user.quotaLimit ? StandInServer.Reply.status(413) : null;
        }
    }

    /** Bytes of an item and everything below it. */
    private static long size(Drive.Item item) {
        long size = item.content.length;
        for (Drive.Item child : item.children) {
            size += size(child);
        }
        return size;
    }
}
