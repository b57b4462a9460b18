// Stand-in for FFmpegKit, which no registry serves: it runs Debian's ffmpeg program. Only the members the app calls.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one conversion by starting an external ffmpeg program, found on the PATH, as a child
 * process, passing each printed line to the log callback and then recording the state and return
 * code; FFmpegKit itself runs its bundled native ffmpeg inside the app's own process.
 */
public class FFmpegSession {
    private final List<String> arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;
    private volatile Process process;
    private volatile boolean cancelled;

    FFmpegSession(List<String> arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback) {
        this.arguments = arguments;
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
    }

    void run() {
        state = SessionState.RUNNING;
        try {
            List<String> command = new ArrayList<String>();
            command.add("ffmpeg");
            // Like FFmpegKit, ffmpeg reads no keys from standard input.
            command.add("-nostdin");
            command.addAll(arguments);
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (cancelled) process.destroy();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (logCallback != null) logCallback.apply(new Log(line));
                }
            } catch (IOException e) {
                // cancel() closes the output that is being read.
                if (!cancelled) throw e;
            }
            int exitValue = process.waitFor();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitValue);
            state = SessionState.COMPLETED;
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        } finally {
            FFmpegKitConfig.closeSafParameters(arguments);
        }
        try {
            if (completeCallback != null) completeCallback.apply(this);
        } finally {
            FFmpegKit.runningSessions.remove(this);
        }
    }

    void cancel() {
        cancelled = true;
        Process running = process;
        if (running != null) running.destroy();
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
