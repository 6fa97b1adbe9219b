/*
 * Callbacks an AudioPlayer uses to report playback start, stop, song selection and progress.
 */
package magno.media.audio;

public interface AudioPlayerListener {

    public void started();
    public void stopped();
    public void nodeSelected(long currentSong, long position, long songNodesCount);
    public void aboutToFinish(AudioPlayer audioPlayer);
    public void playing(long current, long rest);

}
