package com.meltavex.nexdef.adts;

/**
 * Defines an ADTS frame.
 *
 * ADTS, or Audio Data Transport Stream, is a format for streaming audio.
 */
public class ADTSFrame {
}
