/*
 * Declares an empty interface that defines no methods or constants.
 */
package com.meltavex.nexdef.livestreamer.playlist;

public interface Playlist {
}
