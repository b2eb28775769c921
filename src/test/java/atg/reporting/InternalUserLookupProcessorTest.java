/*
 * Checks the configured InternalUserLookupProcessor on log records keyed by user u1. A user
 * missing from the directory is loaded and returned, a user already there is returned as stored,
 * and a record with no user id gives null and writes nothing.
 */
package atg.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import atg.reporting.datawarehouse.process.InternalUserLookupProcessor;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

import org.junit.Before;
import org.junit.Test;

public class InternalUserLookupProcessorTest
  extends InternalUsersTestCase
{
  InternalUserLookupProcessor mProcessor;
  MutableRepositoryItem mUser;

  @Before
  public void setUpProcessor()
    throws Exception
  {
    mProcessor = (InternalUserLookupProcessor) resolve("/atg/reporting/datawarehouse/process/InternalUserLookupProcessor");
    mUser = profile("user", "u1", null);
  }

  @Test
  public void missingUserIsLoadedAndFound()
    throws Exception
  {
    RepositoryItem found = (RepositoryItem) mProcessor.lookupDimensionItem(logRecord("u1", null));

    assertEquals("u1", found.getPropertyValue("user_id"));
    // The returned item is the only user row, the one the lookup loaded.
    assertEquals(found, rows(USER)[0]);
  }

  @Test
  public void userInTheDirectoryIsReturnedWithoutAReload()
    throws Exception
  {
    String id = mLoader.loadUser("u1");
    // A login still reading "u1" after this change shows that the stored row came back without a
    // reload.
    mUser.setPropertyValue("login", "alice");

    RepositoryItem found = (RepositoryItem) mProcessor.lookupDimensionItem(logRecord("u1", null));

    assertEquals(id, found.getRepositoryId());
    assertEquals("u1", found.getPropertyValue("login"));
  }

  @Test
  public void noNaturalKeyGivesNull()
    throws Exception
  {
    assertNull(mProcessor.lookupDimensionItem(logRecord(null, null)));
    // No user row was written for the null key.
    assertEquals(0, rows(USER).length);
  }
}
