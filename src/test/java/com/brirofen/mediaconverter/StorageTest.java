/*
 * Drives MainActivity under Robolectric through its source-file list and its image conversion,
 * checking what the user would see: the source label, enabled buttons, visible option panels,
 * toasts, saved preferences and the files written under Download. Each test starts with launch().
 * The image tests first build real JPEGs with photo(), which calls the ffmpeg program through
 * run(), and they must do this before choose() names the file. After each convert() they check the
 * output with size(), which reads only the image header.
 */
package com.brirofen.mediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class StorageTest extends AppTestBase {
    /**
     * Returns the text of textView1, which the tests compare with the source-count wording, such
     * as "Source Files: 3 media files".
     */
    static String source(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    /**
     * True only when both button2 and button5 are enabled. clearEmptiesTheList expects both to be
     * off once the list is empty.
     */
    static boolean editable(MainActivity activity) {
        return activity.findViewById(R.id.button2).isEnabled() && activity.findViewById(R.id.button5).isEnabled();
    }

    @Test
    public void selectingFilesAddsEachOnce() throws Exception {
        MainActivity activity = launch();
        choose(activity, "Music/a.wav");
        assertEquals("Source Files: 1 media file", source(activity));
        assertTrue(editable(activity));
        choose(activity, "Music/a.wav", "Music/b.wav", "Music/c.wav");
        assertEquals("Source Files: 3 media files", source(activity));
        // The list comes out as a, b, c and not a, a, b, c: a file chosen again is kept once, and
        // the order of choosing holds.
        assertEquals(Arrays.asList(document("Music/a.wav"), document("Music/b.wav"), document("Music/c.wav")), activity.fragmentConvert.imagesUri);
    }

    @Test
    public void addingAFolderAddsTheFilesDirectlyInIt() throws Exception {
        assertTrue(file("Music/x.wav").createNewFile() && file("Music/y.wav").createNewFile());
        MainActivity activity = launch();
        activity.findViewById(R.id.button4).performClick();
        // Clicking button4 must start a folder chooser for a result. The test answers that same
        // request itself, with a tree Uri for the Music folder under DOCUMENTS.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "Music");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        assertEquals("Source Files: 2 media files", source(activity));
        // Each entry must resolve to the name x.wav or y.wav, the two files created before launch.
        for (String uri : activity.fragmentConvert.imagesUri) {
            assertTrue(uri, activity.fragmentConvert.getFileNameFromUri(uri).matches("[xy]\\.wav"));
        }
    }

    @Test
    public void clearEmptiesTheList() {
        MainActivity activity = launch();
        choose(activity, "Music/a.wav", "Music/b.wav");
        activity.findViewById(R.id.button5).performClick();
        assertTrue(activity.fragmentConvert.imagesUri.isEmpty());
        // Both buttons end up disabled, the opposite state of editable().
        assertFalse(activity.findViewById(R.id.button2).isEnabled() || activity.findViewById(R.id.button5).isEnabled());
        assertEquals("Source File: No file chosen.", source(activity));
    }

    @Test
    public void theTargetFormatShowsItsPanelAndGifFillsTheDuration() {
        MainActivity activity = launch();
        int[] panels = {R.id.layout_image, R.id.layout_audio, R.id.layout_video};
        String[] formats = {"HEIC", "FLAC", "AVI"};
        // For HEIC, FLAC and AVI in turn, only the panel at the same index (image, audio, video)
        // is visible and the other two are hidden.
        for (int i = 0; i < 3; i++) {
            select(activity, R.id.spinner1, formats[i]);
            for (int panel : panels) assertEquals(panel == panels[i], activity.findViewById(panel).getVisibility() == View.VISIBLE);
        }
        // Choosing GIF fills an empty duration with 0:0:10, and moving on to MP4 empties it again.
        // A value typed while the field is not empty, here 0:0:5, stays unchanged through GIF and
        // then MKV.
        TextView duration = activity.findViewById(R.id.veditText12);
        select(activity, R.id.spinner1, "GIF");
        assertEquals("0:0:10", duration.getText().toString());
        select(activity, R.id.spinner1, "MP4");
        assertEquals("", duration.getText().toString());
        duration.setText("0:0:5");
        select(activity, R.id.spinner1, "GIF");
        select(activity, R.id.spinner1, "MKV");
        assertEquals("0:0:5", duration.getText().toString());
    }

    /** A 400x300 JPEG; with rotated, it carries EXIF orientation 6 (turn 90 degrees to show). */
    static void photo(String path, boolean rotated) throws Exception {
        File file = file(path);
        // -y overwrites an earlier file, and -frames:v 1 writes a single frame of the 400x300 test
        // pattern as the JPEG.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=400x300", "-frames:v", "1", file.getPath());
        if (!rotated) return;
        byte[] jpeg = Files.readAllBytes(file.toPath());
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        // The segment goes right after the first two bytes, the JPEG start-of-image marker, and
        // ahead of the rest of the file. The output is therefore exif.length bytes longer than the
        // input.
        byte[] out = new byte[jpeg.length + exif.length];
        System.arraycopy(jpeg, 0, out, 0, 2);
        System.arraycopy(exif, 0, out, 2, exif.length);
        System.arraycopy(jpeg, 2, out, 2 + exif.length, jpeg.length - 2);
        Files.write(file.toPath(), out);
    }

    static String size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder returns no bitmap and only fills the type and
        // bounds. The result reads like "image/png 400x300".
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file(path).getPath(), options);
        return options.outMimeType + " " + options.outWidth + "x" + options.outHeight;
    }

    @Test
    public void convertsAJpegToPngAndWebp() throws Exception {
        photo("Pictures/p.jpg", false);
        MainActivity activity = launch();
        choose(activity, "Pictures/p.jpg");
        for (String format : new String[]{"PNG", "WEBP"}) {
            select(activity, R.id.spinner1, format);
            convert(activity);
        }
        // Both outputs keep the source's base name with the new extension in Download/Media, and
        // both keep the full 400x300 size.
        assertEquals("image/png 400x300", size("Download/Media/p.png"));
        assertEquals("image/webp 400x300", size("Download/Media/p.webp"));
    }

    @Test
    public void maxWidthAndHeightScaleKeepingTheAspectAndExifTurnsTheImage() throws Exception {
        photo("Pictures/p.jpg", false);
        photo("Pictures/turned.jpg", true);
        MainActivity activity = launch();
        choose(activity, "Pictures/p.jpg", "Pictures/turned.jpg");
        select(activity, R.id.spinner1, "JPG");
        convert(activity);
        // With no limits the turned photo comes out 300x400, so EXIF orientation 6 swaps width and
        // height.
        assertEquals("image/jpeg 300x400", size("Download/Media/turned.jpg"));
        // A max width of 200 scales 400x300 by 200/400, which gives 200x150.
        type(activity, R.id.ieditText3, "200");
        convert(activity);
        assertEquals("image/jpeg 200x150", size("Download/Media/p.jpg"));
        type(activity, R.id.ieditText3, "");
        // With only a max height of 100, p scales by 100/300: 400 becomes 133.3, kept as 133. The
        // turned photo, shown as 300x400, scales by 100/400 to 75x100.
        type(activity, R.id.ieditText4, "100");
        convert(activity);
        assertEquals("image/jpeg 133x100", size("Download/Media/p.jpg"));
        assertEquals("image/jpeg 75x100", size("Download/Media/turned.jpg"));
        // Shown as 300x400, the turned photo already fits 350 wide and 500 high.
        type(activity, R.id.ieditText3, "350");
        type(activity, R.id.ieditText4, "500");
        convert(activity);
        assertEquals("image/jpeg 300x400", size("Download/Media/turned.jpg"));
    }

    @Test
    public void aMaxFileSizeLowersTheQualityUntilTheImageFits() throws Exception {
        photo("Pictures/p.jpg", false);
        MainActivity activity = launch();
        choose(activity, "Pictures/p.jpg");
        select(activity, R.id.spinner1, "JPG");
        convert(activity);
        long full = file("Download/Media/p.jpg").length();
        type(activity, R.id.ieditText2, "6 kb");
        convert(activity);
        long fitted = file("Download/Media/p.jpg").length();
        // The unlimited output must exceed the limit, or the check would prove nothing. The fitted
        // output must be non-empty and at most 6*1024 = 6144 bytes.
        assertTrue(full + " " + fitted, full > 6 * 1024 && fitted <= 6 * 1024 && fitted > 0);
        // The unit is accepted in either case and the number may be a fraction: 5.5 KB means
        // 5.5*1024 = 5632 bytes.
        type(activity, R.id.ieditText2, "5.5 KB");
        convert(activity);
        fitted = file("Download/Media/p.jpg").length();
        assertTrue(String.valueOf(fitted), fitted <= 5.5 * 1024 && fitted > 0);
    }

    @Test
    public void anImageOptionThatIsNotANumberStopsWithItsToast() {
        MainActivity activity = launch();
        choose(activity, "Pictures/p.jpg");
        select(activity, R.id.spinner1, "PNG");
        type(activity, R.id.ieditText1, "best");
        activity.findViewById(R.id.button3).performClick();
        // A quality of "best" gives the quality toast. Once that field is cleared, a height of
        // "100px" gives the width-or-height toast, so a unit suffix is refused there.
        assertEquals("Image quality must be number.", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.ieditText1, "");
        type(activity, R.id.ieditText4, "100px");
        activity.findViewById(R.id.button3).performClick();
        assertEquals("Image width or height must be number.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOutputFolderMustLieInDownloadAndTheNamingRuleNamesTheFile() throws Exception {
        photo("Pictures/p.jpg", false);
        MainActivity activity = launch();
        choose(activity, "Pictures/p.jpg");
        select(activity, R.id.spinner1, "PNG");
        // /sdcard/Out/ lies outside Download, so convert shows the toast and resets the setting to
        // /Download/Media/, and the file is still written there.
        prefs().edit().putString("settings_text", "/sdcard/Out/").putString("settings_list", "1").commit();
        convert(activity);
        assertTrue(ShadowToast.showedToast("Output folder must be /Download/<enter your sub folder name>/."));
        assertEquals("/Download/Media/", prefs().getString("settings_text", ""));
        // Naming rule 1 adds "_" and 10 digits or lower-case letters to the base name. Rule 2 adds
        // "_" and 10 digits. Rule 0 keeps the plain p.png.
        assertTrue(file("Download/Media/p.png").getParentFile().list()[0].matches("p_[0-9a-z]{10}\\.png"));
        prefs().edit().putString("settings_text", "/Download/Music/").putString("settings_list", "2").commit();
        convert(activity);
        assertTrue(file("Download/Music/p.png").getParentFile().list()[0].matches("p_\\d{10}\\.png"));
        prefs().edit().putString("settings_list", "0").commit();
        convert(activity);
        assertTrue(file("Download/Music/p.png").exists());
    }
}
