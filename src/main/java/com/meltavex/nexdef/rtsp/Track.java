/*
 * Base for media tracks that send RTP and RTCP to one player. Construction registers the track
 * with its SDP, which assigns the payload type. Server's SETUP handler then calls setup with a
 * bound socket pair and the client's ports, and sends do nothing until then. RTP sends also wait
 * for the SDP's play latch.
 */
package com.meltavex.nexdef.rtsp;

import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;
import com.meltavex.nexdef.rtcp.RTCPPacket;
import com.meltavex.nexdef.rtp.RTPPacket;

import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public abstract class Track {
	private final static Log LOG = LogFactory.getLog(Track.class);
	private static int MAX_SEQUENCE_NUMBER = 0xFFFF;
	private DatagramSocket rtpSocket = null;
	private DatagramPacket rtpPacket = null;
	private DatagramSocket rtcpSocket = null;
	private DatagramPacket rtcpPacket = null;
	private int type = -1;
	private int sequenceNumber = 0;
	private SDP sdp;
	
	protected Track(SDP sdp) {
		this.sdp = sdp;
		this.sdp.addTrack(this);
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public int getRTPPort() {
		return this.rtpSocket.getLocalPort();
	}

	public int getRTCPPort() {
		return this.rtcpSocket.getLocalPort();
	}

	public void setup(DatagramSocket rtpSocket, DatagramSocket rtcpSocket, InetAddress clientAddr, int clientRtpPort, int clientRtcpPort) {
		this.rtpSocket = rtpSocket;
		// The destination is fixed here, and each send only swaps in the packet's buffer, offset
		// and length.
		this.rtpPacket = new DatagramPacket(new byte[0], 0, 0, clientAddr, clientRtpPort);
		this.rtcpSocket = rtcpSocket;
		this.rtcpPacket = new DatagramPacket(new byte[0], 0, 0, clientAddr, clientRtcpPort);
	}
	

	public void send(RTPPacket packet) {
		if (this.rtpSocket != null) {

			// block until the client has sent PLAY
			while (true) {
				try {
					// Interrupts are ignored and the wait restarts, so the thread stays blocked
					// until PLAY.
					sdp.waitForPlayRequest();
					break;
				} catch (InterruptedException ie) {
				}
			}
			
			// Numbers are stamped per track in send order and wrap from 65535 to 0. Because the
			// increment sits in finally, a failed send still uses up its number.
			packet.setSequenceNumber(sequenceNumber);
			
			try {
				rtpPacket.setData(packet.getBuffer(), packet.getOffset(), packet.getLength());
				rtpSocket.send(rtpPacket);
			} catch (IOException e) {
				LOG.error("Failed to send RTP Packet", e);
			} finally {
				sequenceNumber = (sequenceNumber + 1) % (MAX_SEQUENCE_NUMBER + 1);
			}		
		}
	}
	
	public void send(RTCPPacket packet) {
		// RTCP goes out as soon as the track is set up, without waiting for PLAY, and its packets
		// are not renumbered.
		if (this.rtcpSocket != null) {
			rtcpPacket.setData(packet.getBuffer(), packet.getOffset(), packet.getLength());

			try {
				rtcpSocket.send(rtcpPacket);
			} catch (IOException e) {
				LOG.error("Failed to send RTCP Packet", e);
			}
		}
	}
	
	public void close() {
		if (rtcpSocket != null) rtcpSocket.close();
		if (rtpSocket != null) rtpSocket.close();
	}
	
	public abstract void describe(Writer sdpWriter, String control) throws IOException;
}
