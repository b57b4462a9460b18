/*
 * Lets the user pick media files, order them, choose a target format with its options, and convert
 * each file in the background. Files come from a multi-select content chooser or from the direct
 * children of a chosen folder, and addStringToArray adds them to imagesUri and mSelectPath, which
 * are kept in step. The Convert button checks the fields, opens a progress dialog and copies the
 * image settings into fields when the target is an image, then starts ConvertAsync, whose
 * background thread runs startConversion. targetFormatType, set by the target format spinner,
 * picks the path. Images are decoded, rotated by EXIF, scaled and compressed with the Android
 * Bitmap API, while audio and video become an ffmpeg argument list handed to the activity's
 * execFFmpegBinary.
 */
package com.brirofen.mediaconverter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class FragmentConvert extends Fragment {
    /**
     * Root of the inflated layout; onCreateView binds every widget field from it and returns it to
     * the framework.
     */
    View view;

    /**
     * button1 opens the file chooser, button2 the reorder screen, button3 starts conversion,
     * button4 the folder chooser and button5 clears the list; button2 and button5 are enabled only
     * while the list has entries.
     */
    private Button button1,button2,button3,button4,button5;
    /**
     * edittext1 shows the target format label and is read-only, edittext2 and edittext3 hold the
     * audio bitrate and sample rate, edittext11 and edittext12 the audio start and duration, and
     * edittext13 the read-only conversion type label.
     */
    private EditText edittext1,edittext2,edittext3,edittext11,edittext12,edittext13;
    /**
     * spinner1 chooses the target format, spinner2 and spinner3 fill the audio bitrate and sample
     * rate fields, and spinner13 chooses the conversion type that enables or disables the audio
     * and format controls.
     */
    private Spinner spinner1,spinner2,spinner3,spinner13;

    /**
     * Shows how many source files are chosen; addStringToArray, the reorder result and the Clear
     * button all rewrite it.
     */
    private TextView textview1;
    /**
     * vedittext2 to vedittext5 hold the video size, video bitrate, frame rate and aspect, and
     * vedittext11 and vedittext12 the video start and duration; each non-empty value becomes one
     * ffmpeg option.
     */
    private EditText vedittext1,vedittext2,vedittext3,vedittext4,vedittext5,vedittext11,vedittext12;
    /**
     * vspinner2 to vspinner5 copy a preset into the matching vedittext field, and index 0 empties
     * it so the option is left out.
     */
    private Spinner vspinner1,vspinner2,vspinner3,vspinner4,vspinner5;
    /**
     * iedittext1 is the image quality, iedittext2 the maximum file size in kilobytes, and
     * iedittext3 and iedittext4 the maximum width and height in pixels.
     */
    private EditText iedittext1,iedittext2,iedittext3,iedittext4;

    /**
     * spinner1 keeps exactly one of these three option panels visible, matching targetFormatType.
     */
    private LinearLayout layoutImage,layoutAudio,layoutVideo;

    /**
     * Ordered source content URI strings; startConversion walks it in this order, and additions
     * through addStringToArray drop duplicates.
     */
    public ArrayList<String> imagesUri;
    String fileOpenAfterConversion;

    /**
     * Request code for ItemDragActivity; its result replaces the whole source list in the chosen
     * order.
     */
    private static final int REQUEST_CHANGE_POSITION = 14;

    public static final String EXTRA_FILE_CHOOSER = "";
    public static final int FILE_ALBUM_REQUEST_CODE = 3;
    /**
     * Request code for the multi-select GET_CONTENT chooser started by button1.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 4;

    /**
     * Request code for the document tree chooser started by button4; every direct child of the
     * chosen folder is added.
     */
    public static final int CHOOSER_FOLDER_ANDROID_Q_CODE = 17;
    /**
     * URI string of the entry being converted, set on each loop pass in startConversion and passed
     * to ffmpeg as the input.
     */
    public String sourceFile;
    /**
     * Display name of the current source without its extension, the base from which createFileName
     * builds the output name.
     */
    public String sourceFileNoEx;
    String sourceFileNoDir;

    /**
     * Planned output path below Android 11; it is compared with earlier paths of the same run so a
     * second source mapping to the same path is skipped.
     */
    public String targetFile;
    /**
     * Created only for image targets by the Convert button, advanced by startConversion per file
     * and cancelled in onPostExecute.
     */
    public ProgressDialog progressDialog;
    Integer outputImageFormat;
    /**
     * Quality passed to Bitmap.compress; the Convert button sets it to 92 when the field is blank.
     */
    String outputImageQuality;
    /**
     * Maximum output size in kilobytes after letters and spaces are stripped; empty means the
     * image is written once with no size loop.
     */
    String outputMaxFileSize;
    /**
     * Maximum width and height as typed; an empty value leaves that side at the default limit of
     * 10000 pixels in startConversion.
     */
    String outputMaxImageSizeWidth;
    String outputMaxImageSizeHeight;
    String filename;
    String path;
    Integer currentFileNum;
    Integer currentProgress;
    int maxProgress;
    /**
     * ffmpeg options placed after the input; parameterStrBeforeI holds options placed before -i.
     * Both are emptied for each file.
     */
    public String parameterStr;
    public String parameterStrBeforeI;
    public String ffmpegStr;
    public String randomName;
    String currentFile;
    String currentFileName;
    Boolean parentSettingSwith2;
    /**
     * Output folder shown in the final toast; startConversion copies it from the activity before
     * converting.
     */
    String settingText1;
    /**
     * Chooses the branch in startConversion. The initial value "Video" matches neither "image" nor
     * "audio", so until spinner1 reports a selection the audio/video branch with the video fields
     * is taken.
     */
    String targetFormatType;
    int totalNumber;
    String tempStr2;
    /**
     * Marks that the duration field was filled automatically for GIF, so switching to another
     * video format clears only that automatic value.
     */
    String lastVideoFormat;
    String lastVideoDuration;
    /**
     * Kept in step with imagesUri by addStringToArray; the reorder result replaces it and the
     * label count is read from it.
     */
    ArrayList<String> mSelectPath;
    LayoutInflater publicInflater;
    /**
     * Public no-argument constructor, as the fragment framework needs to re-create the fragment;
     * newInstance builds on it. The defaults give quality 92, no size limits and the video branch
     * until a format is selected.
     */
    public FragmentConvert() {
        outputImageFormat = 0;
        outputImageQuality = "92";
        outputMaxFileSize = "";
        outputMaxImageSizeWidth = "";
        outputMaxImageSizeHeight = "";
        currentFileNum = 1;
        currentProgress = 0;
        maxProgress = 100;
        parentSettingSwith2 = true;
        settingText1 = "/Download/Media/";
        targetFormatType = "Video";
        totalNumber = 0;
        tempStr2 = "";
        lastVideoFormat = "";
        lastVideoDuration = "";
    }

    /**
     * Queries the content resolver and reads DISPLAY_NAME from the first row. Any exception or
     * error, including one raised when no cursor comes back, is swallowed and the default name is
     * returned.
     */
    public String getFileNameFromUri(String uriString) {
        String tempStr = "unknown_file_name.mp4";
        try {
            Uri uri = Uri.parse(uriString);
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                tempStr = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));// Note it's called "Display Name".  This is provider-specific, and might not necessarily be the file name.
            }
            cursor.close();
        } catch (Throwable th) {
        }
        return tempStr;
    }

    /**
     * Returns the text between the last slash and the last dot, so "/a/b/clip.mp4" gives "clip".
     * Without a slash or a dot, or for null or empty input, it returns "media" plus ten random
     * digits.
     */
    public String getFileName(String filePath) {
        if (filePath != null
                && ((filePath.length()) > 0)) {
            int start = filePath.lastIndexOf("/");
            int end = filePath.lastIndexOf(".");
            if ((start != -1) && (end != -1)) {
                return filePath.substring(start + 1, end);
            }
            return "media"+createRandom(true,10);
        }
        return "media"+createRandom(true,10);
    }

    /**
     * Cuts at the last dot, so "song.live.mp3" gives "song.live"; a name without a dot is returned
     * whole, and null or empty input gets "media" plus ten random digits.
     */
    public static String getFileNameNoEx(String filePath) {
        String tempStr = "";
        try {
            if (filePath != null && ((filePath.length()) > 0)) {
                int dot = filePath.lastIndexOf('.');
                if ((dot > -1) && (dot < (filePath.length()))) {
                    tempStr = filePath.substring(0, dot);
                } else {
                    tempStr = filePath;
                }
            } else {
                tempStr = "media"+createRandom(true,10);
            }
        } catch (Throwable th) {
        }
        return tempStr;
    }

    /**
     * Returns the text after the last dot, so "clip.mp4" gives "mp4". A trailing dot or no dot
     * gives an empty string, and null comes back as null.
     */
    public static String getExtensionName(String filePath) {
        String tempStr = filePath;
        try {
            if (filePath != null && ((filePath.length()) > 0)) {
                tempStr = "";
                int dot = filePath.lastIndexOf('.');
                if ((dot > -1) && (dot < (filePath.length() - 1))) {
                    tempStr = filePath.substring(dot + 1);
                }
            }
        } catch (Throwable th) {
        }
        return tempStr;
    }

    /**
     * Draws each character uniformly from the table, digits only when numberFlag is true, and
     * redraws the whole string until at least two characters are digits. A length below 2 can
     * never reach that count, so the loop would not end; createRandom(true, 10) passes on the
     * first pass.
     */
    public static String createRandom(boolean numberFlag, int length){
        String retStr = "";
        String strTable = numberFlag ? "1234567890" : "1234567890abcdefghijkmnpqrstuvwxyz";
        int len = strTable.length();
        boolean bRetry = true;
        do {
            retStr = "";
            int count = 0;
            for (int i = 0; i < length; i++) {
                // Math.random is below 1, so the floor is an index from 0 to len - 1.
                double dblR = Math.random() * len;
                int intR = (int) Math.floor(dblR);
                char c = strTable.charAt(intR);
                if (('0' <= c) && (c <= '9')) {
                    count++;
                }
                retStr += strTable.charAt(intR);
            }
            if (count >= 2) {
                bRetry = false;
            }
        } while (bRetry);
        return retStr;
    }


    /**
     * Creates only the last folder level with mkdir, not missing parents; returns true when the
     * folder already existed or was created.
     */
    boolean isFolderExists(String strFolder) {
        boolean flag = false;
        File file = new File(strFolder);
        if (!file.exists()) {
            if (file.mkdir()) {
                flag = true;
            }

        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Reads the MediaStore DATA column from the first row of a managed query; returns null when
     * there is no activity or no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        String path = null;
        if (getActivity() != null) {
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null );
            if( cursor != null ){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
        }
        return path;
    }

    /**
     * Stores info in the fragment arguments under the key "info".
     */
    public static FragmentConvert newInstance(String info){

        Bundle args = new Bundle();//general code to create fragment instance  with  arguments

        FragmentConvert fragment = new FragmentConvert();
        args.putString("info", info);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so it is available outside this method.
        publicInflater = inflater;

        view = inflater.inflate(R.layout.fragment_convert,null);

        button1 = view.findViewById(R.id.button1);
        button2 = view.findViewById(R.id.button2);
        button3 = view.findViewById(R.id.button3);
        button4 = view.findViewById(R.id.button4);
        button5 = view.findViewById(R.id.button5);
        edittext1 = view.findViewById(R.id.editText1);
        edittext2 = view.findViewById(R.id.editText2);
        edittext3 = view.findViewById(R.id.editText3);
        edittext11 = view.findViewById(R.id.editText11);
        edittext12 = view.findViewById(R.id.editText12);
        edittext13 = view.findViewById(R.id.editText13);

        spinner1 = view.findViewById(R.id.spinner1);
        spinner2 = view.findViewById(R.id.spinner2);
        spinner3 = view.findViewById(R.id.spinner3);
        spinner13 = view.findViewById(R.id.spinner13);

        textview1 = view.findViewById(R.id.textView1);

        vedittext2 = view.findViewById(R.id.veditText2);
        vedittext3 = view.findViewById(R.id.veditText3);
        vedittext4 = view.findViewById(R.id.veditText4);
        vedittext5 = view.findViewById(R.id.veditText5);
        vedittext11 = view.findViewById(R.id.veditText11);
        vedittext12 = view.findViewById(R.id.veditText12);

        vspinner2 = view.findViewById(R.id.vspinner2);
        vspinner3 = view.findViewById(R.id.vspinner3);
        vspinner4 = view.findViewById(R.id.vspinner4);
        vspinner5 = view.findViewById(R.id.vspinner5);

        iedittext1 = view.findViewById(R.id.ieditText1);
        iedittext2 = view.findViewById(R.id.ieditText2);
        iedittext3 = view.findViewById(R.id.ieditText3);
        iedittext4 = view.findViewById(R.id.ieditText4);

        layoutVideo = view.findViewById(R.id.layout_video);
        layoutAudio = view.findViewById(R.id.layout_audio);
        layoutImage = view.findViewById(R.id.layout_image);

        // Both lists are created fresh each time the view is created, so a re-created view starts
        // with no chosen files.
        imagesUri = new ArrayList<String>();
        mSelectPath = new ArrayList<String>();

        // With no key listener these two fields cannot be typed into; their click listeners at the
        // end open the matching spinner instead.
        edittext1.setKeyListener(null);
        edittext13.setKeyListener(null);
        // Copies the label at the chosen index of the targetformat array into edittext1, then
        // picks the option panel and targetFormatType from that label.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                String strs[] = getResources().getStringArray(R.array.targetformat);
                edittext1.setText(strs[i]);
                // Still images get the image panel and the Bitmap path in startConversion.
                if(strs[i].equals("JPG") || strs[i].equals("PNG")
                        || strs[i].equals("WEBP") || strs[i].equals("HEIC")){
                    layoutVideo.setVisibility(View.GONE);
                    layoutAudio.setVisibility(View.GONE);
                    layoutImage.setVisibility(View.VISIBLE);
                    targetFormatType = "image";
                }else if(strs[i].equals("MP3") || strs[i].equals("WAV")
                        || strs[i].equals("WMA") || strs[i].equals("OGG")
                        || strs[i].equals("AAC") || strs[i].equals("AU")
                        || strs[i].equals("FLAC") || strs[i].equals("M4A")
                        || strs[i].equals("MKA") || strs[i].equals("AIFF")
                        || strs[i].equals("OPUS") || strs[i].equals("RA")){
                    // Audio formats get the audio panel, whose start, duration, bitrate and sample
                    // rate fields feed ffmpeg.
                    layoutVideo.setVisibility(View.GONE);
                    layoutAudio.setVisibility(View.VISIBLE);
                    layoutImage.setVisibility(View.GONE);
                    targetFormatType = "audio";
                }else{
                    // Any label not listed above, GIF included, is treated as video.
                    layoutVideo.setVisibility(View.VISIBLE);
                    layoutAudio.setVisibility(View.GONE);
                    layoutImage.setVisibility(View.GONE);
                    targetFormatType = "video";
                    // Choosing GIF with an empty duration fills "0:0:10" and marks it; choosing
                    // another video format later clears that value, while a duration the user
                    // typed before choosing GIF is left alone.
                    if(strs[i].equals("GIF")){
                        if(vedittext12.getText().toString().equals("")){
                            lastVideoFormat = "GIF";
                            vedittext12.setText("0:0:10");
                        }
                    }else{
                        if(lastVideoFormat.equals("GIF")){
                            lastVideoFormat = "NOTGIF";
                            vedittext12.setText("");
                        }
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Index 0 enables the target format and audio controls and any higher index disables them;
        // the chosen label is shown in edittext13.
        spinner13.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                String strs[] = getResources().getStringArray(R.array.conversiontype);
                edittext13.setText(strs[i]);
                if(i > 0){
                    edittext1.setEnabled(false);
                    edittext2.setEnabled(false);
                    edittext3.setEnabled(false);
                    edittext11.setEnabled(false);
                    edittext12.setEnabled(false);
                    spinner1.setEnabled(false);
                    spinner2.setEnabled(false);
                    spinner3.setEnabled(false);
                }else{
                    edittext1.setEnabled(true);
                    edittext2.setEnabled(true);
                    edittext3.setEnabled(true);
                    edittext11.setEnabled(true);
                    edittext12.setEnabled(true);
                    spinner1.setEnabled(true);
                    spinner2.setEnabled(true);
                    spinner3.setEnabled(true);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Index 0 empties the bitrate so no -b:a option is passed; other indexes copy the preset
        // label.
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                if(i==0){
                    edittext2.setText("");
                }else {
                    String strs[] = getResources().getStringArray(R.array.audiobitrate);
                    edittext2.setText(strs[i]);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                if(i==0){
                    edittext3.setText("");
                }else {
                    String strs[] = getResources().getStringArray(R.array.audiosamplerate);
                    edittext3.setText(strs[i]);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Labels with a resolution suffix are cut to the bare WxH form that the -s option takes;
        // other labels are copied as they are.
        vspinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                if(i==0){
                    vedittext2.setText("");
                }else {
                    String strs[] = getResources().getStringArray(R.array.videosizetype);
                    String value = strs[i];
                    if (strs[i].equals("640x480 (480p)")) {
                        value = "640x480";
                    } else if (strs[i].equals("1080x720 (720p)")) {
                        value = "1080x720";
                    } else if (strs[i].equals("1920x1080 (1080p)")) {
                        value = "1920x1080";
                    }
                    vedittext2.setText(value);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        vspinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                if(i==0){
                    vedittext3.setText("");
                }else {
                    String strs[] = getResources().getStringArray(R.array.videobitratetype);
                    vedittext3.setText(strs[i]);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        vspinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                if(i==0){
                    vedittext4.setText("");
                }else {
                    String strs[] = getResources().getStringArray(R.array.frameratetype);
                    vedittext4.setText(strs[i]);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        vspinner5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                if(i==0){
                    vedittext5.setText("");
                }else {
                    String strs[] = getResources().getStringArray(R.array.videoaspect);
                    vedittext5.setText(strs[i]);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //Select files
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //File chooser menu
                final MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null || mainActivity.isFinishing()) {
                    return;
                }
                // Called on the activity before the chooser opens, as startConversion also does.
                mainActivity.getPreference();

                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                // The MIME data type filter
                intent.setType("*/*");
                // Grant read access to the returned URIs
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Allow multiple files selection
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // Only return URIs that can be opened with ContentResolver
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);

            }
        });

        //Edit files
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getContext(), ItemDragActivity.class);
                intent.putStringArrayListExtra("mAppList", imagesUri);
                startActivityForResult(intent, REQUEST_CHANGE_POSITION);
            }
        });

        //Clear
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(mSelectPath != null) {
                    mSelectPath.clear();
                }
                // Both lists are cleared, so addStringToArray and the reorder screen start from
                // empty.
                imagesUri.clear();
                button2.setEnabled(false);
                button5.setEnabled(false);
                textview1.setText("Source File: No file chosen.");
            }
        });

        //Folder chooser
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null) {
                    return;
                }
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(i, CHOOSER_FOLDER_ANDROID_Q_CODE);
                } catch (Exception ex) {
                }
            }
        });

        //Convert
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //Check storage permissions below Android 11
                if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // If the permission check itself throws, the exception is swallowed and
                    // conversion goes on.
                    try {
                        int writePermissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int readPermissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE);
                        if(writePermissionCheck != PackageManager.PERMISSION_GRANTED || readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                if(imagesUri.size() == 0) {
                    Toast.makeText(getActivity(), "Please select a source video, audio or image file.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (targetFormatType.equals("audio")) {
                    //Audio checks
                    if (!isNumeric(edittext2.getText().toString().trim(), "k")) {
                        Toast.makeText(getActivity(), "Audio bitrate value can only be number.", Toast.LENGTH_LONG).show();
                        edittext2.requestFocus();
                        return;
                    }
                    if (!isNumeric(edittext3.getText().toString().trim(), "")) {
                        Toast.makeText(getActivity(), "Audio sample rate value can only be number.", Toast.LENGTH_LONG).show();
                        edittext3.requestFocus();
                        return;
                    }
                } else if (targetFormatType.equals("image")) {
                    //Image size check
                    if (!isNumeric(iedittext1.getText().toString().trim(), " ")) {
                        Toast.makeText(getActivity(), "Image quality must be number.", Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isNumeric(iedittext3.getText().toString().trim(), " ") || !isNumeric(iedittext4.getText().toString().trim(), " ")) {
                        Toast.makeText(getActivity(), "Image width or height must be number.", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // HEIC on Android older than 9 only shows a warning toast; conversion
                        // still starts.
                        if (edittext1.getText().toString().toLowerCase().equals("heic")) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                Toast.makeText(getActivity(), "HEIC can only be converted on Android 9 or newer.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // The dialog exists only for image targets; startConversion sets its progress
                    // and onPostExecute cancels it.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgress(0);
                    progressDialog.setTitle("Converting...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    maxProgress = 100;
                    progressDialog.setMax(maxProgress);
                    progressDialog.show();
                    outputImageQuality = iedittext1.getText().toString().trim();
                    if (outputImageQuality == null || "".equals(outputImageQuality)) {
                        outputImageQuality = "92";
                    }
                    // Lowercased first so that "KB", "Kb" and "kb" are all stripped by the
                    // replaces below.
                    outputMaxFileSize = iedittext2.getText().toString().trim().toLowerCase();
                    // Removes every k, m, b and space, so "500 KB" becomes "500".
                    outputMaxFileSize = outputMaxFileSize.replace("k", "");
                    outputMaxFileSize = outputMaxFileSize.replace("m", "");
                    outputMaxFileSize = outputMaxFileSize.replace("b", "");
                    outputMaxFileSize = outputMaxFileSize.replace(" ", "");
                    outputMaxImageSizeWidth = iedittext3.getText().toString().trim();
                    outputMaxImageSizeHeight = iedittext4.getText().toString().trim();
                }

                // execute ConvertAsync
                new ConvertAsync().execute();
            }
        });

        // Tapping the read-only format field opens spinner1, whose listener updates the field.
        edittext1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View view){
                spinner1.performClick();
            }

        });

        edittext13.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View view){
                spinner13.performClick();
            }

        });
        return view;
    }

    /**
     * Only RESULT_OK results are handled; a cancelled chooser leaves the list as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FILE_CHOOSER_REQUEST_CODE:
                    final Context context = getActivity();
                    if (context == null) {
                        return;
                    }
                    // A single pick arrives in getData, several picks in ClipData; each URI passes
                    // through addStringToArray, which drops duplicates and refreshes the buttons
                    // and label.
                    if (data.getData() != null) {
                        try {
                            addStringToArray(data.getData().toString());
                        } catch (Exception e) {

                        }
                    } else {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                addStringToArray(uri.toString());
                            }
                        }
                    }
                    break;
                // The reorder result replaces both lists wholesale, then buttons and label are
                // recomputed with the same rules as in addStringToArray.
                case REQUEST_CHANGE_POSITION:
                    mSelectPath = data.getStringArrayListExtra("mListView");
                    imagesUri.clear();
                    for (int i = 0; i < mSelectPath.size(); i++) {
                        imagesUri.add(mSelectPath.get(i));
                    }
                    //Enable button
                    if(imagesUri.size()>0){
                        button2.setEnabled(true);
                        button5.setEnabled(true);
                    }else{
                        button2.setEnabled(false);
                        button5.setEnabled(false);
                    }
                    if(imagesUri.size()==1){
                        textview1.setText("Source Files: 1 media file");
                    }else if(imagesUri.size()==0){
                        textview1.setText("Source Files: No file chosen.");
                    }else{
                        textview1.setText("Source Files: " + Integer.toString(mSelectPath.size()) + " media files");
                    }
                    break;
                case CHOOSER_FOLDER_ANDROID_Q_CODE:
                    if (data != null) {
                        try {
                            Uri treeUri = data.getData();
                            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), treeUri);
                            // Only the direct children of the chosen folder are added, and
                            // duplicates are dropped by addStringToArray.
                            DocumentFile[] files = documentFile.listFiles();
                            for (int i = 0; i < files.length; i++) {
                                addStringToArray(files[i].getUri().toString());
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns true for null or empty input. Otherwise it removes every occurrence of removeStr and
     * requires digits only, so "320k" with "k" passes, "k" alone leaves an empty string and
     * passes, and "-5" fails.
     */
    public static boolean isNumeric(String str, String removeStr) {
        if (str != null && !"".equals(str)) {
            if (removeStr!=null && !"".equals(removeStr)) {
                str = str.replace(removeStr, "");
            }
        }else{
            return true;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Runs on the background thread of ConvertAsync. Each list entry is handled in its own try
     * block, so a failure on one file moves on to the next. Image files are encoded here directly;
     * audio and video are passed to ffmpeg.
     */
    private void startConversion()  throws IOException {
        Boolean rotateBitmap = false;
        Bitmap bitmap = null;
        // If the activity is gone or finishing, nothing is converted.
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null || mainActivity.isFinishing()) {
            return;
        }
        mainActivity.getPreference();
        settingText1 = mainActivity.settingText1;
        // Below Android 11 output goes to a file path, so the last level of the configured folder
        // is created when missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            isFolderExists(mainActivity.settingText1);
        }
        mainActivity.isCancelled = false;
        mainActivity.isDismissed = false;
        // Output paths already planned in this run; used only below Android 11 to skip a source
        // whose path repeats.
        ArrayList<String> outUriFileNameList = new ArrayList<String>();
        for (int i = 0; i < imagesUri.size(); i++) {
            try {
                sourceFile = imagesUri.get(i);
                if (sourceFile == null) {
                    continue;
                } else if (sourceFile.equals("")) {
                    continue;
                }
                // The display name is queried twice: once without its extension for the output
                // base, once whole.
                sourceFileNoEx = getFileNameNoEx(getFileNameFromUri(sourceFile));
                sourceFileNoDir = getFileNameFromUri(sourceFile);
                //check duplicated file
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    targetFile = mainActivity.settingText1 + mainActivity.createFileName(sourceFileNoEx) + "." + edittext1.getText().toString().toLowerCase();
                    if (outUriFileNameList.size() > 0) {
                        //check duplicated out file
                        boolean bDuplicated = false;
                        for (int t = 0; t < outUriFileNameList.size(); t++) {
                            if (targetFile.equals(outUriFileNameList.get(t))) {
                                bDuplicated = true;
                                break;
                            }
                        }
                        if (bDuplicated) {
                            continue;
                        } else {
                            outUriFileNameList.add(targetFile);
                        }
                    } else {
                        outUriFileNameList.add(targetFile);
                    }
                }

                // Both option strings are emptied per file so options do not accumulate across
                // entries.
                parameterStr = "";
                parameterStrBeforeI = "";


                if (targetFormatType.equals("image")){
                    //Image Conversion
                        rotateBitmap = false;
                        // Integer division before rounding: with three files the dialog shows 0,
                        // 33 and 66, and 100 is never set here.
                        currentProgress = Math.round((i * 100)/imagesUri.size());
                        progressDialog.setProgress(currentProgress);
                        Matrix matrix = new Matrix();
                        boolean bResize = false;
                        try {
                            // Only the three pure rotations are handled: 90, 180 and 270
                            // degrees. Mirrored orientations are left as decoded. Only 90 and
                            // 270 swap the sides, so only they set rotateBitmap. A source without
                            // readable EXIF keeps the identity matrix.
                            ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            ExifInterface ei = new ExifInterface(fileDescriptor);
                            parcelFileDescriptor.close();
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                                rotateBitmap = true;
                                matrix.postRotate(90);
                                bResize = true;
                            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                                rotateBitmap = false;
                                matrix.postRotate(180);
                                bResize = true;
                            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                                rotateBitmap = true;
                                matrix.postRotate(270);
                                bResize = true;
                            }
                        } catch (IOException e) {

                        }
                        // Bitmap that gets written to the output file
                        Bitmap outBitmap = null;
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first decode reads only the dimensions; with inJustDecodeBounds
                            // set the returned bitmap is null.
                            options.inJustDecodeBounds = true;
                            ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                            bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
                            parcelFileDescriptor.close();
                            int height = options.outHeight;
                            int width = options.outWidth;

                            // Halving applies only to sides above 200000 pixels and keeps the
                            // ratio.
                            int MAX_IMAGE_SIZE = 200000;
                            while (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
                                width /= 2;
                                height /= 2;
                            }

                            // An empty limit field keeps 10000 for that side; typing either limit
                            // forces the resize path.
                            float setWidthFloat = 10000;
                            float setHeightFloat = 10000;
                            int setWidth = width;
                            int setHeight = height;

                            if(outputMaxImageSizeWidth!=null && !"".equals(outputMaxImageSizeWidth)){
                                setWidthFloat = Float.parseFloat(outputMaxImageSizeWidth);
                                bResize = true;
                            }
                            if(outputMaxImageSizeHeight!=null && !"".equals(outputMaxImageSizeHeight)){
                                setHeightFloat = Float.parseFloat(outputMaxImageSizeHeight);
                                bResize = true;
                            }
                            //Change size
                            float aspectRatio = width * 10000 / height;
                            // Aspect ratios are kept as width/height times 10000 so the branches
                            // below can compare them. In aspectRatio the product and division
                            // are integer maths, so a 4000x3000 source gives 13333 rather than
                            // 13333.33. With no limits entered, both limits stay at 10000 and
                            // aspectRatioSet is 10000.
                            float aspectRatioSet = setWidthFloat * 10000 / setHeightFloat;

                            // With a 90 or 270 degree EXIF rotation the source width becomes the
                            // output height, so width is compared with the height limit. Example:
                            // 4000x3000 with 1000x1000 limits gives aspectRatioTurned 7500, below
                            // 10000, so the canvas is 1000x750 and becomes 750x1000 after
                            // rotation.
                            if(rotateBitmap){
                                // Width and height are swapped by the rotation
                                float aspectRatioTurned = height * 10000 / width;
                                if(width>=setHeightFloat && height>=setWidthFloat){
                                    //both sides reach the set size
                                    if(aspectRatioTurned < aspectRatioSet){
                                        setWidth = (int) setHeightFloat;
                                        setHeight = (int) (aspectRatioTurned * setWidth / 10000);
                                    }else{
                                        setHeight = (int) setWidthFloat;
                                        setWidth = (int) (setHeight * 10000 / aspectRatioTurned);
                                    }
                                }else if(height<setWidthFloat){
                                    //only the height may reach the set size
                                    if(width>=setHeightFloat){
                                        setWidth = (int) setHeightFloat;
                                        setHeight = (int) (setWidth * aspectRatioTurned / 10000);
                                    }
                                }else{
                                    //only the width reaches the set size
                                    setHeight = (int) setWidthFloat;
                                    setWidth = (int) (setHeight * 10000 / aspectRatioTurned);
                                }
                            }else{
                                // Example: 4000x3000 with 1000x1000 limits gives aspectRatio
                                // 13333, not below 10000, so the width becomes 1000 and the height
                                // 1000 * 10000 / 13333 = 750.
                                if(width>=setWidthFloat && height>=setHeightFloat){
                                    //both sides reach the set size
                                    if(aspectRatio < aspectRatioSet){
                                        setHeight = (int) setHeightFloat;
                                        setWidth = (int) (aspectRatio * setHeight / 10000);
                                    }else{
                                        setWidth = (int) setWidthFloat;
                                        setHeight = (int) (setWidth * 10000 / aspectRatio);
                                    }
                                }else if(width<setWidthFloat){
                                    //only the height may reach the set size
                                    if(height>=setHeightFloat){
                                        setHeight = (int) setHeightFloat;
                                        setWidth = (int) (aspectRatio * setHeight / 10000);
                                    }
                                }else{
                                    //only the width reaches the set size
                                    setWidth = (int) setWidthFloat;
                                    setHeight = (int) (setWidth * 10000 / aspectRatio);
                                }
                            }

                            // Picks the decode subsampling from the target size so the full decode
                            // below does not load more pixels than needed.
                            options.inSampleSize = calculateInSampleSize(options, setWidth, setHeight);

                            options.inJustDecodeBounds = false;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            options.inTempStorage = new byte[16 * 1024];
                            // bResize is true when EXIF asked for a rotation or a size limit was
                            // typed; otherwise the decoded bitmap is written as it is.
                            if (bResize) {//Resize
                                try {
                                    parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                                    bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
                                    parcelFileDescriptor.close();
                                } catch (OutOfMemoryError e) {
                                    continue;
                                }
                                boolean bRuntimeException = false;
                                try {
                                    // A blank canvas at the target size; if it cannot be
                                    // allocated, the subsampled image is decoded straight into
                                    // outBitmap and scaling and rotation are skipped.
                                    outBitmap = Bitmap.createBitmap(setWidth, setHeight, Bitmap.Config.ARGB_8888);
                                } catch (OutOfMemoryError e) {
                                    bRuntimeException = true;
                                    try {
                                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                                        outBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
                                        parcelFileDescriptor.close();
                                    } catch (OutOfMemoryError e2) {
                                        continue;
                                    }
                                }
                                if(!bRuntimeException){
                                    // After the full decode, options.outWidth and outHeight hold
                                    // the decoded size, so these ratios map the subsampled bitmap
                                    // onto the target canvas, scaling around its centre.
                                    float ratioX = setWidth / (float) options.outWidth;
                                    float ratioY = setHeight / (float) options.outHeight;
                                    float middleX = setWidth / 2.0f;
                                    float middleY = setHeight / 2.0f;

                                    Matrix scaleMatrix = new Matrix();
                                    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

                                    Canvas canvas = new Canvas(outBitmap);
                                    canvas.setMatrix(scaleMatrix);
                                    canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
                                    try {
                                        // Applies the EXIF rotation to the scaled bitmap; if that
                                        // allocation fails, the unrotated bitmap is kept.
                                        outBitmap = Bitmap.createBitmap(outBitmap, 0, 0, outBitmap.getWidth(), outBitmap.getHeight(), matrix, true);
                                    } catch (OutOfMemoryError e) {
                                    }
                                }
                            } else {//No Resize
                                // Decodes with the sample size computed above and writes the
                                // result without scaling or rotation.
                                try {
                                    parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                                    outBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
                                    parcelFileDescriptor.close();
                                } catch (OutOfMemoryError e) {
                                    continue;
                                }
                            }
                        }catch (Exception ex) {
                            continue;
                        }
                        try{
                        // The lowercased format label picks the encoder below: "png", "webp", or
                        // JPEG for anything else.
                        String displayName = edittext1.getText().toString().toLowerCase();
                        filename = mainActivity.createFileName(sourceFileNoEx) + "." + edittext1.getText().toString().toLowerCase();
                        Uri exportUri;
                        // Below Android 11 the output is a FileProvider URI for a path in the
                        // configured folder; otherwise a MediaStore row is inserted under
                        // Downloads, or under Downloads/subFolder when one is set.
                        if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            File exportFile = new File(mainActivity.settingText1 + filename);
                            exportUri = FileProvider.getUriForFile(getActivity(), "com.brirofen.mediaconverter.fileprovider", exportFile);
                        }else{
                            ContentResolver resolver = getActivity().getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                            String subFolder = mainActivity.subFolder;
                            if(subFolder!=null && !"".equals(subFolder)){
                                if  (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + subFolder);
                                }else{
                                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/"+subFolder);
                                }
                            }else{
                                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                            }
                            exportUri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                        }

                        // A failed MediaStore insert returns null, and then nothing is written for
                        // this file.
                        if (exportUri != null) {
                            // A HEIC target on Android 9 or newer moves on to the next file here
                            // without writing anything.
                            if(displayName.equals("heic") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                                continue;
                            }
                            if (outputMaxFileSize != null && !"".equals(outputMaxFileSize)) {
                                // The size limit is read as kilobytes, so an entry of "500kb" is
                                // stripped to 500 and becomes 512000 bytes, and "1.5" 1536 bytes.
                                int maxFileSizeBytes = (int) (Float.parseFloat(outputMaxFileSize) * 1024);

                                // With a size limit the image is encoded into memory first so its
                                // byte length can be measured before anything is written.
                                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                                int quality = Integer.parseInt(outputImageQuality);
                                if (displayName.equals("png")) {
                                    outBitmap.compress(Bitmap.CompressFormat.PNG, quality, outBuffer);
                                } else if (displayName.equals("webp")) {
                                    outBitmap.compress(Bitmap.CompressFormat.WEBP, quality, outBuffer);
                                } else {
                                    outBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outBuffer);
                                }

                                int imageSizeTemp = outBuffer.toByteArray().length;
                                // Lower the quality step by step until the file fits; PNG ignores quality
                                while (imageSizeTemp > maxFileSizeBytes && !displayName.equals("png")) {
                                    outBuffer.reset();
                                    // Quality drops by 5 per pass and is clamped at 5; from 92 it
                                    // runs 87, 82, down to 7 and then 5, and the loop stops once
                                    // the bytes fit or quality 5 has been tried. PNG is encoded
                                    // once, whatever its size.
                                    quality = quality - 5;
                                    if (quality < 5) {
                                        quality = 5;
                                    }
                                    if (displayName.equals("webp")) {
                                        outBitmap.compress(Bitmap.CompressFormat.WEBP, quality, outBuffer);
                                    } else {
                                        outBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outBuffer);
                                    }
                                    imageSizeTemp = outBuffer.toByteArray().length;

                                    if(quality == 5){
                                        break;
                                    }
                                }
                                // The last buffer is written even when quality 5 still exceeds the
                                // limit.
                                OutputStream outputStream = getActivity().getContentResolver().openOutputStream(exportUri);
                                outputStream.write(outBuffer.toByteArray());
                                outputStream.flush();
                                outputStream.close();
                                outBuffer.flush();
                                outBuffer.close();

                                // Recycling both bitmaps frees their pixel memory before the next
                                // file is decoded.
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                if (outBitmap != null) {
                                    outBitmap.recycle();
                                }
                            } else {
                                //Save
                                OutputStream outputStream = getActivity().getContentResolver().openOutputStream(exportUri);
                                if (displayName.equals("png")) {
                                    outBitmap.compress(Bitmap.CompressFormat.PNG, Integer.parseInt(outputImageQuality), outputStream);
                                } else if (displayName.equals("webp")) {
                                    outBitmap.compress(Bitmap.CompressFormat.WEBP, Integer.parseInt(outputImageQuality), outputStream);
                                } else {
                                    outBitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(outputImageQuality), outputStream);
                                }
                                outputStream.flush();
                                outputStream.close();
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                if (outBitmap != null) {
                                    outBitmap.recycle();
                                }
                            }
                        }
                        }catch (Exception ex) {
                        }
                }else{
                    try {
                        if (targetFormatType.equals("audio")) {
                            String ss = edittext11.getText().toString().trim();
                            if (ss != null && !ss.isEmpty()) {
                                // Start and duration go into parameterStrBeforeI so they are
                                // placed before -i and apply to the input.
                                parameterStrBeforeI = parameterStrBeforeI + " -ss " + ss;
                            }
                            String t = edittext12.getText().toString().trim();
                            if (t != null && !t.isEmpty()) {
                                parameterStrBeforeI = parameterStrBeforeI + " -t " + t;
                            }

                            // Bitrate and sample rate go after the input as output options; an
                            // empty field adds nothing.
                            String b_a = edittext2.getText().toString().trim();
                            if (b_a != null && !b_a.isEmpty()) {
                                parameterStr = parameterStr + " -b:a " + b_a;
                            }
                            String ar = edittext3.getText().toString().trim();
                            if (ar != null && !ar.isEmpty()) {
                                parameterStr = parameterStr + " -ar " + ar;
                            }
                        } else {
                            String ss = vedittext11.getText().toString().trim();
                            if (ss != null && !ss.isEmpty()) {
                                parameterStrBeforeI = parameterStrBeforeI + " -ss " + ss;
                            }
                            String t = vedittext12.getText().toString().trim();
                            if (t != null && !t.isEmpty()) {
                                parameterStrBeforeI = parameterStrBeforeI + " -t " + t;
                            }

                            // Video size, bitrate, frame rate and aspect are each appended only
                            // when their field is non-empty.
                            String s = vedittext2.getText().toString().trim();
                            if (s != null && !s.isEmpty()) {
                                parameterStr = parameterStr + " -s " + s;
                            }
                            String b_v = vedittext3.getText().toString().trim();
                            if (b_v != null && !b_v.isEmpty()) {
                                parameterStr = parameterStr + " -b:v " + b_v;
                            }
                            String r = vedittext4.getText().toString().trim();
                            if (r != null && !r.isEmpty()) {
                                parameterStr = parameterStr + " -r " + r;
                            }

                            String aspect = vedittext5.getText().toString().trim();
                            if (aspect != null && !aspect.isEmpty()) {
                                parameterStr = parameterStr + " -aspect " + aspect;
                            }
                        }



                            //FFmpeg
                            if(edittext1.getText().toString().toLowerCase().equals("amr")) {
                                // Assignment, not append: for AMR every option after -i is
                                // replaced by "-ar 8000", while start and duration are kept.
                                parameterStr = " -ar 8000";
                            }
                            if(edittext1.getText().toString().toLowerCase().equals("opus")) {
                                parameterStr = parameterStr + " -strict -2";
                            }
                            // OGG output drops any video stream and encodes the audio with
                            // libvorbis.
                            if(edittext1.getText().toString().toLowerCase().equals("ogg")) {
                                parameterStr = parameterStr + " -vn -codec:a libvorbis";
                            }

                            // The output name and location follow the same rules as for images.
                            filename = mainActivity.createFileName(sourceFileNoEx) + "." + edittext1.getText().toString().toLowerCase();
                            Uri exportUri;
                            if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                File exportFile = new File(mainActivity.settingText1 + filename);
                                exportUri = FileProvider.getUriForFile(getActivity(), "com.brirofen.mediaconverter.fileprovider", exportFile);
                            }else{
                                ContentResolver resolver = getActivity().getContentResolver();
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                                String subFolder = mainActivity.subFolder;
                                if(subFolder!=null && !"".equals(subFolder)){
                                    if  (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + subFolder);
                                    }else{
                                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/"+subFolder);
                                    }
                                }else{
                                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                                }
                                exportUri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                            }

                            if (exportUri != null) {
                                // Builds the arguments as: options before the input, -i, the
                                // input, the GIF palette filter when needed, options after the
                                // input, then the output. Example: start "0:0:5" and size
                                // "640x480" give -ss, 0:0:5, -i, input, -s, 640x480, output.
                                List<String> argumentList = new LinkedList<String>();
                                if (parameterStrBeforeI != null && !parameterStrBeforeI.equals("")) {
                                    // Option strings are split on single spaces and blank pieces
                                    // dropped, so a value typed with inner spaces becomes several
                                    // arguments.
                                    String[] parameterStr2Array = parameterStrBeforeI.split(" ");
                                    if (parameterStr2Array.length > 0) {
                                        for (int j = 0; j < parameterStr2Array.length; j++) {
                                            if (parameterStr2Array[j] == null || parameterStr2Array[j].trim().equals("")) {

                                            } else {
                                                argumentList.add(parameterStr2Array[j].trim());
                                            }
                                        }
                                    }
                                }
                                argumentList.add("-i");

                                // FFmpegKitConfig turns the content URI into an input parameter
                                // ffmpeg can open for reading through the Storage Access
                                // Framework.
                                String safInputId = FFmpegKitConfig.getSafParameterForRead(requireContext(), Uri.parse(sourceFile));
                                argumentList.add(safInputId);
                                if(edittext1.getText().toString().toLowerCase().equals("gif")) {
                                    argumentList.add("-vf");
                                    // Splits the video in two, builds a colour palette from one
                                    // copy with palettegen and applies it to the other with
                                    // paletteuse.
                                    argumentList.add("split[s0][s1];[s0]palettegen[p];[s1][p]paletteuse");
                                }
                                if (parameterStr != null && !parameterStr.equals("")) {
                                    String[] parameterStr2Array = parameterStr.split(" ");
                                    if (parameterStr2Array.length > 0) {
                                        for (int j = 0; j < parameterStr2Array.length; j++) {
                                            if (parameterStr2Array[j] == null || parameterStr2Array[j].trim().equals("")) {
                                            } else {
                                                argumentList.add(parameterStr2Array[j].trim());
                                            }
                                        }
                                    }
                                }

                                // The write parameter for the output URI is the last argument, so
                                // ffmpeg treats it as the output.
                                String safID = FFmpegKitConfig.getSafParameterForWrite(requireContext(), exportUri);
                                argumentList.add(safID);
                                // Hands the finished argument array to the activity to run ffmpeg.
                                mainActivity.execFFmpegBinary(argumentList.toArray(new String[argumentList.size()]));
                            }
                        } catch (Exception ex) {
                        }
                }
            }catch(Exception ex){
        }
    }
    }

    /**
     * Divides both source sides by the larger requested side and keeps the larger rounded
     * quotient. Example: 4000x3000 to 1000x750 divides by 1000, giving 3 and 4, so 4. A source
     * within both requested sides gives 1, and a result of 0 is treated by the decoder like 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            float resize = 1;
            if (reqHeight > reqWidth) {
                resize = reqHeight;
            } else {
                resize = reqWidth;
            }
            inSampleSize = Math.round(height / resize);
            int inSampleSize2 = Math.round(width / resize);
            if (inSampleSize <= inSampleSize2) {
                inSampleSize = inSampleSize2;
            }
        }
        return inSampleSize;
    }

    /**
     * Inner task sharing the fragment's fields; startConversion runs on its background thread and
     * the toast in onPostExecute runs on the main thread.
     */
    public class ConvertAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(String... args) {
            // Any exception from startConversion is swallowed, so onPostExecute still runs and
            // shows its toast.
            try {
                startConversion();
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            try {
                // Only image runs open the progress dialog, so only they cancel it here.
                if (targetFormatType.equals("image")) {
                    if (progressDialog != null) {
                        try {
                            progressDialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                }
                // The toast names the folder copied from the activity at the start of
                // startConversion.
                Toast.makeText(getActivity(), "Check output files at folder " + settingText1 + ".", Toast.LENGTH_LONG).show();
            } catch (Exception e) {

            }
        }
    }
    /**
     * Adds a URI string to both lists unless imagesUri already holds it, then refreshes buttons
     * and label. Null input is ignored.
     */
    public void addStringToArray(String stringToSave){
        if(stringToSave == null){
            return;
        }
        // An empty list is swapped for a new empty one, which leaves the contents unchanged.
        if(imagesUri==null ||imagesUri.isEmpty()){
            imagesUri = new ArrayList<String>();
        }
        if(mSelectPath==null ||mSelectPath.isEmpty()){
            mSelectPath = new ArrayList<String>();
        }
        boolean same = false;
        // Duplicates are detected against imagesUri only, and a new entry is added to both lists
        // together so they stay in step.
        if (imagesUri.size() > 0) {
            for (int i = 0; i < imagesUri.size(); i++) {
                if (stringToSave.equals(imagesUri.get(i))) {
                    same = true;
                    break;
                }
            }
        }
        if (!same) {
            imagesUri.add(stringToSave);
            mSelectPath.add(stringToSave);
        }
        //Enable button
        if(imagesUri.size()>0){
            // The null checks let this run before onCreateView has bound the widgets.
            if(button2!=null){
                button2.setEnabled(true);
            }
            if(button5!=null){
                button5.setEnabled(true);
            }
        }else{
            if(button2!=null){
                button2.setEnabled(false);
            }
            if(button5!=null){
                button5.setEnabled(false);
            }
        }
        if(imagesUri.size()==1){
            if(textview1!=null){
                textview1.setText("Source Files: 1 media file");
            }
        }else if(imagesUri.size()==0){
            if(textview1!=null){
                textview1.setText("Source Files: No file chosen.");
            }
        }else{
            if(textview1!=null){
                // The count shown comes from mSelectPath, which holds the same entries as
                // imagesUri.
                textview1.setText("Source Files: " + Integer.toString(mSelectPath.size()) + " media files");
            }
        }
    }
}
