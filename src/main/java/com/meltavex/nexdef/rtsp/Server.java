/*
 * Runs a local RTSP endpoint that hands an adaptive HLS stream to a player over RTP. run decodes
 * the configuration, opens the playlist and AdaptiveStream, starts the RTPTransmitter, then
 * accepts loopback connections and serves each one on a pooled thread. A client must send
 * DESCRIBE, which fills tracksByControl, before SETUP; PLAY opens the SDP latch that gates packet
 * sending. Failures in run are stored and passed on to getVideoURI callers through sdp.abort.
 */
package com.meltavex.nexdef.rtsp;

import android.net.Uri;
import android.util.Log;

import com.meltavex.nexdef.livestreamer.adaptive.AdaptiveEngine;
import com.meltavex.nexdef.livestreamer.adaptive.AdaptiveState;
import com.meltavex.nexdef.livestreamer.adaptive.AdaptiveStream;
import com.meltavex.nexdef.livestreamer.adaptive.AdaptiveStreamException;
import com.meltavex.nexdef.livestreamer.playlist.MasterM3U8Playlist;
import com.meltavex.nexdef.livestreamer.playlist.StreamM3U8Playlist;
import com.meltavex.nexdef.livestreamer.util.Utilities;
import com.meltavex.nexdef.rtp.RTPTransmitter;
import com.meltavex.nexdef.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Server extends Thread {

	private String base64Config = null;
	private ServerSocket serverSocket = null;
	private SDP sdp = null;
	private RTPTransmitter transmitter = null;
	private AdaptiveStream stream = null;
	/**
	 * Written by DESCRIBE and read by SETUP; it maps control names such as "trackID=0" to tracks.
	 */
	private HashMap<String, Track> tracksByControl = new HashMap<String, Track>();
	private boolean isShutdown = false;
	/**
	 * Volatile because the server thread sets it and threads waiting on getVideoURI read it.
	 */
	private volatile Exception failure = null;
	private List supportedBitrates = null;

	public Server(String base64Config, List supportedBitrates) {
		this.base64Config = base64Config;
		this.supportedBitrates = supportedBitrates;
		this.sdp = new SDP();
	}
	
	/**
	 * Runs only once, guarded by isShutdown. A close failure is printed and the remaining steps
	 * still run. Closing the listening socket makes the blocked accept in run throw, which ends
	 * the accept loop through run's outer catch.
	 */
	public void shutdown() {
		if (!isShutdown) {
			isShutdown = true;
			if (transmitter != null)
				transmitter.shutdown();
			sdp.close();
			
			try {
				if (stream != null)
					stream.close();
			} catch (AdaptiveStreamException e) {
				e.printStackTrace();
			}
			
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The returned Future completes when the tracks are ready or the server has aborted, and it
	 * cannot be cancelled.
	 */
	public Future<Uri> getVideoURI() {
		return new Future<Uri>() {

			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return false;
			}

			@Override
			public Uri get() throws InterruptedException, ExecutionException {
				sdp.waitForTracks();
				return getUri();
			}
			

			@Override
			public Uri get(long timeout, TimeUnit unit)
					throws InterruptedException, ExecutionException,
					TimeoutException {
				if (!sdp.waitForTracks(timeout, unit))
					throw new TimeoutException("Request timed out");

				return getUri();
			}

			private Uri getUri() throws ExecutionException {
				if (failure != null)
					throw new ExecutionException(failure);
				byte[] ip = serverSocket.getInetAddress().getAddress();
				return Uri.parse("rtsp://" + ip[0] + "." + ip[1] + "." + ip[2] + "." + ip[3] + ":" + serverSocket.getLocalPort() + "/bla.sdp");
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public boolean isDone() {
				boolean isDone = false;
				try {
					// A zero timeout makes this a poll; an interrupt is reported as not done.
					isDone = sdp.waitForTracks(0, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}

				return isDone;
			}

		};
	}

	@Override
	public void run() {
		try {
			// The Base64 text after the first ':' is decoded as UTF-8 and split on '|'. The parts
			// are the playlist URI, then optionally a Base64 key and key-server parameters.
			String[] config = new String(Base64.decode(base64Config.substring(base64Config.indexOf(':') + 1)), "UTF-8").split("\\|");
			MasterM3U8Playlist m3u8 = MasterM3U8Playlist.Factory.getInstance(new URI(config[0]));
			m3u8.reset();

			this.stream = new AdaptiveStream(m3u8, "bla");
			if (config.length == 3) {
				// Only the first 16 decoded bytes are used; a shorter key makes arraycopy throw,
				// which ends run through the failure path.
				byte[] longDk = Base64.decode(config[1].getBytes("US-ASCII"));
				byte[] shortDk = new byte[16];
				System.arraycopy(longDk, 0, shortDk, 0, shortDk.length);
				this.stream.getAdaptiveState().setDecryptionKey(shortDk);
				m3u8.setKeyServerParams(config[2]);
			}
			
			if (supportedBitrates != null) {
				List<String> uris = new ArrayList<String>();
				// Each entry is parsed as an integer bitrate. Non-numeric entries are printed and
				// skipped, and bitrates with no matching stream are left out of the desired list.
				for(int i = 0, n = supportedBitrates.size(); i < n; i++) {
					try {
						StreamM3U8Playlist stream = m3u8.getStream(Integer.parseInt((String)supportedBitrates.get(i)));
						if (stream != null) {
							uris.add(stream.getURI().toString());
						}
					} catch(NumberFormatException e) {
						e.printStackTrace();
					}
				}
				AdaptiveState adaptiveState = stream.getAdaptiveState();
				adaptiveState.setDesiredAvailableBandwidths(uris.toArray(new String[0]));
			}

			transmitter = new RTPTransmitter(stream, sdp);
			AdaptiveEngine.getEngine().register(stream);
			transmitter.start();

			// Port 0 picks a free port and the backlog is 2. A null host name binds the loopback
			// address, so only local players can connect.
			serverSocket = new ServerSocket(0, 2, InetAddress.getByName(null));
			while (!isShutdown) {
				final Socket socket = serverSocket.accept();
				Utilities.getCachedThreadExecutor().execute(new Runnable() {

					@Override
					public void run() {
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream())) {							
								@Override
								public String readLine() throws IOException {
									String line = super.readLine();
									Log.e("RTSP", "<< " + line);
									return line;
								}
							};
							Writer writer = new OutputStreamWriter(socket.getOutputStream()) {
								@Override
								public void write(String str) throws IOException {
									Log.e("RTSP", "<< " + str);
									super.write(str); 
								}
							};
							
							String str = reader.readLine();
							while (str != null) {
								// Collapsing double spaces before splitting yields method, URI and
								// protocol at indexes 0-2.
								String[] statement = str.replaceAll("  ", " ").split(" ");
								RTSPRequest request = new RTSPRequest(statement[0], new URI(statement[1]), statement[2]);
								// The headers must be consumed here so that the next readLine
								// starts at the next request on this connection.
								request.process(reader);
								
								// Methods other than these five, PAUSE included, are read but get
								// no reply.
								if ("OPTIONS".equals(request.getMethod())) {
									processOptions(request, writer);
								} else if ("DESCRIBE".equals(request.getMethod())) {
									processDescribe(request, ((InetSocketAddress)socket.getLocalSocketAddress()).getAddress(), writer);
								} else if ("SETUP".equals(request.getMethod())) {
									processSetup(request, ((InetSocketAddress)socket.getRemoteSocketAddress()).getAddress(), writer);
								} else if ("PLAY".equals(request.getMethod())) {
									processPlay(request,((InetSocketAddress)socket.getRemoteSocketAddress()).getAddress(), writer);
								} else if ("TEARDOWN".equals(request.getMethod())) {
									processTeardown(request, writer);
								}
								
								str = reader.readLine();
							}
							socket.close();
							
						} catch(Exception e) {
							e.printStackTrace();
						
							try {
								socket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
					
				});
			}
				
		} catch (Exception e) {
			e.printStackTrace(System.err);
			// Storing the failure before abort lets getVideoURI callers receive an
			// ExecutionException instead of a URI.
			failure = e;
			sdp.abort();
		}
	}
	
	private void processTeardown(RTSPRequest request, Writer writer) throws IOException {
		try {
			shutdown();
		} catch(Throwable t) {
			t.printStackTrace();
			// eat it!
		}

		writer.write("RTSP/1.0 200 OK\r\n");
		writer.write("CSeq: " + request.getHeader("CSeq") + "\r\n");
		writer.write("\r\n");
		writer.flush();
	}
	
	private void processOptions(RTSPRequest request, Writer writer) throws IOException {
		writer.write("RTSP/1.0 200 OK\r\n");
		writer.write("CSeq: " + request.getHeader("CSeq") + "\r\n");
		writer.write("Public: OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, PAUSE\r\n");
		writer.write("\r\n");
		writer.flush();
	}
	
	private void processPlay(RTSPRequest request, InetAddress address, Writer writer) throws IOException {
		// Releases every Track.send call blocked on the play latch, so RTP starts flowing.
		sdp.play();
		writer.write(request.getProtocal() + " 200 OK\r\n");
		writer.write("CSeq: " + request.getHeader("CSeq").trim() + "\r\n");
		writer.write("\r\n");
		writer.flush();
	}
	
	private void processDescribe(RTSPRequest request, InetAddress serverAddr, Writer writer) throws IOException {
		// The body is built in memory first so its byte length can be sent as Content-Length ahead
		// of it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Writer sdpWriter = new OutputStreamWriter(baos);
		int idx = 0;

		sdpWriter.write("v=0\r\n");
		serverAddr.getAddress();
		sdpWriter.write("o=- 0 0 IN IP4 0.0.0.0\r\n");
		sdpWriter.write("s=video\r\n");
		sdpWriter.write("u=http://www.sportsmedia.example/\r\n");
		sdpWriter.write("e=dev@sportsmedia.example\r\n");
		sdpWriter.write("c=IN IP4 0.0.0.0\r\n");
		sdpWriter.write("t=0 0\r\n");
		sdpWriter.write("a=recvonly\r\n");
		sdpWriter.write("a=control:" + request.getURI() + "\r\n");

		// Control names follow the set's iteration order, so two tracks get trackID=0 and
		// trackID=1. tracks throws IllegalStateException while the tracks are not ready.
		for (Iterator<Track> iter = sdp.tracks(); iter.hasNext(); idx++) {
			Track track = iter.next();
			String control = "trackID=" + idx;
			
			track.describe(sdpWriter, control);
			tracksByControl.put(control, track);
		}
		
		sdpWriter.close();

		byte[] data = baos.toByteArray();
		writer.write("RTSP/1.0 200 OK\r\n");
		writer.write("CSeq: " + request.getHeader("CSeq") + "\r\n");
		writer.write("Content-Type: application/sdp\r\n");
		writer.write("Content-Length: " + data.length + "\r\n");
		writer.write("\r\n");
		writer.write(new String(data, "UTF-8"));
		writer.flush();
	}

	private void processSetup(RTSPRequest request, InetAddress clientAddr, Writer writer) throws IOException {
		String str = request.getURI().toString();
		Track track = tracksByControl.get(str.substring(str.lastIndexOf('/') + 1));
		DatagramSocket rtpSocket = null;
		DatagramSocket rtcpSocket = null;
		int clientRtpPort = 0;
		int clientRtcpPort = 0;
		boolean isSetup = false;
		
		// RTP goes on an even port, RTCP on the next odd one
		rtpSocket = new DatagramSocket();
		try {
			// When the free port is odd, for example 40001, that socket becomes RTCP and RTP binds
			// 40000. If the partner port is taken, the first socket is closed and the error
			// propagates.
			if (rtpSocket.getLocalPort() % 2 == 0) {
				rtcpSocket = new DatagramSocket(rtpSocket.getLocalPort() + 1);
			} else {
				rtcpSocket = rtpSocket;
				rtpSocket = new DatagramSocket(rtcpSocket.getLocalPort() - 1);
			}
		} catch (IOException e) {
			rtpSocket.close();
			throw e;
		}

		String transport = request.getHeader("Transport");
		// For "RTP/AVP;unicast;client_port=5000-5001" the client ports become 5000 and 5001, and
		// only the first client_port element is used.
		String[] elements = transport.split(";");
		for (int idx = 0; idx < elements.length; idx++) {
			if (elements[idx].startsWith("client_port=")) {
				String[] clientPortSpec = elements[idx].split("=")[1].split("-");

				clientRtpPort = Integer.parseInt(clientPortSpec[0]);
				clientRtcpPort = Integer.parseInt(clientPortSpec[1]);
				
				track.setup(rtpSocket, rtcpSocket, clientAddr, clientRtpPort, clientRtcpPort);
				isSetup = true;
				break;
			}
		}
		// Without a client_port element the new sockets are closed and the track keeps whatever
		// setup it had before.
		if (!isSetup) {
			rtpSocket.close();
			rtcpSocket.close();
		}
		
		writer.write("RTSP/1.0 200 OK\r\n");
		writer.write("CSeq: " + request.getHeader("CSeq") + "\r\n");
		writer.write("Session: 1234567\r\n");
		writer.write("Transport: " + transport + ";server_port=" + track.getRTPPort() + "-" + track.getRTCPPort() + "\r\n");
		writer.write("\r\n");
		writer.flush();
	}

}
