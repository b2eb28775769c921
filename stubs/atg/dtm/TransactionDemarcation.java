package atg.dtm;

import javax.transaction.TransactionManager;

/**
 * Stand-in for the host application server's transaction demarcation: begins a transaction on the
 * manager it is given and commits it at the end. With no manager it does nothing, as the
 * in-memory repository is not transactional.
 */
public class TransactionDemarcation
{
  TransactionManager mTransactionManager;

  public void begin(TransactionManager pTransactionManager, int pMode)
    throws TransactionDemarcationException
  {
    try
    {
      if (pTransactionManager != null)
        pTransactionManager.begin();
      mTransactionManager = pTransactionManager;
    }
    catch (Exception e)
    {
      throw new TransactionDemarcationException(e);
    }
  }

  public void end()
    throws TransactionDemarcationException
  {
    try
    {
      if (mTransactionManager != null)
        mTransactionManager.commit();
    }
    catch (Exception e)
    {
      throw new TransactionDemarcationException(e);
    }
  }
}
