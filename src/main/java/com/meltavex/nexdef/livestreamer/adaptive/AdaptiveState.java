package com.meltavex.nexdef.livestreamer.adaptive;

import com.meltavex.nexdef.livestreamer.playlist.MediaSlice;
import com.meltavex.nexdef.livestreamer.playlist.PlaylistException;
import com.meltavex.nexdef.livestreamer.playlist.StreamM3U8Playlist;
import com.meltavex.nexdef.livestreamer.util.Utilities;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;
import com.meltavex.nexdef.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Holds a stream's committed ("current") and requested ("desired") bandwidth settings. Callers set
 * desired values, and commit() or rollback() makes the two sides agree again. It implements
 * ReadWriteLock so callers can hold the lock across several setters, as AdaptiveStream.control
 * does.
 */
public class AdaptiveState implements ReadWriteLock {
	private static final double ADAPTIVE_BITRATE_FIRST_SLICE_HIGH_WATERMARK = 100d;
	private static final double ADAPTIVE_BITRATE_HIGH_WATERMARK = 60d;
	private static final double ADAPTIVE_BITRATE_LOW_WATERMARK = 10d;
	
	/**
	 * -1 and null mean "no constraint". Long.MIN_VALUE means no pending seek, which is what
	 * isTimecodeChanged tests for.
	 */
	public static final int DEFAULT_MIN_BANDWIDTH = -1;
	public static final int DEFAULT_MAX_BANDWIDTH = -1;
	public static final String[] DEFAULT_ENABLED_BANDWIDTHS = null;
	public static final String DEFAULT_BANDWIDTH = null;
	public static final long DEFAULT_TIMECODE = Long.MIN_VALUE;

	private static final Log LOG = LogFactory.getLog(AdaptiveState.class);
	
	/**
	 * The lock is fair, so writers are granted in arrival order rather than being held off by a
	 * stream of readers.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock(true);
	private AdaptiveStream stream = null;
	private boolean isAdapting = false;
	
	private byte[] decryptionKey = null; 
	private String requestParameters = null;
	
	private String[] currentEnabledBandwidths = DEFAULT_ENABLED_BANDWIDTHS;
	private String currentBandwidth = DEFAULT_BANDWIDTH;
	private int currentMaxBandwidth = DEFAULT_MAX_BANDWIDTH;
	private int currentMinBandwidth = DEFAULT_MIN_BANDWIDTH;
	
	private String[] desiredEnabledBandwidths = DEFAULT_ENABLED_BANDWIDTHS;
	private String desiredBandwidth = DEFAULT_BANDWIDTH;
	private int desiredMaxBandwidth = DEFAULT_MAX_BANDWIDTH;
	private int desiredMinBandwidth = DEFAULT_MIN_BANDWIDTH;
	private long desiredTimecodeMillis = DEFAULT_TIMECODE;
	
	private boolean adaptiveBitrateEnabled = false; // DEFAULT: Adaptive Bitrate Selection is Disabled
	
	/**
	 * The cache is shared by every AdaptiveState and keyed by the full key URL including query
	 * parameters, so each key is fetched and decrypted once per process. Hashtable is
	 * synchronized, so concurrent streams may read and fill it.
	 */
	private static final Map KEY_CACHE = new Hashtable();
	
	public AdaptiveState(AdaptiveStream s) {
		stream = s;
	}
	
	// ReadWriteLock Interfaces
	public Lock readLock() {
		return lock.readLock();
	}
	
	public Lock writeLock() {
		return lock.writeLock();
	}
	
