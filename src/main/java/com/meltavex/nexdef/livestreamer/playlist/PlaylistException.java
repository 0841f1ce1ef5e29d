/*
 * Checked exception that carries the Playlist whose loading or parsing failed, so a handler can
 * tell which playlist to report or retry. Each constructor mirrors one Exception constructor and
 * also stores the playlist.
 */
package com.meltavex.nexdef.livestreamer.playlist;

public class PlaylistException
    extends Exception
{
    private Playlist playlist = null;

    public PlaylistException(Playlist playlist)
    {
        super();
        this.playlist = playlist;
    }

    public PlaylistException(Playlist playlist, String msg)
    {
        super(msg);
        this.playlist = playlist;
    }

    public PlaylistException(Playlist playlist, String msg, Throwable cause)
    {
        super(msg, cause);
        this.playlist = playlist;
    }

    public PlaylistException(Playlist playlist, Throwable cause)
    {
        super(cause);
        this.playlist = playlist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }
}
