package atg.dtm;

/** Stand-in for the host application server's transaction demarcation exception. */
public class TransactionDemarcationException extends Exception
{
  public TransactionDemarcationException(Throwable pCause)
  {
    super(pCause);
  }
}
