package com.meltavex.nexdef.mpeg.psi;

import com.meltavex.nexdef.mpeg.es.AbstractElementaryStream;
import com.meltavex.nexdef.mpeg.ts.TSPacket;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class PSITable
extends AbstractElementaryStream {



    private final ByteBuffer buffer = ByteBuffer.allocate(2 * TSPacket.MAX_PAYLOAD_SIZE);
    private final int tableId;

    private int version            = -1;
    private int sectionsCompleted  = 0;

    private Section[] sections     = null;
    private Section currentSection = null;
    private int currentSectionLength = 0;



    //
    // Constructors
    //

    protected PSITable(int pid, int tableId) {

        super(pid);
        this.tableId = tableId;
    }



    /**
     * Reload the Table
     */
    public void reload() {

        ((Buffer) buffer).clear();

        version            = -1;
        sectionsCompleted  = 0;

        sections           = null;
        currentSection     = null;
        currentSectionLength = 0;
    }


    /**
     * @return This table's table ID
     */
    public int getTableId() {
        return tableId;
    }


    /**
     * @return The number of sections in this table
     */
    public int getSectionCount() {
        return sections.length;
    }


    /**
     * Get the section at the specified index.
     *
     * @param number The section index
     * @return The specified section, or null if the section hasn't been completed
     */
    public Section getSection(int number) {
        return sections[number];
    }











    //
    // Elementary Stream methods
    //

    @Override
    public void consume(TSPacket tsPacket) {

        tsPacket.transferPayload(buffer);
        try {
            ((Buffer) buffer).flip();
            processBuffer(tsPacket.isPayloadUnitStart());

        } finally {
            buffer.compact();
        }
    }


    private void processBuffer(boolean isPayloadUnitStart) {

        //
        // If this is indeed the start of a TS payload unit for PSI data...
        //
        if (isPayloadUnitStart && buffer.hasRemaining()) {

            //
            // .. then finish the open section (if any) with the data before the actual
            // start of the table data, and skip the rest of that data.
            //

            int offset = buffer.get() & 0xFF;

            if (currentSection != null) {

                int count = Math.min(Math.min(offset, currentSection.getLength() - currentSectionLength), buffer.remaining());

                buffer.get(currentSection.getData(), currentSectionLength, count);
                currentSectionLength += count;
                offset -= count;

                if (currentSection.getLength() == currentSectionLength) {
                    currentSection.markCompleted();
                }
                currentSection = null;
            }

            ((Buffer) buffer).position(Math.min(buffer.position() + offset, buffer.limit()));
        }


        //
        // While more than the 8 byte section header is available, or data remains for an open section
        //
        while (currentSection != null ? buffer.hasRemaining() : buffer.remaining() > 8) {

            //
            // If we're already in a section...
            //
            if (currentSection != null) {

                //
                // ... then finish (or continue) copying data to the current section
                //
                int count = Math.min(currentSection.getLength() - currentSectionLength, buffer.remaining());

                buffer.get(currentSection.getData(), currentSectionLength, count);
                currentSectionLength += count;
            } else {


                //
                // We're not currently in a section so...
                //
                // Validate the expected table
                //

                int offset = buffer.position();

                int actualTableId = buffer.get(offset) & 0xFF;
                if (tableId != actualTableId) {

                    throw new IllegalStateException("Unexpected PSI Table ID: expected=" + tableId + " actual=" + actualTableId);
                }


                //
                // And version
                //

                int versionNumber = (buffer.get(offset + 5) & 0x3E) >> 1;
                if (version != versionNumber && (buffer.get(offset + 5) & 0x01) == 0x01) {

                    markOutOfDate();

                    version  = versionNumber;
                    sectionsCompleted = 0;
                    sections = new Section[1 + (buffer.get(offset + 7) & 0xFF)];
                }





                //
                // And read the new section's header fields
                //
                int sectionNumber = buffer.get(offset + 6) & 0xFF;
                boolean isCurrent = (buffer.get(offset + 5) & 0x01) == 0x01;
                int sectionLength =
                       3 // Don't forget to add the basic header size
                    +   (((buffer.get(offset + 1) & 0x0F) << 8) | (buffer.get(offset + 2) & 0xFF));


                //
                // Create the current section and populate with data
                //
                currentSection       = createPSITableSection(sectionNumber, isCurrent, sectionLength);
                currentSectionLength = Math.min(sectionLength, buffer.remaining());

                buffer.get(currentSection.getData(), 0, currentSectionLength);
            }

            //
            // Now, in any case, ...
            //


            //
            // See if the current section is complete...
            //

            if (currentSection.getLength() == currentSectionLength) {

                currentSection.markCompleted();
                currentSection = null;
            }



            //
            // If we have any bytes left check for a stuffing byte signifying the
            // end of the data ..
            //
            if (buffer.hasRemaining()) {
                if ((buffer.get(buffer.position()) & 0xFF) == 0xFF) {

                    //
                    // A stuffing byte means the remainder of the payload should be ignored
                    //
                    ((Buffer) buffer).position(buffer.limit());
                }
            }
        }
    }


    protected abstract Section createPSITableSection(int number, boolean isCurrent, int length);
    protected abstract void markCompleted();
    protected abstract void markOutOfDate();





    //
    // Inner data types
    //

    protected class Section {

        private final int number;
        private final boolean isCurrent;
        private final int length;

        private final byte[] data;



        //
        // Constructors
        //

        public Section(int number, boolean isCurrent, int length) {

            this.number    = number;
            this.isCurrent = isCurrent;
            this.length    = length;

            data = new byte[this.length];
        }




        //
        // Public methods
        //

        public int getNumber() {
            return number;
        }

        public boolean isCurrent() {
            return isCurrent;
        }

        public int getLength() {
            return length;
        }

        protected byte[] getData() {
            return data;
        }




        //
        // Completion handling
        //

        protected void markCompleted() {

            if (isCurrent() && number >= 0 && number < sections.length) {

                if (sections[number] == null) {

                    sectionsCompleted++;
                    sections[number] = this;

                    if (sections.length == sectionsCompleted) {

                        PSITable.this.markCompleted();
                    }
                }
            }
        }
    }
}
