// Stand-in for FFmpegKit, which no registry serves: it runs Debian's ffmpeg program. Only the members the app calls.
package com.arthenica.ffmpegkit;

/** One line that ffmpeg printed. */
public class Log {
    private final String message;

    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