	public boolean isAdapting() {
		lock.readLock().lock();
		try {
			return isAdapting;
		} finally {
			lock.readLock().unlock();
		}
	}
	public void adapting() {
		lock.writeLock().lock();
		try {
			isAdapting = true;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * The reference check treats two nulls as unchanged. A null desired value with a non-null
	 * current value counts as changed through equals.
	 */
	public boolean hasBandwidthChanged() {
		boolean changed;
		
		if(currentBandwidth == desiredBandwidth)
			changed = false;
		
		else if(currentBandwidth == null && desiredBandwidth != null)
			changed = true;
		
		else
			changed = !(currentBandwidth.equals(desiredBandwidth));
		
		return changed;
	}
	
	public boolean hasMaxBandwidthChanged() {
		return (currentMaxBandwidth != desiredMaxBandwidth);
	}
	
	public boolean hasMinBandwidthChanged() {
		return (currentMinBandwidth != desiredMinBandwidth);
	}
	
	/**
	 * After commit() both fields share one array, so the reference check reports no change until a
	 * new desired array is set. The sort below reorders the stored desired array itself.
	 */
	public boolean haveEnabledBandwidthsChanged() {
		if(currentEnabledBandwidths == desiredEnabledBandwidths)
			return false;
		else if(currentEnabledBandwidths == null && desiredEnabledBandwidths != null)
			return true;
		else if(currentEnabledBandwidths != null && desiredEnabledBandwidths == null)
			return true;
		
		else if(currentEnabledBandwidths.length != desiredEnabledBandwidths.length)
			return true;
		
		else {
			Arrays.sort(desiredEnabledBandwidths);
			for(int i = 0 ; i < desiredEnabledBandwidths.length ; i++)
				if(!(desiredEnabledBandwidths[i].equals(currentEnabledBandwidths[i])))
					return true;
		}
		
		return false;
	}
	
	/**
	 * Any desired timecode other than Long.MIN_VALUE is a pending seek. commit() and rollback()
	 * both clear it.
	 */
	public boolean isTimecodeChanged() {
		return desiredTimecodeMillis != DEFAULT_TIMECODE;
	}
	
	public void setDecryptionKey(byte[] key) {
		decryptionKey = key;
	}
	
	/**
	 * Returns null for unencrypted slices, when no decryption key was set, on a non-200 reply, and
	 * on any fetch or decode failure. Keys are looked up by full key URL, so each slice gets the
	 * key for its own key URI.
	 */
	public Key getDecryptionKey(MediaSlice slice) {
		if(slice.getEncryptionKey() == null || !slice.getEncryptionKey().isEncrypted())
			return null;
		
		// No Decryption Spec or Key
		if(decryptionKey == null)
			return null;

		// Key server parameters are appended with '?' or '&' depending on whether the key URI
		// already has a query. For example, ".../key?id=1" plus "a=b" gives ".../key?id=1&a=b".
		String query = slice.getPlaylist().getMasterPlaylist().getKeyServerParams();
		URI keyURI = slice.getEncryptionKey().getURI();
		String fullURL = keyURI.toString();
		
		if(query != null) {
			if(keyURI.getQuery() == null)
				fullURL += ("?" + query);
			else
				fullURL += ("&" + query);
		}
		
		// Consult & Populate Cache
		Key key = (Key)KEY_CACHE.get(fullURL);
		if(key != null)
			return key;
		
		long keyTime = System.currentTimeMillis();
		HttpGet get = new HttpGet(fullURL);
		// Asks the server to close the connection after this single response.
		get.setHeader("Connection", "close");

		byte[] body;
		try {
			HttpResponse response = Utilities.getHttpClient().execute(get);
			int status = response.getStatusLine().getStatusCode();
			if(status != HttpStatus.SC_OK) {
				if(response.getEntity() != null)
					response.getEntity().getContent().close();
				return null;
			}
				
			ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
			response.getEntity().writeTo(bodyOut);
			body = bodyOut.toByteArray();
			
		} catch(Exception ex) {
			LOG.error("Failed to fetch key",ex);
			return null;
		}
		
		// Decrypt the Downloaded Key
		try {
			BlockCipher keyCipher = new AESLightEngine();
			// false selects decryption. The response body is Base64 text that decodes to the
			// wrapped key.
			keyCipher.init(false, new KeyParameter(decryptionKey));
			
			byte[] bodyBytes = Base64.decode(new String(body, "UTF-8"));
			byte[] outKey = new byte[bodyBytes.length];
			// processBlock transforms exactly one 16-byte AES block starting at offset 0.
			keyCipher.processBlock(bodyBytes, 0, outKey, 0);
			
			key =  new SecretKeySpec(outKey, "AES"); 
			
			LOG.info("Time to get key " + (System.currentTimeMillis()-keyTime) + "ms");
			KEY_CACHE.put(fullURL, key);
			return key;
		} catch(Exception ex) {
			LOG.error("Failed to determine key",ex);
			return null;
		}
	}
	
	/**
	 * Promotes desired values to current, and clears any pending seek and the adapting flag.
	 */
	public void commit() {
		lock.writeLock().lock();
		try {
			currentBandwidth = desiredBandwidth;
			currentMaxBandwidth = desiredMaxBandwidth;
			currentMinBandwidth = desiredMinBandwidth;
			currentEnabledBandwidths = desiredEnabledBandwidths;
			desiredTimecodeMillis = Long.MIN_VALUE;
			isAdapting = false;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Discards pending changes by copying the current values back over the desired ones.
	 */
	public void rollback() {
		lock.writeLock().lock();
		try {
			desiredBandwidth = currentBandwidth;
			desiredMaxBandwidth = currentMaxBandwidth;
			desiredMinBandwidth = currentMinBandwidth;
			desiredEnabledBandwidths = currentEnabledBandwidths;
			desiredTimecodeMillis = Long.MIN_VALUE;
			isAdapting = false;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	// Getters & Setters
	public String[] getDesiredAvailableBandwidths() {
		return desiredEnabledBandwidths;
	}
	
	public void setDesiredAvailableBandwidths(String[] bandwidths) {
		desiredEnabledBandwidths = bandwidths;
	}
	
	public String getDesiredBandwidth() {
		return desiredBandwidth;
	}
	
	public void setDesiredBandwidth(String bandwidth) {
		desiredBandwidth = bandwidth;
	}
	
	public int getDesiredMaxBandwidth() {
		return desiredMaxBandwidth;
	}
	
	public void setDesiredMaxBandwidth(int bandwidth) {
		desiredMaxBandwidth = bandwidth;
	}
	
	public int getDesiredMinBandwidth() {
		return desiredMinBandwidth;
	}
	
	public void setDesiredMinBandwidth(int bandwidth) {
		desiredMinBandwidth = bandwidth;
	}
	
	public long getDesiredTimecodeMillis() {
		return desiredTimecodeMillis;
	}
	
	public void setDesiredTimecodeMillis(long millis) {
		desiredTimecodeMillis = millis;
	}
	
	
	// Given a download metric compute a new desired bitrate. If a new bitrate is selected, the bitrate is changed and true is returned. Otherwise, false is returned.
	public boolean addDownloadMetric(int bitrate, double efficency) {		
		// ** IF ABR is enabled then the metric's bitrate must equal the current bitrate in the playlist
		// ** IF ABR is disabled then we must be downloading the first slice 0
		if((!adaptiveBitrateEnabled) && stream.getPlaylist().getLastDeliveredMediaFuture() != null)
			return false;
		// With ABR on, a metric for any bitrate other than the playlist's active one is ignored.
		if(adaptiveBitrateEnabled && stream.getPlaylist().getActiveBitrate() != bitrate) {
			LOG.warn("addDownloadMetric(int, double) - Ignoring non-active bitrate: active-bitrate=" + stream.getPlaylist().getActiveBitrate() + " downloaded-bitrate=" + bitrate);
			return false;
		}
		
		double lowWatermark = ADAPTIVE_BITRATE_LOW_WATERMARK;
		double highWatermark = ADAPTIVE_BITRATE_HIGH_WATERMARK;
		
		// Discover All Possible Bitrates
		Integer[] bitrates = null;
		// Records whether the candidates came from an explicit encoding group. The max-bandwidth
		// cap below applies only when they did not.
		boolean useEncodingGroup = true;
		
		String[] desiredBandwidths = getDesiredAvailableBandwidths();
		// Each entry is a stream URI. Malformed URIs and streams missing from the master playlist
		// are skipped, so the candidate list can be shorter than the group.
		if(desiredBandwidths != null) {
			ArrayList l = new ArrayList();
			for(int i = 0 ; i < desiredBandwidths.length ; i++) {
				URI uri = null;
				try {
					uri = new URI(desiredBandwidths[i]);
				} catch(Exception ex) {
					LOG.warn("addDownloadMetric(int, double) - Desired Enabled Bandwidth is not valid: bandwidth='" + desiredBandwidths[i] + "'" , ex);
					continue;
				}
				StreamM3U8Playlist stream = this.stream.getPlaylist().getStream(uri);
				if(stream != null)
					l.add(new Integer(stream.getBandwidth()));
			}
			
			bitrates = (Integer[])l.toArray(new Integer[l.size()]);
			
		} else {
			useEncodingGroup = false;
			bitrates = stream.getPlaylist().getAllStreamBitrates();
		}
		
		// Find the Desired Bandwidth
		Arrays.sort(bitrates);
		if(bitrates.length == 0)
			return false;
		
		// binarySearch returns the index on a hit, or -(insertion point) - 1 when the bitrate is
		// not among the candidates.
		int bitrateIndex = Arrays.binarySearch(bitrates, new Integer(bitrate));
		int desiredIndex = bitrateIndex;
			
		
		// ** IF: We are between the Low and High Watermarks, keep the current bitrate if it is available
		if(efficency < highWatermark && efficency > lowWatermark) {
			if(bitrateIndex >= 0)
				return false;
			
			desiredIndex = ((bitrateIndex * -1 - 1) - 1);
			if(desiredIndex < 0)
				desiredIndex = 0;
			
		// ** IF: We are above the High Watermark, then go up
		} else if(efficency >= highWatermark) {
			LOG.debug("addDownloadMetric(int, double) - High Watermark Exceeded: bitrate=" + bitrate + " efficency=" + efficency);
			desiredIndex = -1;
			
			// The step-up target is bitrate times the multiplier: 3x above 95, 2x above 90,
			// otherwise 1.5x. For example, 800000 at efficiency 92 needs a candidate of at least
			// 1600000.
			double multiplier = 1.5;
			if(efficency > 95.0)
				multiplier = 3.0;
			
			else if(efficency > 90.0)
				multiplier = 2.0;
			
			if(bitrateIndex >= 0) {
				// ** Special Upper Limit Logic; Are we already at the upper limit?
				if(bitrateIndex == bitrates.length-1) {
					LOG.debug("addDownloadMetric(int, double) - current bitrate found - Already at highest available bitrate");
					return false;
				}
				desiredIndex = bitrateIndex+1;
				
			} else {
				// Convert Bitrate Index to Insertion Point
				// Curretn bitrate was not found, we need to find where it might have been, so that we know where it is in relation to the desired bitrates
				bitrateIndex = bitrateIndex * -1 - 1;
				if(bitrateIndex == bitrates.length) {
					LOG.warn("addDownloadMetric(int, double) - current bitrate not found - Already at highest available bitrate");
					return false;
				}
				desiredIndex = bitrateIndex;
			}
			
			// Move up until a bitrate meets the target increase
			while(desiredIndex < bitrates.length && bitrates[desiredIndex].intValue() < (bitrate*multiplier))
				desiredIndex++;
			
			// If no candidate reaches the target, fall back to the highest candidate.
			while(desiredIndex >= bitrates.length)
				desiredIndex--;
			
			int maxBitrate = getDesiredMaxBandwidth();
			// When the cap is exceeded, walk down to the highest candidate not above it, or to
			// index 0 if every candidate exceeds it.
			if(!useEncodingGroup && (maxBitrate != DEFAULT_MAX_BANDWIDTH) && (bitrates[desiredIndex].intValue() > maxBitrate)) {
				LOG.debug("addDownloadMetric(int, double) - desired bitrate is greater than max bitrate: max-bitrate=" + maxBitrate + " desired-bitrate=" + bitrates[desiredIndex]);
				
				// Select the Next Lowest Bitrate
				while((bitrates[desiredIndex].intValue() > maxBitrate) && desiredIndex > 0)
					desiredIndex--;
				
				LOG.debug("addDownloadMetric(int, double) - desired bitrate is has been reduced to meet max bitrate constraint: max-bitrate=" + maxBitrate + " desired-bitrate=" + bitrates[desiredIndex]);
			}
			
		// ** IF: On the other hand, we're outside of the Low Watermark then go down
		} else if(efficency <= lowWatermark) {
			LOG.debug("addDownloadMetric(int, double) - Low Watermark Exceeded: bitrate=" + bitrate + " efficency=" + efficency);
			desiredIndex = -1;
			
			if(bitrateIndex >= 0) {
				// ** Special Lower Limit Logic; Are we already at the lower limit?
				if(bitrateIndex == 0) {
					LOG.debug("addDownloadMetric(int, double) - current bitrate found - Already at lowest available bitrate");
					return false;
				}
				desiredIndex = bitrateIndex-1;
				
			} else {
				// Requested Bitrate Was Not Found: Convert Bitrate Index to Insertion Point
				bitrateIndex = bitrateIndex * -1 - 1;
				if(bitrateIndex == 0) {
					LOG.debug("addDownloadMetric(int, double) - current bitrate not found - Already at lowest available bitrate");
					return false;
				}
				desiredIndex = bitrateIndex-1;
			}
		}
		
		// ** NO OP: If We've Already selected desiredBandwidth, then just go home
		if(bitrate == bitrates[desiredIndex].intValue()) {
			LOG.debug("addDownloadMetric(int, double) - desired bitrate is the same as the current bitrate");
			return false;
		}
		
		// Resolve Desired Bitrate
		// Need to figure out the URI for the stream with the desired bitrate, so refresh the master playlist
		try {
			// Refresh so the lookup by bitrate sees the latest master playlist. If the refresh
			// fails, the desired bandwidth stays unchanged.
			stream.getPlaylist().refresh();
		} catch(PlaylistException pEx) {
			LOG.error("addDownloadMetric(int, double) - Failed to update master playlist: master='" + stream.getPlaylist().getURI() + "'", pEx);
			return false;
		}
		StreamM3U8Playlist targetStream = stream.getPlaylist().getStream(bitrates[desiredIndex].intValue());
		if(targetStream == null) {
			LOG.warn("addDownloadMetric(int, double) - Target Stream Disappeared: target-bitrate=" + bitrates[desiredIndex].intValue());
			return false;
		}
		
		LOG.info("addDownloadMetric(int, double) - Updating Desired Bitrate: desired-bitrate=" + bitrates[desiredIndex].intValue());
		// The desired bandwidth is stored as the stream's URI string, the same form used for
		// encoding-group entries.
		setDesiredBandwidth(targetStream.getURI().toString());
		
		// Wake Up the Adaptive Thread
		AdaptiveEngine.getEngine().getRelease().release();
		// Only the desired side has changed here; the current bandwidth changes on commit().
		return true;
	}
}
