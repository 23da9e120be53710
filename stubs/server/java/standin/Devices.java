/*
 * Part of the server stand-in (stubs/server): the backed-up devices of devices.csv. Each device's
 * files are seeded from stubs/server/devices/<clientId>/:
 *   backup/    the backed-up tree; its first level is the drive (a folder C stands for C:)
 *   versions/  older versions of backed-up files: versions/<file's path>/<n>, oldest first
 *   deleted/   files backed up and since deleted on the device (listed with deleted items)
 *   live/      what changed on the device since its last backup; the live tree is the backed-up
 *              tree without the deleted items, with live/ laid over it
 *   shares/    the device's network shares
 *   machine-users.csv  the device's local users (user,password): its user profiles and the
 *              sign-in of its network shares
 * It answers the FILESYSTEM browse (backup, live and network share), Recall of backed-up files, the
 * chunked download of live and share files (addDownLoadItems, DownloadFileStream) and the user
 * profile calls.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Devices implements StandInServer.Routes {

    /** The folder the app shows as Libraries; below it, SmartContent\<profile> holds the profile's special folders. */
    static final String LIBRARIES = "{20d03aa2-7726-42d8-8381-fdda7a8a1c47}";
    private static final String[] SPECIAL_FOLDERS = {"Desktop", "Documents", "Music", "Pictures", "Videos"};
    /** The file types of the app's "File Type:<category>" filter. */
    static final Map<String, List<String>> FILE_TYPES = new LinkedHashMap<>();

    static {
        FILE_TYPES.put("office", Arrays.asList("ppt", "pptx", "doc", "docx", "xls", "xlsx", "pdf", "pdfx"));
        FILE_TYPES.put("video", Arrays.asList("mpeg", "avi", "mpe", "mpg", "flv", "mp4", "3gp"));
        FILE_TYPES.put("image", Arrays.asList("jpg", "png", "bmp", "mpg", "jpeg", "gif", "jpe"));
        FILE_TYPES.put("audio", Arrays.asList("wma", "wav", "ogg", "m4a", "m4p", "3gp", "mp4", "mp3"));
    }

    /** Bytes in each part of a chunked download (-Dstandin.partBytes). */
    private static final int PART_BYTES = Integer.getInteger("standin.partBytes", 64);

    /** A file or folder of a device's tree. */
    static final class Node {
        String name;
        String path;
        boolean folder;
        boolean deleted;
        byte[] content = new byte[0];
        long modified;
        int archiveFileId;
        /** Where a library folder really is (browseViewLinkData@itemPath); null elsewhere. */
        String link;
        final Map<String, Node> children = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** Earlier contents, oldest first, with their times. */
        final List<byte[]> versions = new ArrayList<>();
        final List<Long> versionTimes = new ArrayList<>();

        String guid(int clientId) {
            return UUID.nameUUIDFromBytes((clientId + ":" + path).getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    /** One device: its trees, its local users and its default user profile. */
    static final class State {
        Accounts.Device device;
        Node backup;
        Node live;
        Node shares;
        final Map<String, String> machineUsers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String profile = "";
    }

    /** A file handed out by addDownLoadItems, read part by part through DownloadFileStream. */
    private static final class Download {
        String owner;
        int clientId;
        byte[] content;
    }

    private final Accounts accounts;
    private final Map<Integer, State> states = new LinkedHashMap<>();
    private final Map<String, Download> downloads = new java.util.concurrent.ConcurrentHashMap<>();
    private final AtomicInteger downloadIds = new AtomicInteger(500);

    Devices(Accounts accounts, Path seeds) throws IOException {
        this.accounts = accounts;
        for (Accounts.Device device : accounts.devices) {
            states.put(device.clientId, load(device, seeds.resolve(String.valueOf(device.clientId))));
        }
    }

    // ----- seeding -----

    private static State load(Accounts.Device device, Path dir) throws IOException {
        State state = new State();
        state.device = device;
        AtomicInteger fileIds = new AtomicInteger(device.clientId * 1000);
        state.backup = folder("", "");
        copyIn(state.backup, dir.resolve("backup"), false, fileIds, true);
        copyIn(state.backup, dir.resolve("deleted"), true, fileIds, true);
        stamp(state.backup, device.lastBackup, new AtomicInteger());
        addVersions(state.backup, dir.resolve("versions"));
        state.live = liveCopy(state.backup);
        copyIn(state.live, dir.resolve("live"), false, fileIds, true);
        stampChanges(state.live, state.backup, device.lastBackup + 3600);
        state.shares = folder("", "\\\\" + device.hostName);
        copyIn(state.shares, dir.resolve("shares"), false, fileIds, false);
        stamp(state.shares, device.lastBackup, new AtomicInteger());
        Path users = dir.resolve("machine-users.csv");
        if (Files.exists(users)) {
            for (String line : Files.readAllLines(users, StandardCharsets.UTF_8)) {
                String[] row = line.split(",", 2);
                if (row.length == 2 && !line.startsWith("#")) {
                    state.machineUsers.put(row[0].trim(), row[1].trim());
                }
            }
        }
        return state;
    }

    private static Node folder(String name, String path) {
        Node node = new Node();
        node.name = name;
        node.path = path;
        node.folder = true;
        return node;
    }

    private static String childPath(Node parent, String name) {
        return parent.path.isEmpty() ? name : parent.path + "\\" + name;
    }

    /** Lays a seed folder over a tree; new items are marked deleted where asked. Drive folders (C) become C: at the top. */
    private static void copyIn(Node parent, Path dir, boolean deleted, AtomicInteger fileIds, boolean drives) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        List<Path> entries;
        try (Stream<Path> list = Files.list(dir)) {
            entries = list.sorted().collect(Collectors.toList());
        }
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            if (drives && parent.path.isEmpty()) {
                name = name + ":";
            }
            Node node = parent.children.get(name);
            if (node == null) {
                node = new Node();
                node.name = name;
                node.path = childPath(parent, name);
                node.folder = Files.isDirectory(entry);
                node.deleted = deleted;
                node.archiveFileId = fileIds.incrementAndGet();
                parent.children.put(name, node);
            }
            if (node.folder) {
                copyIn(node, entry, deleted, fileIds, false);
            } else {
                node.content = Files.readAllBytes(entry);
            }
        }
    }

    /** Times of a seeded tree: files an hour apart before the given time, in path order; folders at it. */
    private static void stamp(Node folder, long time, AtomicInteger order) {
        folder.modified = time;
        for (Node child : folder.children.values()) {
            if (child.folder) {
                stamp(child, time, order);
            } else {
                child.modified = time - 3600L * order.incrementAndGet();
            }
        }
    }

    /** versions/<path>/<n>: the older contents of a backed-up file, a day apart before it. */
    private static void addVersions(Node backup, Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted(Comparator.comparing((Path p) -> p.getParent().toString())
                    .thenComparingInt(p -> Integer.parseInt(p.getFileName().toString()))).collect(Collectors.toList());
        }
        for (Path version : files) {
            Path relative = dir.relativize(version.getParent());
            StringBuilder path = new StringBuilder();
            for (int i = 0; i < relative.getNameCount(); i++) {
                path.append(i == 0 ? "" : "\\").append(relative.getName(i)).append(i == 0 ? ":" : "");
            }
            Node file = find(backup, path.toString());
            if (file != null && !file.folder) {
                file.versions.add(Files.readAllBytes(version));
            }
        }
        setVersionTimes(backup);
    }

    private static void setVersionTimes(Node folder) {
        for (Node child : folder.children.values()) {
            if (child.folder) {
                setVersionTimes(child);
            }
            for (int i = 0; i < child.versions.size(); i++) {
                child.versionTimes.add(child.modified - 86400L * (child.versions.size() - i));
            }
        }
    }

    /** The backed-up tree as the device has it now, without the deleted items. */
    private static Node liveCopy(Node node) {
        Node copy = new Node();
        copy.name = node.name;
        copy.path = node.path;
        copy.folder = node.folder;
        copy.content = node.content;
        copy.modified = node.modified;
        copy.archiveFileId = node.archiveFileId;
        for (Node child : node.children.values()) {
            if (!child.deleted) {
                copy.children.put(child.name, liveCopy(child));
            }
        }
        return copy;
    }

    /** Files of the live tree that differ from the backup were changed after it. */
    private static void stampChanges(Node live, Node backup, long time) {
        for (Node child : live.children.values()) {
            Node before = backup == null ? null : backup.children.get(child.name);
            if (child.folder) {
                stampChanges(child, before, time);
                if (before == null) {
                    child.modified = time;
                }
            } else if (before == null || !Arrays.equals(before.content, child.content)) {
                child.modified = time;
            }
        }
    }

    /** A node by its client path (C:\Users\alice, or \\host\share\x in a share tree), or null. */
    static Node find(Node root, String path) {
        Node at = root;
        boolean first = true;
        for (String part : path.split("\\\\")) {
            if (part.isEmpty()) {
                continue;
            }
            if (first && root.path.startsWith("\\\\") && root.path.substring(2).equalsIgnoreCase(part)) {
                first = false;
                continue;
            }
            first = false;
            at = at.children.get(part);
            if (at == null) {
                return null;
            }
        }
        return at;
    }

    // ----- routes -----

    @Override
    public StandInServer.Reply route(StandInServer.Call call) throws Exception {
        switch (call.path) {
            case "/service/Browse/FILESYSTEM":
                return StandInServer.Reply.xml(browse(call.user, call.xml()));
            case "/RestServlet/Recall":
                return recall(call.user, call.query);
            case "/RestServlet/addDownLoadItems":
                return addDownloadItems(call.user, call.xml());
            case "/RestServlet/DownloadFileStream":
                return downloadPart(call.user, call.xml());
            case "/RestServlet/GetClientUserProfile":
                return StandInServer.Reply.xml(profiles(call.user, call.xml()));
            case "/RestServlet/SetClientUserProfile":
                return StandInServer.Reply.xml(setProfile(call.user, call.xml()));
            default:
                return null;
        }
    }

    /** The user's own device with this client id, or null. */
    private State owned(Accounts.User user, String clientId) {
        try {
            State state = states.get(Integer.parseInt(clientId.trim()));
            return state != null && state.device.owner.equalsIgnoreCase(user.login) ? state : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A folder of the live tree of the user's device, by its client path; null where there is none. */
    synchronized Node liveFolder(Accounts.User user, String clientId, String path) {
        State state = owned(user, clientId);
        Node folder = state == null || path.isEmpty() ? null : find(state.live, path);
        return folder != null && folder.folder ? folder : null;
    }

    /** An uploaded file into a live folder: a file of that name keeps its old content as a version. Its GUID. */
    synchronized String store(Node folder, int clientId, String name, byte[] content) {
        Node file = folder.children.get(name);
        if (file == null) {
            file = new Node();
            file.name = name;
            file.path = childPath(folder, name);
            folder.children.put(name, file);
        } else {
            file.versions.add(file.content);
            file.versionTimes.add(file.modified);
        }
        file.content = content;
        file.modified = System.currentTimeMillis() / 1000;
        return file.guid(clientId);
    }

    private static String decodePassword(String encoded) {
        try {
            return new String(Base64.getMimeDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** A local user of the device with this password; the user may be given as HOST\\user. */
    private static boolean signsIn(State state, String user, String password) {
        String name = user.substring(user.lastIndexOf('\\') + 1);
        return !name.isEmpty() && password.equals(state.machineUsers.get(name));
    }

    private static String error(String message) {
        return "<databrowse_BrowseResponseWrapper><error errorMessage=\"" + Xml.esc(message) + "\"/></databrowse_BrowseResponseWrapper>";
    }

    /** service/Browse/FILESYSTEM: a folder, a search, a file's versions; of the backup, the live device (fromTime -1) or a network share (machineBrowse). */
    synchronized String browse(Accounts.User user, Element request) {
        State state = owned(user, Xml.attr(request, "clientId"));
        if (state == null) {
            return error("No such client");
        }
        boolean machine = "true".equals(Xml.attr(request, "machineBrowse"));
        if (machine && !signsIn(state, Xml.attr(request, "machineUserName"), decodePassword(Xml.attr(request, "machinePassword")))) {
            return error("Access is denied: the user name or password is incorrect");
        }
        boolean live = !machine && "-1".equals(Xml.attr(request, "fromTime"));
        Node tree = machine ? state.shares : live ? state.live : state.backup;
        String path = Xml.attr(request, "browsePath");
        boolean showDeleted = "true".equals(Xml.attr(request, "showDeletedItems")) || "1".equals(Xml.attr(request, "showDeletedItems"));
        int clientId = state.device.clientId;

        if ("true".equals(Xml.attr(request, "viewVersions"))) {
            Node file = find(tree, path);
            if (file == null || file.folder) {
                return error("No such file");
            }
            return versions(file, clientId);
        }
        boolean search = "true".equals(Xml.attr(request, "findQuery"));
        List<Node> listed = new ArrayList<>();
        if (!machine && !live && path.startsWith(LIBRARIES)) {
            Node folder = library(state, path);
            if (folder == null) {
                return error("No such library");
            }
            if (search) {
                collect(folder, Xml.attr(request, "searchKeywords"), showDeleted, listed);
            } else {
                for (Node child : folder.children.values()) {
                    if (!child.deleted || showDeleted) {
                        listed.add(child);
                    }
                }
            }
        } else {
            Node folder = find(tree, path);
            if (folder == null || !folder.folder) {
                return error("The path " + path + " is not found");
            }
            if (search) {
                collect(folder, Xml.attr(request, "searchKeywords"), showDeleted, listed);
            } else {
                for (Node child : folder.children.values()) {
                    if (!child.deleted || showDeleted || folder.deleted) {
                        listed.add(child);
                    }
                }
                if (folder == tree && !machine && !live && smartContent(request) && !state.machineUsers.isEmpty()) {
                    Node libraries = folder(LIBRARIES, LIBRARIES);
                    libraries.modified = state.device.lastBackup;
                    listed.add(libraries);
                }
            }
        }
        List<String> picked = pickedTypes(request);
        if (!picked.isEmpty()) {
            listed.removeIf(node -> node.folder || !picked.contains(extension(node.name)));
        }
        sort(listed, request);
        int start = number(Xml.attr(request, "startIndex"), 0);
        int size = number(Xml.attr(request, "pageSize"), 100);
        StringBuilder reply = new StringBuilder("<databrowse_BrowseResponseWrapper><error errorMessage=\"\"/><pagingMetaInfo actualTotalCount=\"")
                .append(listed.size()).append("\"/><browseResponse><browseResult>");
        for (int i = Math.max(0, start); i < Math.min(listed.size(), start + size); i++) {
            Node node = listed.get(i);
            reply.append(row(node, clientId, 0, 0, node.content, node.modified));
        }
        if (search) {
            reply.append(facets(listed));
        }
        return reply.append("</browseResult></browseResponse></databrowse_BrowseResponseWrapper>").toString();
    }

    private static boolean smartContent(Element request) {
        NodeList views = request.getElementsByTagName("browseViewNameList");
        for (int i = 0; i < views.getLength(); i++) {
            if ("SmartContent".equals(((Element) views.item(i)).getAttribute("val"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A folder of the Libraries view: {LIBRARIES}\SmartContent\<profile> lists the profile's special
     * folders (%Documents% and so on, linked to C:\Users\<profile>\Documents); below one of them the
     * backed-up folder it stands for.
     */
    private static Node library(State state, String path) {
        String[] parts = path.split("\\\\");
        if (parts.length < 3 || !parts[1].equalsIgnoreCase("SmartContent") || !state.machineUsers.containsKey(parts[2])) {
            return null;
        }
        Node home = find(state.backup, "C:\\Users\\" + parts[2]);
        if (home == null) {
            return null;
        }
        if (parts.length == 3) {
            Node view = folder(parts[2], path);
            for (String special : SPECIAL_FOLDERS) {
                Node real = home.children.get(special);
                if (real != null && real.folder) {
                    Node linked = folder(special, path + "\\%" + special + "%");
                    linked.link = real.path;
                    linked.modified = real.modified;
                    linked.archiveFileId = real.archiveFileId;
                    view.children.put(special, linked);
                }
            }
            return view;
        }
        String special = parts[3].replace("%", "");
        StringBuilder real = new StringBuilder(home.path).append("\\").append(special);
        for (int i = 4; i < parts.length; i++) {
            real.append("\\").append(parts[i]);
        }
        Node folder = find(state.backup, real.toString());
        return folder != null && folder.folder ? folder : null;
    }

    /**
     * A search below a folder. The keywords are the typed text (part of a name, * for any) and
     * optionally "File Type:<category>" (Office, Video, Image, Audio); no text finds every file.
     */
    private static void collect(Node folder, String keywords, boolean showDeleted, List<Node> found) {
        String text = keywords;
        List<String> types = null;
        int typeAt = keywords.indexOf("File Type:");
        if (typeAt >= 0) {
            text = keywords.substring(0, typeAt);
            types = FILE_TYPES.getOrDefault(keywords.substring(typeAt + "File Type:".length()).trim().toLowerCase(), new ArrayList<>());
        }
        String pattern = text.replace("*", "").trim().toLowerCase();
        collect(folder, pattern, types, showDeleted, found);
    }

    private static void collect(Node folder, String pattern, List<String> types, boolean showDeleted, List<Node> found) {
        for (Node child : folder.children.values()) {
            if (child.deleted && !showDeleted) {
                continue;
            }
            boolean named = pattern.isEmpty() ? !child.folder : child.name.toLowerCase().contains(pattern);
            if (named && (types == null || (!child.folder && types.contains(extension(child.name))))) {
                found.add(child);
            }
            if (child.folder) {
                collect(child, pattern, types, showDeleted, found);
            }
        }
    }

    /** The versions of a backed-up file, newest first; version n has offset n, which Recall's si carries back. */
    private static String versions(Node file, int clientId) {
        int count = file.versions.size() + 1;
        StringBuilder reply = new StringBuilder("<databrowse_BrowseResponseWrapper><error errorMessage=\"\"/><pagingMetaInfo actualTotalCount=\"")
                .append(count).append("\"/><browseResponse><browseResult>");
        for (int version = count; version >= 1; version--) {
            boolean current = version == count;
            reply.append(row(file, clientId, version, version, current ? file.content : file.versions.get(version - 1),
                    current ? file.modified : file.versionTimes.get(version - 1)));
        }
        return reply.append("</browseResult></browseResponse></databrowse_BrowseResponseWrapper>").toString();
    }

    private static String row(Node node, int clientId, int version, long offset, byte[] content, long time) {
        String link = node.link == null ? "" : "<browseViewLinkData itemPath=\"" + Xml.esc(node.link) + "\"/>";
        return "<dataResultSet path=\"" + Xml.esc(node.path) + "\" name=\"" + Xml.esc(node.path) + "\" displayName=\"" + Xml.esc(node.name)
                + "\" size=\"" + (node.folder ? 0 : content.length) + "\" modificationTime=\"" + time + "\""
                + (node.folder || version == 0 ? "" : " version=\"" + version + "\"") + "><flags directory=\"" + (node.folder ? 1 : 0) + "\""
                + (node.deleted ? " deleted=\"1\" mountPoint=\"1\"" : "") + "/><advancedData archiveFileId=\"" + node.archiveFileId
                + "\" offset=\"" + offset + "\"><sourceCommServer commCellId=\"2\"/><browseMetaData><dmStubData guid=\"" + node.guid(clientId)
                + "\"/>" + link + "</browseMetaData><advConfig><browseAdvancedConfigResp commcellNumber=\"2\"/></advConfig></advancedData></dataResultSet>";
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** The file-type facet (EXT_NAME) of what a search found. */
    private static String facets(List<Node> found) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Node node : found) {
            if (!node.folder && !extension(node.name).isEmpty()) {
                counts.merge(extension(node.name), 1, Integer::sum);
            }
        }
        StringBuilder facets = new StringBuilder("<facetResults><facetResult name=\"EXT_NAME\">");
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            facets.append("<stringParameter name=\"").append(Xml.esc(count.getKey())).append("\" displayName=\"").append(Xml.esc(count.getKey()))
                    .append("\" count=\"").append(count.getValue()).append("\" selected=\"0\"/>");
        }
        return facets.append("</facetResult></facetResults>").toString();
    }

    /** The extensions picked in the request's EXT_NAME facet. */
    private static List<String> pickedTypes(Element request) {
        List<String> picked = new ArrayList<>();
        NodeList facets = request.getElementsByTagName("facetRequest");
        for (int i = 0; i < facets.getLength(); i++) {
            Element facet = (Element) facets.item(i);
            if (facet.getAttribute("name").equals("EXT_NAME")) {
                NodeList values = facet.getElementsByTagName("stringParameter");
                for (int j = 0; j < values.getLength(); j++) {
                    picked.add(((Element) values.item(j)).getAttribute("name").toLowerCase());
                }
            }
        }
        return picked;
    }

    /** Folders first, then by the first sort field other than Flags (FileName, FileSize, ModifiedDate), each way; by name where none. */
    private static void sort(List<Node> nodes, Element request) {
        Element field = null;
        NodeList fields = request.getElementsByTagName("sortFields");
        for (int i = 0; i < fields.getLength() && field == null; i++) {
            if (!((Element) fields.item(i)).getAttribute("name").equals("Flags")) {
                field = (Element) fields.item(i);
            }
        }
        String name = Xml.attr(field, "name");
        Comparator<Node> order;
        if (name.equals("FileSize")) {
            order = Comparator.comparingInt(node -> node.content.length);
        } else if (name.equals("ModifiedDate")) {
            order = Comparator.comparingLong(node -> node.modified);
        } else {
            order = Comparator.comparing(node -> node.name.toLowerCase());
        }
        if ("1".equals(Xml.attr(field, "descending"))) {
            order = order.reversed();
        }
        nodes.sort(Comparator.comparing((Node node) -> !node.folder).thenComparing(order));
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Recall of a backed-up file: appid names the device's subclient, op the path (with |guid
     * after it), si's last field the version's offset (0 for the newest). Calls for other
     * subclients (the drive) are not this part's.
     */
    synchronized StandInServer.Reply recall(Accounts.User user, Map<String, String> query) {
        State state = null;
        for (State candidate : states.values()) {
            if (String.valueOf(candidate.device.subclientId).equals(query.get("appid"))) {
                state = candidate;
            }
        }
        if (state == null || query.get("op") == null) {
            return null;
        }
        if (!state.device.owner.equalsIgnoreCase(user.login)) {
            return StandInServer.Reply.status(403);
        }
        String path = Drive.fromB64u(query.get("op"));
        if (path.contains("|")) {
            path = path.substring(0, path.indexOf('|'));
        }
        Node file = find(state.backup, path);
        if (file == null || file.folder) {
            return StandInServer.Reply.status(404);
        }
        byte[] content = file.content;
        if (query.get("si") != null) {
            String[] si = Drive.fromB64u(query.get("si")).split(":");
            int version = si.length > 4 ? number(si[4], 0) : 0;
            if (version >= 1 && version <= file.versions.size()) {
                content = file.versions.get(version - 1);
            }
        }
        return new StandInServer.Reply(200, "application/octet-stream", content);
    }

    /**
     * addDownLoadItems: a live file of the device (reviewSetId), or a network share's file where a
     * machine user signs in; the reply names the download that DownloadFileStream then sends.
     */
    synchronized StandInServer.Reply addDownloadItems(Accounts.User user, Element request) {
        Element insert = Xml.child(request, "insertPoerRstReq");
        State state = owned(user, Xml.attr(insert, "reviewSetId"));
        if (state == null) {
            return StandInServer.Reply.status(403);
        }
        String machineUser = Xml.attr(request, "machineUserName");
        Node tree = state.live;
        if (!machineUser.isEmpty()) {
            if (!signsIn(state, machineUser, decodePassword(Xml.attr(request, "machinePassword")))) {
                return StandInServer.Reply.status(403);
            }
            tree = state.shares;
        }
        Node file = find(tree, Xml.attr(Xml.child(request, "resultItem"), "filePath"));
        if (file == null || file.folder) {
            return StandInServer.Reply.status(404);
        }
        Download download = new Download();
        download.owner = user.login;
        download.clientId = state.device.clientId;
        download.content = file.content;
        String id = String.valueOf(downloadIds.incrementAndGet());
        downloads.put(id, download);
        return StandInServer.Reply.xml("<CVGui_AddRetrieveItemsResp><commCellInfo downLoadId=\"" + id + "\"/></CVGui_AddRetrieveItemsResp>");
    }

    /**
     * DownloadFileStream: part n (offset) of a download. A 5-byte header (the part's length in
     * four bytes, then 1 on the last part, else 0) and the part's bytes.
     */
    StandInServer.Reply downloadPart(Accounts.User user, Element request) {
        String id = "";
        NodeList params = request.getElementsByTagName("fileParams");
        for (int i = 0; i < params.getLength(); i++) {
            Element param = (Element) params.item(i);
            if (param.getAttribute("id").equals("2")) {
                id = param.getAttribute("name");
            }
        }
        Download download = downloads.get(id);
        if (download == null || !download.owner.equalsIgnoreCase(user.login)
                || !String.valueOf(download.clientId).equals(Xml.attr(Xml.child(request, "client"), "id"))) {
            return StandInServer.Reply.status(404);
        }
        long start = Math.min((long) number(Xml.attr(request, "offset"), 0) * PART_BYTES, download.content.length);
        int end = (int) Math.min(download.content.length, start + PART_BYTES);
        byte[] part = new byte[5 + end - (int) start];
        int length = end - (int) start;
        part[0] = (byte) (length >>> 24);
        part[1] = (byte) (length >>> 16);
        part[2] = (byte) (length >>> 8);
        part[3] = (byte) length;
        part[4] = (byte) (end >= download.content.length ? 1 : 0);
        System.arraycopy(download.content, (int) start, part, 5, length);
        return new StandInServer.Reply(200, "application/octet-stream", part);
    }

    /** GetClientUserProfile: the device's local users and its default profile (none at first). */
    synchronized String profiles(Accounts.User user, Element request) {
        State state = owned(user, Xml.attr(Xml.child(request, "client"), "clientId"));
        if (state == null) {
            return "<App_GetClientUserProfileResp><error errorCode=\"2\" errorMessage=\"No such client\"/></App_GetClientUserProfileResp>";
        }
        StringBuilder reply = new StringBuilder("<App_GetClientUserProfileResp><clientUserProfiles><userProfileMap localUserProfile=\"")
                .append(Xml.esc(state.profile)).append("\"/>");
        for (String name : state.machineUsers.keySet()) {
            reply.append("<availableUserProfiles val=\"").append(Xml.esc(name)).append("\"/>");
        }
        return reply.append("</clientUserProfiles></App_GetClientUserProfileResp>").toString();
    }

    /** SetClientUserProfile: a local user of the device becomes its default profile when the password is right. */
    synchronized String setProfile(Accounts.User user, Element request) {
        State state = owned(user, Xml.attr(Xml.child(request, "client"), "clientId"));
        Element map = Xml.child(request, "userProfileMap");
        String profile = Xml.attr(map, "localUserProfile");
        if (state == null) {
            return "<App_SetClientUserProfileResp errorCode=\"2\" errorMessage=\"No such client\"/>";
        }
        if (!state.machineUsers.containsKey(profile)) {
            return "<App_SetClientUserProfileResp errorCode=\"3\" errorMessage=\"No such user profile\"/>";
        }
        if (!signsIn(state, profile, decodePassword(Xml.attr(map, "password")))) {
            return "<App_SetClientUserProfileResp errorCode=\"1\" errorMessage=\"Invalid credentials for the user " + Xml.esc(profile) + "\"/>";
        }
        state.profile = profile;
        return "<App_SetClientUserProfileResp errorCode=\"0\" errorMessage=\"\"/>";
    }
}
