package com.meltavex.nexdef.livestreamer.util;

/**
* Opens the Gate it belongs to.
*/
public interface Release
{
  /**
   * In Gate, extra calls before the next pass let no further callers through.
   */
  void release();
}
