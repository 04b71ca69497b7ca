/*
 * Robolectric tests of two shared parts, run against StandInHost on localhost, which is started
 * once for the class. RemoteMetadataTask turns a stream url into a StreamInfo read from the
 * station's status page, or reports a page it could not read. SetRingtoneService stores a remote
 * track in MediaStore and makes it the default ringtone.
 */
package com.obtano.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class SharedScreenPartsTest {
    /**
     * Runs each task inline on the calling thread, so doInBackground finishes before
     * executeOnExecutor returns. Only the result delivery, posted to the main looper, is then
     * left.
     */
    private static final Executor NOW = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    @BeforeClass
    public static void startHost() throws Exception {
        StandInHost.start();
    }

    /** Runs the status lookup of a stream url and returns what the listener heard, in order. */
    private static List<Object> lookUp(String streamUrl) {
        final List<Object> heard = new ArrayList<>();
        new RemoteMetadataTask(new ListenerHolder.ResultListener() {
            @Override
            public void onResult(StreamInfo info) {
                heard.add(info);
            }

            @Override
            public void onHtml(String url, int code) {
                heard.add(url + " " + code);
            }
        }).executeOnExecutor(NOW, streamUrl);
        // Runs that posted delivery, so the listener has been called before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void remoteStatusIsReadFromTheStreamServersStatusPage() {
        List<Object> heard = lookUp(StandInHost.url("/live"));
        assertEquals(1, heard.size());
        StreamInfo info = (StreamInfo) heard.get(0);
        assertEquals(1, info.serverStatus);
        assertEquals(32, info.maxListeners);
        // 128 is the bitrate StandInHost computes, 8000 samples a second times 16 bits, divided by
        // 1000.
        assertEquals(128, info.bitrate);
        assertEquals(0, info.currentListeners);
        // The song number after this prefix advances every 30 seconds of the host's uptime, so
        // only the prefix is fixed.
        assertTrue(info.getSongTitle(), info.getSongTitle().startsWith("Stand-in Station - Tone "));
    }

    @Test
    public void unreadableStatusIsReportedAsBadHtmlThenNoResult() {
        // Nothing is expected to answer on port 1, so reading the status fails.
        String url = "http://localhost:1/live";
        List<Object> heard = lookUp(url);
        assertEquals(2, heard.size());
        // The failure arrives first as onHtml with code -1, then as onResult with null.
        assertEquals(url + " -1", heard.get(0));
        assertEquals(null, heard.get(1));
    }

    @Test
    public void remoteTrackBecomesTheDefaultRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = StandInHost.url("/audio/bell.wav");
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem(url, "Bell", "", AudioItem.SourceType.REMOTE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // Called directly, so the download, the insert and the broadcast finish on the test thread
        // before the checks run.
        service.onHandleIntent(intent);

        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(true, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ringtones", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        byte[] head = new byte[4];
        // The first four bytes of the new default ringtone must read as RIFF, the start of the WAV
        // that StandInHost served. This shows the downloaded bytes were written to the inserted
        // MediaStore entry.
        InputStream in = app.getContentResolver().openInputStream(ringtone);
        assertEquals(4, in.read(head));
        in.close();
        assertEquals("RIFF", new String(head, "US-ASCII"));
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
