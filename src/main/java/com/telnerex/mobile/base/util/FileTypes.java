/*
 * Classifies files by extension for upload media types, list icons and MIME lookups. One eagerly
 * created instance fills a map from extension to MIME type and ten extension sets when
 * constructed; after that the methods only read them. getCategory and getIcon take a file name or
 * path, cut the text after the last dot, lowercase it and test the sets in a fixed order, where
 * the first hit wins. getMimeType looks its argument up in the map unchanged. The map and sets are
 * public mutable fields, so any change made through them is seen by every caller of the shared
 * instance.
 */
package com.telnerex.mobile.base.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telnerex.mobile.base.model.UploadTask;
import com.telnerex.mobile.edge.R;

import java.util.HashMap;
import java.util.HashSet;

public class FileTypes {

    /**
     * Built during class initialization, so populate runs once per class load and every caller
     * shares the same tables.
     */
    private static FileTypes instance = new FileTypes();
    /**
     * Keys are matched exactly and case-sensitively by getMimeType. A repeated put replaces the
     * earlier value, so for a duplicated key only the last entry in populate takes effect.
     */
    public HashMap<String,String> extensionMimeTypes = new HashMap<>();
    /**
     * Entries must be lowercase because both lookup methods lowercase the extension before testing
     * membership; an entry containing capitals would never match. Both getCategory and getIcon
     * consult this set.
     */
    public HashSet<String> imageExtensions = new HashSet<String>();
    /**
     * The spreadsheet, word, presentation, text, archive, markup and pdf sets are read only by
     * getIcon. getCategory ignores them and returns FILE for those extensions.
     */
    public HashSet<String> spreadsheetExtensions = new HashSet<String>();
    public HashSet<String> wordExtensions = new HashSet<String>();
    public HashSet<String> presentationExtensions = new HashSet<String>();
    public HashSet<String> textExtensions = new HashSet<String>();
    public HashSet<String> archiveExtensions = new HashSet<String>();
    public HashSet<String> markupExtensions = new HashSet<String>();
    /**
     * Video and audio both feed getCategory and getIcon. Video is tested first in each, which
     * settles any extension listed in both.
     */
    public HashSet<String> videoExtensions = new HashSet<String>();
    public HashSet<String> audioExtensions = new HashSet<String>();
    public HashSet<String> pdfExtensions = new HashSet<String>();

    /**
     * Private, so getInstance is the only way to reach the tables.
     */
    private FileTypes()
    {
        populate();
    }

    public static FileTypes getInstance()
    {
        return instance;
    }

