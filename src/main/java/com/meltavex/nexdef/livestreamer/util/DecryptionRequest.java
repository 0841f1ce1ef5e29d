/*
 * Work item for DecryptionEngine, which runs doAction and orders pending items by
 * PRIORITY_COMPARATOR, lowest value first; handleThrowable returning true asks for another run.
 */
package com.meltavex.nexdef.livestreamer.util;

import java.util.Comparator;

public interface DecryptionRequest
{
  static final Comparator PRIORITY_COMPARATOR = new Comparator() {
    public int compare(Object obj1, Object obj2){
      return ((DecryptionRequest)obj1).getPriority() - 
             ((DecryptionRequest)obj2).getPriority();
    }
  };

  void doAction() throws Exception;
  int getPriority();

  boolean isResumable();
  boolean handleThrowable(Throwable ex);
} // EOI DecryptionRequest
