/*
 * Lets the user browse patterns on a remote server in three steps (pack, then folder, then
 * pattern) and opens the chosen one in the Designer fragment. Each step registers a one-shot local
 * broadcast receiver, shows a spinner and starts an AsyncTask that downloads a newline-separated
 * list. The task broadcasts its result, and the receiver shows a chooser, unregisters itself and,
 * on a pick, moves to the next step. The chosen pack and folder names are kept in static fields
 * that the later downloads build their URLs from. Pattern thumbnails are downloaded once and then
 * read from cache files in the app's files directory.
 */
package com.pelderio.atomic;

import static android.content.ContentValues.TAG;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PatternGallery extends Fragment {

    /**
     * Every request URL is this value with a path appended directly, so it has to end with a
     * slash.
     */
    String mServerPath = "https://extras.patternserver.example/patterns/";

    ImageButton openPack, openFolder;
    TextView folderName, packName;

    /**
     * Static, so the last chosen pack and folder are shared by every instance and outlive the
     * fragment. namePack and nameFolder feed the download URLs; before any choice they are empty
     * strings.
     */
    static int idxPack, idxFolder;
    static String namePack="", nameFolder="";

    private ProgressDialog progress;

    /**
     * Actions for the three local broadcasts that carry results from the background tasks to the
     * receivers below.
     */
    public static final String GOT_PACKS = "com.example.bluetooth.le.GOT_PACKS";
    public static final String GOT_FOLDERS = "com.example.bluetooth.le.GOT_FOLDERS";
    public static final String GOT_FILENAMES = "com.example.bluetooth.le.GOT_FILENAMES";


    public static PatternGallery newInstance() {
        return new PatternGallery();
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View galleryView = inflater.inflate(R.layout.pattern_gallery, container, false);
        // A serverPath saved in the private settings file overrides the default; without one, the
        // default stays.
        mServerPath = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("serverPath", mServerPath);


        openPack = (ImageButton) galleryView.findViewById(R.id.buttonOpenPack);
        openFolder = (ImageButton) galleryView.findViewById(R.id.buttonOpenFolder);
        folderName= (TextView) galleryView.findViewById(R.id.textFolderName);
        packName= (TextView) galleryView.findViewById(R.id.textPackName);


        openPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPackChooser();
            }
        });
        openFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFolderChooser();
            }
        });

        // The pack chooser starts as soon as the view is created, so opening this screen contacts
        // the server right away.
        showPackChooser();

        return galleryView;
    }

    private void showPackChooser(){
        // The receiver is registered before the task starts so that it is in place when the result
        // is broadcast. mGotPacks unregisters itself after one delivery, and serverErrorAlert does
        // the same on failure.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGotPacks,new IntentFilter(PatternGallery.GOT_PACKS));
        showProgressAlert("Fetching available packs from server.");
        new downloadPacks().execute();
    }


    private void loadPack(final int idxPack, final String namePack){
        // The spinner from the pack request is still showing. It must be closed here, because
        // showProgressAlert will overwrite the only reference to it.
        hideProgressAlert();
        // Assigning through this writes the static fields, which downloadFolders and
        // downloadFileNames read to build their URLs.
        this.idxPack = idxPack;
        this.namePack = namePack;
        packName.setText("Pack: "+namePack);
        showFolderChooser();
    }

    private void showFolderChooser(){
        // Uses the stored namePack, so when reached from the folder button it lists the folders of
        // the last chosen pack.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGotFolders,new IntentFilter(PatternGallery.GOT_FOLDERS));
        showProgressAlert("Fetching folders from server.");
        new downloadFolders().execute();

    }

    private void loadFolder(final int idxFolder, final String nameFolder){
        hideProgressAlert();
        this.idxFolder = idxFolder;
        this.nameFolder = nameFolder;
        folderName.setText("Folder: "+nameFolder);

        // The same one-shot pattern as the other steps. mGotFileNames unregisters after one
        // delivery, whether or not any patterns came.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGotFileNames,new IntentFilter(PatternGallery.GOT_FILENAMES));
        showProgressAlert("Fetching patterns from server.");
        new downloadFileNames().execute();
    }

    /**
     * Reads the whole response body into memory and returns it, or returns null when opening,
     * connecting or reading throws an IOException. Connect and read each time out after 10
     * seconds. The read timeout applies to each blocking read, not to the whole download.
     */
    static byte[] downloadFile(URL url) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            byte[] buffer = new byte[4096];
            int read;
            try (InputStream inputStream = connection.getInputStream()) {
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
                // bytes is appended in order.
                while ((read=inputStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return baos.toByteArray();
    }

    /**
     * Resolves name inside dir and rejects any name whose canonical path leaves it. Example: dir
     * /d/files with name x/../../y resolves to /d/y, which does not start with /d/files/, so an
     * IOException is thrown. The trailing separator in base also stops a sibling such as /d/files2
     * from passing the prefix check.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private class downloadPacks extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // The pack list is served from the server root, one pack name per line.
            String urlPacks = mServerPath + "folders.php";
            Intent intent = new Intent(GOT_PACKS);
            try {
                byte[] btResponse = downloadFile(new URL(urlPacks));
                // On a failed download nothing is broadcast. serverErrorAlert runs on the UI
                // thread instead, unregisters mGotPacks and offers a way back to the Designer.
                if (btResponse == null) {
                    hideProgressAlert();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverErrorAlert();
                        }
                    });
                    return null;
                } else {
                    String response = new String(btResponse);
                    // Carriage returns are removed first so that CRLF and LF bodies give the same
                    // names. Example: a\r\nb\r\n becomes [a, b], because split drops trailing
                    // empty strings.
                    String[] arrayPacks = response.replace("\r","").split("\n");
                    intent.putExtra("PACKS",arrayPacks);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            } catch (Exception e) {
                // Other exceptions, such as a MalformedURLException from a bad serverPath setting,
                // take the same error path as a failed download.
                Log.e(TAG, "Download Error ", e);
                hideProgressAlert();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        serverErrorAlert();
                    }
                });
            }

            return null;

        }

    }

    private class downloadFolders extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Folders are listed per pack, so the URL depends on the namePack set by loadPack.
            String urlFolders = mServerPath + namePack + "/folders.php";
            Intent intent = new Intent(GOT_FOLDERS);
            try {
                byte[] btResponse = downloadFile(new URL(urlFolders));
                // When downloadFile returned null, this constructor throws. The catch below then
                // sends the intent without FOLDERS, which mGotFolders treats as a failure.
                String response = new String(btResponse);
                String[] arrayFolders = response.replace("\r","").split("\n");
                intent.putExtra("FOLDERS",arrayFolders);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            } catch (Exception e) {
                Log.e(TAG, "Download Error ", e);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }

            return null;

        }

    }

    private class downloadFileNames extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // One request returns the folder's pattern file names, one per line. Each name is then
            // fetched from pack/folder/name as its thumbnail image.
            String urlPatterns = mServerPath + namePack + "/patterns.php?folder="+nameFolder;
            Intent intent = new Intent(GOT_FILENAMES);
            try {
                byte[] btResponse = downloadFile(new URL(urlPatterns));
                String response = new String(btResponse);
                String[] arrayPatterns = response.replace("\r","").split("\n");
                intent.putExtra("FILENAMES",arrayPatterns);

                byte[] buffer;
                // i counts names from 1, so thumbnails go into extras IMG1 to IMGn in list order
                // and FILECOUNT ends as n. The receiver relies on this numbering to pair IMGi with
                // name i - 1.
                int i=0;
                for (String s: arrayPatterns){
                    i++;
                    String urlP = mServerPath + namePack + "/" + nameFolder + "/"+ s;
                    // The cache name joins pack, folder and pattern name with underscores: pack P,
                    // folder F and file a.png give patterns_P_F_a.png.
                    String fname = "patterns_"+namePack+"_"+nameFolder+"_"+s;

                    // Thumbnails are cached in the app's files directory
                    File file = fileInDir(getActivity().getFilesDir(), fname);
                    // A cached file is read whole and sent as the thumbnail without contacting the
                    // server.
                    if(file.exists()){
                        FileInputStream fis = new FileInputStream(file);
                        int size = (int) file.length();
                        buffer = new byte[size];
                        BufferedInputStream buf = new BufferedInputStream(fis);
                        buf.read(buffer, 0, size);
                        buf.close();
                        intent.putExtra("IMG"+i,buffer);
                    }else{
                        btResponse = downloadFile(new URL(urlP));
                        // A failed download is not cached, so the next visit fetches it again.
                        if (btResponse == null) throw new IOException("Download failed: " + urlP);
                        // The file is written only after a download has succeeded, so each cache
                        // file holds a full response body.
                        file.createNewFile();
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(btResponse);
                        }
                        intent.putExtra("IMG"+i,btResponse);
                    }
                }
                // Reached only when every name produced an image, so FILECOUNT equals the number
                // of names.
                intent.putExtra("FILECOUNT", i);

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            } catch (Exception e) {
                Log.e(TAG, "Download Error ", e);
                // Any failure, including a single thumbnail, reports zero files, so the receiver
                // shows no chooser. Names and images already added to the intent are then ignored.
                intent.putExtra("FILECOUNT",0);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }

            return null;

        }

    }

    /**
     * Each call creates a new non-cancelable spinner and stores it in progress, replacing the
     * reference to any earlier one. hideProgressAlert can close only the latest.
     */
    private void showProgressAlert(String s) {
        progress = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_DARK);
        progress.setMessage(s);
        progress.show();
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage(s);
    }

    /**
     * progress must already exist, so this is valid only after showProgressAlert has run at least
     * once.
     */
    private void hideProgressAlert() {
        if (progress.isShowing()) {
            progress.dismiss(); // dismiss dialog
        }
    }

    private void serverErrorAlert(){
        // No pack list comes on this path, so the receiver goes here as it does on delivery.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGotPacks);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Server or connection error.  Check your Internet connection and try again.");
        // OK leaves the gallery and opens the Designer with an empty file name.
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ((MainActivity) getActivity()).openFragment(Designer.newInstance(""));
                    }
                });
        alertDialog.show();
    }

    private BroadcastReceiver mGotPacks = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PACKS is expected to be present, since downloadPacks broadcasts only after a
            // successful download.
            final String[] arrayPacks = intent.getStringArrayExtra("PACKS");
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity(),R.style.DefaultDialogTheme);
            builderSingle.setTitle("Choose Pattern Pack");
          final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                  getActivity(),
                  android.R.layout.simple_selectable_list_item);
            // Rows keep the server's order, so which in the click handler is also the index into
            // arrayPacks.
            for(int i=0; i< arrayPacks.length; i++) arrayAdapter.add(arrayPacks[i]);
            builderSingle.setNegativeButton(
                    "cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the chooser and the spinner left from the request,
                            // which ends the flow at this step.
                            hideProgressAlert();
                            dialog.dismiss();
                        }
                    });

            builderSingle.setAdapter(
                    arrayAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadPack(which, arrayPacks[which]);
                        }
                    });
            builderSingle.show();
            // Unregistered once the dialog is shown, so every later pack request has to register
            // again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGotPacks);
        }
    };

    private BroadcastReceiver mGotFolders = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String[] arrayFolders = intent.getStringArrayExtra("FOLDERS");
            // A missing FOLDERS extra marks a failed request: the spinner closes, the receiver is
            // removed and no chooser appears.
            if(arrayFolders == null){
                hideProgressAlert();
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGotFolders);
                return;
            }
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
            builderSingle.setTitle("Choose A Folder");
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    getActivity(),
                    android.R.layout.simple_selectable_list_item);
            for(int i=0; i< arrayFolders.length; i++) arrayAdapter.add(arrayFolders[i]);
            builderSingle.setNegativeButton(
                    "cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideProgressAlert();
                            dialog.dismiss();
                        }
                    });

            builderSingle.setAdapter(
                    arrayAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking a folder starts the pattern download for the pack and folder
                            // now stored.
                            loadFolder(which, arrayFolders[which]);
                        }
                    });
            builderSingle.show();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGotFolders);

        }
    };

    private BroadcastReceiver mGotFileNames = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner closes before the result is checked, so it ends up hidden in both
            // outcomes.
            hideProgressAlert();
            byte[] buffer;
            final String[] arrayNames;
            final int count = intent.getIntExtra("FILECOUNT",0);
            // Zero marks a failed request, in which case no chooser is built.
            if(count == 0) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGotFileNames);
                return;
            }
            arrayNames = intent.getStringArrayExtra("FILENAMES");

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            builderSingle.setTitle("Choose A Pattern");

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    getActivity(),
                    android.R.layout.simple_selectable_list_item);
            for(int i=0; i< arrayNames.length; i++) arrayAdapter.add(arrayNames[i]);
            // Bitmaps are indexed from 0 while the extras start at IMG1, hence i - 1. Each image
            // is scaled to 80 by 80 pixels without filtering.
            Bitmap myBitmap[] = new Bitmap[count];
            for(int i=1; i<= count; i++) {
                buffer = intent.getByteArrayExtra("IMG" + i);
                myBitmap[i - 1] = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), 80, 80, false);
            }
            // The adapter pairs arrayNames and myBitmap by position, so which in the click handler
            // selects the matching name.
            final PatternListAdapter adapter = new PatternListAdapter(getActivity(), arrayNames,myBitmap);

            builderSingle.setNegativeButton(
                    "cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideProgressAlert();
                            dialog.dismiss();
                        }
                    });

            builderSingle.setAdapter(
                    adapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The Designer receives the pattern's full server URL, built the same
                            // way as the thumbnail URL in downloadFileNames.
                            loadPatternFile(mServerPath + namePack + "/" + nameFolder + "/"+ arrayNames[which]);
                        }
                    });
            builderSingle.show();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGotFileNames);
        }
    };

    /**
     * Replaces this screen, through MainActivity, with a Designer for the given URL.
     */
    private void loadPatternFile(String fileName){
        ((MainActivity)getActivity()).openFragment(Designer.newInstance(fileName));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three receivers are unregistered here, which covers a request still pending when the
        // fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGotPacks);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGotFolders);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGotFileNames);
    }

}
