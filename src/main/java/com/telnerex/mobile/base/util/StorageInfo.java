/*
 * Reports free and total space on the device's data partition through StatFs. Low-storage and
 * fits-a-file checks are derived from those two figures. A readable device name is built from
 * Build fields. Each call creates a fresh StatFs, so results reflect the moment of the call.
 */
package com.telnerex.mobile.base.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class StorageInfo {

    private Context context;

    public StorageInfo(Context _context)
    {
        context = _context;
    }

    public long getAvailableBytes()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable;
        // Chooses between the long-returning StatFs getters and the older int ones. The int ones
        // are widened to long before multiplying, so the product cannot overflow int.
        if ( NotificationHelper.isJellyBeanOrLater() ) {

            // Calculate available storage
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

        } else {
            bytesAvailable = (long)stat.getBlockSize()*(long)stat.getAvailableBlocks();
        }

        return bytesAvailable;

    }

    public long getTotalBytes()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesTotal;

        if ( NotificationHelper.isJellyBeanOrLater() ) {

            // Calculate total storage
            bytesTotal = stat.getBlockSizeLong() * stat.getBlockCountLong();

        } else {
            bytesTotal = (long)stat.getBlockSize()*(long)stat.getBlockCount();
        }

        return bytesTotal;
    }

    public boolean isLowStorage()
    {
        long bytesTotal = getTotalBytes();
        long bytesAvailable = getAvailableBytes();
        // The threshold is computed in double. With 64 GB total, 6.4 GB or less available counts
        // as low.
        return(bytesAvailable <= (bytesTotal*0.1)); // if less than 10% then report a low storage warning
    }

    public boolean isNotLowStorage()
    {
        long bytesTotal = getTotalBytes();
        long bytesAvailable = getAvailableBytes();
        // The logical negation of isLowStorage, except that each method reads StatFs again, so two
        // calls can see different figures.
        return(bytesAvailable > (bytesTotal*0.1)); // more than 10% of the total is available
    }

    public boolean hasSpaceFor(long fileSize)
    {
        long bytesAvailable = getAvailableBytes();

        // For a 100 MB file, 200 MB plus 524,288,000 bytes (about 700 MB in all) must be free, and
        // the check demands strictly more than that.
        long spaceRequired = fileSize * 2 + 500 * 1024 * 1024; // 2 times file size plus 500 MB space

        return bytesAvailable > spaceRequired;
    }


    /**
     * startsWith is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1", and
     * with model "X1" it gives "Acme X1" built from both parts.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Changes only the first character. An already-uppercase start is returned as is, and null or
     * empty input gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

}
