/*
 * Holds one MIDI Player for music: loadMidi creates, realizes and prefetches it, and playLoop or
 * playOnce start it only when it is PREFETCHED, at a level derived from volume. A volume of zero
 * or less makes the play methods close the player instead, so a later loadMidi is needed. Wave
 * clips get separate players the caller owns.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {

    Player player = null;
    public String resourcePath;
    public boolean loaded = false;
    public int volume;
    public VolumeControl volumeControl = null;

    /**
     * Any current player is closed first; getState() != 0 skips realize and prefetch for a CLOSED
     * player. Errors are swallowed, leaving player null or not prefetched.
     */
    public void loadMidi(String path) {
        closePlayer();
        try {
            resourcePath = path;
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            if (player != null && player.getState() != 0) {
                player.realize();
                player.prefetch();
            }
            applyVolume();
        } catch (Exception e) {
        }
    }

    public void applyVolume() {
        if (player != null) {
            volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            // Level is volume times 25 on the 0-100 MMAPI scale, so volume 4 gives 100.
            volumeControl.setLevel(volume * 25);
        }
    }

    public void playLoop() {
        if (volume <= 0) {
            closePlayer();
        } else {
            try {
                if (player != null && player.getState() == Player.PREFETCHED) {
                    // A loop count of -1 repeats until stopped.
                    player.setLoopCount(-1);
                    player.start();
                }
            } catch (Exception e) {
            }
        }
    }

    public void playOnce() {
        if (volume <= 0) {
            closePlayer();
        } else {
            try {
                if (player != null && player.getState() == Player.PREFETCHED) {
                    player.setLoopCount(1);
                    player.start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a separate player that this class does not keep or close; the caller owns it. On
     * failure it closes the player it made and returns null.
     */
    public Player loadWav(String wavPath) {
        Player wavPlayer = null;
        try {
            wavPlayer = Manager.createPlayer(getClass().getResourceAsStream(wavPath), "audio/x-wav");
            if (wavPlayer != null && wavPlayer.getState() != 0) {
                wavPlayer.realize();
                wavPlayer.prefetch();
            }
            return wavPlayer;
        } catch (Exception e) {
            if (wavPlayer != null) {
                wavPlayer.close();
            }
            loaded = false;
            return null;
        }
    }

    public void stopPlayer() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void closePlayer() {
        if (player != null) {
            player.close();
            player = null;
            resourcePath = null;
        }
    }

    public void replayIfStopped() {
        if (player != null && player.getState() != Player.STARTED && volume > 0) {
            // The argument is read before closePlayer clears resourcePath, and the reloaded player
            // is only prefetched, so a play call is still needed.
            loadMidi(resourcePath);
        }
    }
}
