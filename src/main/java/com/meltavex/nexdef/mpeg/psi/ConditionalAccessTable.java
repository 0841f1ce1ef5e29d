/*
 * Represents the conditional access table on PID 0x0001 with table ID 0x01. PSITable assembles its
 * sections as plain PSITable.Section objects. Both the completion hook and the out-of-date hook
 * are empty, so the assembled sections are held but never parsed.
 */
package com.meltavex.nexdef.mpeg.psi;

import com.meltavex.nexdef.mpeg.ts.TransportStream;

public class ConditionalAccessTable
extends PSITable {

    public static int PID           = 0x0001;
    public static int PSI_TABLE_ID  = 0x01;

    private final TransportStream ts;



    //
    // Constructors
    //

    /**
     * Constructor.
     *
     * @param ts The Transport Stream to which this CAT belongs
     */
    public ConditionalAccessTable(TransportStream ts) {

        super(PID, PSI_TABLE_ID);
        this.ts = ts;
    }





    //
    // PSITable methods
    //

    @Override
    protected PSITable.Section createPSITableSection(int number, boolean isCurrent, int length) {
        return new PSITable.Section(number, isCurrent, length);
    }



    @Override
    protected void markOutOfDate() {

    }


    @Override
    protected void markCompleted() {

    }


}
