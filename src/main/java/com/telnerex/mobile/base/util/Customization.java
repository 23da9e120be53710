/*
 * Keeps app-wide branding overrides in static state. Primary colors arrive as hex strings. Each
 * one is saved to SharedPreferences and also cached in a map keyed by layout resource id. Base64
 * logos are decoded into drawables held in a shared set. The save methods write both the
 * preference and the in-memory color, but getColor reads only the map. After clearCaches, colors
 * are absent until putColor or a save method runs again. clearSavedCustomization wipes both
 * stores.
 */
package com.telnerex.mobile.base.util;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;

import com.telnerex.mobile.edge.R;

import java.util.HashMap;
import java.util.HashSet;

public class Customization {

    /**
     * Maps a layout resource id to its override color. An id with no entry means no override,
     * which getColor reports as null.
     */
    private static HashMap<Integer,Integer> colorOverrides = new HashMap<>();
    public static HashSet<BitmapDrawable> drawableCache = new HashSet<>();

    public static void clearCaches()
    {
        colorOverrides.clear();
        drawableCache.clear();
    }

    /**
     * Each key is removed with its own commit, and only if present; a missing key is skipped. The
     * final clearCaches drops in-memory colors and logos, so getColor returns null for every id
     * afterwards.
     */
    public static void clearSavedCustomization(SharedPreferences _prefs)
    {
        if(_prefs.contains("customization_primary_color"))
            _prefs.edit().remove("customization_primary_color").commit();
        if(_prefs.contains("customization_primary_header_color"))
            _prefs.edit().remove("customization_primary_header_color").commit();
        if(_prefs.contains("customization_logo"))
            _prefs.edit().remove("customization_logo").commit();

        clearCaches();
    }

    /**
     * Returns null rather than a default when no override exists, so callers must check for null
     * before unboxing.
     */
    public static Integer getColor(int _id)
    {
        if( colorOverrides.containsKey(_id))
            return colorOverrides.get(_id);

        return null;
    }

    public static void putColor(Integer _id, int _color)
    {
        colorOverrides.put(_id, _color);
    }

    /**
     * Returns null on any failure, including null input, because the NullPointerException from
     * length() is caught along with the rest. A three-digit form doubles each digit, so "#f80"
     * becomes "#ff8800". Any other string goes to Color.parseColor unchanged.
     */
    public static Integer parseHexColor(String _hex)
    {
        Integer color = null;
        try
        {
            if( _hex.length() == 4 && _hex.toCharArray()[0] == '#')
            {
                char[] hex = _hex.toCharArray();
                _hex = "#" + hex[1] + hex[1] + hex[2] + hex[2] + hex[3] + hex[3];
            }

            color = Color.parseColor(_hex);
        }
        catch(Exception e)
        {
            Log.w(Customization.class.getName(), " Unable to parse customization color! " + e.getMessage());
        }
        return color;
    }

    /**
     * Nothing is stored when the string does not parse. The preference keeps the string as given,
     * e.g. "#f80", not the expanded form, while the parsed color is applied to four layout ids.
     */
    public static void savePrimaryColor(String hexColor, SharedPreferences _prefs)
    {
        Integer c = parseHexColor(hexColor);
        if( c != null)
        {
            _prefs.edit().putString("customization_primary_color", hexColor).commit();

            putColor(R.layout.toolbar, c);
            putColor(R.layout.settings_toolbar, c);
            putColor(R.layout.left_slide_fragment_child_dark, c);
            putColor(R.layout.left_slide_fragment_dark, c);
        }
    }

    public static void savePrimaryHeaderColor(String hexColor, SharedPreferences _prefs)
    {
        Integer c = parseHexColor(hexColor);
        if( c != null)
        {
            _prefs.edit().putString("customization_primary_header_color", hexColor).commit();
            putColor(R.layout.left_slide_header_item_dark, c);
        }
    }

    /**
     * Exceptions thrown by decodeBase64Bitmap propagate, and in that case nothing is added to the
     * set.
     */
    public static void addEncodedLogo(String hex, Resources res)
    {
        Bitmap b = Customization.decodeBase64Bitmap(hex);
        drawableCache.add(new BitmapDrawable(res, b));
    }

    /**
     * Expects comma-separated text such as a data URI and decodes only the part between the first
     * and second comma. Text with no comma throws ArrayIndexOutOfBoundsException. Bytes that
     * BitmapFactory cannot decode give a null bitmap.
     */
    public static Bitmap decodeBase64Bitmap( String hex )
    {
        String raw = hex.split(",")[1];
        byte[] imageAsBytes = Base64.decode(raw, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }
}
