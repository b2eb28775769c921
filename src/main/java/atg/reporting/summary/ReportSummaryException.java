package atg.reporting.summary;

/**
 * Raised when a dimension of a log record cannot be computed.
 */
public class ReportSummaryException
  extends Exception
{
  public ReportSummaryException(String pMessage)
  {
    super(pMessage);
  }

  public ReportSummaryException(Throwable pCause)
  {
    super(pCause);
  }
}
