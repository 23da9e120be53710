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
        String keywords = Xml.attr(request, "searchKeywords").trim().toLowerCase();
        boolean find = "true".equals(Xml.attr(request, "findQuery"));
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
        } else if (field.equals("ModifiedDate")) {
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
