/*
 * Part of the server stand-in (stubs/server): the users and organisations it knows, read from
 * users.csv and organizations.csv, and the sessions it has handed out.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {

    static final class User {
        String login;
        String password;
        int aliasId;
        String guid;
        String organization;
        String state;
        boolean drive;
        /** The drive's quota in bytes (quotas.csv may set it lower). */
        long quotaLimit = Clients.QUOTA_LIMIT;
    }

    static final class Device {
        String owner;
        int clientId;
        String clientName;
        String hostName;
        int subclientId;
        int backupsetId;
        long lastBackup;
        long totalSize;
        String latitude;
        String longitude;
    }

    static final class Organization {
        String id;
        String name;
        String primaryColor;
    }

    static final class Session {
        final User user;
        final String deviceId;
        long issuedAt;

        Session(User user, String deviceId, long issuedAt) {
            this.user = user;
            this.deviceId = deviceId;
            this.issuedAt = issuedAt;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Organization> organizations = new LinkedHashMap<>();
    final java.util.List<Device> devices = new java.util.ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long tokenMillis;

    Accounts(Path usersFile, Path organizationsFile, Path devicesFile, long tokenMillis) throws IOException {
        this.tokenMillis = tokenMillis;
        for (String[] row : rows(usersFile)) {
            User user = new User();
            user.login = row[0];
            user.password = row[1];
            user.aliasId = Integer.parseInt(row[2]);
            user.guid = row[3];
            user.organization = row[4];
            user.state = row[5];
            user.drive = row[6].equals("yes");
            users.put(user.login.toLowerCase(), user);
        }
        for (String[] row : rows(devicesFile)) {
            Device device = new Device();
            device.owner = row[0];
            device.clientId = Integer.parseInt(row[1]);
            device.clientName = row[2];
            device.hostName = row[3];
            device.subclientId = Integer.parseInt(row[4]);
            device.backupsetId = Integer.parseInt(row[5]);
            device.lastBackup = Long.parseLong(row[6]);
            device.totalSize = Long.parseLong(row[7]);
            device.latitude = row[8];
            device.longitude = row[9];
            devices.add(device);
        }
        for (String[] row : rows(organizationsFile)) {
            Organization organization = new Organization();
            organization.id = row[0];
            organization.name = row[1];
            organization.primaryColor = row.length > 2 ? row[2] : "";
            organizations.put(organization.id, organization);
        }
    }

    private static Iterable<String[]> rows(Path file) throws IOException {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(",", -1));
            }
        }
        return rows;
    }

    User user(String login) {
        return login == null ? null : users.get(login.toLowerCase());
    }

    /** A new session token; tokens start with QSDK as the app expects. */
    String open(User user, String deviceId) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder("QSDK ");
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), new Session(user, deviceId, System.currentTimeMillis()));
        return token.toString();
    }

    /** The user of a live token, or null where the token is unknown, logged out or too old. */
    User live(String token) {
        Session session = token == null ? null : sessions.get(token.trim());
        if (session == null || System.currentTimeMillis() - session.issuedAt > tokenMillis) {
            return null;
        }
        return session.user;
    }

    /** Replaces a token that was handed out and not logged out, even an expired one. */
    String renew(String token) {
        Session session = token == null ? null : sessions.remove(token.trim());
        if (session == null) {
            return null;
        }
        return open(session.user, session.deviceId);
    }

    void close(String token) {
        if (token != null) {
            sessions.remove(token.trim());
        }
    }
}