    /**
     * Set membership drives icon and category, while a MIME type comes only from the map. A new
     * format therefore usually needs an entry in both places to behave consistently across all
     * three lookups.
     */
    private void populate()
    {
        // Map keys are bare extensions without the dot, in lowercase, matching what getMimeType
        // callers must pass.
        extensionMimeTypes.put("txt", "text/plain");
        extensionMimeTypes.put("log", "text/plain");
        extensionMimeTypes.put("ini", "text/plain");
        extensionMimeTypes.put("pdf", "application/pdf");
        extensionMimeTypes.put("ra", "audio/x-pn-realaudio");
        extensionMimeTypes.put("ras", "image/x-cmu-raster");
        extensionMimeTypes.put("ram", "application/x-pn-realaudio");
        extensionMimeTypes.put("bcpio", "application/x-bcpio");
        extensionMimeTypes.put("sh", "application/x-sh");
        extensionMimeTypes.put("avi", "video/x-msvideo");
        extensionMimeTypes.put("wmv", "video/x-msvideo");
        extensionMimeTypes.put("bmp", "image/x-ms-bmp");
        extensionMimeTypes.put("shar", "application/x-shar");
        extensionMimeTypes.put("js", "application/x-javascript");
        extensionMimeTypes.put("mht", "message/rfc822");
        extensionMimeTypes.put("css", "text/css");
        extensionMimeTypes.put("jpe", "image/jpeg");
        extensionMimeTypes.put("jpg", "image/jpeg");
        extensionMimeTypes.put("py", "text/x-python");
        extensionMimeTypes.put("xml", "text/xml");
        extensionMimeTypes.put("jpeg", "image/jpeg");
        extensionMimeTypes.put("ps", "application/postscript");
        extensionMimeTypes.put("gtar", "application/x-gtar");
        extensionMimeTypes.put("xpm", "image/x-xpixmap");
        extensionMimeTypes.put("tsv", "text/tab-separated-values");
        extensionMimeTypes.put("ief", "image/ief");
        extensionMimeTypes.put("pbm", "image/x-portable-bitmap");
        extensionMimeTypes.put("texinfo", "application/x-texinfo");
        extensionMimeTypes.put("xls", "application/vnd.ms-excel");
        extensionMimeTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        extensionMimeTypes.put("rtx", "text/richtext");
        extensionMimeTypes.put("html", "text/html");
        extensionMimeTypes.put("htm", "text/html");
        extensionMimeTypes.put("aiff", "audio/x-aiff");
        extensionMimeTypes.put("tif", "image/tiff");
        extensionMimeTypes.put("mpeg", "video/mpeg");
        extensionMimeTypes.put("mpg", "video/mpeg");
        extensionMimeTypes.put("gif", "image/gif");
        extensionMimeTypes.put("ppt", "application/vnd.ms-powerpoint");
        extensionMimeTypes.put("pps", "application/vnd.ms-powerpoint");
        extensionMimeTypes.put("sgml", "text/x-sgml");
        extensionMimeTypes.put("ppm", "image/x-portable-pixmap");
        extensionMimeTypes.put("mov", "video/quicktime");
        extensionMimeTypes.put("nc", "application/x-netcdf");
        extensionMimeTypes.put("sv4cpio", "application/x-sv4cpio");
        extensionMimeTypes.put("bin", "application/octet-stream");
        extensionMimeTypes.put("tcl", "application/x-tcl");
        extensionMimeTypes.put("wav", "audio/x-wav");
        extensionMimeTypes.put("vcf", "text/x-vcard");
        extensionMimeTypes.put("xbm", "image/x-xbitmap");
        extensionMimeTypes.put("rtftxt", "text/rtf");
        // These keys return plain words rather than type/subtype strings from getMimeType, and
        // callers receive them verbatim.
        extensionMimeTypes.put("file", "file");
        extensionMimeTypes.put("mail", "mail");
        extensionMimeTypes.put("msg", "mail");
        extensionMimeTypes.put("dir", "folder");
        extensionMimeTypes.put("dir1", "Folder");
        extensionMimeTypes.put("au", "audio/basic");
        extensionMimeTypes.put("tiff", "image/tiff");
        extensionMimeTypes.put("texi", "application/x-texinfo");
        extensionMimeTypes.put("oda", "application/oda");
        extensionMimeTypes.put("ms", "application/x-troff-ms");
        extensionMimeTypes.put("rgb", "image/x-rgb");
        extensionMimeTypes.put("me", "application/x-troff-me");
        extensionMimeTypes.put("sv4crc", "application/x-sv4crc");
        extensionMimeTypes.put("doc", "application/msword");
        extensionMimeTypes.put("rtf", "application/rtf");
        extensionMimeTypes.put("pgm", "image/x-portable-graymap");
        extensionMimeTypes.put("mif", "application/x-mif");
        extensionMimeTypes.put("roff", "application/x-troff");
        extensionMimeTypes.put("man", "application/x-troff-man");
        extensionMimeTypes.put("zip", "application/zip");
        extensionMimeTypes.put("movie", "video/x-sgi-movie");
        extensionMimeTypes.put("pyc", "application/x-python-code");
        extensionMimeTypes.put("png", "image/png");
        extensionMimeTypes.put("pfx", "application/x-pkcs12");
        extensionMimeTypes.put("tar", "application/x-tar");
        extensionMimeTypes.put("snd", "audio/basic");
        extensionMimeTypes.put("swf", "application/x-shockwave-flash");
        extensionMimeTypes.put("mp3", "audio/mpeg");
        extensionMimeTypes.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        extensionMimeTypes.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        extensionMimeTypes.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        extensionMimeTypes.put("docm", "application/vnd.ms-word.document.macroEnabled.12");
        extensionMimeTypes.put("dotm", "application/vnd.ms-word.template.macroEnabled.12");
        extensionMimeTypes.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        extensionMimeTypes.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
        extensionMimeTypes.put("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
        extensionMimeTypes.put("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
        extensionMimeTypes.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
        extensionMimeTypes.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        extensionMimeTypes.put("pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        extensionMimeTypes.put("ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");

        extensionMimeTypes.put("oxls", "application/vnd.sun.xml.calc");
        extensionMimeTypes.put("otxt", "application/vnd.sun.xml.writer");
        extensionMimeTypes.put("odraw", "application/vnd.sun.xml.draw");
        extensionMimeTypes.put("oppt", "application/vnd.sun.xml.impress");

        extensionMimeTypes.put("oa", "application/vnd.ms-outlook");
        extensionMimeTypes.put("vd", "application/vnd.visio");

        extensionMimeTypes.put("apk", "application/vnd.android.package-archive");

        // Membership here makes getCategory return IMAGE and getIcon show the image icon. "ps" is
        // listed, so a .ps file counts as an image even though the map gives it
        // application/postscript. A HashSet keeps one copy of any entry added twice.
        imageExtensions.add("jpg");
        imageExtensions.add("png");
        imageExtensions.add("bmp");
        imageExtensions.add("jpeg");
        imageExtensions.add("gif");
        imageExtensions.add("drw");
        imageExtensions.add("crw");
        imageExtensions.add("psd");
        imageExtensions.add("ps");
        imageExtensions.add("tif");
        imageExtensions.add("tiff");
        imageExtensions.add("svg");
        imageExtensions.add("cur");
        imageExtensions.add("ico");
        imageExtensions.add("ief");
        imageExtensions.add("jpe");
        imageExtensions.add("pcx");
        imageExtensions.add("png");
        imageExtensions.add("svgz");
        imageExtensions.add("djvu");
        imageExtensions.add("djv");
        imageExtensions.add("wbmp");
        imageExtensions.add("ras");
        imageExtensions.add("cdr");
        imageExtensions.add("pat");
        imageExtensions.add("cdt");
        imageExtensions.add("cpt");
        imageExtensions.add("art");
        imageExtensions.add("jng");
        imageExtensions.add("psd");
        imageExtensions.add("pnm");
        imageExtensions.add("pbm");
        imageExtensions.add("pgm");
        imageExtensions.add("ppm");
        imageExtensions.add("rgb");
        imageExtensions.add("xbm");
        imageExtensions.add("xpm");
        imageExtensions.add("xwd");

        // Several entries, such as xl and xll, have no map entry. For them getMimeType returns
        // null while getIcon still shows the spreadsheet icon.
        spreadsheetExtensions.add("xl");
        spreadsheetExtensions.add("xla");
        spreadsheetExtensions.add("xlam");
        spreadsheetExtensions.add("xll");
        spreadsheetExtensions.add("xlm");
        spreadsheetExtensions.add("xls");
        spreadsheetExtensions.add("xlsb");
        spreadsheetExtensions.add("xlsm");
        spreadsheetExtensions.add("xlsx");
        spreadsheetExtensions.add("xlt");
        spreadsheetExtensions.add("xltm");
        spreadsheetExtensions.add("xltx");

        // "dot" gets the word icon but has no MIME entry; the other five extensions here are
        // mapped.
        wordExtensions.add("doc");
        wordExtensions.add("docx");
        wordExtensions.add("docm");
        wordExtensions.add("dot");
        wordExtensions.add("dotm");
        wordExtensions.add("dotx");

        // ppa, ppsm and ppsx get the presentation icon but have no MIME entry, so getMimeType
        // returns null for them.
        presentationExtensions.add("ppt");
        presentationExtensions.add("pptm");
        presentationExtensions.add("pptx");
        presentationExtensions.add("ppa");
        presentationExtensions.add("ppam");
        presentationExtensions.add("pps");
        presentationExtensions.add("ppsm");
        presentationExtensions.add("ppsx");

        // csv is listed for the text icon but is absent from the map, so getMimeType("csv")
        // returns null.
        textExtensions.add("txt");
        textExtensions.add("log");
        textExtensions.add("csv");

        // Lookups see only the text after the last dot, so these dotless entries match a name such
        // as backup.tgz. A name ending in .tar.gz yields "gz", which is not listed here.
        archiveExtensions.add("zip");
        archiveExtensions.add("rar");
        archiveExtensions.add("zipx");
        archiveExtensions.add("targz");
        archiveExtensions.add("tgz");
        archiveExtensions.add("tarz");
        archiveExtensions.add("tarbz2");
        archiveExtensions.add("tbz2");
        archiveExtensions.add("tarlzma");
        archiveExtensions.add("tlz");

        // Tested after the archive set and before video in getIcon. All three entries are also in
        // the map as text types.
        markupExtensions.add("xml");
        markupExtensions.add("html");
        markupExtensions.add("htm");

        // mp4 appears here and in the audio set. Because video is checked first, an .mp4 file gets
        // VIDEO from getCategory and the movie icon from getIcon.
        videoExtensions.add("avi");
        videoExtensions.add("video");
        videoExtensions.add("wmv");
        videoExtensions.add("divx");
        videoExtensions.add("mpeg");
        videoExtensions.add("mp4");
        videoExtensions.add("flv");
        videoExtensions.add("3gp");
        videoExtensions.add("mov");
        videoExtensions.add("3gpp");
        videoExtensions.add("3g2");
        videoExtensions.add("dl");
        videoExtensions.add("dif");
        videoExtensions.add("dv");
        videoExtensions.add("fli");
        videoExtensions.add("m4v");
        videoExtensions.add("mpg");
        videoExtensions.add("mpe");
        videoExtensions.add("vob");
        videoExtensions.add("qt");
        videoExtensions.add("mxu");
        videoExtensions.add("lsf");
        videoExtensions.add("lsx");
        videoExtensions.add("mng");
        videoExtensions.add("asf");
        videoExtensions.add("asx");
        videoExtensions.add("wm");
        videoExtensions.add("wmx");
        videoExtensions.add("wvx");
        videoExtensions.add("movie");
        videoExtensions.add("wrf");

        // Every entry here except mp4 resolves to AUDIO in getCategory and to the audio icon in
        // getIcon.
        audioExtensions.add("aac");
        audioExtensions.add("aif");
        audioExtensions.add("cibd");
        audioExtensions.add("dcf");
        audioExtensions.add("iff");
        audioExtensions.add("m3u");
        audioExtensions.add("m4p");
        audioExtensions.add("mid");
        audioExtensions.add("midi");
        audioExtensions.add("mp1");
        audioExtensions.add("mp2");
        audioExtensions.add("mp3");
        audioExtensions.add("mp4");
        audioExtensions.add("mpa");
        audioExtensions.add("ogg");
        audioExtensions.add("pls");
        audioExtensions.add("r1m");
        audioExtensions.add("ra");
        audioExtensions.add("ram");
        audioExtensions.add("rm");
        audioExtensions.add("wav");
        audioExtensions.add("amr");
        audioExtensions.add("snd");
        audioExtensions.add("kar");
        audioExtensions.add("xmf");
        audioExtensions.add("mxmf");
        audioExtensions.add("mpga");
        audioExtensions.add("mpega");
        audioExtensions.add("sid");
        audioExtensions.add("aiff");
        audioExtensions.add("aifc");
        audioExtensions.add("gsm");
        audioExtensions.add("wma");

        // Checked last in getIcon; no earlier set contains pdf, so the order does not affect it.
        pdfExtensions.add("pdf");
    }
    /**
     * A null name throws NullPointerException here, unlike in getIcon. Only image, video and audio
     * get their own types; everything else, including unknown or missing extensions, is FILE.
     */
    public UploadTask.MediaType getCategory(String file)
    {
        // With no dot, lastIndexOf gives -1, so the whole string becomes the extension and
        // "README" is tested as "readme". A dot in a directory name also counts, so "/a.b/notes"
        // yields "b/notes", which matches no set.
        String extension = file.substring(file.lastIndexOf(".") + 1);
        // A name ending in a dot gives an empty extension. No set holds an empty string, so the
        // result is FILE either way.
        if (!CVUtilMethods.isEmptyText(extension))
       {
            // Lowercasing lets "IMG.JPG" match jpg. The order is image, then video, then audio,
            // and the first hit wins.
            if (imageExtensions.contains(extension.toLowerCase()))
                return UploadTask.MediaType.IMAGE;
            if (videoExtensions.contains(extension.toLowerCase()))
                return UploadTask.MediaType.VIDEO;
            if (audioExtensions.contains(extension.toLowerCase()))
                return UploadTask.MediaType.AUDIO;
       }
        return UploadTask.MediaType.FILE;
    }
    /**
     * A null name goes straight to the generic icon. Otherwise the same last-dot extension as in
     * getCategory is lowercased and tried against the ten sets in the order written. The first
     * match picks the drawable, so an overlap resolves to the earlier set.
     */
    public Drawable getIcon(Context context, String file)
    {
        if( file != null )
        {
            String extension = file.substring(file.lastIndexOf(".") + 1);
            if(extension != null)
            {
                if(imageExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_jpg);

                if(spreadsheetExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_excel);

                if(wordExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_word);

                if(presentationExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_ppt);

                if(textExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_txt);

                if(archiveExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_zip);

                if(markupExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_html);

                if(videoExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_movie);

                if(audioExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_mp3);

                if(pdfExtensions.contains(extension.toLowerCase()))
                    return context.getResources().getDrawable(R.drawable.file_extension_pdf);
            }
        }

        // Reached for null names, unknown extensions, and names with no dot whose whole text
        // matches no set.
        return context.getResources().getDrawable(R.drawable.file_extension_generic);
    }

    /**
     * Unlike the other lookups, this takes a bare extension, not a file name. It neither strips a
     * dot nor lowercases, so ".pdf" and "PDF" both give null, as does any key not in the map.
     */
    public String getMimeType(String extension)
    {
        return extensionMimeTypes.get(extension);
    }
}
