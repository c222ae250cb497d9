/*
 * Lists the songs of the first show of the last fetched organization, ticks those already saved as
 * .mp3 files in the download directory, and deletes files there that the show no longer contains.
 * Tapping a row downloads one song with a DownloadTask. The menu starts a batch that downloads all
 * songs or only missing ones, and each finished task calls downloadComplete, which advances
 * downloadShowProgress, starts the next song and rebuilds the list through loadData. loadData also
 * refreshes names, which songAlreadyDownloaded reads. Refresh logs in again with the stored
 * rehearsal code and reloads everything.
 */
package com.telrafen.telrafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class DownloadSongs extends AppCompatActivity
{

    /**
     * One row per song, in arrayOfSongs order; the value is 1 when the song's file is present,
     * else 0.
     */
    DownloadSongsModel[] modelItems;
    /**
     * File names found in the download directory, sorted ignoring case; rebuilt by each loadData
     * and null until the first one runs.
     */
    ArrayList<String> names;
    GetShowResponse.Show show;
    ArrayList<GetShowResponse.Song> arrayOfSongs;

    /**
     * index and top hold the list scroll position captured on a row click; loadData restores it
     * only when finishedDownloading is set.
     */
    int index;
    int top;
    View firstChildView;
    boolean finishedDownloading;

    GetShowResponse.Organization organization;
    /**
     * Batch mode read by downloadComplete; downloadShowProgress is the arrayOfSongs index of the
     * batch's current song.
     */
    Boolean downloadAll = false;
    Boolean downloadAllMissing = false;
    int downloadShowProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_songs);

        // Adjust layout to avoid drawing beneath status bar/navigation bar
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true);

        // Pad the first child based on insets
        ViewCompat.setOnApplyWindowInsetsListener(
                ((ViewGroup) findViewById(android.R.id.content).getRootView().findViewById(android.R.id.content)).getChildAt(0),
                (fView, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // Apply the insets paddings to the view.
                    fView.setPadding(insets.left, insets.top, insets.right, insets.bottom);

                    // Return CONSUMED if you don't want the window insets to keep being
                    // passed down to descendant views.
                    return WindowInsetsCompat.CONSUMED;
                });

        // Keeps the screen on while this screen is open, so long downloads are not interrupted by
        // the display turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // May be null; startLoadingProcess then keeps the current show and arrayOfSongs.
        organization = NetworkHelper.getLastFetchedOrganization(this);
        startLoadingProcess();
    }

    public void startLoadingProcess()
    {
        if(organization!=null)
        {
            // Only the organization's first show is listed.
            show = organization.organizationShows.get(0);
            arrayOfSongs = show.songs;
            //set action bar title
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(show.showName);
            }
        }
        loadData();
    }

    public void loadData()
    {
        File directory = NetworkHelper.getDirectory(this);
        // Without the directory no list is built and no cleanup happens.
        if (!directory.exists()) {
            Toast.makeText(this,"Cannot store downloads",Toast.LENGTH_LONG).show();
            return;
        }

        names = new ArrayList<String>();


        // list() yields null when the path is not a readable directory; names then stays empty and
        // every song shows as missing.
        String[] fileList = directory.list();

        if(fileList!=null)
        {
            if(fileList.length==0)
            {
                Log.d("mtpit","The directory is empty");
            }
            else
            {
                for (String temp : fileList)
                {
                    Log.d("mtpit",temp);
                }
            }

            Collections.addAll(names, fileList);
            Collections.sort(names, String::compareToIgnoreCase);
        }

        //compare list
        //Store song names into array
        ArrayList<String> songsInCurrentShow = new ArrayList<String>();
        // Expected file names follow the same songName + ".mp3" rule that downloadSong uses.
        for(GetShowResponse.Song song: arrayOfSongs)
        {
            songsInCurrentShow.add(song.songName+".mp3");
        }

        //find files that are not a part of the current show
        //find them in all directories
        //then delete all of them
        for(String file:names)
        {
            // contains is case-sensitive, unlike songAlreadyDownloaded, so for song "Intro" a file
            // "Intro.MP3" is deleted here.
            if(!songsInCurrentShow.contains(file))
            {

                // Searches from the directory itself down through subdirectories and deletes every
                // entry with that name.
                findAndDeleteFile(directory, file);
            }
        }



        ListView listView = findViewById(R.id.listView);

        modelItems = new DownloadSongsModel[arrayOfSongs.size()];

        for(int i =0;i<arrayOfSongs.size();i++)
        {
            GetShowResponse.Song song = arrayOfSongs.get(i);

            int check = songAlreadyDownloaded(song) ? 1 : 0;

            modelItems[i] = new DownloadSongsModel(song.songName, check);
        }

        // A new adapter is built on each loadData, so the list always matches modelItems.
        CustomAdapter customAdapter=new CustomAdapter(this,modelItems);

        listView.setAdapter(customAdapter);
        // The flag is consumed once so a later reload keeps the default position.
        if(finishedDownloading)
        {
            finishedDownloading=false;
            listView.setSelectionFromTop(index,top);
        }

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            GetShowResponse.Song song = arrayOfSongs.get(position);
            // A single song ends any batch that an earlier failed download left running.
            downloadAll = downloadAllMissing = false;
            downloadSong(song);
            // Taken at click time; top is the first visible row's offset below the list padding,
            // so setSelectionFromTop puts it back at the same pixel position.
            index = listView.getFirstVisiblePosition();
            firstChildView = listView.getChildAt(0);
            top = (firstChildView == null) ? 0 : firstChildView.getTop() - listView.getPaddingTop();


        });


    }

    public void downloadSong(GetShowResponse.Song song)
    {
        //make sure names are correct
        File directory = NetworkHelper.getDirectory(this);
        String finalFileName = song.songName+".mp3";
        File target = new File(directory,finalFileName);
        // Rejects names that resolve elsewhere, for example a songName of "../x" whose canonical
        // path leaves the directory.
        if (!isInsideDirectory(directory, target))
        {
            Toast.makeText(this,"Cannot store "+finalFileName,Toast.LENGTH_LONG).show();
            return;
        }

        DownloadTask download = new DownloadTask(this,target,"Downloading "+finalFileName, this);
        // One task per song; batches continue only through downloadComplete once this task
        // finishes.
        download.execute(song.songUrl);
    }

    /**
     * Canonical paths resolve ".." and symbolic links; adding the separator stops "/a/music2/x"
     * from counting as inside "/a/music". Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Depth first: children are searched before the entry itself is checked, and a directory with
     * the target name is also passed to delete.
     */
    void findAndDeleteFile(File f, String target)
    {

        if(f.isDirectory())
        {
            File[] allContents = f.listFiles();
            if(allContents != null)
            {
                for(File found: allContents)
                {
                    findAndDeleteFile(found, target);
                }
            }
        }

        if(f.getName().equals(target))
        {
            f.delete();
        }
    }

    /**
     * Streams a URL into one target file on a background thread while a ProgressDialog shows
     * progress; the String result is null on success and error text otherwise.
     */
    public static class DownloadTask extends AsyncTask<String, Integer, String>
    {
        private final Context mContext;
        private final File mTargetFile;
        private final ProgressDialog mPDialog;
        /**
         * Stays null when no PowerManager is available.
         */
        private PowerManager.WakeLock mWakeLock;
        final DownloadSongs activity;

        DownloadTask(Context context, File file, String message, DownloadSongs downloadSongs)
        {
            activity = downloadSongs;
            mContext = context;
            mTargetFile = file;
            mPDialog = new ProgressDialog(context);
            mPDialog.setMessage(message);
            mPDialog.setIndeterminate(true);
            mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPDialog.setCancelable(true);
            // Cancelling the dialog requests cancellation; the read loop checks isCancelled, and
            // AsyncTask then calls onCancelled instead of onPostExecute.
            mPDialog.setOnCancelListener(dialog -> cancel(true));
            Log.i("DownloadTask","Constructor done");
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                Log.i("DownloadTask","Response "+connection.getResponseCode());

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();


                // download the file
                input = connection.getInputStream();
                // false overwrites any earlier copy instead of appending.
                output = new FileOutputStream(mTargetFile,false);

                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        Log.i("DownloadTask","Cancelled");
                        // The output stream is closed in finally; the partial file is deleted
                        // later by downloadCanceled.
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                Log.e("DownloadSongs", "error downloading songs", e);
                // The opened file holds only part of the song, so it is not kept as downloaded.
                if (output != null) mTargetFile.delete();
                // onPostExecute shows this text and does not call downloadComplete, so a running
                // batch does not advance.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Null tells onPostExecute the download succeeded.
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if(pm!=null)
            {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        getClass().getName());
                // The timeout frees the lock after 10 minutes even if it is never released.
                mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            }
            mPDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mPDialog.setIndeterminate(false);
            mPDialog.setMax(100);
            mPDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled()
        {
            mWakeLock.release();
            activity.downloadCanceled(mTargetFile);
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.i("DownloadTask","Work Done! PostExecute");
            mWakeLock.release();
            mPDialog.dismiss();
            if (result != null)
                Toast.makeText(mContext, "Download error: " + result, Toast.LENGTH_LONG).show();
            else
            {
                // Success path: downloadComplete chains the next batch song and reloads the list.
                activity.downloadComplete();
            }
        }
    }


    /**
     * Renders each model as a row whose checkbox is ticked when the value is 1.
     */
    public class CustomAdapter extends ArrayAdapter<DownloadSongsModel>
    {
        CustomAdapter(Context context, DownloadSongsModel[] modelItems)
        {
            super(context, R.layout.download_row, modelItems);
            this.context=context;
            this.modelItems=modelItems;
        }
        @Override
        public @NonNull
        View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            @SuppressLint("ViewHolder")  View customView = inflater.inflate(R.layout.download_row,parent,false);

            TextView textView = customView.findViewById(R.id.download_textview);
            CheckBox checkBox = customView.findViewById(R.id.download_checkbox);

            DownloadSongsModel item = modelItems[position];
            textView.setText(item.getName());
            checkBox.setChecked(item.getValue() == 1);

            return customView;
        }

        final Context context;
        final DownloadSongsModel[] modelItems;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        //make sure this button looks correct
        getMenuInflater().inflate(R.menu.menu_song_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //download music
        if (id == R.id.download_all_songs)
        {
            // Guard needed because downloadAllSongs reads arrayOfSongs.get(0) unconditionally.
            if(!arrayOfSongs.isEmpty())
            {
                downloadShowProgress=0;
                // Clears the other mode; downloadComplete checks downloadAll first, so only one
                // mode should be set.
                downloadAllMissing = false;
                downloadAllSongs();
            }
            return true;
        }
        if (id == R.id.download_missing_songs)
        {
            downloadShowProgress= 0;
            downloadAll = false;
            // No empty check is needed because the loop in downloadMissingSongs stops at the list
            // size.
            downloadMissingSongs();
            return true;
        }
        if (id == R.id.refresh_show)
        {
            refreshShow();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void downloadAllSongs()
    {
        downloadAll = true;
        // Downloads the current index even if the file exists, overwriting it.
        GetShowResponse.Song song = arrayOfSongs.get(downloadShowProgress);
        downloadSong(song);
    }

    public void downloadMissingSongs()
    {
        downloadAllMissing = true;
        GetShowResponse.Song currSong = null;
        // Skips songs already listed in names. Example: songs A, B, C with A and B present and
        // progress 0 stops at index 2 and downloads C.
        while (downloadShowProgress < arrayOfSongs.size())
        {
            currSong = arrayOfSongs.get(downloadShowProgress);
            if(!songAlreadyDownloaded(currSong))
            {
                break;
            }
            downloadShowProgress++;
        }
        //currSong is not already downloaded
        if(currSong!=null && !songAlreadyDownloaded(currSong))
        {
            downloadSong(currSong);
        }
    }

    public void refreshShow()
    {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Refreshing show");
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        // Asks the server again with the last rehearsal code; on success the first organization is
        // saved as JSON, reread and the list rebuilt.
        String rehearsalCode = SharedPrefsHelper.getLastRehearsalCode(this);
        NetworkHelper.logInWithRehearsalCode(response -> {
            if(response!=null &&response.success && response.result!=null && !response.result.isEmpty())
            {
                SharedPrefsHelper.setOrganization(DownloadSongs.this, new Gson().toJson(response.result.get(0)));
                organization = NetworkHelper.getLastFetchedOrganization(this);
                startLoadingProcess();
            }
            // Dismissed on both success and failure; on failure the list is left as it was.
            progress.dismiss();
        }, rehearsalCode, this);
    }

    public void downloadComplete()
    {

        if(downloadAll)
        {
            downloadShowProgress++;
            if(downloadShowProgress < arrayOfSongs.size())
            {
                // The next task starts before the loadData below, which runs for every finished
                // song.
                downloadAllSongs();
            }
        }
        else if (downloadAllMissing)
        {
            downloadShowProgress++;
            if(downloadShowProgress < arrayOfSongs.size())
            {
                // names still comes from the previous loadData here, but downloadShowProgress
                // already points past the song just saved.
                downloadMissingSongs();
            }
        }

        // Makes the following loadData restore the scroll position captured on the last row click.
        finishedDownloading = true;
        loadData();
    }

    public void downloadCanceled(File target)
    {
        Toast.makeText(DownloadSongs.this,"Download canceled",Toast.LENGTH_SHORT).show();
        // Clearing both modes first makes downloadComplete only reload the list rather than start
        // another song.
        downloadAll = downloadAllMissing = false;
        // The cancelled task leaves a partial file, which is removed so it is not shown as
        // downloaded.
        boolean success = target.delete();
        if (!success) Log.w("DownloadSong","failed to delete file");
        downloadComplete();
    }

    public boolean songAlreadyDownloaded(GetShowResponse.Song song)
    {
        // Before the first loadData nothing counts as downloaded.
        if(names==null)
        {
            return false;
        }
        for (int i = 0; i< names.size(); i++)
        {
            // Matching ignores case, so "intro.MP3" counts for a song named "Intro".
            if(names.get(i).equalsIgnoreCase(song.songName+".mp3"))
            {
                return true;
            }
        }
        return false;
    }


}
