// Stand-in for FFmpegKit, which no registry serves: it runs Debian's ffmpeg program. Only the members the app calls.
package com.arthenica.ffmpegkit;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FFmpegKit {
    static final List<FFmpegSession> runningSessions = new CopyOnWriteArrayList<FFmpegSession>();

    /**
     * Runs ffmpeg with these arguments, each one whole, on a thread of its own; the callbacks are
     * called on that thread.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                                                          LogCallback logCallback, StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession(Arrays.asList(arguments), completeCallback, logCallback);
        runningSessions.add(session);
        new Thread(new Runnable() {
            @Override
            public void run() {
                session.run();
            }
        }).start();
        return session;
    }

    /** Stops every ffmpeg that runs or is about to; their sessions end with the cancel code. */
    public static void cancel() {
        for (FFmpegSession session : runningSessions) session.cancel();
    }
}
