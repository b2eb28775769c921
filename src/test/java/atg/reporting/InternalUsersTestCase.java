/*
 * Gives each test a fresh container over config/, with in-memory profile and directory
 * repositories registered at the paths config/ refers to, and a log-record repository used only by
 * the tests. The fields are instance fields, and JUnit creates one instance per test, so no state
 * carries between tests. JUnit 4 runs this @Before ahead of a subclass's own, so subclasses can
 * resolve components that depend on the repositories.
 */
package atg.reporting;

import atg.nucleus.ComponentContainer;
import atg.reporting.datawarehouse.loader.InternalUserDirectoryLoader;
import atg.repository.InMemoryRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

import java.io.File;

import org.junit.Before;

/**
 * Plays the host for the tests: in-memory repositories registered under the paths that config/
 * names, and the components created from config/.
 */
public abstract class InternalUsersTestCase
{
  /**
   * Directory descriptor names, passed to row() and rows().
   */
  static final String LEVEL = "directoryLevel";
  static final String ORGANIZATION = "internalOrganization";
  static final String USER = "internalUser";

  InMemoryRepository mProfiles = new InMemoryRepository();
  InMemoryRepository mDirectory = new InMemoryRepository();
  InMemoryRepository mLogRecords = new InMemoryRepository();
  ComponentContainer mContainer = new ComponentContainer(new File("config"));
  InternalUserDirectoryLoader mLoader;

  @Before
  public void setUpHost()
    throws Exception
  {
    mContainer.register("/atg/userprofiling/InternalProfileRepository", mProfiles);
    mContainer.register("/atg/reporting/datawarehouse/InternalUserDirectoryRepository", mDirectory);
    mLoader = (InternalUserDirectoryLoader) resolve("/atg/reporting/datawarehouse/loader/InternalUserDirectoryLoader");
  }

  Object resolve(String pPath)
    throws Exception
  {
    return mContainer.resolve(pPath);
  }

  /** Adds a profile organization or user, named after its id, under pParent. */
  MutableRepositoryItem profile(String pDescriptorName, String pId, RepositoryItem pParent)
  {
    MutableRepositoryItem item = mProfiles.createItem(pId, pDescriptorName);
    // Users get a login and organizations get a name, both equal to the id.
    item.setPropertyValue(pDescriptorName.equals("user") ? "login" : "name", pId);
    // A null parent makes a top-level organization or a user with no organization.
    item.setPropertyValue("parentOrganization", pParent);
    return (MutableRepositoryItem) mProfiles.addItem(item);
  }

  RepositoryItem logRecord(Object pUserId, Object pOrganizationId)
  {
    MutableRepositoryItem item = mLogRecords.createItem("log");
    // Either key may be null or a non-string, so tests can build records with unusable keys.
    item.setPropertyValue("userId", pUserId);
    item.setPropertyValue("organizationId", pOrganizationId);
    return mLogRecords.addItem(item);
  }

  RepositoryItem row(String pDescriptorName, String pId)
  {
    // Looks a directory row up by its directory id, not by a profile id.
    return mDirectory.getItem(pId, pDescriptorName);
  }

  RepositoryItem[] rows(String pDescriptorName)
  {
    return mDirectory.getItems(pDescriptorName);
  }
}
