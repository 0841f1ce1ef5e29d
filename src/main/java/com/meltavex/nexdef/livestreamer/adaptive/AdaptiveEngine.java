/*
 * Runs one background thread that drives every registered adaptive stream. Each time the gate lets
 * it through, the thread calls service on a snapshot of the registered set, and repeats while any
 * call reports work. service does one of two things. When the stream's bandwidth settings or
 * timecode changed, it queues a one-off updater on a cached executor; otherwise it tops up the
 * master playlist's ring buffer and advances the state of the buffer's head MediaFuture. Updaters
 * pick a variant with resolveStream, map a desired time of day to a segment index with
 * resolveStreamIndex, rebuild the ring buffer from that index, then release the gate so the thread
 * polls again. Locks are taken in the order adaptive state, master playlist, then ring buffer.
 */
package com.meltavex.nexdef.livestreamer.adaptive;

import com.meltavex.nexdef.livestreamer.adaptive.timecode.Timecode;
import com.meltavex.nexdef.livestreamer.playlist.MasterM3U8Playlist;
import com.meltavex.nexdef.livestreamer.playlist.MediaFuture;
import com.meltavex.nexdef.livestreamer.playlist.PlaylistException;
import com.meltavex.nexdef.livestreamer.playlist.StreamM3U8Playlist;
import com.meltavex.nexdef.livestreamer.util.Gate;
import com.meltavex.nexdef.livestreamer.util.Release;
import com.meltavex.nexdef.livestreamer.util.ReliableThreadGroup;
import com.meltavex.nexdef.livestreamer.util.RingBuffer;
import com.meltavex.nexdef.livestreamer.util.Utilities;
import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AdaptiveEngine
{
	private static final Log LOG = LogFactory.getLog(AdaptiveEngine.class);
	/**
	 * Built during class initialisation, so the engine and its thread come into being when the
	 * class is first used, e.g. by the first getEngine call.
	 */
	private static final AdaptiveEngine INSTANCE = new AdaptiveEngine();
	private static final int MEMORY_BUFFER_SIZE = 2;

	/**
	 * Raw set of AdaptiveStream; the adaptive thread reads it under the read lock and it is
	 * changed only under the write lock.
	 */
	private Set activeStreams;
	private ReadWriteLock lock;
	/**
	 * The adaptive thread blocks in acquire on this gate; register and the updaters release it to
	 * ask for another polling round.
	 */
	private Gate actionRequiredCond;

	private AdaptiveEngine()
	{
		// All fields are assigned before the thread is started, so the new thread sees them
		// initialised.
		activeStreams = new HashSet();
		// A fair lock, so a waiting register or unregister gets its turn between the thread's
		// repeated read-locked polling passes.
		lock = new ReentrantReadWriteLock(true);
		actionRequiredCond = new Gate();

		LOG.info("Starting AdaptiveEngine...");
		( new AdaptiveThread() ).start();
		LOG.info("Finished Starting AdaptiveEngine");
	}

	public static AdaptiveEngine getEngine()
	{
		return INSTANCE;
	}

	/**
	 * Returns false when the stream is already in the set (Set.add semantics), yet the gate is
	 * released either way, so a call always leads to a polling pass.
	 */
	public boolean register(AdaptiveStream adaptiveStream)
	{
		LOG.debug("AdaptiveEngine.register(" + adaptiveStream + ") - Entering");
		lock.writeLock().lock();
		try
		{
			boolean retValue = activeStreams.add(adaptiveStream);
			getRelease().release();
			LOG.debug("AdaptiveEngine.register(" + adaptiveStream + ") - Exiting");
			return retValue;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Removal does not release the gate; the stream simply drops out of the next snapshot the
	 * thread takes.
	 */
	public void unregister(AdaptiveStream adaptiveStream)
	{
		LOG.debug("AdaptiveEngine.unregister(" + adaptiveStream + ") - Entering");
		lock.writeLock().lock();
		try
		{
			activeStreams.remove(adaptiveStream);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		LOG.debug("AdaptiveEngine.unregister(" + adaptiveStream + ") - Exiting");
	}

	public Release getRelease()
	{
		return actionRequiredCond.getRelease();
	}

	/**
	 * Handles one stream for one polling pass and returns true when it queued or started work,
	 * which makes the thread run another pass. The branches are tried in order: an adaptation
	 * already pending, a bandwidth-related change, a timecode change, then routine buffer upkeep;
	 * only the last does its work on the calling thread.
	 */
	private boolean service(
		final MasterM3U8Playlist playlist,
		final AdaptiveStream activeStream,
		final AdaptiveState adaptiveState,
		final PlaybackState playbackState)
	{
		boolean retValue = false;
		LOG.debug(
			"Servicing MasterM3U8Playlist: " +
				"master='" + playlist.getURI() + "'");
		// While an updater is pending nothing else is done for this stream, and false lets the
		// thread go back to waiting once every stream is idle.
		if ( adaptiveState.isAdapting() )
		{
			retValue = false;
			LOG.debug(
				"Servicing MasterM3U8Playlist: " +
					"master='" + playlist.getURI() + "' - already being updated");
		}
		else if (
			adaptiveState.hasBandwidthChanged() ||
			adaptiveState.hasMaxBandwidthChanged() ||
			adaptiveState.haveEnabledBandwidthsChanged() )
		{
			// Called on the polling thread before the updater is queued; the isAdapting check
			// above is what turns later passes away while it is set.
			adaptiveState.adapting();

			LOG.debug(
				"Bandwidth update requested: " +
					"master='" + playlist.getURI() + "'");

			Runnable updater = new Runnable()
			{
				public void run()
				{
					// Holding the adaptive state's write lock for the whole update makes a second
					// updater for the same state wait until this one finishes.
					adaptiveState.writeLock().lock();
					try
					{
						if ( adaptiveState.hasBandwidthChanged() )
						{
							LOG.info(
								"Bandwidth Change Requested: " +
									"stream='" + playlist.getURI() + "' " +
									"desired-bitrate='" + adaptiveState.getDesiredBandwidth() + "'");
						}

						// A null stream, a failed refresh or an unresolved index throws before the
						// playlist lock is taken, so only the adaptive state lock is released:
						// commit, rollback and the final release do not run.
						StreamM3U8Playlist streamPlaylist = resolveStream(playlist, adaptiveState);
						if ( streamPlaylist == null )
						{
							String errorMsg =
								"Failed to determine what stream to use: " +
									"master='" + playlist.getURI() + "'";
							LOG.error(errorMsg);
							throw new IllegalStateException(errorMsg);
						}

						try
						{
							// Refreshed before any index is resolved, since resolveStreamIndex
							// reads the stream's sequence and timecode range.
							streamPlaylist.refresh();
						}
						catch (final PlaylistException pEx)
						{
							final String errorMsg = "Failed to refresh stream='" + streamPlaylist.getURI() + "'";
							LOG.error(errorMsg,pEx);
							throw new IllegalStateException(errorMsg);
						}

						Integer seqIndex = null;
						// A fresh index is needed when a new timecode was asked for, or when none
						// was asked for (negative) and the buffer is empty, which yields the
						// default index. Otherwise seqIndex stays null and the buffered positions
						// are kept.
						if ( adaptiveState.isTimecodeChanged() || ((adaptiveState.getDesiredTimecodeMillis() < 0) && (playlist.getRingBuffer().getSize() == 0)) )
						{
							seqIndex = resolveStreamIndex(streamPlaylist, adaptiveState);
							if ( seqIndex == null )
							{
								final String errorMsg = "Failed to resolve desired stream timecode: stream='" + streamPlaylist.getURI() + "'";
								LOG.error(errorMsg);
								throw new IllegalStateException(errorMsg);
							}
						}

						playlist.writeLock().lock();
						try
						{
							// The switch is made by bitrate, so the returned stream must be the
							// very object resolved and refreshed above; anything else aborts.
							StreamM3U8Playlist newStream  = playlist.setActiveStream(streamPlaylist.getBandwidth());
							if ( newStream != streamPlaylist )
							{
								throw new IllegalStateException("Failed to update bandwidth");
							}

							RingBuffer ringBuffer = playlist.getRingBuffer();
							ringBuffer.writeLock().lock();
							try
							{
								// With no index and an empty head slot, playback resumes one past
								// the last delivered segment, e.g. last delivered 57 gives 58.
								// With nothing delivered it starts at the stream's default index.
								if ( seqIndex == null && ringBuffer.get(0) == null )
								{
									MediaFuture prevLastDelivered = playlist.getLastDeliveredMediaFuture();
									if ( prevLastDelivered != null )
									{
										seqIndex = new Integer(prevLastDelivered.getSequenceIndex().intValue() + 1);
									}
									else
									{
										seqIndex = streamPlaylist.getDefaultSequenceIndex();
									}

									if ( seqIndex == null )
									{
										throw new IllegalStateException("Failed to determine starting stream index");
									}
								}

								if ( seqIndex != null )
								{
									// Occupied slots are re-created at consecutive indexes from
									// seqIndex, e.g. 200 with two occupied slots gives 200 and
									// 201. Each old future is cancelled and each new one targeted
									// at once.
									int activeSeqIndex = seqIndex.intValue();

									int ringBufferSize = ringBuffer.getSize();
									for ( int i = 0; i < ringBufferSize; i++, activeSeqIndex += 1 )
									{
										MediaFuture mediaFuturePrev = (MediaFuture)ringBuffer.get(i);
										if ( mediaFuturePrev != null )
										{
											mediaFuturePrev.cancel();
										}

										MediaFuture mediaFuture = new MediaFuture(playlist,activeSeqIndex);
										if ( !ringBuffer.set(i, mediaFuture) )
										{
											throw new IllegalStateException("Failed to add MediaFuture to RingBuffer");
										}
										mediaFuture.target(adaptiveState);
									}

									MediaFuture prevLastDelivered = playlist.getLastDeliveredMediaFuture();
									if ( prevLastDelivered != null )
									{
										prevLastDelivered.cancel();
									}

									if ( adaptiveState.isTimecodeChanged() )
									{
										// setDesiredTimecode is called only when a timecode change
										// is pending, not for a pure bandwidth change.
										playbackState.setDesiredTimecode(adaptiveState.getDesiredTimecodeMillis());
									}

									AdaptiveEngine.this.fillRingBuffer(playlist, ringBuffer, seqIndex.intValue() - 1);
								}
								else
								{
									// Buffered positions are kept: each slot gets a new future at
									// the same sequence index, created after setActiveStream
									// above, and the old one is cancelled. The extra release asks
									// for a pass to service the new futures.
									int ringBufferSize = ringBuffer.getSize();
									for ( int i = 0; i < ringBufferSize; i++ )
									{
										MediaFuture oldMediaFuture = (MediaFuture)ringBuffer.get(i);
										ringBuffer.set(i,new MediaFuture(playlist,oldMediaFuture.getSequenceIndex()));
										oldMediaFuture.cancel();
									}
									AdaptiveEngine.this.fillRingBuffer(playlist, ringBuffer);
									AdaptiveEngine.this.getRelease().release();
								}
								// commit is reached only when every step succeeded; the rollback
								// in the finally below runs on every exit from this block, after
								// commit included, and before the playlist is unlocked.
								adaptiveState.commit();
							}
							finally
							{
								ringBuffer.writeLock().unlock();
							}
						}
						finally
						{
							adaptiveState.rollback();
							playlist.writeLock().unlock();
						}
						// Wakes the adaptive thread once the playlist and ring buffer locks are
						// given up.
						AdaptiveEngine.getEngine().getRelease().release();
					}
					finally
					{
						adaptiveState.writeLock().unlock();
					}
				}
			};

			Utilities.getCachedThreadExecutor().execute(updater);
			retValue = true;
		}
		else if ( adaptiveState.isTimecodeChanged() )
		{
			// Same hand-off as the bandwidth branch, but this updater keeps the active stream,
			// takes no playlist lock and always resolves a new index.
			adaptiveState.adapting();

			Runnable updater = new Runnable()
			{
				public void run()
				{
					adaptiveState.writeLock().lock();
					try
					{
						LOG.info("Timecode update requested: master='" + playlist.getURI() + "'");

						RingBuffer ringBuffer = playlist.getRingBuffer();
						// Locked before the stream is resolved and refreshed, so the buffer is
						// held for the whole update. Failures below are inside this try, so
						// rollback and unlocking do run on them.
						ringBuffer.writeLock().lock();
						try
						{
							StreamM3U8Playlist streamPlaylist = resolveStream(playlist, adaptiveState);
							if ( streamPlaylist == null )
							{
								String errorMsg =
									"Failed to determine what stream to use: " +
										"master='" + playlist.getURI() + "'";
								LOG.error(errorMsg);
								throw new IllegalStateException(errorMsg);
							}

							try
							{
								streamPlaylist.refresh();
							}
							catch (final PlaylistException pEx)
							{
								final String errorMsg = "Failed to refresh stream='" + streamPlaylist.getURI() + "'";
								LOG.error(errorMsg,pEx);
								throw new IllegalStateException(errorMsg);
							}

							// Unlike the bandwidth updater, an index is always resolved here; a
							// negative desired timecode yields the stream's default index.
							Integer seqIndex = AdaptiveEngine.this.resolveStreamIndex(streamPlaylist, adaptiveState);
							if ( seqIndex == null )
							{
								final String errorMsg = "Failed to resolve desired stream index: stream='" + streamPlaylist.getURI() + "'";
								LOG.error(errorMsg);
								throw new IllegalStateException(errorMsg);
							}

							// Repositions the occupied slots exactly as the bandwidth updater
							// does, starting at the resolved index.
							int activeSeqIndex = seqIndex.intValue();
							int ringBufferSize = ringBuffer.getSize();
							for ( int i = 0; i < ringBufferSize; i++, activeSeqIndex += 1 )
							{
								MediaFuture mediaFuturePrev = (MediaFuture)ringBuffer.get(i);
								if ( mediaFuturePrev != null )
								{
									mediaFuturePrev.cancel();
								}

								MediaFuture mediaFuture = new MediaFuture(playlist,activeSeqIndex);
								if ( !ringBuffer.set(i, mediaFuture) )
								{
									throw new IllegalStateException("Failed to add MediaFuture to RingBuffer");
								}
								mediaFuture.target(adaptiveState);
							}

							MediaFuture prevLastDelivered = playlist.getLastDeliveredMediaFuture();
							if ( prevLastDelivered != null )
							{
								prevLastDelivered.cancel();
							}

							if ( adaptiveState.isTimecodeChanged() )
							{
								playbackState.setDesiredTimecode(adaptiveState.getDesiredTimecodeMillis());
							}

							// Only the occupied slots were repositioned above, so filling
							// continues from the last one. When the buffer was empty,
							// seqIndex - 1 makes filling start at seqIndex, e.g. 100 gives 100.
							AdaptiveEngine.this.fillRingBuffer(playlist, ringBuffer, seqIndex.intValue() - 1);
							adaptiveState.commit();
						}
						finally
						{
							adaptiveState.rollback();
							ringBuffer.writeLock().unlock();
						}

						AdaptiveEngine.getEngine().getRelease().release();
					}
					finally
					{
						adaptiveState.writeLock().unlock();
					}
				}
			};

			Utilities.getCachedThreadExecutor().execute(updater);
			retValue = true;
		}
		else
		{
			LOG.debug(
				"Filling RingBuffer: " +
					"master='" + playlist.getURI() + "'");

			// Routine upkeep with no pending change; no adaptive state lock is taken on this path.
			RingBuffer ringBuffer = playlist.getRingBuffer();

			// The loop runs exactly twice: the first round takes a snapshot of the buffer, the
			// second tops up the buffer, services the snapshot's head and breaks.
			MediaFuture[] mediaFutures = (MediaFuture[])null;
			while ( true )
			{
				if ( mediaFutures != null )
				{
					// A snapshot shorter than capacity means free slots. Futures added by this
					// fill are not in the snapshot, so they are serviced in a later pass, which
					// the true result asks for.
					if ( mediaFutures.length != ringBuffer.getCapacity() )
					{
						ringBuffer.writeLock().lock();
						try
						{
							retValue |= fillRingBuffer(playlist, ringBuffer);
						}
						finally
						{
							ringBuffer.writeLock().unlock();
						}
					}

					for ( int i = 0; i < mediaFutures.length; i++ )
					{
						MediaFuture mediaFuture = mediaFutures[i];
						// Only slot 0, the buffer head, is advanced; read-ahead slots are left
						// alone, and an empty snapshot services nothing.
						switch ( i )
						{
							case 0:
							{
								int state = mediaFuture.getState();
								// A head in STATE_FAILED closes the stream, but servicePrimary is
								// still called for that head afterwards.
								if (state == MediaFuture.STATE_FAILED)
								{
									try
									{
										activeStream.close();
									}
									catch (final Exception ex)
									{
										LOG.error("Failed to close adaptive stream",ex);
									}
								}
								retValue |= servicePrimary(mediaFuture, adaptiveState);
								break;
							}
							default:
							{
								// all other MediaFutures
								break;
							}
						}
					}
					break;
				}
				else
				{
					ArrayList readAhead = new ArrayList( Arrays.asList( ringBuffer.snapshot() ) );
					mediaFutures = (MediaFuture[])readAhead.toArray( new MediaFuture[0] );
					continue;
				}
			}
		}
		return retValue;
	}

	private boolean isStreamSelectable(StreamM3U8Playlist streamPlaylist, AdaptiveState adaptiveState)
	{
		boolean retValue;
		// every stream is currently considered selectable
		retValue = true;
		return retValue;
	}

	/**
	 * Picks the stream an updater should use. A desired bandwidth that differs from the active
	 * stream's URI string is parsed as a URI and looked up: an unparsable value gives null, and so
	 * does a failed lookup. Otherwise the active stream is kept, and only when it is missing or
	 * not selectable is the master's bitrate list searched. With no active stream, a desired
	 * bandwidth is not consulted.
	 */
	private StreamM3U8Playlist resolveStream(MasterM3U8Playlist playlist, AdaptiveState adaptiveState)
	{
		StreamM3U8Playlist streamPlaylist;
		if (
			( playlist.getActiveStream() != null ) &&
			( adaptiveState.getDesiredBandwidth() != null ) &&
			( !adaptiveState.getDesiredBandwidth().equals(playlist.getActiveStream().getURI().toString()) ) )
		{
			URI requestedBandwidth;
			try
			{
				requestedBandwidth = new URI(adaptiveState.getDesiredBandwidth());
			}
			catch (final URISyntaxException sEx)
			{
				LOG.warn(
					"The desired bandwidth is invalid: " +
						"master='" + playlist.getURI() + "' " +
						"bandwidth='" + adaptiveState.getDesiredBandwidth() + "'",sEx);
				return null;
			}
			streamPlaylist = playlist.getStream(requestedBandwidth);
			LOG.debug("resolveStream master='" + playlist.getURI() + "': Checking stream='" + (streamPlaylist == null ? "<null>" : ""+streamPlaylist.getURI())+"'");
			if ( !isStreamSelectable(streamPlaylist,adaptiveState) )
			{
				streamPlaylist = null;
			}
			else
			{
				LOG.debug("resolveStream master='" + playlist.getURI() + "': Returning stream='" + (streamPlaylist == null ? "<null>" : ""+streamPlaylist.getURI())+"'");
			}
		}
		else
		{
			LOG.debug("resolveStream master='" + playlist.getURI() + "': Bandwidth Unchanged");
			streamPlaylist = playlist.getActiveStream();
			if ( (streamPlaylist == null) || !isStreamSelectable(streamPlaylist,adaptiveState) )
			{
				LOG.debug("resolveStream master='" + playlist.getURI() + "': Active Stream Unavailable stream='" + (streamPlaylist == null ? "<null>" : ""+streamPlaylist.getURI())+"'");
				// The master's read lock is held while its bitrate list is walked and streams are
				// looked up.
				playlist.readLock().lock();
				try
				{
					final Integer[] allBandwidths = playlist.getAllStreamBitrates();
					for ( int i = 0; i < allBandwidths.length; i++ )
					{
						// Each known bitrate is tried in the master's order, and none if there are no
						// bitrates.
						streamPlaylist = playlist.getStream(allBandwidths[i].intValue());
						if ( (streamPlaylist != null) && isStreamSelectable(streamPlaylist,adaptiveState) )
						{
							break;
						}
					}
				}
				finally
				{
					playlist.readLock().unlock();
				}
			}
			LOG.debug("resolveStream master='" + playlist.getURI() + "': Returning stream='" + (streamPlaylist == null ? "<null>" : ""+streamPlaylist.getURI())+"'");
		}
		return streamPlaylist;
	}

	/**
	 * Maps the desired time of day in milliseconds to a sequence index. A negative time gives the
	 * stream's default index. Otherwise the time's fraction of the head-to-tail timecode range is
	 * scaled onto the index range, then walked down to a segment whose head is not after the
	 * desired time. It returns null without an index range or timecodes; out-of-range times use
	 * the master's playable range.
	 */
	private Integer resolveStreamIndex(StreamM3U8Playlist streamPlaylist, AdaptiveState adaptiveState)
	{
		Integer result;
		LOG.info("resolveStreamIndex() - desired-timecode=[" + adaptiveState.getDesiredTimecodeMillis() + "]");
		if ( adaptiveState.getDesiredTimecodeMillis() < 0 )
		{
			result = streamPlaylist.getDefaultSequenceIndex();
			LOG.info("resolveStreamIndex() - return default index - " + result);
		}
		else
		{
			// See if we can determine the desired index
			result = null;
			streamPlaylist.readLock().lock();
			try
			{
				// Everything below runs under the stream's read lock; the early return of null
				// still unlocks through finally.
				Integer streamStartIndex = streamPlaylist.getFirstSequenceIndex();
				Integer streamEndIndex = streamPlaylist.getLastSequenceIndex();
				if (streamStartIndex != null && streamEndIndex != null)
				{
					LOG.info("resolveStreamIndex() - index-range=[" + streamStartIndex + "-" + streamEndIndex + "]");
					Timecode streamStartTimecode = streamPlaylist.getHeadTimecode();
					Timecode streamEndTimecode = null;
					streamEndTimecode = streamPlaylist.getTailTimecode();
					if (streamStartTimecode == null || streamEndTimecode == null)
					{
						// no timecode information available
						return null;
					}
					LOG.info(
						"resolveStreamIndex() - timecode-range=[" + streamStartTimecode.getTimeOfDay() + "-" +
							streamEndTimecode.getTimeOfDay() + "]");
					double multiplier;
					// Example: head 1,000, tail 11,000 and desired 6,000 give (6,000 - 1,000) /
					// 10,000 = 0.5. Equal head and tail times take the wrap-around branch.
					if (streamStartTimecode.getTimeOfDay() < streamEndTimecode.getTimeOfDay())
					{
						// we have a normal timecode range
						//
						// [st]-------[d]----------[et]
						//
						// [st] = Start Timecode
						// [d]  = Desired Timecode
						// [et] = End Timecode
						//
						// st < d < et => normal timecode
						//
						multiplier =
							(double)(adaptiveState.getDesiredTimecodeMillis() - streamStartTimecode.getTimeOfDay()) /
								(double)(streamEndTimecode.getTimeOfDay() - streamStartTimecode.getTimeOfDay());
					}
					else
					{
						// it is not a normal timecode range (it wraps past midnight)
						//
						//  ---------st]------[d]---[et]--------
						//
						// [et] < [d]  < [st] => abnormal timecode
						// [d]  < [et] < [st] => abnormal timecode
						// [et] < [st] < [d]  => abnormal timecode
						//
						long msOfADay = 86400000L;
						// Length runs from head to midnight plus midnight to tail, e.g. head
						// 86,000,000 and tail 400,000 give 400,000 + 400,000 = 800,000.
						long streamLength =
							(msOfADay - streamStartTimecode.getTimeOfDay()) + streamEndTimecode.getTimeOfDay();
						// For a desired time not after the head, the numerator is head-to-midnight
						// plus the desired time: 200,000 with the figures above gives (800,000 -
						// 400,000 + 200,000) / 800,000 = 0.75.
						if (adaptiveState.getDesiredTimecodeMillis() > streamStartTimecode.getTimeOfDay())
						{
							// [et] < [st] < [d]
							multiplier =
								(double)(adaptiveState.getDesiredTimecodeMillis() - streamStartTimecode.getTimeOfDay()) /
									(double)(streamLength);
						}
						else
						{
							// [d] <= [st]
							multiplier =
								(double)(streamLength - streamEndTimecode.getTimeOfDay() +
									adaptiveState.getDesiredTimecodeMillis()) / (double)(streamLength);
						}
					}

					// Out-of-range fractions are answered from the master playlist's first or last
					// playable index rather than this stream's indexes.
					if (multiplier > 1.0)
					{
						// we are past the end of the desired range
						LOG.warn(
							"resolveStreamIndex() - " +
								"Desired timecode is after end of playable range - " +
								"Returning last playable index");
						result = streamPlaylist.getMasterPlaylist().getLastPlayableSequenceIndex();
						return result;
					}
					else if (multiplier < 0.0)
					{
						// we are before the beginning of the desired range
						LOG.warn(
							"resolveStreamIndex() - " +
								"Desired timecode is before beginning of playable range - " +
								"Returning first playable index");
						result = streamPlaylist.getMasterPlaylist().getFirstPlayableSequenceIndex();
						return result;
					}

					// The offset truncates toward zero and one is added: indexes 100 to 120 with
					// 0.5 give offset 10 and calcIndex 111, one past the proportional guess.
					int indexOffset = (int)((streamEndIndex.intValue() - streamStartIndex.intValue()) * multiplier);
					Integer calcIndex = new Integer(streamStartIndex.intValue() + indexOffset + 1);

					// walk downward to the segment containing the desired timecode
					Integer idx = calcIndex;
					// Each round steps down by one or stops; both failure cases fall back to
					// calcIndex - 1, which is 110 in the example above.
					findloop:
						while ( true )
					{
						if (streamStartIndex.compareTo(idx) <= 0)
						{
							// ensure the sequence index is valid
							while (!streamPlaylist.isSequenceIndexValid(idx))
							{
								// Indexes the stream reports invalid are stepped over downward
								// before any segment timecode is read.
								idx = new Integer(idx.intValue() - 1);
								continue;
							}

							Timecode segmentStartTimecode = streamPlaylist.getSequenceIndexHeadTimecode(idx);
							if (segmentStartTimecode.getTimeOfDay() > adaptiveState.getDesiredTimecodeMillis())
							{
								// this segment still starts after the desired timecode
								idx = new Integer(idx.intValue() - 1);
								continue;
							}
							
							Timecode segmentEndTimecode = streamPlaylist.getSequenceIndexTailTimecode(idx);
							// A segment that starts no later than the desired time yet ends before
							// it means no covering segment was found on the way down.
							if (segmentEndTimecode.getTimeOfDay() < adaptiveState.getDesiredTimecodeMillis())
							{
								// couldn't find the segment that matches the desired timecode
								// we will just use our best guess
								idx = new Integer(calcIndex.intValue() - 1);
								LOG.warn("resolveStreamIndex() - failed to verify exact index");
							}
							break findloop;
						}
						else
						{
							// walked below the first index, fall back to the calculated guess
							idx = new Integer(calcIndex.intValue() - 1);
							LOG.warn("resolveStreamIndex() - failed to verify exact index");
							break findloop;
						}
					}

					result = idx;
					LOG.info(
						"resolveStreamIndex() - " +
							"Returning: " +
							"stream='" + streamPlaylist.getURI() + "' " +
							"index='" + idx + "'");
				}
			}
			finally
			{
				streamPlaylist.readLock().unlock();
			}
		}
		return result;
	}

	/**
	 * A start index of -1 means none, so filling continues from the buffer, the last delivered
	 * future or the default index.
	 */
	private boolean fillRingBuffer(MasterM3U8Playlist playlist, RingBuffer ringBuffer)
	{
		return fillRingBuffer(playlist, ringBuffer, -1);
	}

	/**
	 * Tops up the slots from the current size to capacity with consecutive sequence indexes. It
	 * returns false if the buffer was already full, else true. The index before the first new slot
	 * comes from the last occupied slot, else a non-negative startIndex, else the last delivered
	 * future, else the master's default index minus one. Example: capacity 2, empty buffer,
	 * startIndex -1 and last delivered 40 give slots 41 and 42.
	 */
	private boolean fillRingBuffer(MasterM3U8Playlist playlist, RingBuffer ringBuffer, int startIndex)
	{
		LOG.debug(
			"Entering - " +
				"fillRingBuffer(" +
				"'" + playlist.getURI() + "', " +
				"buffer{ size='" + ringBuffer.getSize() + "' capacity='" + ringBuffer.getCapacity() + "' }, " +
				startIndex +
				")");
		boolean retValue = false;
		if ( ringBuffer.isFull() )
		{
			// It is full
			retValue = false;
			LOG.debug(
				"Exiting - " +
					"fillRingBuffer(" +
					"'" + playlist.getURI() + "'" +
					") - Already Full");
		}
		else
		{
			// It is not full
			retValue = true;
			int startFillIndex;
			int nextSeq = startIndex;
			int size = ringBuffer.getSize();
			if ( size != 0 )
			{
				// An occupied buffer always wins over startIndex, so a caller's index matters only
				// when the buffer is empty.
				MediaFuture mFuture = (MediaFuture)ringBuffer.get(size-1);
				nextSeq = mFuture.getSequenceIndex();
			}
			if ( nextSeq < 0 )
			{
				MediaFuture prevLastDelivered = playlist.getLastDeliveredMediaFuture();
				if ( prevLastDelivered != null )
				{
					nextSeq = prevLastDelivered.getSequenceIndex();
				}
			}
			if ( nextSeq < 0 )
			{
				Integer defaultSequenceIndex = playlist.getDefaultSequenceIndex();
				if ( defaultSequenceIndex == null )
				{
					// With no default index there is nothing left to count from, so the fill
					// fails.
					throw new IllegalStateException( "This really should not happen" );
				}
				nextSeq = defaultSequenceIndex.intValue() - 1;
			}
			startFillIndex = (size == 0) ? 0 : size;
			for ( int i = startFillIndex; i < ringBuffer.getCapacity(); i++ )
			{
				nextSeq += 1;
				LOG.debug("fillRingBuffer() - seq='" + nextSeq + "'");
				MediaFuture mediaFuture = new MediaFuture(playlist,nextSeq);
				// A failed set aborts the fill, leaving the slots before i already written.
				if ( !ringBuffer.set(i, mediaFuture) )
				{
					IllegalStateException error = new IllegalStateException(
						"Failed to set ring buffer value: " +
							"offset='" + i + "' " +
							"MediaFuture[" + mediaFuture.getSequenceIndex() + "]");
					LOG.warn(
						"Throwing - fillRingBuffer(" +
							"'" + playlist.getURI() + "', " +
							"buffer{ size='" + ringBuffer.getSize() + "' capacity='" + ringBuffer.getCapacity() + "' }, " +
							startIndex + ")",error);
					throw error;
				}
			}
			LOG.debug(
				"Exiting - " +
					"fillRingBuffer(" +
					"'" + playlist.getURI() + "', " +
					"buffer{ size='" + ringBuffer.getSize() + "' capacity='" + ringBuffer.getCapacity() + "' }, " +
					startIndex +
					")");
		}
		return retValue;
	}

	/**
	 * STATE_PAUSED_DOWNLOAD and STATE_VERIFIED start a download and STATE_PAUSED_DECRYPTION
	 * starts decryption. Every other state goes to serviceSecondary.
	 */
	private boolean servicePrimary(MediaFuture mediaFuture, AdaptiveState adaptiveState)
	{
		// True reports that work was started on the head, which keeps the adaptive thread polling.
		boolean retValue = false;
		switch ( mediaFuture.getState() )
		{
			case MediaFuture.STATE_PAUSED_DOWNLOAD:
			case MediaFuture.STATE_VERIFIED:
			{
				mediaFuture.download(adaptiveState);
				retValue = true;
				break;
			}
			case MediaFuture.STATE_PAUSED_DECRYPTION:
			{
				mediaFuture.decrypt(adaptiveState);
				retValue = true;
				break;
			}
			default:
			{
				retValue = serviceSecondary(mediaFuture, adaptiveState);
				break;
			}
		}
		return retValue;
	}

	/**
	 * STATE_UNVERIFIED is verified and STATE_VERIFICATION_FAILED and STATE_UNTARGETED are
	 * retargeted. Every other state reports no work.
	 */
	private boolean serviceSecondary(MediaFuture mediaFuture, AdaptiveState adaptiveState)
	{
		// False means the head needs nothing this pass; once every stream's service returns false,
		// the thread waits on the gate again.
		boolean retValue = false;
		switch ( mediaFuture.getState() )
		{
			case MediaFuture.STATE_UNVERIFIED:
			{
				mediaFuture.verify(adaptiveState);
				retValue = true;
				break;
			}
			case MediaFuture.STATE_VERIFICATION_FAILED:
			case MediaFuture.STATE_UNTARGETED:
			{
				mediaFuture.target(adaptiveState);
				retValue = true;
				break;
			}
			case MediaFuture.STATE_READY:
			case MediaFuture.STATE_DECRYPTING:
			case MediaFuture.STATE_PAUSED_DECRYPTION:
			case MediaFuture.STATE_QUEUED_DECRYPTION:
			case MediaFuture.STATE_DOWNLOADING:
			case MediaFuture.STATE_PAUSED_DOWNLOAD:
			case MediaFuture.STATE_QUEUED_DOWNLOAD:
			case MediaFuture.STATE_VERIFING:
			case MediaFuture.STATE_VERIFIED:
			case MediaFuture.STATE_TARGETING:
			case MediaFuture.STATE_UNTARGETABLE:
			case MediaFuture.STATE_FAILED:
			{
				retValue = false;
				break;
			}
			default:
			{
				retValue = false;
				break;
			}
		}
		return retValue;
	}

	/**
	 * Runs as a daemon thread, so it does not keep the JVM alive; recreate builds a replacement
	 * AdaptiveThread carrying the given retry counter.
	 */
	public class AdaptiveThread extends ReliableThreadGroup.ReliableThread
	{
		private AdaptiveThread()
		{
			this(0);
		}

		private AdaptiveThread(int retryCounter)
		{
			super("Adaptive-Thread",retryCounter);
			setDaemon(true);
		}

		/**
		 * Never returns. After each acquire it runs polling passes over a snapshot of the streams,
		 * repeating until no service call reports work. An interrupt during acquire is swallowed
		 * and a pass runs anyway.
		 */
		public void run()
		{
			setStartTimeMillis(System.currentTimeMillis());
			while ( true )
			{
				while ( true )
				{
					try
					{
						actionRequiredCond.acquire();
					}
					catch (InterruptedException ignore)
					{
						// keep waiting
					}

					AdaptiveEngine.LOG.debug("AdaptiveEngine - is awake");

					boolean keepPolling = true;
					while ( keepPolling )
					{
						// negate by default and use positive logic to determine
						// if we should continue looping
						keepPolling = false;

						AdaptiveStream[] adaptiveStreams = new AdaptiveStream[0];
						// service runs inside the read lock, so register and unregister wait for
						// the whole pass; the updaters it queues run on executor threads and do
						// not hold this lock.
						lock.readLock().lock();
						try
						{
							adaptiveStreams = (AdaptiveStream[])activeStreams.toArray(adaptiveStreams);
							for ( int i = 0; i < adaptiveStreams.length; i++ )
							{
								keepPolling |= service(
									adaptiveStreams[i].getPlaylist(),
									adaptiveStreams[i],
									adaptiveStreams[i].getAdaptiveState(),
									adaptiveStreams[i].getPlaybackState());
							}
						}
						finally
						{
							lock.readLock().unlock();
						}
					}
				}
			}
		}

		protected ReliableThreadGroup.ReliableThread recreate(ReliableThreadGroup.ReliableThread failedThread, Throwable cause, int retryCounter)
		{
			return new AdaptiveThread(retryCounter);
		}
	}
}
