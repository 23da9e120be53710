/*
 * Part of the server stand-in (stubs/server): each user's drive, a tree of folders and files kept
 * in memory, seeded from stubs/server/drive/<login>/ at start. Items have GUIDs; the browse call
 * lists a folder, the trash or a search, page by page.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.w3c.dom.Element;

final class Drive {

    static final class Item {
        String guid;
        String name;
        Item parent;
        boolean folder;
        byte[] content = new byte[0];
        long modified;
        int archiveFileId;
        /** Where a deleted item came from; null while it is in the tree. */
        Item deletedFrom;
        final List<Item> children = new ArrayList<>();
        final java.util.Set<String> tags = new java.util.TreeSet<>();
        /** Earlier contents of a file, oldest first, with their times. */
        final List<byte[]> versions = new ArrayList<>();
        final List<Long> versionTimes = new ArrayList<>();

        boolean within(Item folder) {
            for (Item at = this; at != null; at = at.parent) {
                if (at == folder) {
                    return true;
                }
            }
            return false;
        }

        Item child(String childName) {
            for (Item child : children) {
                if (child.name.equalsIgnoreCase(childName)) {
                    return child;
                }
            }
            return null;
        }

        String displayPath() {
            return parent == null ? "" : parent.displayPath() + "\\" + name;
        }
    }

    private static final AtomicInteger FILE_IDS = new AtomicInteger(1);
    private final Map<String, Item> roots = new LinkedHashMap<>();
    private final Map<String, Map<String, Item>> itemsByUser = new LinkedHashMap<>();
    private final Map<String, List<Item>> trashByUser = new LinkedHashMap<>();
    private final Path seeds;

    Drive(Path seeds) {
        this.seeds = seeds;
    }

    /** The user's root folder, made (and seeded) on first use. */
    synchronized Item root(Accounts.User user) throws IOException {
        Item root = roots.get(user.login);
        if (root == null) {
            root = new Item();
            root.guid = "root-" + Clients.driveFolderId(user);
            root.name = "";
            root.folder = true;
            root.modified = System.currentTimeMillis() / 1000;
            roots.put(user.login, root);
            itemsByUser.put(user.login, new LinkedHashMap<>());
            trashByUser.put(user.login, new ArrayList<>());
            itemsByUser.get(user.login).put(root.guid, root);
            Path seed = seeds.resolve(user.login);
            if (Files.isDirectory(seed)) {
                copyIn(user, root, seed);
            }
        }
        return root;
    }

    private void copyIn(Accounts.User user, Item folder, Path dir) throws IOException {
        List<Path> entries;
        try (Stream<Path> list = Files.list(dir)) {
            entries = list.sorted().collect(java.util.stream.Collectors.toList());
        }
        for (Path entry : entries) {
            Item item = add(user, folder, entry.getFileName().toString(), Files.isDirectory(entry));
            if (item.folder) {
                copyIn(user, item, entry);
            } else {
                item.content = Files.readAllBytes(entry);
            }
        }
    }

    synchronized Item add(Accounts.User user, Item parent, String name, boolean folder) {
        Item item = new Item();
        item.guid = UUID.randomUUID().toString();
        item.name = name;
        item.parent = parent;
        item.folder = folder;
        item.modified = System.currentTimeMillis() / 1000;
        item.archiveFileId = FILE_IDS.getAndIncrement();
        parent.children.add(item);
        itemsByUser.get(user.login).put(item.guid, item);
        return item;
    }

    synchronized Item find(Accounts.User user, String guid) throws IOException {
        root(user);
        return itemsByUser.get(user.login).get(guid);
    }

    synchronized List<Item> trash(Accounts.User user) throws IOException {
        root(user);
        return trashByUser.get(user.login);
    }

    /** Bytes the user's drive holds, the trash included. */
    synchronized long used(Accounts.User user) throws IOException {
        root(user);
        long used = 0;
        for (Item item : itemsByUser.get(user.login).values()) {
            used += item.content.length;
        }
        return used;
    }

    /** The root GUID, as the drive/syncfolder lookup answers it (plain text). */
    String rootGuid(Accounts.User user) throws IOException {
        return root(user).guid;
    }

    /** The browse call of the drive (service/Browse/SYNCFOLDER). */
    String browse(Accounts.User user, Element request) throws IOException {
        Item root = root(user);
        List<Item> listed = new ArrayList<>();
        String parentPath = Xml.attr(request, "parentPath");
        String words = Xml.attr(request, "searchKeywords");
        String keywords = words.replaceAll("File Type:.*", "").trim().toLowerCase();
        boolean find = "true".equals(Xml.attr(request, "findQuery"));
        if ("true".equals(Xml.attr(request, "viewVersions"))) {
            String path = Xml.attr(request, "overridePath");
            Item file = find(user, path.endsWith("\\") ? path.substring(0, path.length() - 1) : path);
            return versions(file);
        }
        if (parentPath.equals("Trash")) {
            listed.addAll(trash(user));
        } else if (find) {
            collect(root, keywords, listed);
        } else {
            String path = Xml.attr(request, "overridePath");
            if (path.isEmpty()) {
                path = Xml.attr(request, "browsePath");
            }
            if (path.endsWith("\\")) {
                path = path.substring(0, path.length() - 1);
            }
            Item folder = path.equals(String.valueOf(Clients.driveFolderId(user))) ? root : find(user, path);
            if (folder == null) {
                return "<databrowse_BrowseResponseWrapper><error errorMessage=\"No such folder\"/></databrowse_BrowseResponseWrapper>";
            }
            listed.addAll(folder.children);
        }
        listed.removeIf(item -> !FileTypes.match(Xml.attr(request, "additionalCriteria"), item.name, item.folder) || !FileTypes.match(words, item.name, item.folder));
        List<String> extensions = selectedExtensions(request);
        if (!extensions.isEmpty()) {
            listed.removeIf(item -> item.folder || !extensions.contains(extension(item.name)));
        }
        sort(listed, Xml.child(request, "sortFields"));
        int start = parse(Xml.attr(request, "startIndex"), 0);
        int size = parse(Xml.attr(request, "pageSize"), 100);
        StringBuilder reply = new StringBuilder("<databrowse_BrowseResponseWrapper><error errorMessage=\"\"/><pagingMetaInfo actualTotalCount=\"")
                .append(listed.size()).append("\"/><browseResponse><browseResult>");
        for (int i = start; i < Math.min(listed.size(), start + size); i++) {
            reply.append(row(listed.get(i)));
        }
        if (find) {
            reply.append(facets(listed));
        }
        return reply.append("</browseResult></browseResponse></databrowse_BrowseResponseWrapper>").toString();
    }


    static String result(int code, String message) {
        return "<App_GenericResp errorCode=\"" + code + "\" errorMessage=\"" + Xml.esc(message) + "\"/>";
    }

    /** A folder named by a GUID, the root's folder id or GUID, or a display path such as \\Docs\\Old. */
    synchronized Item folder(Accounts.User user, String reference) throws IOException {
        Item root = root(user);
        String ref = reference.endsWith("\\") ? reference.substring(0, reference.length() - 1) : reference;
        if (ref.isEmpty() || ref.equals(root.guid) || ref.equals(String.valueOf(Clients.driveFolderId(user)))) {
            return root;
        }
        Item byGuid = itemsByUser.get(user.login).get(ref);
        if (byGuid != null) {
            return byGuid.folder ? byGuid : null;
        }
        Item at = root;
        for (String part : ref.split("\\\\")) {
            if (!part.isEmpty()) {
                at = at == null ? null : at.child(part);
            }
        }
        return at != null && at.folder ? at : null;
    }

    private static String parentPart(String path) {
        int cut = path.lastIndexOf('\\');
        return cut < 0 ? "" : path.substring(0, cut);
    }

    private static String namePart(String path) {
        return path.substring(path.lastIndexOf('\\') + 1);
    }

    private List<Item> items(Accounts.User user, Element request, boolean inTrash) throws IOException {
        List<Item> found = new ArrayList<>();
        org.w3c.dom.NodeList infos = request.getElementsByTagName("fileFolderInfo");
        for (int i = 0; i < infos.getLength(); i++) {
            Item item = find(user, ((Element) infos.item(i)).getAttribute("fileGUID"));
            if (item != null && (item.deletedFrom != null) == inTrash && item.parent != null == !inTrash) {
                found.add(item);
            }
        }
        return found;
    }

    /** CreateFolder: path is the parent and the new name; 3020 where the name is taken. */
    synchronized String createFolder(Accounts.User user, Element request) throws IOException {
        String path = Xml.attr(request, "path");
        Item parent = folder(user, parentPart(path));
        if (parent == null) {
            return result(2, "No such folder");
        }
        if (parent.child(namePart(path)) != null) {
            return result(3020, "An item with this name already exists");
        }
        add(user, parent, namePart(path), true);
        return result(0, "");
    }

    /** RenameFile: newFilePath ends with the new name. */
    synchronized String rename(Accounts.User user, Element request) throws IOException {
        List<Item> found = items(user, request, false);
        if (found.isEmpty()) {
            return result(2, "No such item");
        }
        Item item = found.get(0);
        String name = namePart(Xml.attr(request, "newFilePath"));
        Item clash = item.parent.child(name);
        if (clash != null && clash != item) {
            return result(3020, "An item with this name already exists");
        }
        item.name = name;
        item.modified = System.currentTimeMillis() / 1000;
        return result(0, "");
    }

    /** MoveFile: into newParentGuid; 3001 for a folder moved into itself or its own child. */
    synchronized String move(Accounts.User user, Element request) throws IOException {
        Item target = folder(user, Xml.attr(request, "newParentGuid"));
        if (target == null) {
            return result(2, "No such folder");
        }
        List<Item> found = items(user, request, false);
        for (Item item : found) {
            if (target.within(item)) {
                return result(3001, "A folder cannot be moved into itself");
            }
            Item clash = target.child(item.name);
            if (clash != null && clash != item) {
                return result(3020, "An item with this name already exists");
            }
        }
        for (Item item : found) {
            item.parent.children.remove(item);
            item.parent = target;
            target.children.add(item);
        }
        return result(0, "");
    }

    /** DeleteFile: the items go to the trash, remembering where they were. */
    synchronized String delete(Accounts.User user, Element request) throws IOException {
        for (Item item : items(user, request, false)) {
            item.parent.children.remove(item);
            item.deletedFrom = item.parent;
            item.parent = null;
            item.modified = System.currentTimeMillis() / 1000;
            trash(user).add(item);
        }
        return result(0, "");
    }

    /** drive/trash/operation/recover, delete (forever) and empty. */
    synchronized String trashOperation(Accounts.User user, String operation, Element request) throws IOException {
        List<Item> chosen = operation.equals("empty") ? new ArrayList<>(trash(user)) : items(user, request, true);
        for (Item item : chosen) {
            trash(user).remove(item);
            if (operation.equals("recover")) {
                Item back = item.deletedFrom.deletedFrom == null && (item.deletedFrom.parent != null || item.deletedFrom == root(user))
                        ? item.deletedFrom : root(user);
                Item clash = back.child(item.name);
                if (clash != null) {
                    item.name = item.name + " (restored)";
                }
                item.deletedFrom = null;
                item.parent = back;
                back.children.add(item);
            } else {
                forget(user, item);
            }
        }
        return result(0, "");
    }

    private void forget(Accounts.User user, Item item) {
        itemsByUser.get(user.login).remove(item.guid);
        for (Item child : item.children) {
            forget(user, child);
        }
    }

    /** Tags of one item. */
    synchronized String tags(Accounts.User user, String guid) throws IOException {
        Item item = find(user, guid);
        if (item == null) {
            return "<App_GetTagsResp><error errorCode=\"2\" errorMessage=\"No such item\"/></App_GetTagsResp>";
        }
        return "<App_GetTagsResp tags=\"" + Xml.esc(String.join(",", item.tags)) + "\"><error errorCode=\"0\"/></App_GetTagsResp>";
    }

    /** Adds (or removes) the request's comma-separated tags on every item named. */
    synchronized String updateTags(Accounts.User user, Element request, boolean remove) throws IOException {
        List<String> values = new ArrayList<>();
        for (String value : Xml.attr(request, "values").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        StringBuilder reply = new StringBuilder("<Api_TagsRespList>");
        for (Item item : items(user, request, false)) {
            if (remove) {
                item.tags.removeAll(values);
            } else {
                item.tags.addAll(values);
            }
            reply.append("<resp fileGUID=\"").append(Xml.esc(item.guid)).append("\" errorMessage=\"\"/>");
        }
        return reply.append("</Api_TagsRespList>").toString();
    }

    /** The tags every named item has. */
    synchronized String commonTags(Accounts.User user, Element request) throws IOException {
        java.util.Set<String> common = null;
        for (Item item : items(user, request, false)) {
            if (common == null) {
                common = new java.util.TreeSet<>(item.tags);
            } else {
                common.retainAll(item.tags);
            }
        }
        StringBuilder reply = new StringBuilder("<Api_TagsSearchResp>");
        for (String tag : common == null ? new java.util.TreeSet<String>() : common) {
            reply.append("<tags val=\"").append(Xml.esc(tag)).append("\"/>");
        }
        return reply.append("</Api_TagsSearchResp>").toString();
    }

    /** The versions of a file, newest first; each carries its own offset. */
    private static String versions(Item file) {
        StringBuilder reply = new StringBuilder("<databrowse_BrowseResponseWrapper><error errorMessage=\"\"/>");
        if (file == null || file.folder) {
            return reply.append("<pagingMetaInfo actualTotalCount=\"0\"/></databrowse_BrowseResponseWrapper>").toString();
        }
        int count = file.versions.size() + 1;
        reply.append("<pagingMetaInfo actualTotalCount=\"").append(count).append("\"/><browseResponse><browseResult>");
        for (int version = count; version >= 1; version--) {
            boolean current = version == count;
            byte[] content = current ? file.content : file.versions.get(version - 1);
            long time = current ? file.modified : file.versionTimes.get(version - 1);
            reply.append(row(file).replace("size=\"" + file.content.length + "\"", "size=\"" + content.length + "\"")
                    .replace("modificationTime=\"" + file.modified + "\"", "modificationTime=\"" + time + "\"")
                    .replace("version=\"1\"", "version=\"" + version + "\"")
                    .replace("offset=\"0\"", "offset=\"" + version + "\""));
        }
        return reply.append("</browseResult></browseResponse></databrowse_BrowseResponseWrapper>").toString();
    }

    /** The app's base64 for URLs: '+' as '-', '/' kept, no padding. */
    static String fromB64u(String text) {
        String plain = text.replace('-', '+').replace('_', '/');
        while (plain.length() % 4 != 0) {
            plain += "=";
        }
        return new String(java.util.Base64.getDecoder().decode(plain), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Recall: the bytes of the file named by op (its GUID), of the version si names. */
    StandInServer.Reply recall(Accounts.User user, Map<String, String> query) throws IOException {
        String op = query.get("op");
        if (op == null) {
            return StandInServer.Reply.status(400);
        }
        String guid = fromB64u(op);
        if (guid.contains("|")) {
            guid = guid.substring(0, guid.indexOf('|'));
        }
        Item file = find(user, guid);
        if (file == null || file.folder) {
            return StandInServer.Reply.status(403);
        }
        byte[] content = file.content;
        if (query.get("si") != null && "1".equals(query.get("vv"))) {
            String[] si = fromB64u(query.get("si")).split(":");
            int version = si.length > 4 ? parse(si[4], 0) : 0;
            if (version >= 1 && version <= file.versions.size()) {
                content = file.versions.get(version - 1);
            }
        }
        return new StandInServer.Reply(200, "application/octet-stream", content);
    }

    /** GetDocThumbnail: an image file's own picture; other files have none. */
    StandInServer.Reply thumbnail(Accounts.User user, String guid) throws IOException {
        Item file = guid == null ? null : find(user, guid);
        String type = file == null ? "" : extension(file.name);
        if (file == null || !(type.equals("png") || type.equals("jpg") || type.equals("jpeg") || type.equals("gif"))) {
            return StandInServer.Reply.status(404);
        }
        return new StandInServer.Reply(200, type.equals("png") ? "image/png" : "image/" + type, file.content);
    }

    /** GetDocPreviewWithFields: text files (of the version ARCHIVE_FILE_OFFSET names) are shown as HTML, anything else has no preview. */
    String preview(Accounts.User user, Element request) throws IOException {
        String guid = "";
        int version = 0;
        org.w3c.dom.NodeList filters = request.getElementsByTagName("filters");
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element) filters.item(i);
            if (filter.getAttribute("field").equals("ITEM_PATH")) {
                guid = Xml.attr(Xml.child(filter, "values"), "val");
            } else if (filter.getAttribute("field").equals("ARCHIVE_FILE_OFFSET")) {
                version = parse(Xml.attr(Xml.child(filter, "values"), "val"), 0);
            }
        }
        Item file = find(user, guid);
        String type = file == null ? "" : extension(file.name);
        if (file == null || !(type.equals("txt") || type.equals("csv") || type.equals("html") || type.equals("xml") || type.equals("md"))) {
            return "Preview not available";
        }
        byte[] content = version >= 1 && version <= file.versions.size() ? file.versions.get(version - 1) : file.content;
        return "<html><body><pre>" + Xml.esc(new String(content, java.nio.charset.StandardCharsets.UTF_8)) + "</pre></body></html>";
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** The file-type facet (EXT_NAME): how many of the listed files have each extension. */
    private static String facets(List<Item> listed) {
        Map<String, Integer> counts = new java.util.TreeMap<>();
        for (Item item : listed) {
            if (!item.folder && !extension(item.name).isEmpty()) {
                counts.merge(extension(item.name), 1, Integer::sum);
            }
        }
        StringBuilder facets = new StringBuilder("<facetResults><facetResult name=\"EXT_NAME\">");
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            facets.append("<stringParameter name=\"").append(Xml.esc(count.getKey())).append("\" displayName=\"")
                    .append(Xml.esc(count.getKey())).append("\" count=\"").append(count.getValue()).append("\" selected=\"0\"/>");
        }
        return facets.append("</facetResult></facetResults>").toString();
    }

    /** The extensions picked in the request's EXT_NAME facet. */
    private static List<String> selectedExtensions(Element request) {
        List<String> picked = new ArrayList<>();
        org.w3c.dom.NodeList requests = request.getElementsByTagName("facetRequest");
        for (int i = 0; i < requests.getLength(); i++) {
            Element facet = (Element) requests.item(i);
            if (facet.getAttribute("name").equals("EXT_NAME")) {
                org.w3c.dom.NodeList values = facet.getElementsByTagName("stringParameter");
                for (int j = 0; j < values.getLength(); j++) {
                    picked.add(((Element) values.item(j)).getAttribute("name").toLowerCase());
                }
            }
        }
        return picked;
    }

    private static void collect(Item folder, String keywords, List<Item> found) {
        for (Item child : folder.children) {
            String pattern = keywords.replace("filename:", "").replace("*", "");
            if (pattern.isEmpty() ? !child.folder : child.name.toLowerCase().contains(pattern)) {
                found.add(child);
            }
            if (child.folder) {
                collect(child, keywords, found);
            }
        }
    }

    /** Folders first, then by the field asked for, each way. */
    private static void sort(List<Item> items, Element sortFields) {
        String field = Xml.attr(sortFields, "name");
        Comparator<Item> byField;
        if (field.equals("FileSize")) {
            byField = Comparator.comparingInt(item -> item.content.length);
        } else if (field.equals("ModifiedDate") || field.equals("LastTransactionID")) {
            byField = Comparator.comparingLong(item -> item.modified);
        } else {
            byField = Comparator.comparing(item -> item.name.toLowerCase());
        }
        if ("1".equals(Xml.attr(sortFields, "descending"))) {
            byField = byField.reversed();
        }
        items.sort(Comparator.comparing((Item item) -> !item.folder).thenComparing(byField));
    }

    private static int parse(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String row(Item item) {
        Item parent = item.parent != null ? item.parent : item.deletedFrom;
        String parentGuid = parent == null ? "" : parent.guid;
        String name = item.deletedFrom != null ? item.deletedFrom.displayPath() + "\\" + item.name : item.displayPath();
        return "<dataResultSet path=\"" + Xml.esc(item.guid) + "\" name=\"" + Xml.esc(name) + "\" displayName=\"" + Xml.esc(item.name)
                + "\" size=\"" + item.content.length + "\" modificationTime=\"" + item.modified + "\" version=\"1\"><flags directory=\""
                + (item.folder ? 1 : 0) + "\"/><advancedData archiveFileId=\"" + item.archiveFileId + "\" offset=\"0\"><browseMetaData><dmStubData guid=\""
                + Xml.esc(item.guid) + "\"/><edgeClientData parentGUID=\"" + Xml.esc(parentGuid) + "\"/></browseMetaData></advancedData></dataResultSet>";
    }
}
