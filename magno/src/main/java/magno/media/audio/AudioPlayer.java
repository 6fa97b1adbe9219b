package magno.media.audio;

/**
 * The player that AudioPlayerListener reports on; no member of it is used yet.
 */
public class AudioPlayer {

}
