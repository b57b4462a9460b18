/*
 * Runs real conversions end to end. Source media is made with the ffmpeg command line,
 * MainActivity's convert page is driven through the AppTestBase helpers, and the outputs are
 * checked with ffprobe. Outputs land in Download/Media, the default output folder. Other tests
 * cover the progress dialog's two buttons, the failure toast and the checks that stop a conversion
 * before it starts.
 */
package com.brirofen.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConversionTest extends AppTestBase {
    static String probe(String path) throws Exception {
        // default=nw=1 prints one key=value line per entry with no section wrappers, so the
        // asserts can use contains, for example codec_name=mp3.
        return run("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration:stream=codec_name,sample_rate,width,height,r_frame_rate,display_aspect_ratio",
                "-of", "default=nw=1", file(path).getPath());
    }

    static void sound(String path, int seconds) throws Exception {
        // The lavfi sine source makes a 440 Hz tone of the given length; -y overwrites an earlier
        // file, and the container follows the extension.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, file(path).getPath());
    }

    @Test
    public void convertsTwoAudioFilesToMp3AndToOgg() throws Exception {
        sound("Music/a.wav", 3);
        sound("Music/b.wav", 3);
        MainActivity activity = launch();
        choose(activity, "Music/a.wav", "Music/b.wav");
        select(activity, R.id.spinner1, "MP3");
        select(activity, R.id.spinner2, "64k");
        select(activity, R.id.spinner3, "22050");
        // With both time fields set to 0:0:1, three-second inputs give outputs of one second,
        // which the duration=1.0 check expects.
        type(activity, R.id.editText11, "0:0:1");
        type(activity, R.id.editText12, "0:0:1");
        convert(activity);
        // Each chosen source gives an output named after it with the new extension.
        for (String name : new String[]{"a", "b"}) {
            String info = probe("Download/Media/" + name + ".mp3");
            assertTrue(info, info.contains("codec_name=mp3") && info.contains("sample_rate=22050") && info.contains("duration=1.0"));
        }
        // The chosen files and the other options stay in place; only the format changes for the
        // second run.
        select(activity, R.id.spinner1, "OGG");
        convert(activity);
        assertTrue(probe("Download/Media/a.ogg").contains("codec_name=vorbis"));
        // Each argument stays whole, a path with a space too.
        sound("Music/my song.wav", 1);
        activity.execFFmpegBinary(new String[]{"-i", file("Music/my song.wav").getPath(), file("Download/Media/my song.mp3").getPath()});
        // The run started directly has to end before the probe, so the test waits until FFmpegKit
        // has no running session.
        waitForFfmpeg();
        assertTrue(probe("Download/Media/my song.mp3").contains("codec_name=mp3"));
    }

    static void video(String path, int seconds) throws Exception {
        // testsrc video plus a sine audio input give a file with both a video and an audio stream;
        // yuv420p keeps the pixel format widely decodable.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds, "-f", "lavfi", "-i",
                "sine=duration=" + seconds, "-pix_fmt", "yuv420p", file(path).getPath());
    }

    @Test
    public void convertsAVideoToMp4WithTheChosenOptionsAndToGif() throws Exception {
        video("Movies/v.mkv", 2);
        MainActivity activity = launch();
        choose(activity, "Movies/v.mkv");
        select(activity, R.id.spinner1, "MP4");
        select(activity, R.id.vspinner2, "640x480 (480p)");
        select(activity, R.id.vspinner3, "500k");
        select(activity, R.id.vspinner4, "15");
        select(activity, R.id.vspinner5, "16:9");
        convert(activity);
        String info = probe("Download/Media/v.mp4");
        // A 16:9 display aspect ratio on a 640x480 frame shows that the aspect option is stored as
        // metadata rather than applied by resizing.
        assertTrue(info, info.contains("codec_name=h264") && info.contains("width=640") && info.contains("height=480")
                && info.contains("r_frame_rate=15/1") && info.contains("display_aspect_ratio=16:9"));
        select(activity, R.id.spinner1, "GIF");
        convert(activity);
        assertTrue(probe("Download/Media/v.gif").contains("codec_name=gif"));
    }

    @Test
    public void theProgressDialogShowsFfmpegsLinesHideKeepsRunningAndCancelStops() throws Exception {
        video("Movies/short.mkv", 2);
        video("Movies/long.mkv", 60);
        MainActivity activity = launch();
        choose(activity, "Movies/short.mkv");
        select(activity, R.id.vspinner2, "1920x1080 (1080p)");
        // Clicks directly instead of using convert, which would wait until every run ended, while
        // the dialog has to be caught during the run.
        activity.findViewById(R.id.button3).performClick();
        MaterialDialog dialog = waitForProgress();
        // The dialog's content shows lines that ffmpeg has printed.
        assertTrue(dialog.getContentView().getText().length() > 0);
        // The positive button only hides the dialog: the run goes on, and the output still has the
        // full two seconds.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForFfmpeg();
        assertFalse(dialog.isShowing());
        assertTrue(probe("Download/Media/short.mp4").contains("duration=2.0"));

        activity.findViewById(R.id.button5).performClick();
        choose(activity, "Movies/long.mkv");
        activity.findViewById(R.id.button3).performClick();
        // The negative button stops the sixty-second run part way and shows the cancelled toast.
        waitForProgress().getActionButton(DialogAction.NEGATIVE).performClick();
        waitForFfmpeg();
        assertEquals("Conversion cancelled.", ShadowToast.getTextOfLatestToast());
        // Once cancelled, later files of the batch are not started.
        activity.execFFmpegBinary(new String[]{"-i", file("Movies/short.mkv").getPath(), file("Download/Media/later.mp4").getPath()});
        waitForFfmpeg();
        // No file is written, because after a cancel a later run never starts.
        assertFalse(file("Download/Media/later.mp4").exists());
    }

    private static MaterialDialog waitForProgress() throws InterruptedException {
        // Waits until the newest dialog is a MaterialDialog that is on screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSourceThatFfmpegCannotReadEndsInTheFailureToast() throws Exception {
        // Text bytes behind an .mp3 name: ffmpeg cannot read them and exits with code 1, which the
        // toast reports.
        java.nio.file.Files.write(file("Music/bad.mp3").toPath(), "not a sound".getBytes());
        MainActivity activity = launch();
        choose(activity, "Music/bad.mp3");
        select(activity, R.id.spinner1, "MP3");
        convert(activity);
        assertEquals("Conversion failed. State COMPLETED and code 1: null.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksBeforeConvertingStopWithTheirToasts() throws Exception {
        MainActivity activity = launch();
        // Convert with no source chosen stops at the first check.
        activity.findViewById(R.id.button3).performClick();
        assertEquals("Please select a source video, audio or image file.", ShadowToast.getTextOfLatestToast());
        sound("Music/a.wav", 1);
        choose(activity, "Music/a.wav");
        select(activity, R.id.spinner1, "MP3");
        type(activity, R.id.editText2, "fast");
        activity.findViewById(R.id.button3).performClick();
        // The bitrate is checked before the sample rate, so the sample rate check is reached only
        // after the bitrate is made valid.
        assertEquals("Audio bitrate value can only be number.", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.editText2, "128k");
        type(activity, R.id.editText3, "44.1");
        activity.findViewById(R.id.button3).performClick();
        // 44.1 is rejected, so the check accepts only whole numbers.
        assertEquals("Audio sample rate value can only be number.", ShadowToast.getTextOfLatestToast());
        // Neither stopped attempt wrote an output file.
        assertFalse(file("Download/Media/a.mp3").exists());
    }
}
