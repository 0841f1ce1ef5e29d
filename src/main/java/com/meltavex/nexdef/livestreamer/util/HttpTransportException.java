/*
 * Checked exception for an HTTP response whose status the caller did not expect; it keeps the URI
 * and the status code.
 */
package com.meltavex.nexdef.livestreamer.util;

import java.net.URI;

public class HttpTransportException
  extends Exception
{
  private URI uri        = null;
  private int httpStatus = -1;

  public HttpTransportException(URI uri, int httpStatus)
  {
    super("Error uri='" + uri + "' http-status='" + httpStatus + "'");
    this.uri        = uri;
    this.httpStatus = httpStatus;
  }

  public int getHttpStatus()
  {
    return httpStatus;
  }
}
