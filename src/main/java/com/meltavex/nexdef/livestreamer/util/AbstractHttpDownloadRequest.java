/*
 * Downloads one URI over HTTP, passing each chunk read into the caller's buffer to processBytes,
 * and can pick up an interrupted download with a byte Range request. doAction chooses the path: a
 * fresh GET that must answer 200 and records Content-Length and Accept-Ranges, or, when
 * isResumable holds, a GET from offset processedBytes that must answer 206. The download* hooks
 * keep the state and the time spent, which adds up across pauses. Subclasses may override those
 * hooks, processHeaders and the partial-progress hooks, and must supply the abstract methods.
 */
package com.meltavex.nexdef.livestreamer.util;

import com.meltavex.nexdef.logging.Log;
import com.meltavex.nexdef.logging.LogFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
* Base class for HTTP based download requests that handles connecting to the 
* server and handing the HTTP entity content to processBytes through the
* supplied buffer. 
*/
public abstract class AbstractHttpDownloadRequest
  implements DownloadRequest
{
  public static final int STATE_NOT_STARTED = 0;
  public static final int STATE_DOWNLOADING = 1;
  public static final int STATE_PAUSED      = 2;
  public static final int STATE_FINISHED    = 3;
  public static final int STATE_FAILED      = 4;

  private static final Log LOG = LogFactory.getLog(AbstractHttpDownloadRequest.class);

  private URI                         uri                     = null;
  private byte[]                      buffer                  = null;
  private int                         state                   = STATE_NOT_STARTED;
  /**
   * Wall-clock start of the current active span; downloadTimeMillis holds the time of earlier
   * spans.
   */
  private long                        downloadStartTimeMillis = -1;
  private long                        downloadTimeMillis      = -1;
  /**
   * Stays -1 until a Content-Length header parses, and both isResumable and the threshold checks
   * depend on it.
   */
  private long                        totalBytes              = -1;
  /**
   * Bytes already handed to processBytes; it doubles as the Range offset for a resume.
   */
  private long                        processedBytes          = 0;
  private boolean                     acceptsRangeHeader      = false;

  protected AbstractHttpDownloadRequest(URI uri, byte[] buffer)
  {
    this.uri    = uri;
    this.buffer = buffer;
  }

  public final int getState()
  {
    return state;
  }

  public void doAction() throws Exception
  {
    // A cancelled request does nothing; otherwise one that satisfies isResumable resumes, and any
    // other starts over from byte zero.
    if(!this.isCancelled())
    {
      if(state == STATE_FAILED)
      {
        LOG.warn("Cannot start or resumed failed download");
      }
      else if(this.isResumable())
      {
        resumeDownload();
      }
      else
      {
        startDownload();
      }
    }
  }

  private void resumeDownload() throws Exception
  {
    LOG.info("Resuming Download of uri='" + uri + "' starting='" + processedBytes + "'");
    HttpGet req  = new HttpGet(uri);
    // Byte ranges are zero based, so the next byte needed is at offset processedBytes
    req.addHeader("Range", "bytes=" + processedBytes + "-");
    downloadResumed();
    HttpResponse resp = Utilities.getHttpClient().execute(req);
    // Only 206 shows the server honoured the Range; any other code aborts the request and throws,
    // leaving processedBytes as it was.
    if(resp.getStatusLine().getStatusCode() != 206)
    {
      req.abort();
      throw new HttpTransportException(uri, resp.getStatusLine().getStatusCode());
    }
    
    this.processHeaders(resp.getAllHeaders());
    InputStream  input        = new BufferedInputStream(resp.getEntity().getContent());

    try
    {
      for(int bytesRead=0;(bytesRead=input.read(buffer))>=0;)
      {
        if(this.isCancelled())
        {
          LOG.debug("Download has been cancelled: uri='" + uri + "'");
          // Returning here skips downloadFinished, so state stays STATE_DOWNLOADING.
          return;
        }
        processBytes(buffer, bytesRead);
        this.processedBytes += bytesRead;
      }
    }
    finally
    {
      if(input != null)
        try{input.close();}
        catch(IOException ioEx){LOG.warn("Failed to close http stream cleanly", ioEx);}
    }

    downloadFinished();
    LOG.info("Finished Download of uri='" + uri + "'");
  }

  private void startDownload() throws Exception
  {
    LOG.info("Starting Download of uri='" + uri + "'");
    final HttpGet     req  = new HttpGet(uri);
    downloadStarted();

    // Fires once after getPartialDownloadTimeoutMillis and hands the live request to the subclass,
    // for example to abort it, if less than the threshold fraction of totalBytes has arrived. With
    // totalBytes 1000, threshold 0.5 and 300 bytes read, 300 < 500, so the hook is called. While
    // totalBytes is still -1, a positive threshold gives a negative bound and no call.
    Utilities.getTimer().schedule(new TimerTask(){
      @Override
      public void run(){
        if(processedBytes < totalBytes*getPartialDownloadThreshold())
          downloadPartialTimeout(req);
      }
    }, getPartialDownloadTimeoutMillis());

    HttpResponse resp = Utilities.getHttpClient().execute(req);
    if(resp.getStatusLine().getStatusCode() != 200)
    {
      req.abort();
      throw new HttpTransportException(uri, resp.getStatusLine().getStatusCode());
    }

    Header header = resp.getFirstHeader("Content-Length");
    if(header != null)
    {
      try
      {
        // A value that is malformed or too large for an int is only logged, leaving totalBytes at
        // -1 and the download not resumable.
        totalBytes = Integer.parseInt(header.getValue());
      }
      catch(NumberFormatException nfEx)
      {
        LOG.debug("Failed to parse 'Content-Length' value '" + header.getValue() + "': uri='" + uri + "'");
      }
    }

    header = resp.getFirstHeader("Accept-Ranges");
    if(header != null)
    {
      // Resume needs the server to advertise exactly "bytes".
      acceptsRangeHeader = "bytes".equals(header.getValue());
    }
    
    this.processHeaders(resp.getAllHeaders());
    InputStream  input = new BufferedInputStream(resp.getEntity().getContent());

    // Only a download that reaches the end of the stream is marked finished
    boolean finished = false;
    try
    {
      // Counts from zero because a fresh GET resends the whole body.
      processedBytes = 0;
      for(int bytesRead=0;;)
      {
        if(this.isCancelled())
        {
          LOG.debug("Download has been cancelled: uri='" + uri + "'");
          break;
        }

        if((bytesRead=input.read(buffer)) < 0)
        {
          finished = true;
          break;
        }

        processBytes(buffer, bytesRead);
        // Fires on the chunk that carries the count across the threshold and passes the fraction
        // reached after that chunk: with total 1000 and threshold 0.5, 400 read plus 200 gives
        // 0.6.
        if(processedBytes < totalBytes*getPartialDownloadThreshold() &&
           (processedBytes+bytesRead) > totalBytes*getPartialDownloadThreshold())
          downloadPartialFinished((double)(processedBytes+bytesRead)/(double)totalBytes);

        processedBytes += bytesRead;
      }
    }
    catch(Exception ex)
    {
      // A failure after a cancel is only logged. Any other is thrown on to the engine's
      // handleThrowable; processedBytes keeps its count, so a later doAction can resume.
      if(!this.isCancelled())
        throw ex;

      LOG.warn("Download Cancelled", ex);
    }
    finally
    {
      if(input != null)
        try{input.close();}
        catch(IOException ioEx){LOG.warn("Failed to close http connection cleanly", ioEx);}
    }

    if(finished)
    {
      downloadFinished();
      LOG.info("Finished Download of uri='" + uri + "'");
    }
  }

  /**
   * Before any start this is -1; while downloading it adds the running span to the earlier ones.
   */
  public long getCurrentDownloadTimeMillis()
  {
    return state == STATE_DOWNLOADING?
              downloadTimeMillis+(System.currentTimeMillis() - downloadStartTimeMillis):
              downloadTimeMillis;
  }

  /**
   * Both actual values are null until the download finishes.
   */
  public Long getActualDownloadTimeMillis()
  {
    return state != STATE_FINISHED ? null : new Long(downloadTimeMillis);
  }

  public Long getActualDownloadSize()
  {
    return state != STATE_FINISHED ? null : new Long(processedBytes);
  }

  protected long getTotalBytes()
  {
    return totalBytes;
  }

  /**
   * Hook called with every response header before the body is read, on both the start and resume
   * paths; an exception here ends the attempt.
   */
  protected void processHeaders(Header[] headers) throws Exception
  {
  }

  protected void downloadStarted()
  {
    state                   = STATE_DOWNLOADING;
    downloadStartTimeMillis = System.currentTimeMillis();
    // A fresh start discards time from any earlier attempt.
    downloadTimeMillis      = 0;
  }

  protected void downloadPartialFinished(double percentCompleted)
  {
  }

  protected void downloadPartialTimeout(HttpGet request)
  {
  }

  protected void downloadPaused()
  {
    state              = STATE_PAUSED;
    downloadTimeMillis += System.currentTimeMillis() - downloadStartTimeMillis;
  }

  protected void downloadResumed()
  {
    state                   = STATE_DOWNLOADING;
    // Opens a new span without resetting the accumulated total.
    downloadStartTimeMillis = System.currentTimeMillis();
  }

  protected void downloadFinished()
  {
    state                   = STATE_FINISHED;
    downloadTimeMillis      += System.currentTimeMillis() - downloadStartTimeMillis;
  }

  public boolean isResumable()
  {
    // For example, after 400 of 1000 advertised bytes with byte ranges accepted, the next doAction
    // sends "Range: bytes=400-".
    return acceptsRangeHeader && 
	   totalBytes > 0                            && 
	   processedBytes > 0                        && 
	   (totalBytes-processedBytes) > 0;
  }

  /**
   * Returning false tells the engine thread to drop the request instead of running it again; the
   * pause closes the current time span.
   */
  public boolean handleThrowable(Throwable t)
  {
    downloadPaused();
    return false;
  }

  public abstract int getPriority();
  /**
   * Polled before each read, so a cancel takes effect within one buffer.
   */
  public abstract boolean isCancelled();
  /**
   * Receives the shared buffer with size valid bytes from index 0; the next read overwrites it.
   */
  protected abstract void processBytes(byte[] buffer, int size) throws Exception;
  protected abstract double getPartialDownloadThreshold();
  protected abstract long getPartialDownloadTimeoutMillis();
}
