/*
 * Part of the server stand-in (stubs/server): the "File Type:<category>" criteria of a drive search
 * (the photos and videos gallery asks for "File Type:Image|File Type:Video" in additionalCriteria;
 * the search's Content Type comes after the search words), with the categories' extensions of
 * Devices.FILE_TYPES.
 */
package standin;

import java.util.List;

final class FileTypes {

    private FileTypes() {
    }

    /** Whether an item is of one of the criteria's types (folders are of none); criteria without a type take every item. */
    static boolean match(String criteria, String name, boolean folder) {
        boolean typed = false;
        for (String part : criteria.split("\\|")) {
            int at = part.indexOf("File Type:");
            if (at >= 0) {
                typed = true;
                List<String> types = Devices.FILE_TYPES.get(part.substring(at + "File Type:".length()).trim().toLowerCase());
                if (!folder && types != null && types.contains(Drive.extension(name))) {
                    return true;
                }
            }
        }
        return !typed;
    }
}
