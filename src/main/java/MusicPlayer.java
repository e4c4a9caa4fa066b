/*
 * Plays one MIDI track at a time from resources under /mid/, keyed by a numeric id, through a
 * single shared static Player. play closes any current player, builds a new one for the requested
 * track, applies the stored volume and starts it. stop, resume, release and the player part of
 * setVolume act only while currentTrack is not -1. The volume is kept even with no track playing,
 * and a volume of 0 makes play return without starting anything.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    /**
     * Track ids become resource names, so TRACK_BATTLE (1) loads /mid/1.mid.
     */
    public static byte TRACK_BGM = 0;
    public static byte TRACK_BATTLE = 1;
    public static byte TRACK_MENU = 2;
    public static byte TRACK_WIN = 3;
    public static byte TRACK_LOSE = 4;
    public static byte TRACK_GAMEOVER = 5;

    private static Player player = null;
    private static int currentTrack = -1;
    private static int currentLoops = -1;
    static int volume = 60;

    /**
     * The player is realized and prefetched before the loop count is set; in the MIDP media API a
     * loop count of -1 repeats the track indefinitely.
     */
    static private void createPlayer(int trackId, int loops) {
        InputStream stream = MusicPlayer.class.getResourceAsStream("/mid/" + trackId + ".mid");
        try {
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0. The player is touched only while a
     * track is current; if that track's player could not be created, the volume is only stored.
     */
    public static void setVolume(int vol) {
        volume = vol;
        volume = Math.max(0, volume);
        volume = Math.min(100, volume);
        if (currentTrack != -1) {
            try {
                ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {
            }
        }
    }

    public static void play(int trackId, int loops) {
        // Asking for the track already current returns at once, so calling play repeatedly with
        // the same id does not restart it.
        if (trackId == -1 || trackId == currentTrack || volume == 0) {
            return;
        }
        if (currentTrack != -1) {
            closePlayer();
        }
        // The id and loop count are recorded before the player is built, so a later play with this
        // id returns early whatever the creation outcome.
        MusicPlayer.currentTrack = trackId;
        currentLoops = loops;

        MusicPlayer.createPlayer(trackId, loops);
        try {
            // Reapplies the stored level to the freshly created player's VolumeControl before it
            // starts.
            setVolume(volume);
            player.start();
        } catch (Exception e) {
        }
    }

    private static void closePlayer() {
        try {
            player.close();
        } catch (Exception e) {

        }
    }

    /**
     * Clearing currentTrack turns stop, resume and setVolume into no-ops and lets the next play of
     * any id build a new player.
     */
    public static void release() {
        if (currentTrack == -1) {
            return;
        }
        try {
            player.close();
            currentTrack = -1;
        } catch (Exception e) {
        }
    }

    public static void stop() {
        if (currentTrack == -1) {
            return;
        }
        try {
            // Stop only pauses; resume calls start again on the same player, which continues from
            // where it stopped.
            player.stop();
        } catch (Exception e) {
        }
    }

    public static void resume() {
        if (currentTrack == -1) {
            return;
        }

        try {
            player.start();
        } catch (Exception e) {
        }
    }
}
