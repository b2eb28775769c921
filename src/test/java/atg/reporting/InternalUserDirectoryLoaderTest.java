/*
 * Calls the loader's loadOrganization and loadUser directly against profiles built with profile(),
 * then reads back the directory rows whose ids they return. Organization and user rows copy the
 * profile id, name or login and parent, and point at a level row set by the item's depth. Levels
 * are shared, and an unchanged parent updates a row in place. A moved item gets a new row and its
 * old row is marked deleted. A removed profile marks its row deleted, and an unknown or
 * never-added profile writes nothing.
 */
package atg.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import atg.repository.InMemoryRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

import org.junit.Test;

public class InternalUserDirectoryLoaderTest
  extends InternalUsersTestCase
{
  @Test
  public void loadOrganizationLoadsItsAncestorsAndLevels()
    throws Exception
  {
    RepositoryItem head = profile("organization", "o1", null);
    profile("organization", "o2", head);

    // Only o2 is loaded, yet its parent_org_id must lead to an o1 row, so the parent is expected
    // to be loaded along with it.
    RepositoryItem sales = row(ORGANIZATION, mLoader.loadOrganization("o2"));

    assertEquals("o2", sales.getPropertyValue("org_id"));
    // name_en comes from the profile's name, which profile() sets to the id.
    assertEquals("o2", sales.getPropertyValue("name_en"));
    assertEquals(Boolean.FALSE, sales.getPropertyValue("deleted"));
    RepositoryItem parent = row(ORGANIZATION, (String) sales.getPropertyValue("parent_org_id"));
    assertEquals("o1", parent.getPropertyValue("org_id"));
    // Levels chain upward: o1 sits at the root level, and o2 sits at level1, whose PARENT_ID is
    // the root level's id.
    RepositoryItem level1 = row(LEVEL, (String) sales.getPropertyValue("dir_lvl_id"));
    assertEquals("level1", level1.getPropertyValue("NAME_EN"));
    assertEquals(parent.getPropertyValue("dir_lvl_id"), level1.getPropertyValue("PARENT_ID"));
    assertEquals("root", row(LEVEL, (String) parent.getPropertyValue("dir_lvl_id")).getPropertyValue("NAME_EN"));
  }

  @Test
  public void loadUserLoadsItsOrganizationAndLevel()
    throws Exception
  {
    profile("user", "u1", profile("organization", "o1", null));

    RepositoryItem user = row(USER, mLoader.loadUser("u1"));

    assertEquals("u1", user.getPropertyValue("user_id"));
    assertEquals("u1", user.getPropertyValue("login"));
    assertEquals(Boolean.FALSE, user.getPropertyValue("deleted"));
    assertEquals("o1", row(ORGANIZATION, (String) user.getPropertyValue("parent_org_id")).getPropertyValue("org_id"));
    assertEquals("level1", row(LEVEL, (String) user.getPropertyValue("dir_lvl_id")).getPropertyValue("NAME_EN"));
  }

  @Test
  public void levelsAreCreatedOnceAndReused()
    throws Exception
  {
    RepositoryItem head = profile("organization", "o1", null);
    profile("organization", "o3", profile("organization", "o2", head));
    profile("organization", "o4", head);

    // o3 sits two below the root (o3, o2, o1); o4 sits directly under o1, one below.
    String level2 = (String) row(ORGANIZATION, mLoader.loadOrganization("o3")).getPropertyValue("dir_lvl_id");
    String level1 = (String) row(ORGANIZATION, mLoader.loadOrganization("o4")).getPropertyValue("dir_lvl_id");

    // root, level1 and level2: loading o3 also loads o2 and o1, and o4 reuses level1, so there are
    // three rows in all.
    assertEquals(3, rows(LEVEL).length);
    assertEquals(level1, row(LEVEL, level2).getPropertyValue("PARENT_ID"));
    // Reloading o2 returns the shared level1 and adds no fourth level.
    assertEquals(level1, row(ORGANIZATION, mLoader.loadOrganization("o2")).getPropertyValue("dir_lvl_id"));
    assertEquals(3, rows(LEVEL).length);
  }

  @Test
  public void unchangedParentUpdatesTheRowInPlace()
    throws Exception
  {
    RepositoryItem head = profile("organization", "o1", null);
    MutableRepositoryItem sales = profile("organization", "o2", head);
    MutableRepositoryItem user = profile("user", "u1", head);
    String organizationId = mLoader.loadOrganization("o2");
    String userId = mLoader.loadUser("u1");

    // Renaming and changing the login leave the parent as it was.
    sales.setPropertyValue("name", "Sales");
    user.setPropertyValue("login", "alice");

    assertEquals(organizationId, mLoader.loadOrganization("o2"));
    assertEquals(userId, mLoader.loadUser("u1"));
    assertEquals("Sales", row(ORGANIZATION, organizationId).getPropertyValue("name_en"));
    assertEquals("alice", row(USER, userId).getPropertyValue("login"));
    // Still one row each for o1, o2 and u1; the changes added none.
    assertEquals(3, rows(ORGANIZATION).length + rows(USER).length);
  }

  @Test
  public void movedOrganizationOrUserGetsANewRowAndTheOldOneIsDeleted()
    throws Exception
  {
    RepositoryItem head = profile("organization", "o1", null);
    RepositoryItem other = profile("organization", "o2", null);
    MutableRepositoryItem sales = profile("organization", "o3", head);
    MutableRepositoryItem user = profile("user", "u1", head);
    String oldOrganizationId = mLoader.loadOrganization("o3");
    String oldUserId = mLoader.loadUser("u1");

    // Both items now hang under o2 instead of o1.
    sales.setPropertyValue("parentOrganization", other);
    user.setPropertyValue("parentOrganization", other);
    String organizationId = mLoader.loadOrganization("o3");
    String userId = mLoader.loadUser("u1");

    assertNotEquals(oldOrganizationId, organizationId);
    assertNotEquals(oldUserId, userId);
    // The old rows are kept, only flagged.
    assertEquals(Boolean.TRUE, row(ORGANIZATION, oldOrganizationId).getPropertyValue("deleted"));
    assertEquals(Boolean.TRUE, row(USER, oldUserId).getPropertyValue("deleted"));
    // The new row's parent is o2's row.
    assertEquals(mLoader.loadOrganization("o2"), row(ORGANIZATION, organizationId).getPropertyValue("parent_org_id"));
    // the row not marked deleted is the one that a later load keeps
    assertEquals(organizationId, mLoader.loadOrganization("o3"));
    assertEquals(userId, mLoader.loadUser("u1"));
  }

  @Test
  public void goneFromTheProfileIsMarkedDeletedNotRemoved()
    throws Exception
  {
    profile("user", "u1", profile("organization", "o1", null));
    String userId = mLoader.loadUser("u1");
    String organizationId = mLoader.loadOrganization("o1");

    // Removed from the profiles after their first load.
    mProfiles.removeItem("u1", "user");
    mProfiles.removeItem("o1", "organization");

    // The load still returns the existing row id, now flagged deleted.
    assertEquals(userId, mLoader.loadUser("u1"));
    assertEquals(organizationId, mLoader.loadOrganization("o1"));
    assertEquals(Boolean.TRUE, row(USER, userId).getPropertyValue("deleted"));
    assertEquals(Boolean.TRUE, row(ORGANIZATION, organizationId).getPropertyValue("deleted"));
  }

  @Test
  public void transientOrUnknownProfileWritesNothingAndGivesNull()
    throws Exception
  {
    // Ids with no profile give null.
    assertNull(mLoader.loadUser("nobody"));
    assertNull(mLoader.loadOrganization("nobody"));

    // Created but never passed to addItem; the override below hands it back for any id.
    RepositoryItem visitor = mProfiles.createItem("u9", "user");
    mLoader.setInternalProfileRepository(new InMemoryRepository() {
      public RepositoryItem getItem(String pId, String pDescriptorName)
      {
        return visitor;
      }
    });
    assertNull(mLoader.loadUser("u9"));

    // None of the three calls wrote a level, organization or user row.
    assertEquals(0, rows(LEVEL).length + rows(ORGANIZATION).length + rows(USER).length);
  }
}
