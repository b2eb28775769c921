package atg.nucleus;

/**
 * Stand-in for the host application server's GenericService: the logging members that the
 * module's components call. Debug is off, warning and error are on; messages go to standard error.
 */
public class GenericService
{
  //-------------------------------------
  // Property: LoggingDebug
  //-------------------------------------
  boolean mLoggingDebug = false;

  public void setLoggingDebug(boolean pLoggingDebug)
  {
    mLoggingDebug = pLoggingDebug;
  }

  public boolean isLoggingDebug()
  {
    return mLoggingDebug;
  }

  //-------------------------------------
  // Property: LoggingWarning
  //-------------------------------------
  boolean mLoggingWarning = true;

  public void setLoggingWarning(boolean pLoggingWarning)
  {
    mLoggingWarning = pLoggingWarning;
  }

  public boolean isLoggingWarning()
  {
    return mLoggingWarning;
  }

  //-------------------------------------
  // Property: LoggingError
  //-------------------------------------
  boolean mLoggingError = true;

  public void setLoggingError(boolean pLoggingError)
  {
    mLoggingError = pLoggingError;
  }

  public boolean isLoggingError()
  {
    return mLoggingError;
  }

  //-------------------------------------
  public void logDebug(String pMessage)
  {
    System.err.println("**** debug\t" + getClass().getName() + "\t" + pMessage);
  }

  public void logWarning(String pMessage)
  {
    System.err.println("**** Warning\t" + getClass().getName() + "\t" + pMessage);
  }

  public void logError(Throwable pError)
  {
    System.err.println("**** Error\t" + getClass().getName() + "\t" + pError);
  }
}
