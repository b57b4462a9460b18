// Stand-in for FFmpegKit, which no registry serves: it runs Debian's ffmpeg program. Only the members the app calls.
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKitConfig {
    private static final Map<String, ParcelFileDescriptor> safParameters = new ConcurrentHashMap<String, ParcelFileDescriptor>();

    public static String getSafParameterForRead(Context context, Uri uri) {
        return getSafParameter(context, uri, "r");
    }

    public static String getSafParameterForWrite(Context context, Uri uri) {
        return getSafParameter(context, uri, "w");
    }

    /**
     * Opens the Uri and returns a symbolic link to /proc/<this process>/fd/<descriptor>, which the
     * ffmpeg process opens as that same file. The link ends in the extension of the Uri's display
     * name, from which ffmpeg picks the output format. The descriptor stays open until the ffmpeg
     * run that names the link ends.
     */
    private static String getSafParameter(Context context, Uri uri, String mode) {
        try {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, mode);
            String name = "";
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
                cursor.close();
            }
            int dot = name.lastIndexOf('.');
            Path link = new File(context.getCacheDir(), "saf_" + descriptor.getFd() + (dot < 0 ? "" : name.substring(dot))).toPath();
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get("/proc/" + ProcessHandle.current().pid() + "/fd/" + descriptor.getFd()));
            safParameters.put(link.toString(), descriptor);
            return link.toString();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open " + uri, e);
        }
    }

    static void closeSafParameters(List<String> arguments) {
        for (String argument : arguments) {
            ParcelFileDescriptor descriptor = safParameters.remove(argument);
            if (descriptor == null) continue;
            try {
                descriptor.close();
                Files.deleteIfExists(Paths.get(argument));
            } catch (IOException e) {
            }
        }
    }
}
