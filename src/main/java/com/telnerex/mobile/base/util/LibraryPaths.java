/*
 * Maps backup folder names to library paths and icons. applyFolderPath takes the text after the
 * last occurrence of a folder path in an item's name. If that text is wrapped in percent signs,
 * the item is pinned and gets a priority number from specialFolderId. getFolderIcon turns such a
 * number into a drawable resource.
 */
package com.telnerex.mobile.base.util;

import com.telnerex.mobile.base.model.BackupItem;
import com.telnerex.mobile.edge.R;

public class LibraryPaths {

    private static final String TAG = LibraryPaths.class.getSimpleName();

    public static String toLibraryPath(String path) {
        // Limit -1 keeps trailing empty strings, so the last element is what follows the final
        // "%Photo%", or the whole path if that case-sensitive marker is absent. Example:
        // "C:/%Photo%/2020/a.jpg" yields "Libraries/Photo/2020/a.jpg".
        String[] parts = path.split("%Photo%", -1);
        String path_v = "Libraries/Photo" + parts[parts.length - 1];
        if (path_v.startsWith("/")) path_v = path_v.substring(1);
        return path_v;
    }

    public static final boolean isSpecialFolder(String v) {
        // The length check stops a lone "%" from counting as both start and end marker, while "%%"
        // still qualifies.
        return v != null && v.length() >= 2 && v.endsWith("%") && v.startsWith("%");
    }

    public static String substringAfter(String source, String sub) {
        // Example: source "lib/%Music%" with sub "lib/" gives "%Music%". If sub does not occur,
        // the result is empty.
        return ((source.lastIndexOf(sub) != -1) && (source.length() >= source.lastIndexOf(sub))) ?
                source.substring(source.lastIndexOf(sub) + sub.length(), source.length()) :
                "";
    }

    public static int specialFolderId(String v) {
        int iconId;
        // Lowercasing makes the match case-insensitive, so "%Music%" gives 4. The values 2 to 8
        // line up with cases in getFolderIcon.
        switch (v.toLowerCase()) {
            case "%desktop%":
                iconId = 2;
                break;
            case "%documents%":
                iconId = 3;
                break;
            case "%music%":
                iconId = 4;
                break;
            case "%pictures%":
                iconId = 5;
                break;
            case "%videos%":
                iconId = 6;
                break;
            case "%home%":
                iconId = 7;
                break;
            case "%photo%":
                iconId = 8;
                break;
            default:
                iconId = -1;
        }
        return iconId;
    }

    public static void applyFolderPath(BackupItem item, String folderPath) {
        String v = substringAfter(item.name, folderPath);
        if (isSpecialFolder(v)) {
            item.pinned = true;
            // An unmatched special name such as "%other%" sets priority to -1.
            item.priority = specialFolderId(v);
        } else {
            // The priority is left unchanged for items that are not special folders.
            item.pinned = false;
        }
    }

    public static int getFolderIcon(int folderType) {
        // Any number without a case, including -1, keeps the plain folder icon.
        int iconId = R.drawable.ic_folder;
        switch (folderType) {
            case 1:
                iconId = R.drawable.ic_moniker_library_1;
                break;
            case 2:
                iconId = R.drawable.ic_moniker_desktop;
                break;
            case 3:
                iconId = R.drawable.ic_moniker_document;
                break;
            case 4:
                iconId = R.drawable.ic_moniker_music;
                break;
            case 5:
                iconId = R.drawable.ic_moniker_picture;
                break;
            case 6:
                iconId = R.drawable.ic_moniker_video;
                break;
            case 7:
                iconId = R.drawable.ic_moniker_home;
                break;
            case 8:
                iconId = R.drawable.ic_moniker_photo;
                break;
        }

        return iconId;
    }

}
