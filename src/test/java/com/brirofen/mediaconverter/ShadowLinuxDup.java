package com.brirofen.mediaconverter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Host glue for Robolectric, which leaves the native Os.dup unimplemented, so that
 * android.media.ExifInterface(FileDescriptor), which the image conversion reads, fails on a null
 * descriptor. Here dup opens the same file again under a new descriptor. robolectric.properties
 * registers it for the tests and the start.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxDup extends ShadowLinux {
    @Implementation
    protected FileDescriptor dup(FileDescriptor descriptor) throws IOException {
        int number = ReflectionHelpers.getField(descriptor, "fd");
        return new RandomAccessFile("/proc/self/fd/" + number, "r").getFD();
    }
}
