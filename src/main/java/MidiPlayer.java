/*
 * Plays MIDI resources chosen by index through the MIDP media API, holding one Player and its
 * resource stream at a time. playTrack throttles calls, stops any current playback and starts the
 * requested track, looping it when asked. startTrack stops playback again, opens the resource,
 * prepares the player and starts it. stopPlayback releases the player and the stream and can be
 * called at any point.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MidiPlayer: điều khiển phát MIDI qua javax.microedition.media.
 */
public final class MidiPlayer {
    private Player player = null;
    private InputStream stream = null;
    private String[] midiNames;

    private int currentIndex = -1;
    private boolean loopEnabled = false;
    private ByteArrayInputStream dataStream = null;

    public MidiPlayer(String[] names) {
        midiNames = names;
    }

    /**
     * The resource path is "/" plus the name at that index. Failures in realize and prefetch are
     * ignored so start is still attempted, and any failure while creating the player returns
     * false.
     */
    private boolean openTrack(int index) {
        try {
            if (stream != null) {
                try { stream.close(); } catch (Exception e) {}
                stream = null;
            }
            stream = getClass()
                        .getResourceAsStream("/" + midiNames[index]);
            player = Manager.createPlayer(stream, "audio/midi");
            try { player.realize(); } catch (Throwable t) {}
            try { player.prefetch(); } catch (Throwable t) {}
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static Thread worker = null;

    private long lastPlayTime=0;
    private int currentTrack;
    private boolean loopRequested;


    public void playTrack(final int index, boolean loop) {
        // Calls for the same track within 350 ms, and any call within 300 ms of the last accepted
        // one, are dropped. A second call 320 ms later therefore plays only if its index differs.
        if (index == currentTrack && lastPlayTime + 350 > System.currentTimeMillis())
            return;
        if (lastPlayTime + 300 > System.currentTimeMillis()) // bỏ qua các lần gọi quá sát nhau
            return;
        lastPlayTime = System.currentTimeMillis();

        // Cho loại nhạc mới
        stopPlayback();

        currentTrack = index;
        this.loopRequested = loop;



        startTrack(currentTrack, loopRequested);
    }

    private void startTrack(int index, boolean loop) {
        try {
            currentIndex = index;
            loopEnabled = loop;
            stopPlayback();
            if (!openTrack(index))
                return;
            // setLoopCount(255) plays the track 255 times, while a count of 1 plays it once.
            player.setLoopCount(loop ? 255 : 1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlayback() {
        if (player == null)
            return;
        // Hàm này có thể gọi ở mọi thời điểm.
        try {
            player.stop();
        } catch (Throwable t) {
        }
        try {
            player.deallocate();
        } catch (Throwable t) {
        }
        try {
            player.close();
        } catch (Throwable t) {
        }
        player = null;
        if (stream != null) { // chỉ tự đóng, khi đã thật khởi tạo
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
        }
    }

}
