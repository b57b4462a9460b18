// Stand-in for FFmpegKit, which no registry serves: it runs Debian's ffmpeg program. Only the members the app calls.
package com.arthenica.ffmpegkit;

/** The app reads nothing of it, so the stand-in hands none out. */
public class Statistics {
}
