/*
 * Handles each request on the IntentService worker thread, one intent at a time. onHandleIntent
 * checks the track, and copyToSoundFolder writes it into the public folder for the sound type.
 * addToMediaStore then registers that file and returns its content uri, and RingtoneManager makes
 * that uri the default. Each step needs the one before, because only the media store uri can be
 * set as the default. Both result broadcasts carry the sound type so a receiver can tell which
 * setting they concern.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track is copied into the
 * public Ringtones, Notifications or Alarms folder, added to the media store and set through
 * RingtoneManager. The outcome goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String EXTRA_AUDIO_ITEM = "com.valronex.anggacandracovermusikmp3.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.valronex.anggacandracovermusikmp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.valronex.anggacandracovermusikmp3.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.valronex.anggacandracovermusikmp3.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.valronex.anggacandracovermusikmp3.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.valronex.anggacandracovermusikmp3.extra.ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone, and that same value is echoed back in whichever
        // broadcast follows.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // A missing or empty url is rejected before any folder is created or file written.
        if ((item == null) || (item.url == null) || (item.url.length() == 0))
        {
            broadcastError("No track to set", type);
            return;
        }

        try
        {
            final File file = copyToSoundFolder(item, folder, type);
            final Uri uri = addToMediaStore(file, item, type);
            if (uri == null)
            {
                broadcastError("Unable to add " + file.getName() + " to the media store", type);
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            broadcastError(e.toString(), type);
            return;
        }

        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        // Local broadcasts match only filters that list every category of the intent, so receivers
        // must include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track (an asset within the folder, the cached copy of a remote file, the remote
     * file itself, or a local file) into the public folder for the sound type.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException
    {
        final String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
        }
        else
        {
            // Any type other than notification or alarm, not only TYPE_RINGTONE, goes to the
            // Ringtones folder.
            directory = Environment.DIRECTORY_RINGTONES;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false for a folder that already exists, so isDirectory is tested first to
        // avoid a false failure.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Unable to create " + dir);
        }

        // The file keeps the name of the track's file: "clips/a.mp3" or "http://host/a.mp3?x" give
        // "a.mp3".
        String name = item.url;
        final int query = name.indexOf('?');
        if (query >= 0)
        {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        // A url ending in '/' leaves no name; "sound" has no extension, so addToMediaStore falls
        // back to audio/mpeg for it.
        if (name.length() == 0)
        {
            name = "sound";
        }
        // An existing file of the same name is overwritten, so two tracks with the same file name
        // share one target.
        final File file = new File(dir, name);

        final InputStream in;
        if (item.isAsset())
        {
            in = getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url);
        }
        else if (item.isRemote())
        {
            final String cachedPath = AudioService.getCachedPath(item.url);
            in = (cachedPath != null) ? new FileInputStream(cachedPath) : new URL(item.url).openStream();
        }
        else
        {
            in = new FileInputStream(item.url);
        }
        // The nested finally blocks close the output before the input, and still close the input
        // when the output file cannot be opened.
        try
        {
            final OutputStream out = new FileOutputStream(file);
            try
            {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        return file;
    }

    /**
     * Replaces any media store entry for the file with one flagged for the sound type.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type)
    {
        final String path = file.getAbsolutePath();
        final String name = file.getName();

        String mimeType = null;
        final int dot = name.lastIndexOf('.');
        if (dot >= 0)
        {
            // MimeTypeMap returns null for unknown extensions, which the insert below replaces
            // with audio/mpeg.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // For the three known types exactly one flag is true; any other type sets all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // getContentUriForPath chooses the internal or external audio table from the path.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        final ContentResolver resolver = getContentResolver();
        // Deleting the row for this path first keeps repeated sets of the same file from leaving
        // duplicate entries; a null insert result is reported by the caller as an error.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }

    private void broadcastError(String message, int type)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
