// Stand-in for FFmpegKit, which no registry serves: it runs Debian's ffmpeg program. Only the members the app calls.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FFmpegKit {
    static final List<FFmpegSession> runningSessions = new CopyOnWriteArrayList<FFmpegSession>();

    /**
     * Runs ffmpeg with the command's arguments on a thread of its own; the callbacks are called on
     * that thread.
     */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession(parseArguments(command), completeCallback, logCallback);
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

    /** Splits at single spaces; a double-quoted part stays one argument, without its quotes. */
    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<String>();
        StringBuilder argument = new StringBuilder();
        boolean quoted = false;
        for (char c : (command + " ").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ' ' && !quoted) {
                if (argument.length() > 0) arguments.add(argument.toString());
                argument.setLength(0);
            } else {
                argument.append(c);
            }
        }
        return arguments;
    }
}
