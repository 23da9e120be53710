/*
 * Part of the server stand-in (stubs/server): the user's clients, that is the drive (where the
 * user has one) and the backed-up devices of devices.csv, with the drive's quota and set-up.
 */
package standin;

final class Clients {

    /** The client status that marks a drive. */
    static final int DRIVE_STATUS = 268435456;
    /** The drive's quota in bytes. */
    static final long QUOTA_LIMIT = 10737418240L;
    /** Edit, download, preview and share allowed, and live browse (bit 38). */
    static final long ALL_CAPABILITIES = 549755813936L | 1L << 37;

    private final Accounts accounts;

    Clients(Accounts accounts) {
        this.accounts = accounts;
    }

    static int driveClientId(Accounts.User user) {
        return 1000 + user.aliasId;
    }

    static int driveSubclientId(Accounts.User user) {
        return 2000 + user.aliasId;
    }

    static int driveFolderId(Accounts.User user) {
        return 3000 + user.aliasId;
    }

    private static String client(int status, int clientId, String name, String host, int subclientId, int backupsetId,
                                 long lastBackup, long totalSize, String edgeDrive, String location) {
        return "<clientsFileSystem clientStatus=\"" + status + "\" cloudId=\"1\" dirDelim=\"\\\" capabilities=\"" + ALL_CAPABILITIES
                + "\" isOwner=\"1\" contentIndexingEnabled=\"1\" isIndexingV2=\"0\" totalBackupSize=\"" + totalSize
                + "\" backupSize=\"" + totalSize + "\"><subClient clientId=\"" + clientId + "\" clientName=\"" + Xml.esc(name)
                + "\" hostName=\"" + Xml.esc(host) + "\" subclientId=\"" + subclientId + "\" instanceId=\"1\" applicationId=\"33\" backupsetId=\""
                + backupsetId + "\" _type_=\"7\"/>" + edgeDrive + location
                + "<lastBackupTime time=\"" + lastBackup + "\"/><lastSuccessBackupTime time=\"" + lastBackup + "\"/>"
                + "<lastOnlineTime time=\"" + lastBackup + "\"/><lastOfflineTime time=\"0\"/><nextBackupTime time=\"" + (lastBackup + 86400) + "\"/>"
                + "</clientsFileSystem>";
    }

    /** LapTopClientList: the drive first (set up or not), then the user's devices. */
    String list(Accounts.User user) {
        StringBuilder reply = new StringBuilder("<App_LapTopClientLstResp>");
        // a drive not set up yet has no sync folder (id 0): the app then offers to set it up
        reply.append(client(DRIVE_STATUS, driveClientId(user), "Drive", "", driveSubclientId(user), 0, System.currentTimeMillis() / 1000, 0,
                "<edgeDrive syncWebFolderId=\"" + (user.drive ? driveFolderId(user) : 0) + "\" syncWebFolderName=\"" + (user.drive ? "Drive" : "") + "\"/>", ""));
        for (Accounts.Device device : accounts.devices) {
            if (device.owner.equalsIgnoreCase(user.login)) {
                reply.append(client(0, device.clientId, device.clientName, device.hostName, device.subclientId, device.backupsetId,
                        device.lastBackup, device.totalSize, "", "<lastGeoLocation ip_address=\"192.0.2.1\" latitude=\"" + device.latitude
                                + "\" longitude=\"" + device.longitude + "\"/><lastGeoLocationTime time=\"" + device.lastBackup + "\"/>"));
            }
        }
        return reply.append("</App_LapTopClientLstResp>").toString();
    }

    String quota(Accounts.User user, long used) {
        if (!user.drive) {
            return "<Api_EdgeDriveQuota><error errorCode=\"1\" errorString=\"No drive\"/></Api_EdgeDriveQuota>";
        }
        return "<Api_EdgeDriveQuota subclientId=\"" + driveSubclientId(user) + "\" spaceConsumed=\"" + used + "\" quotaLimit=\"" + user.quotaLimit + "\"><error errorCode=\"0\"/></Api_EdgeDriveQuota>";
    }

    /** ConfigureEdgeDrive: sets the drive up (again). */
    String configureDrive(Accounts.User user) {
        user.drive = true;
        return "<App_CreateSyncWebFolderResp><response errorCode=\"0\" errorString=\"\"><entity backupsetId=\"0\" clientId=\"" + driveClientId(user)
                + "\" subclientId=\"" + driveSubclientId(user) + "\"/></response><syncWebFolder syncWebFolderId=\"" + driveFolderId(user)
                + "\" syncWebFolderName=\"Drive\"/><edgeDriveInfo capabilities=\"" + ALL_CAPABILITIES + "\" cloudId=\"1\" rootGUID=\"root-"
                + driveFolderId(user) + "\"/></App_CreateSyncWebFolderResp>";
    }
}
