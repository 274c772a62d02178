/*
 * Picks a drawable resource id for a file icon from the file's MIME type, its extension, or both.
 * Each icon kind is a three-entry array of drawable ids, and getResourceId's type argument selects
 * the entry. The MIME type is tried first, through an exact-match table filled in the static block
 * and then through the image/, audio/, video/ and text/ prefixes. Only if that gives nothing is
 * the extension tried, and the others icon is the last resort.
 */
package com.melrolia.filemanager.util;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.mimetype.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * This class map mime type & file extension to file icon.
 * 
 */
public final class MimeTypeResource {
    /**
     * Maps an exact MIME type to its icon array. Only the static initializer writes to it, so it
     * does not change after the class loads.
     */
    private static final Map<String, Integer[]> mimeTypeToResourceId = new HashMap<String, Integer[]>();
    private static final Integer[] TYPE_OTHERS = new Integer[] { R.drawable.ic_type_others_l,
            R.drawable.ic_type_others, R.drawable.ic_type_others_shortcut };
    private static final Integer[] TYPE_IMAGE = new Integer[] { R.drawable.ic_type_image_l,
            R.drawable.ic_type_image, R.drawable.ic_type_image_shortcut };
    private static final Integer[] TYPE_AUDIO = new Integer[] { R.drawable.ic_type_music_l,
            R.drawable.ic_type_music, R.drawable.ic_type_music_shortcut };
    private static final Integer[] TYPE_VIDEO = new Integer[] { R.drawable.ic_type_video_l,
            R.drawable.ic_type_video, R.drawable.ic_type_video_shortcut };
    private static final Integer[] TYPE_TEXT = new Integer[] { R.drawable.ic_type_text_l,
            R.drawable.ic_type_text, R.drawable.ic_type_text_shortcut };
    private static final Integer[] TYPE_MS_WORD = new Integer[] { R.drawable.ic_type_word_l,
            R.drawable.ic_type_word, R.drawable.ic_type_word_shortcut };
    /**
     * Several kinds share the same drawables, such as the Word pair here and the PowerPoint and
     * Excel entries below; they stay separate constants but resolve to identical ids.
     */
    private static final Integer[] TYPE_MS_WORDX = new Integer[] { R.drawable.ic_type_word_l,
            R.drawable.ic_type_word, R.drawable.ic_type_word_shortcut };
    private static final Integer[] TYPE_MS_PPT = new Integer[] { R.drawable.ic_type_pps_l,
            R.drawable.ic_type_pps, R.drawable.ic_type_pps_shortcut };
    private static final Integer[] TYPE_MS_PPTX = new Integer[] { R.drawable.ic_type_pps_l,
            R.drawable.ic_type_pps, R.drawable.ic_type_pps_shortcut };
    private static final Integer[] TYPE_MS_PPS = new Integer[] { R.drawable.ic_type_pps_l,
            R.drawable.ic_type_pps, R.drawable.ic_type_pps_shortcut };
    private static final Integer[] TYPE_MS_PPSX = new Integer[] { R.drawable.ic_type_pps_l,
            R.drawable.ic_type_pps, R.drawable.ic_type_pps_shortcut };
    private static final Integer[] TYPE_MS_EXECEL = new Integer[] { R.drawable.ic_type_excel_l,
            R.drawable.ic_type_excel, R.drawable.ic_type_excel_shortcut };
    private static final Integer[] TYPE_MS_EXECELX = new Integer[] { R.drawable.ic_type_excel_l,
            R.drawable.ic_type_excel, R.drawable.ic_type_excel_shortcut };
    private static final Integer[] TYPE_VCF = new Integer[] { R.drawable.ic_type_vcf_l,
            R.drawable.ic_type_vcf, R.drawable.ic_type_vcf_shortcut };
    private static final Integer[] TYPE_VCS = new Integer[] { R.drawable.ic_type_vcf_l,
            R.drawable.ic_type_vcf, R.drawable.ic_type_vcf_shortcut };
    private static final Integer[] TYPE_ZIP = new Integer[] { R.drawable.ic_type_zip_l,
            R.drawable.ic_type_zip, R.drawable.ic_type_zip_shortcut };
    private static final Integer[] TYPE_PDF = new Integer[] { R.drawable.ic_type_pdf_l,
            R.drawable.ic_type_pdf, R.drawable.ic_type_pdf_shortcut };
    private static final Integer[] TYPE_APK = new Integer[] { R.drawable.ic_type_apk_l,
            R.drawable.ic_type_apk, R.drawable.ic_type_apk_shortcut };

