package com.meltavex.nexdef.mpeg.pes;

import com.meltavex.nexdef.mpeg.ts.TSPacket;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * A PES packet assembled from the payloads of TS packets.
 */
public class PESPacket {
    /**
     * Buffer
     */
    private ByteBuffer buffer = null;

    /**
     * Overflow
     */
    private ByteBuffer overflow = ByteBuffer.allocate(TSPacket.MAX_PAYLOAD_SIZE);

    /**
     * Is buffer sized
     */
    private boolean isBufferSized = false;

    /**
     * Payload Offset
     */
    private int payloadOffset = -1;

    /**
     * Construct
     */
    public PESPacket() {
        // 368 bytes is two full 184-byte TS payloads; grown later if needed.
        this.buffer = ByteBuffer.allocate(this.getInitialBufferSize());
    }

    @Override
    public String toString() {
        // Throws IllegalStateException until the packet is complete, because the flag getters call
        // ensureComplete.
        return this.toString("").toString();
    }

    /**
     * To string
     * 
     * @param prefix The prefix
     * @return To string
     */
    public StringBuffer toString(final String prefix) {
        return this.toString(prefix, null);
    }

    /**
     * To string
     * 
     * @param prefix The prefix
     * @param additional The additional
     * @return To string
     */
    public StringBuffer toString(final String prefix, final StringBuffer additional) {
        final StringBuffer sb = new StringBuffer();
        sb.append(prefix)
                .append(getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1) + " = {\n");
        sb.append(prefix).append("  prefix-present: " + this.isPrefixPresent() + "\n");
        sb.append(prefix).append("  stream-id: " + this.getStreamId() + "\n");
        sb.append(prefix).append("  packet-length: "
                + (this.isDynamicLength() ? "<dynamic>" : "" + this.getPacketLength()) + "\n");
        sb.append(prefix).append("  is-scrambled: " + this.isScrambled() + "\n");
        sb.append(prefix).append("  is-high-priority: " + this.isHighPriority() + "\n");
        if (this.hasPTS()) {
            sb.append(prefix).append("  PTS: " + this.getPTS() + "\n");
        }
        if (this.hasDTS()) {
            sb.append(prefix).append("  DTS: " + this.getDTS() + "\n");
        }
        if (this.hasESCR()) {
            sb.append(prefix).append("  ESCR: " + this.getESCRBase() + ":" + this.getESCRExt() + "\n");
        }
        if (this.hasESRate()) {
            sb.append(prefix).append("  ES-RATE: " + this.getESRate() + "\n");
        }
        if (additional != null) {
            sb.append(additional);
        }
        sb.append(prefix).append("}\n");
        return sb;
    }

    /**
     * Gets the stream-id at offset 3.
     * 
     * @return the stream-id
     */
    public int getStreamId() {
        if (this.buffer.position() < 4) {
            throw new IllegalStateException("PESPacket stream-id is not yet available");
        }

        // Byte 3 follows the three-byte start code.
        return this.buffer.get(3) & 0xff;
    }

    /**
     * Is scrambled
     * 
     * @return True if yes false otherwise
     */
    public boolean isScrambled() {
        this.ensureComplete();
        // Byte 6, bits 0x30, is scrambling control; any non-zero value counts as scrambled.
        return (this.buffer.get(6) & 0x30) != 0;
    }

    /**
     * Is high priority
     * 
     * @return True if yes false otherwise
     */
    public boolean isHighPriority() {
        this.ensureComplete();
        return (this.buffer.get(6) & 0x08) == 0x08;
    }

    /**
     * Gets the header-data-length at offset 8, which counts the optional
     * header bytes following offset 8.
     * 
     * @return the header-data-length. May be zero.
     */
    private int getHeaderLength() {
        this.ensureComplete();
        return this.buffer.get(8) & 0xff;
    }

    /**
     * Gets the payload offset
     * 
     * @return the payload offset
     */
    protected int getPayloadOffset() {
        if (this.payloadOffset == -1) {
            // Nine fixed header bytes plus header-data-length; for example, a header with only a
            // PTS has length 5, giving offset 14. Cached until reset.
            this.payloadOffset = 9 + this.getHeaderLength();
        }
        return this.payloadOffset;
    }

    /**
     * @return the payload length
     */
    public int getPayloadLength() {
        // Measured to the current position, so for a dynamic-length packet this covers only the
        // bytes received so far.
        return this.buffer.position() - this.getPayloadOffset();
    }

    /**
     * @return the header bytes
     */
    public byte[] getHeader() {
        final byte[] header = new byte[this.getPayloadOffset()];
        System.arraycopy(this.getBuffer(), 0, header, 0, header.length);
        return header;
    }

    protected byte[] getBuffer() {
        return this.buffer.array();
    }

    /**
     * @param buffer
     * @return the payload transferred to the byte buffer and the amount
     *         transferred; this is calculated by this.getPayloadLength()
     */
    public int transferPayload(final ByteBuffer buffer) {
        final int payloadLength = this.getPayloadLength();
        if (buffer.remaining() < payloadLength) {
            // Throws before anything is copied, leaving the destination unchanged.
            throw new BufferOverflowException();
        }

        buffer.put(this.buffer.array(), this.buffer.arrayOffset() + this.getPayloadOffset(), payloadLength);
        return payloadLength;
    }

    /**
     * @param bytes
     * @param offset
     * @return the payload transferred to the byte buffer and the amount
     *         transferred; this is calculated by this.getPayloadLength()
     */
    public int transferPayload(final byte[] bytes, final int offset) {
        final int payloadLength = this.getPayloadLength();
        if (bytes.length - offset < payloadLength) {
            throw new BufferOverflowException();
        }

        System.arraycopy(this.buffer.array(), this.buffer.arrayOffset() + this.getPayloadOffset(), bytes, offset,
                payloadLength);
        return payloadLength;
    }

    /**
     * Has PTS
     * 
     * @return True if yes false otherwise
     */
    public boolean hasPTS() {
        this.ensureComplete();
        // Byte 7 flags: 0x80 PTS, 0x40 DTS, 0x20 ESCR, 0x10 ES rate.
        return (this.buffer.get(7) & 0x80) == 0x80;
    }

    /**
     * Gets the PTS
     * 
     * @return the PTS
     */
    public long getPTS() {
        if (!this.hasPTS()) {
            throw new IllegalStateException("PES Packet does not have PTS");
        }

        // 33-bit value over five bytes with the marker bits masked out. Bytes 21 00 05 BF 21 give
        // 65536 + 24448 + 16 = 90000.
        return ((this.buffer.get(9) & 0x0eL) << 29) | ((this.buffer.get(10) & 0xffL) << 22)
                | ((this.buffer.get(11) & 0xfeL) << 14) | ((this.buffer.get(12) & 0xffL) << 7)
                | ((this.buffer.get(13) & 0xfeL) >> 1);
    }

    /**
     * Has DTS
     * 
     * @return True if yes false otherwise
     */
    public boolean hasDTS() {
        this.ensureComplete();
        return (this.buffer.get(7) & 0x40) == 0x40;
    }

    /**
     * Gets the DTS
     * 
     * @return the DTS
     */
    public long getDTS() {
        if (!this.hasDTS()) {
            throw new IllegalStateException("PES Packet does not have DTS");
        }

        // Read at the fixed offset 14, directly after a five-byte PTS.
        return ((this.buffer.get(14) & 0x0eL) << 29) | ((this.buffer.get(15) & 0xffL) << 22)
                | ((this.buffer.get(16) & 0xfeL) << 14) | ((this.buffer.get(17) & 0xffL) << 7)
                | ((this.buffer.get(18) & 0xfeL) >> 1);
    }

    /**
     * Has ESCR
     * 
     * @return True if yes false otherwise
     */
    public boolean hasESCR() {
        this.ensureComplete();
        return (this.buffer.get(7) & 0x20) == 0x20;
    }

    /**
     * Gets the ESCR base
     * 
     * @return the ESCR base
     */
    public long getESCRBase() {
        if (!this.hasESCR()) {
            throw new IllegalStateException("PES Packet does not have ESCR");
        }

        final int offset = getESCROffset();
        // 33-bit base gathered from six bit groups across five bytes, skipping the reserved and
        // marker bits between them.
        return ((this.buffer.get(offset) & 0x38L) << 27) | ((this.buffer.get(offset) & 0x03L) << 28)
                | ((this.buffer.get(offset + 1) & 0xffL) << 20) | ((this.buffer.get(offset + 2) & 0xf8L) << 12)
                | ((this.buffer.get(offset + 2) & 0x03L) << 13) | ((this.buffer.get(offset + 3) & 0xffL) << 5)
                | ((this.buffer.get(offset + 4) & 0xf8L) >> 3);
    }

    /**
     * Gets the ESCR extension
     * 
     * @return the ESCR extension
     */
    public long getESCRExt() {
        if (!this.hasESCR()) {
            throw new IllegalStateException("PES Packet does not have ESCR");
        }

        final int offset = getESCROffset();
        // 9-bit extension: two low bits of byte 4 and seven bits of byte 5.
        return ((this.buffer.get(offset + 4) & 0x03L) << 7) | ((this.buffer.get(offset + 5) & 0xfeL) >> 1);
    }

    /**
     * Gets the ESCR offset
     * 
     * @return the ESCR offset
     */
    private int getESCROffset() {
        // ESCR follows the five-byte PTS and DTS fields when they are present.
        int offset = 9;
        if (this.hasPTS()) {
            offset += 5;
        }
        if (this.hasDTS()) {
            offset += 5;
        }

        return offset;
    }

    /**
     * Has ES rate
     * 
     * @return True if yes false otherwise
     */
    public boolean hasESRate() {
        this.ensureComplete();
        return (this.buffer.get(7) & 0x10) == 0x10;
    }

    /**
     * Gets the ES rate
     * 
     * @return the ES rate
     */
    public long getESRate() {
        if (!this.hasESRate()) {
            throw new IllegalStateException("PES Packet does not have ES Rate");
        }

        final int offset = getESRateOffset();
        // 22-bit rate between two marker bits.
        return ((this.buffer.get(offset) & 0x7fL) << 15) | ((this.buffer.get(offset + 1) & 0xffL) << 7)
                | ((this.buffer.get(offset + 2) & 0xfeL) >> 1);
    }

    /**
     * Gets the ES rate offset
     * 
     * @return the ES rate offset
     */
    private int getESRateOffset() {
        int offset = 9;
        if (this.hasPTS()) {
            offset += 5;
        }
        if (this.hasDTS()) {
            offset += 5;
        }
        if (this.hasESCR()) {
            offset += 6;
        }

        return offset;
    }

    /**
     * Is prefix present
     * 
     * @return True if yes false otherwise
     */
    private boolean isPrefixPresent() {
        // True when the first three bytes are 00 00 01.
        return (((this.buffer.get(0) & 0xff) << 16) | ((this.buffer.get(1) & 0xff) << 8)
                | ((this.buffer.get(2) & 0xff) << 0)) == 0x01;
    }

    /**
     * @return the packet-length at offset 4 for a length of 2 bytes
     */
    private int getPacketLength() {
        if (this.buffer.position() < 6) {
            throw new IllegalStateException("PESPacket length is not yet available");
        }

        // Big-endian two-byte length counting the bytes after itself.
        return ((this.buffer.get(4) & 0xff) << 8) | (this.buffer.get(5) & 0xff);
    }

    /**
     * @return Returns the initial buffer size
     */
    protected int getInitialBufferSize() {
        // Two TS payloads of 184 bytes; subclasses may override.
        return 2 * TSPacket.MAX_PAYLOAD_SIZE;
    }

    /**
     * Add
     * 
     * @param tsPacket The ts packet
     * @return True if the PES packet is complete false otherwise
     */
    public boolean add(final TSPacket tsPacket) {
        // check for payload unit start
        if (tsPacket.isPayloadUnitStart()) {
            // A start payload parked in the previous call is moved in first, so it precedes this
            // packet's payload.
            if (this.overflow.position() != 0) {
                // overflow scheme
                ((Buffer) this.overflow).flip();
                this.buffer.put(this.overflow);
                ((Buffer) this.overflow).clear();
            }

            if (this.buffer.position() != 0) {
                // A dynamic-length packet ends only when the next unit starts: the new payload is
                // parked in overflow and true reports the old packet complete.
                if (this.isDynamicLength()) {
                    // add incoming to overflow
                    tsPacket.transferPayload(this.overflow);
                    return true;
                }

                // reset pes-packet
                this.reset();
            }
        }

        // check buffer space
        if (this.buffer.remaining() < tsPacket.getPayloadLength()) {
            if (!this.isDynamicLength()) {
                throw new IllegalStateException("PESPacket buffer is too small");
            }

            // Grows by 10% plus one TS payload; for example, 368 becomes 588.
            final ByteBuffer tmp = ByteBuffer.allocate((int) (this.buffer.capacity() * 1.1 + TSPacket.MAX_PAYLOAD_SIZE));
            ((Buffer) this.buffer).flip();
            tmp.put(this.buffer);
            this.buffer = tmp;
        }

        // check for data in the overflow
        if (this.overflow.position() != 0) {
            ((Buffer) this.overflow).flip();
            // Payload parked in the call that returned true comes before this one, after the reset
            // in between.
            this.buffer.put(this.overflow);
            ((Buffer) this.overflow).clear();
        }

        // transfer payload to buffer
        tsPacket.transferPayload(this.buffer);

        // check for buffer sized
        if (!this.isBufferSized && this.buffer.position() >= 6) {
            if (!this.isDynamicLength()) {
                // Adds 6 for the start code, stream-id and length field; a length of 1000 needs
                // 1006 bytes.
                final int packetLength = this.getPacketLength() + 6;// 3 = start-code, 1 streamid, 2 length
                // An exact capacity or limit makes remaining() == 0 signal completion.
                if (this.buffer.capacity() < packetLength) {
                    final ByteBuffer tmp = ByteBuffer.allocate(packetLength);
                    ((Buffer) this.buffer).flip();
                    tmp.put(this.buffer);
                    this.buffer = tmp;
                } else {
                    ((Buffer) this.buffer).limit(packetLength);
                }
            }

            // Sizing happens once per packet; reset clears the flag.
            this.isBufferSized = true;
        }

        // return
        return this.isBufferSized && !this.isDynamicLength() && this.buffer.remaining() == 0;
    }

    /**
     * Reset
     */
    public void reset() {
        // Keeps the grown buffer and any parked overflow for the next packet.
        this.isBufferSized = false;
        ((Buffer) this.buffer).clear();
        this.payloadOffset = -1;
    }

    /**
     * Ensure complete
     * 
     * @throws IllegalStateException if the packet is not yet complete
     */
    protected void ensureComplete() {
        if (this.isDynamicLength()) {
            // A dynamic-length packet is complete once the next unit's start has been parked in
            // overflow.
            if (this.overflow.position() != 0) {
                return;
            }
        } else if (this.isBufferSized && this.buffer.remaining() == 0) {
            return;
        }

        throw new IllegalStateException("This PESPacket is not yet complete");
    }

    /**
     * Is dynamic length
     * 
     * @return True if yes false otherwise
     */
    private boolean isDynamicLength() {
        // Video (0xE0 to 0xEF) and audio (0xC0 to 0xDF) stream ids are delimited by the next
        // payload unit start, not by their length field.
        return ((this.getStreamId() & 0xf0) == 0xe0) || ((this.getStreamId() & 0xe0) == 0xc0);
    }
}
