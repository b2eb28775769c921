/*
 * Checks the user and organization dimension handlers from config/ against profile user u1 in
 * organization o1. A usable log record should map to the directory row whose user_id or org_id is
 * the profile id. An unusable or unknown key should raise ReportSummaryException, or give
 * DimensionDefaultValue once one is set. A RepositoryException should arrive as the cause.
 */
package atg.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import atg.reporting.summary.ReportSummaryException;
import atg.reporting.summary.SimpleDimensionHandler;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import org.junit.Before;
import org.junit.Test;

public class DimensionHandlerTest
  extends InternalUsersTestCase
{
  SimpleDimensionHandler mUserHandler;
  SimpleDimensionHandler mOrganizationHandler;

  @Before
  public void setUpHandlers()
    throws Exception
  {
    mUserHandler = (SimpleDimensionHandler) resolve("/atg/reporting/summary/InternalUserDimensionHandler");
    mOrganizationHandler = (SimpleDimensionHandler) resolve("/atg/reporting/summary/InternalOrganizationDimensionHandler");
    // Both keys of logRecord("u1", "o1") exist as profiles.
    profile("user", "u1", profile("organization", "o1", null));
  }

  @Test
  public void userDimensionIsTheDirectoryUserId()
    throws Exception
  {
    Object dimension = mUserHandler.computeDimension(logRecord("u1", "o1"));

    // The dimension is a directory row id, so the test reads that row back to compare its user_id
    // with the profile id.
    assertEquals("u1", row(USER, (String) dimension).getPropertyValue("user_id"));
  }

  @Test
  public void organizationDimensionIsTheDirectoryOrganizationId()
    throws Exception
  {
    Object dimension = mOrganizationHandler.computeDimension(logRecord("u1", "o1"));

    assertEquals("o1", row(ORGANIZATION, (String) dimension).getPropertyValue("org_id"));
  }

  @Test
  public void unusableKeyGivesTheDefaultWhereOneIsSetAndAnExceptionWhereNone()
    throws Exception
  {
    for (SimpleDimensionHandler handler : new SimpleDimensionHandler[] { mUserHandler, mOrganizationHandler })
    {
      // A null key and a non-string key (7) are both expected to count as unusable.
      for (RepositoryItem record : new RepositoryItem[] { logRecord(null, null), logRecord(7, 7) })
      {
        try
        {
          handler.computeDimension(record);
          fail(handler + " computed a dimension for " + record);
        }
        catch (ReportSummaryException e)
        {
          // The message must name the record as "log:" plus its repository id.
          assertTrue(e.getMessage(), e.getMessage().contains("dimension for log record log:" + record.getRepositoryId() + " - key must"));
        }
        handler.setDimensionDefaultValue("-1");
        assertEquals("-1", handler.computeDimension(record));
        // Clearing the default puts the next record back on the exception path.
        handler.setDimensionDefaultValue(null);
      }
      handler.setDimensionDefaultValue("-1");
      // An unknown profile id gives the default too.
      assertEquals("-1", handler.computeDimension(logRecord("nobody", "nobody")));
    }
  }

  @Test
  public void repositoryExceptionFromTheLoaderArrivesWrapped()
    throws Exception
  {
    // Unparsable RQL on the shared loader should make both handlers fail with a wrapped
    // RepositoryException.
    mLoader.setInternalUserDirectoryUserRqlString("not rql");
    mLoader.setInternalUserDirectoryOrganizationRqlString("not rql");

    for (SimpleDimensionHandler handler : new SimpleDimensionHandler[] { mUserHandler, mOrganizationHandler })
    {
      try
      {
        handler.computeDimension(logRecord("u1", "o1"));
        fail(handler + " computed a dimension");
      }
      catch (ReportSummaryException e)
      {
        assertTrue(e.getCause() instanceof RepositoryException);
      }
    }
  }
}