    static {
        // vCard and vCalendar are text/ types but are registered exactly, so the table lookup,
        // which runs before the text/ prefix test, gives them their own icon instead of the text
        // one.
        add("text/x-vcard", TYPE_VCF);
        add("text/x-vcalendar", TYPE_VCS);

        add("application/rar", TYPE_ZIP);
        add("application/zip", TYPE_ZIP);
        add("application/pdf", TYPE_PDF);
        add("application/vnd.android.package-archive", TYPE_APK);
        // In the same way an ogg application type gets the audio icon, which no prefix test would
        // give it.
        add("application/ogg", TYPE_AUDIO);

        add("application/vnd.android.package.archieve", TYPE_APK);
    }

    private static void add(String mimeType, Integer[] resourcePair) {
        // The first array registered for a MIME type wins; a later add with the same key is
        // ignored.
        if (!mimeTypeToResourceId.containsKey(mimeType)) {
            mimeTypeToResourceId.put(mimeType, resourcePair);
        }
    }

    private static Integer[] getResourceIdFromExtension(String extension) {
        Integer integers[] = null;
        if (extension == null || extension.isEmpty()) {
            return integers;
        } else if (extension.equalsIgnoreCase("ppt")) {
            integers = TYPE_MS_PPT;
        } else if (extension.equalsIgnoreCase("pptx")) {
            integers = TYPE_MS_PPTX;
        } else if (extension.equalsIgnoreCase("pps")) {
            integers = TYPE_MS_PPS;
        } else if (extension.equalsIgnoreCase("ppsx")) {
            integers = TYPE_MS_PPSX;
        } else if (extension.equalsIgnoreCase("doc")) {
            integers = TYPE_MS_WORD;
        } else if (extension.equalsIgnoreCase("docx")) {
            integers = TYPE_MS_WORDX;
        } else if (extension.equalsIgnoreCase("xlt") || extension.equalsIgnoreCase("xls")) {
            integers = TYPE_MS_EXECEL;
        } else if (extension.equalsIgnoreCase("xlsx")) {
            integers = TYPE_MS_EXECELX;
        } else {
            // Other extensions are turned into a MIME type through MimeTypeMap, and only an exact
            // table hit counts. The image/, audio/, video/ and text/ prefixes are not applied on
            // this path, so such an extension gives null.
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            final String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (mimeTypeToResourceId.containsKey(mimeType)) {
                integers = mimeTypeToResourceId.get(mimeType);
            }
        }
        return integers;
    }

    private static Integer[] getResourceIdFromMimeType(String mimeType) {
        Integer[] integers = null;
        if (mimeType == null || mimeType.isEmpty()) {
            return integers;
        } else if (mimeTypeToResourceId.containsKey(mimeType)) {
            integers = mimeTypeToResourceId.get(mimeType);
        } else if (mimeType.startsWith("image/")) {
            integers = TYPE_IMAGE;
        } else if (mimeType.startsWith("audio/")) {
            integers = TYPE_AUDIO;
        } else if (mimeType.startsWith("video/")) {
            integers = TYPE_VIDEO;
        } else if (mimeType.startsWith("text/")) {
            integers = TYPE_TEXT;
        }
        return integers;
    }

    /**
     * type must be 0, 1 or 2, the index into the three-entry arrays; anything else throws
     * ArrayIndexOutOfBoundsException. For example, a mimeType of application/octet-stream with
     * extension DOC misses the table and every prefix, so the extension path returns the Word
     * array and its entry at type is used. A null or empty mimeType goes straight to the
     * extension.
     */
    public static int getResourceId(String mimeType, String extension, int type) {
        Integer[] integers = null;
        int returnID;
        if (mimeType != null && !mimeType.isEmpty()) {
            integers = getResourceIdFromMimeType(mimeType);
        }

        if (integers != null) {
            returnID = integers[type];
        } else {
            if (extension != null && !extension.isEmpty()) {
                integers = getResourceIdFromExtension(extension);
            }
            if (integers != null) {
                returnID = integers[type];
            } else {
                returnID = TYPE_OTHERS[type];
            }
        }
        return returnID;
    }

}
