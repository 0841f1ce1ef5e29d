/*
 * Holds one parsed RTSP request. The server builds it from the request line, then process reads
 * the header block from the same reader. Handlers look headers up by exact, case-sensitive name.
 */
package com.meltavex.nexdef.rtsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class RTSPRequest {

	private String method = null;
	private URI uri = null;
	private String protocal = null;
	private Map<String, String> headers = new HashMap<String, String>();
	
	public RTSPRequest(String method, URI uri, String protocal) {
		this.method = method;
		this.uri = uri;
		this.protocal = protocal;
	}

	/**
	 * Reads lines until a blank line or end of stream and splits each at its first ':'. The value
	 * keeps its leading space, so "CSeq: 3" stores " 3", and a repeated name replaces the earlier
	 * value.
	 */
	public void process(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		while (line != null && !"".equals(line)) {
			int idx = line.indexOf(':');
			String key = line.substring(0, idx);
			String val = line.substring(idx + 1);

			// a trailing ';' continues the header value on the next line
			while (line.endsWith(";")) {
				line = reader.readLine();
				val += line;
			}

			this.headers.put(key, val);
			line = reader.readLine();
		}
	}

	public String getMethod() {
		return method;
	}

	public URI getURI() {
		return uri;
	}

	public String getProtocal() {
		return protocal;
	}

	public String getHeader(String key) {
		return headers.get(key);
	}
}
