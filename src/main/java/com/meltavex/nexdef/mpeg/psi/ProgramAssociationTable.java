/*
 * Parses the program association table on PID 0 once PSITable has assembled every current section
 * of a version. Each 4-byte entry maps a program number to the PID of its program map table. For
 * every nonzero program number, a ProgramMapTable is created, stored by program number and
 * registered with the owning TransportStream, so packets on that PID start reaching it.
 * getProgramMapTable looks a table up by program number.
 */
package com.meltavex.nexdef.mpeg.psi;

import com.meltavex.nexdef.mpeg.ts.TransportStream;

import java.util.HashMap;
import java.util.Map;

public class ProgramAssociationTable
extends PSITable {

    public static int PID           = 0x0000;
    public static int PSI_TABLE_ID  = 0x00;

    private Map pmts = new HashMap();
    private final TransportStream ts;


    //
    // Constructors
    //

    /**
     * Constructor.
     *
     * @param ts The Transport Stream to which this PAT belongs
     */
    public ProgramAssociationTable(TransportStream ts) {

        super(PID, PSI_TABLE_ID);
        this.ts = ts;
    }







    //
    // PSITable Methods
    //

    @Override
    protected PSITable.Section createPSITableSection(int number, boolean isCurrent, int length) {
        return new PSITable.Section(number, isCurrent, length);
    }

    public ProgramMapTable getProgramMapTable(int program_number) {
        return (ProgramMapTable) pmts.get(new Integer(program_number));
    }


    @Override
    protected void markOutOfDate() {

    }


    @Override
    protected void markCompleted() {

        for (int i = 0; i < this.getSectionCount(); ++i) {

            byte[] data = this.getSection(i).getData();

            // Entries start after the 8-byte section header and stop before the last 4 bytes,
            // which are never read as an entry; e.g. a 16-byte section yields exactly one entry,
            // at bytes 8-11.
            for (int j = 8; j < data.length - 4; j += 4) {

                int program_number = ((data[j] & 0xFF) << 8)
                               |     (data[j + 1]  & 0xFF);

                if (program_number != 0) {

                    // Only the low 13 bits form the PID, so the top 3 bits of byte j+2 are masked
                    // off.
                    int programMapPID = ((data[j + 2] & 0x1F) << 8)
                                     |   (data[j + 3]  & 0xFF);

                    ProgramMapTable pmt = new ProgramMapTable(programMapPID, program_number, ts);
                    this.pmts.put(new Integer(program_number), pmt);

                    // TransportStream keys streams by PID, so this replaces whatever was
                    // registered on that PID before.
                    ts.register(pmt);
                }
            }
        }
    }
}
