package com.ea.sdk;

import unnamed.AppMidlet;
import unnamed.GameContext;

public class SDKMIDlet extends AppMidlet
{
  public static SDKMIDlet instance;
  
  /* Constructors */
  public SDKMIDlet()
  {
    instance = this;
  }
  
  /** Looks up a string; the value "NULL" is returned as null. */
  public static String stringOrNull(String str)
  {
    String result = GameContext.getString(str);
    // GameContext.getString must return a non-null value here; only the exact text "NULL" becomes
    // null.
    if (result.equals("NULL"))
      result = null;
    return result;
  }
}
