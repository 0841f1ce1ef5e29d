package com.meltavex.nexdef.adts;

import com.meltavex.nexdef.mpeg.pes.PESPacket;

/**
 * ADTS frames are packaged as specialized PES packets.
 * @see ADTSFrame
 * @see com.meltavex.nexdef.mpeg.pes.PESPacket
 */
public class ADTSPESPacket extends PESPacket {
}
