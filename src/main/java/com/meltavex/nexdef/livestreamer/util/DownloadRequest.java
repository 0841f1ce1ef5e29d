/*
 * Work item for DownloadEngine: doAction performs it, and handleThrowable decides after a failure
 * whether it should run again.
 */
package com.meltavex.nexdef.livestreamer.util;

import java.util.Comparator;

public interface DownloadRequest
{
  static final Comparator PRIORITY_COMPARATOR = new Comparator() {
    public int compare(Object obj1, Object obj2){
      return ((DownloadRequest)obj1).getPriority() - 
             ((DownloadRequest)obj2).getPriority();
    }
  };

  void doAction() throws Exception;
  int getPriority();

  boolean isResumable();
  boolean handleThrowable(Throwable ex);
} // EOI DownloadRequest
