/*
 * Describes an H.264 stream in SDP and sends its NAL units as RTP. Any unit whose body exceeds
 * 1100 bytes is split into FU-A fragments, as packetization-mode=1 allows, and Track.send numbers
 * them consecutively. One reused fragment packet carries every piece, so each piece is sent before
 * the next one overwrites it.
 */
package com.meltavex.nexdef.rtsp;

import com.meltavex.nexdef.rtp.RTPPacket;
import com.meltavex.nexdef.util.Base64;
import com.meltavex.nexdef.util.Hex;

import java.io.IOException;
import java.io.Writer;

public class VideoTrack extends Track {
	private byte[] pps = null;
	private byte[] sps = null;
	private RTPPacket fragment = null;

	private static final int MAX_UDP_PACKET_SIZE = 1100;

	public VideoTrack(SDP sdp, byte[] pps, byte[] sps) {
		super(sdp);

		this.pps = pps;
		this.sps = sps;
		this.fragment = new RTPPacket();
	}

	@Override
	public void describe(Writer writer, String control) throws IOException {
		int payloadType = getType();
		
		writer.write("m=video 0 RTP/AVP " + payloadType + "\r\n");
		writer.write("a=recvonly\r\n");
		writer.write("a=control:" + control + "\r\n");
		writer.write("a=rtpmap:" + payloadType + " H264/90000\r\n");
		// profile-level-id is the hex of SPS bytes 1-3, the profile, constraint and level bytes
		// after the NAL header. The parameter sets are Base64, SPS first.
		writer.write("a=fmtp:" + payloadType + " profile-level-id=" + new String(Hex.encode(sps, 1, 3)) + "; packetization-mode=1; sprop-parameter-sets=" + Base64.encode(sps) + "," + Base64.encode(pps) + "\r\n");
	}
	
	@Override
	public void send(RTPPacket packet) {
		// split large NAL units into FU-A fragments
		if (packet.getPayloadSize() - 1 > MAX_UDP_PACKET_SIZE) {
			boolean marker = packet.getMarker();
			int payloadSize = packet.getPayloadSize() - 1;
			// The NAL header byte is not counted. For example, a 2501-byte payload leaves 2500
			// bytes, which is two full pieces plus 300, so three fragments. Only bodies over 1100
			// reach this branch, so there are always at least two fragments.
			int fragmentCount = payloadSize / MAX_UDP_PACKET_SIZE;
			if ((payloadSize % MAX_UDP_PACKET_SIZE) > 0) {
				fragmentCount++;
			}

			byte [] buf = packet.getBuffer();
			fragment.setPayloadSize(MAX_UDP_PACKET_SIZE + 2);
			
			byte[] fragBuf = fragment.getBuffer();
			// Copies the RTP header into the fragment so every piece keeps the original header
			// fields; the marker stays cleared until the last piece restores it.
			System.arraycopy(buf, 0, fragBuf, 0, packet.getPayloadOffset());
			fragment.setMarker(false);

			// Byte 12 follows the 12-byte fixed RTP header and holds the NAL header. Its F and NRI
			// bits go into the FU indicator with type 28, and its type goes into the FU header.
			int type = packet.getBuffer()[12];
			int NALU_TYPE = type & 0x1F;
			int FU_A = 28;
			int NALU_HEADER = (type & 0xE0) | FU_A;
			int FU_HEADER = NALU_TYPE;

			int off = fragment.getPayloadOffset();
			fragBuf[off] = (byte) NALU_HEADER; // FU indicator
			fragBuf[off + 1] = (byte) (FU_HEADER | 0x80); // FU Header (start flag + NAL)
			System.arraycopy(buf, packet.getPayloadOffset() + 1, fragBuf, off + 2, MAX_UDP_PACKET_SIZE);
			super.send(fragment);

			fragBuf[off + 1] = (byte) (FU_HEADER & 0xFF);
			for(int n = 1, m = fragmentCount - 1; n < m; n++) {
				System.arraycopy(buf, packet.getPayloadOffset() + n * MAX_UDP_PACKET_SIZE + 1, fragBuf, off + 2, MAX_UDP_PACKET_SIZE);
				super.send(fragment);
			}

			// An exact multiple gives a full last piece, so 2200 bytes give two fragments of 1100
			// with no middle loop; 2500 gives a last piece of 300 read from body offset 2201.
			int lastFragmentPayloadSize = payloadSize % MAX_UDP_PACKET_SIZE == 0 ? MAX_UDP_PACKET_SIZE : payloadSize % MAX_UDP_PACKET_SIZE;
			fragment.setMarker(marker);
			fragment.setPayloadSize(lastFragmentPayloadSize + 2);
			fragBuf[off + 1] = (byte) (FU_HEADER | 0x40);
			System.arraycopy(buf, packet.getPayloadOffset() + (fragmentCount - 1) * MAX_UDP_PACKET_SIZE + 1, fragBuf, off + 2, lastFragmentPayloadSize);
			super.send(fragment);
		} else {
			super.send(packet);
		}
	}
}
