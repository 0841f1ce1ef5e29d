/*
 * Parses one program's map table on the PID that its program association entry gave it. PSITable
 * calls markOutOfDate when a new version starts. That call clears the audio results and
 * unregisters every elementary stream this table registered. Once all sections of the version are
 * assembled, markCompleted walks each stream entry and asks the TransportStream's factory for an
 * ElementaryStream. Each non-null result is registered for its PID, and the audio PIDs found are
 * summarised as the lowest one plus a set of all of them.
 */
package com.meltavex.nexdef.mpeg.psi;

import com.meltavex.nexdef.mpeg.es.ElementaryStream;
import com.meltavex.nexdef.mpeg.ts.TransportStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ProgramMapTable
extends PSITable {

    public static int PSI_TABLE_ID  = 0x02;

    private List   elementaryStreams = new ArrayList();
    /**
     * Integer.MAX_VALUE stands for "no audio stream found" and is returned as-is by
     * getDefaultAudioPid.
     */
    private int    defaultAudioPid   = Integer.MAX_VALUE;
    private Set    availableAudioPids = null;

    private final int    programNumber;
    private final TransportStream ts;



    //
    // Constructors
    //

    public ProgramMapTable(int pid, int programNumber, TransportStream ts) {

        super(pid, PSI_TABLE_ID);

        this.programNumber = programNumber;
        this.ts            = ts;
    }






    //
    // Public methods
    //

    @Override
    public void reload() {

        super.reload();
        // super.reload only clears section state, so the streams this table registered are dropped
        // here as well.
        markOutOfDate();
    }

    public int getDefaultAudioPid() {
        return defaultAudioPid;
    }

    public Set getAvailableAudioPids() {
        return availableAudioPids;
    }











    //
    // Interface methods and overrides
    //

    @Override
    protected PSITable.Section createPSITableSection(int number, boolean isCurrent, int length) {
        return new PSITable.Section(number, isCurrent, length);
    }








    @Override
    protected void markOutOfDate() {

        defaultAudioPid    = Integer.MAX_VALUE;
        availableAudioPids = null;
        {{
            Iterator iter = elementaryStreams.iterator();
            while (iter.hasNext()) {

                ts.unregister((ElementaryStream) iter.next());
                iter.remove();
            }
        }}
    }


    @Override
    protected void markCompleted() {

        // Results are gathered in locals and published together at the end of the walk.
        int defaultAudioPid       = Integer.MAX_VALUE;
        Set availableAudioPids    = new HashSet();

        for (int i = 0; i < this.getSectionCount(); ++i) {

            byte[] data = this.getSection(i).getData();

            int j = 8;

            // A section shorter than 12 bytes has no room for the PCR PID and program info length,
            // so it is skipped.
            if (data.length < j + 4) {
                continue;
            }

            int PCR_PID = ((data[j] & 0x1F) << 8)
                        |  (data[j + 1] & 0xFF);



            int program_info_length = ((data[j + 2] & 0x0F) << 8)
                                    |  (data[j + 3] & 0xFF);

            // Skip over the program descriptors
            for (int k = 0; k < program_info_length && j + k + 1 < data.length; ) {

                int descriptor_len = data[j + k + 1] & 0xFF;

                k += descriptor_len + 2;
            }


            // Stream entries begin after the 4 bytes at j plus the program descriptors; e.g.
            // program_info_length 6 puts the first entry at 8+4+6=18. The loop stops before the
            // last 4 bytes.
            for (j += program_info_length + 4; j < data.length - 4; ) {


                int stream_type = data[j] & 0xFF;
                int pid = ((data[j + 1] & 0x1F) << 8)
                            |  (data[j + 2] & 0xFF);

                {

                    ElementaryStream es =
                        ts.getElementaryStreamFactory().create(programNumber, pid, stream_type);

                    if (es != null) {

                        // Stream type 0x0F is treated as audio, and the lowest such PID becomes
                        // the default; e.g. PIDs 0x101 then 0x100 give 0x100.
                        if (stream_type == 0x0F) {

                            defaultAudioPid = Math.min(pid, defaultAudioPid);
                            availableAudioPids.add(new Integer(pid));
                        }

                        elementaryStreams.add(es);
                        ts.register(es);
                    }
                }


                int es_info_length = ((data[j + 3] & 0x0F) << 8)
                                    |  (data[j + 4] & 0xFF);

                for (int k = 0; k < es_info_length && j + 5 + k + 1 < data.length; ) {

                    int es_descriptor_len = data[j + 5 + k + 1] & 0xFF;

                    byte[] es_descriptor = new byte[es_descriptor_len];

                    k += es_descriptor_len + 2;
                }


                // Skips the 5-byte entry header plus its descriptors; e.g. es_info_length 3 moves
                // j forward by 8.
                j += 5 + es_info_length;
            }
        }

        this.defaultAudioPid    = defaultAudioPid;
        this.availableAudioPids = Collections.unmodifiableSet(availableAudioPids);
    }
}
