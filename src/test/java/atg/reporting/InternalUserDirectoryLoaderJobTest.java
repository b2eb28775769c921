/*
 * Runs the configured loader job over three organizations and three users, none with a parent.
 * Checks that a full load fills the directory, and that rows whose profiles are removed before a
 * second run get deleted=true. Also checks that a run in which every batch fails, or in which the
 * profile repository cannot be read, marks nothing deleted.
 */
package atg.reporting;

import static org.junit.Assert.assertEquals;

import atg.reporting.datawarehouse.process.job.InternalUserDirectoryLoaderJob;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;

import java.lang.reflect.Proxy;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.junit.Before;
import org.junit.Test;

public class InternalUserDirectoryLoaderJobTest
  extends InternalUsersTestCase
{
  InternalUserDirectoryLoaderJob mJob;

  @Before
  public void setUpJob()
    throws Exception
  {
    mJob = (InternalUserDirectoryLoaderJob) resolve("/atg/reporting/datawarehouse/process/job/InternalUserDirectoryLoaderJob");
    // Three items of each kind with batches of two forces a full batch and then a partial one (2 +
    // 1).
    mJob.setBatchSize(2);
    for (String id : new String[] { "1", "2", "3" })
    {
      profile("organization", "o" + id, null);
      profile("user", "u" + id, null);
    }
  }

  @Test
  public void fullLoadLoadsEveryUserAndOrganizationInBatches()
    throws Exception
  {
    mJob.doScheduledTask(new Scheduler(), new ScheduledJob());

    assertEquals("o1 o2 o3", keys(ORGANIZATION, "org_id"));
    assertEquals("u1 u2 u3", keys(USER, "user_id"));
  }

  @Test
  public void rowsNotLoadedInThisRunAreMarkedDeleted()
    throws Exception
  {
    // The first run loads all six.
    mJob.doScheduledTask(new Scheduler(), new ScheduledJob());
    mProfiles.removeItem("u2", "user");
    mProfiles.removeItem("o3", "organization");
    // the old-item queries compare last_updated with the run's start in milliseconds
    Thread.sleep(5);

    mJob.doScheduledTask(new Scheduler(), new ScheduledJob());

    // Only o3, the third organization row, was removed, so only it reads true.
    assertEquals("false false true", keys(ORGANIZATION, "deleted"));
    assertEquals("false true false", keys(USER, "deleted"));
  }

  @Test
  public void aFailedLoadMarksNothingDeleted()
    throws Exception
  {
    mJob.doScheduledTask(new Scheduler(), new ScheduledJob());
    Thread.sleep(5);

    // every batch fails: its transaction cannot begin
    mJob.setTransactionManager((TransactionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { TransactionManager.class }, (pProxy, pMethod, pArgs) -> { throw new SystemException("timed out"); }));
    // The proxy throws on every method, begin included, so no batch starts.
    mJob.doScheduledTask(new Scheduler(), new ScheduledJob());
    assertEquals("false false false", keys(ORGANIZATION, "deleted"));
    assertEquals("false false false", keys(USER, "deleted"));

    // the profile repository is out: no view and no count
    mJob.setTransactionManager(null);
    // Returns null for any item and fails on every getView, so the job can neither query nor count
    // profiles.
    mJob.setInternalProfileRepository(new Repository() {
      public RepositoryItem getItem(String pId, String pDescriptorName) { return null; }
      public RepositoryView getView(String pDescriptorName) throws RepositoryException { throw new RepositoryException("down"); }
    });
    mJob.doScheduledTask(new Scheduler(), new ScheduledJob());
    assertEquals("false false false", keys(ORGANIZATION, "deleted"));
    assertEquals("false false false", keys(USER, "deleted"));
  }

  /**
   * Joins the named property of every row of the descriptor with single spaces, in the order
   * rows() returns them; no rows gives "".
   */
  String keys(String pDescriptorName, String pPropertyName)
    throws Exception
  {
    StringBuilder keys = new StringBuilder();
    for (RepositoryItem row : rows(pDescriptorName))
      keys.append(keys.length() > 0 ? " " : "").append(row.getPropertyValue(pPropertyName));
    return keys.toString();
  }
}
