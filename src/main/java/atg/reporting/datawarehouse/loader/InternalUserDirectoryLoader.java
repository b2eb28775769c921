/*
 * Copies organizations and users from an internal profile repository into an internal user
 * directory repository, keeping each directory record in step with its profile record.
 * loadOrganization and loadUser are the public entry points. Each reads the profile item by id,
 * finds matching directory items with a configured RQL query, and then adds, updates or
 * soft-deletes a directory record. Parent organizations are synced recursively before their
 * children, so a child's parent_org_id holds the parent's directory id. Tree depth picks a
 * directory level item through loadLevel, which creates any missing levels. All repositories, item
 * descriptor names and RQL strings are properties that must be set before either entry point is
 * called.
 */
package atg.reporting.datawarehouse.loader;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

import java.util.Date;

/**
 * Extends GenericService, whose isLoggingDebug and logDebug guard and write the parameter traces
 * at the top of each write method.
 */
public class InternalUserDirectoryLoader
  extends GenericService
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/InternalUsers/classes/atg/reporting/datawarehouse/loader/InternalUserDirectoryLoader.java#2 $$Change: 651448 $";

  //-------------------------------------
  // Property: InternalUserDirectoryRepository
  //-------------------------------------
  Repository mInternalUserDirectoryRepository;

  /**
   * Target of every write; each write method casts it to MutableRepository, so the configured
   * repository must be mutable.
   */
  public void setInternalUserDirectoryRepository(Repository pInternalUserDirectoryRepository)
  {
    mInternalUserDirectoryRepository = pInternalUserDirectoryRepository;
  }

  public Repository getInternalUserDirectoryRepository()
  {
    return mInternalUserDirectoryRepository;
  }

  //-------------------------------------
  // Property: InternalProfileRepository
  //-------------------------------------
  Repository mInternalProfileRepository;

  /**
   * Source side, read only through getItem by profile id for organizations and users.
   */
  public void setInternalProfileRepository(Repository pInternalProfileRepository)
  {
    mInternalProfileRepository = pInternalProfileRepository;
  }

  public Repository getInternalProfileRepository()
  {
    return mInternalProfileRepository;
  }
  
  //-------------------------------------
  // Property: OrganizationItemDescriptorName
  //-------------------------------------
  String mOrganizationItemDescriptorName;

  /**
   * Descriptor used to fetch an organization from the profile repository by its profile id.
   */
  public void setOrganizationItemDescriptorName(String pOrganizationItemDescriptorName)
  {
    mOrganizationItemDescriptorName = pOrganizationItemDescriptorName;
  }

  public String getOrganizationItemDescriptorName()
  {
    return mOrganizationItemDescriptorName;
  }

  //-------------------------------------
  // Property: UserItemDescriptorName
  //-------------------------------------
  String mUserItemDescriptorName;

  /**
   * Descriptor used to fetch a user from the profile repository by its profile id.
   */
  public void setUserItemDescriptorName(String pUserItemDescriptorName)
  {
    mUserItemDescriptorName = pUserItemDescriptorName;
  }

  public String getUserItemDescriptorName()
  {
    return mUserItemDescriptorName;
  }

  //-------------------------------------
  // Property: InternalUserDirectoryOrganizationItemDescriptorName
  //-------------------------------------
  String mInternalUserDirectoryOrganizationItemDescriptorName;

  /**
   * Directory descriptor for organization rows; used for querying, creating and updating them.
   */
  public void setInternalUserDirectoryOrganizationItemDescriptorName(String pInternalUserDirectoryOrganizationItemDescriptorName)
  {
    mInternalUserDirectoryOrganizationItemDescriptorName = pInternalUserDirectoryOrganizationItemDescriptorName;
  }

  public String getInternalUserDirectoryOrganizationItemDescriptorName()
  {
    return mInternalUserDirectoryOrganizationItemDescriptorName;
  }

  //-------------------------------------
  // Property: InternalUserDirectoryUserItemDescriptorName
  //-------------------------------------
  String mInternalUserDirectoryUserItemDescriptorName;

  /**
   * Directory descriptor for user rows; used for querying, creating and updating them.
   */
  public void setInternalUserDirectoryUserItemDescriptorName(String pInternalUserDirectoryUserItemDescriptorName)
  {
    mInternalUserDirectoryUserItemDescriptorName = pInternalUserDirectoryUserItemDescriptorName;
  }

  public String getInternalUserDirectoryUserItemDescriptorName()
  {
    return mInternalUserDirectoryUserItemDescriptorName;
  }

  //-------------------------------------
  // Property: InternalUserDirectoryLevelItemDescriptorName
  //-------------------------------------
  String mInternalUserDirectoryLevelItemDescriptorName;

  /**
   * Directory descriptor for level rows created and looked up by loadLevel.
   */
  public void setInternalUserDirectoryLevelItemDescriptorName(String pInternalUserDirectoryLevelItemDescriptorName)
  {
    mInternalUserDirectoryLevelItemDescriptorName = pInternalUserDirectoryLevelItemDescriptorName;
  }

  public String getInternalUserDirectoryLevelItemDescriptorName()
  {
    return mInternalUserDirectoryLevelItemDescriptorName;
  }

  //-------------------------------------
  // Property: InternalUserDirectoryLevelRqlString
  //-------------------------------------
  String mInternalUserDirectoryLevelRqlString;

  /**
   * Query run by loadLevel with one parameter, the depth as an Integer; only its first result is
   * used.
   */
  public void setInternalUserDirectoryLevelRqlString(String pInternalUserDirectoryLevelRqlString)
  {
    mInternalUserDirectoryLevelRqlString = pInternalUserDirectoryLevelRqlString;
  }

  public String getInternalUserDirectoryLevelRqlString()
  {
    return mInternalUserDirectoryLevelRqlString;
  }

  //-------------------------------------
  // Property: InternalUserDirectoryUserRqlString
  //-------------------------------------
  String mInternalUserDirectoryUserRqlString;

  /**
   * Query run by loadUser with one parameter, the profile user id; it may match several rows,
   * deleted ones included.
   */
  public void setInternalUserDirectoryUserRqlString(String pInternalUserDirectoryUserRqlString)
  {
    mInternalUserDirectoryUserRqlString = pInternalUserDirectoryUserRqlString;
  }

  public String getInternalUserDirectoryUserRqlString()
  {
    return mInternalUserDirectoryUserRqlString;
  }

  //-------------------------------------
  // Property: InternalUserDirectoryOrganizationRqlString
  //-------------------------------------
  String mInternalUserDirectoryOrganizationRqlString;

  /**
   * Query run by loadOrganization with one parameter, the profile organization id; it may match
   * several rows, deleted ones included.
   */
  public void setInternalUserDirectoryOrganizationRqlString(String pInternalUserDirectoryOrganizationRqlString)
  {
    mInternalUserDirectoryOrganizationRqlString = pInternalUserDirectoryOrganizationRqlString;
  }

  public String getInternalUserDirectoryOrganizationRqlString()
  {
    return mInternalUserDirectoryOrganizationRqlString;
  }

  //-------------------------------------
  // Finds the directory level item for the given depth, creating it
  // (and any missing ancestor levels) when it does not exist yet.
  String loadLevel(int pDepth)
    throws RepositoryException
  {
    String id = null;

    // The view is fetched and the query parsed on every call, including each recursive one.
    RepositoryView repositoryView = getInternalUserDirectoryRepository().getView(getInternalUserDirectoryLevelItemDescriptorName());
    RqlStatement rqlStatement = RqlStatement.parseRqlStatement(getInternalUserDirectoryLevelRqlString(), true);
    Object[] params = new Object[] { new Integer(pDepth) };
    RepositoryItem[] results = rqlStatement.executeQuery(repositoryView, params);
    // If several levels share a depth, only the first returned is used and the rest are ignored.
    if (results != null && results.length>0)
    {
      RepositoryItem item = results[0];
      if (item != null)
        id = item.getRepositoryId();
    }
    if (id == null)
    {
      String parentId = null;
      // Recursion guarantees the shallower level exists first so its id can be stored as
      // PARENT_ID. For depth 3 with nothing stored, calls descend to depth 0 and create levels 0,
      // 1, 2 and 3 in that order. Recursion depth equals pDepth.
      if (pDepth > 0)
        parentId = loadLevel(pDepth-1);

      MutableRepository mutableRepository = (MutableRepository) getInternalUserDirectoryRepository();
      MutableRepositoryItem mutableItem = mutableRepository.createItem(getInternalUserDirectoryLevelItemDescriptorName());
      String name = null;
      // Depth 0 is named root; any other depth n is named "level" + n, so depth 2 becomes level2.
      if (pDepth == 0)
      {
        name = "root";
      }
      else
      {
        name = "level" + pDepth;
      }
      mutableItem.setPropertyValue("NAME_EN", name);
      mutableItem.setPropertyValue("DPTH", new Integer(pDepth));
      // Only the root level (depth 0) has no parent, so PARENT_ID stays unset there.
      if (parentId != null)
      {
        mutableItem.setPropertyValue("PARENT_ID", parentId);
      }
      // The repository assigns the new id; it is returned so callers can store it as dir_lvl_id.
      id = mutableRepository.addItem(mutableItem).getRepositoryId();
    }
    
    return id;
  }

  //-------------------------------------
  String deleteOrganization(String pId) 
    throws RepositoryException
  {
    if (isLoggingDebug())
    {
      logDebug("deleteOrganization");
      logDebug(" id         =" + pId);
       
    }
    MutableRepository mutableRepository = (MutableRepository)getInternalUserDirectoryRepository();
    // pId is the directory row's own repository id, not the profile organization id.
    MutableRepositoryItem mutableItem = mutableRepository.getItemForUpdate(pId, getInternalUserDirectoryOrganizationItemDescriptorName());
    // Soft delete: the row is kept, flagged deleted and stamped, and the same id is returned.
    mutableItem.setPropertyValue("last_updated", new Date());
    mutableItem.setPropertyValue("deleted", Boolean.TRUE);
    mutableRepository.updateItem(mutableItem);
    return mutableItem.getRepositoryId();
  }

  //-------------------------------------
  String updateOrganization(String pId, String pOrgId, String pName, 
                            String pDescription, String pParentOrgId, String pDirLvlId, 
                            Boolean pDeleted) 
    throws RepositoryException
  {
    if (isLoggingDebug())
    {
      logDebug("updateOrganization");
      logDebug(" id          =" + pId);
      logDebug(" orgId       =" + pOrgId);
      logDebug(" name        =" + pName);
      logDebug(" description =" + pDescription);
      logDebug(" parentOrgId =" + pParentOrgId);
      logDebug(" dirLvlId    =" + pDirLvlId);
      logDebug(" deleted     =" + pDeleted);
       
    }

     MutableRepository mutableRepository = (MutableRepository) getInternalUserDirectoryRepository();
     // pId selects the directory row; pOrgId is the profile organization id stored in org_id.
     MutableRepositoryItem mutableItem = mutableRepository.getItemForUpdate(pId, getInternalUserDirectoryOrganizationItemDescriptorName());
     mutableItem.setPropertyValue("org_id", pOrgId);
     mutableItem.setPropertyValue("name_en", pName);
     // A null description keeps the row's previous value, while the other fields below are
     // overwritten even with null.
     if (pDescription != null)
         mutableItem.setPropertyValue("description_en", pDescription);
     mutableItem.setPropertyValue("parent_org_id", pParentOrgId);
     mutableItem.setPropertyValue("dir_lvl_id", pDirLvlId);
     mutableItem.setPropertyValue("last_updated", new Date());
     // Callers pass Boolean.FALSE, so updating a row that was found deleted revives it.
     mutableItem.setPropertyValue("deleted", pDeleted);
     mutableRepository.updateItem(mutableItem);
    
     return mutableItem.getRepositoryId();
  }
            
  //-------------------------------------
  String addOrganization(String pId, String pName, String pDescription, 
                               String pParentOrgId, String pDirLvlId, 
                               Boolean pDeleted) 
    throws RepositoryException
  {
    if (isLoggingDebug())
    {
      logDebug("addOrganization");
      logDebug(" id          =" + pId);
      logDebug(" name        =" + pName);
      logDebug(" description =" + pDescription);
      logDebug(" parentOrgId =" + pParentOrgId);
      logDebug(" dirLvlId    =" + pDirLvlId);
      logDebug(" deleted     =" + pDeleted);
       
    }
     MutableRepository mutableRepository = (MutableRepository) getInternalUserDirectoryRepository();
     // The new row gets a repository-generated id, which is returned; pId here is the profile
     // organization id and is only stored in org_id.
     MutableRepositoryItem mutableItem = mutableRepository.createItem(getInternalUserDirectoryOrganizationItemDescriptorName());
     mutableItem.setPropertyValue("org_id", pId);
     mutableItem.setPropertyValue("name_en", pName);
     // Description is set only when present, so new rows may have none.
     if (pDescription != null)
        mutableItem.setPropertyValue("description_en", pDescription);
     mutableItem.setPropertyValue("parent_org_id", pParentOrgId);
     mutableItem.setPropertyValue("dir_lvl_id", pDirLvlId);
     mutableItem.setPropertyValue("last_updated", new Date());
     mutableItem.setPropertyValue("deleted", pDeleted);
     return mutableRepository.addItem(mutableItem).getRepositoryId();
  }

  //-------------------------------------
  public String loadOrganization(String pOrgId) 
    throws RepositoryException
  {
    RepositoryItem iuRepositoryItem = null;
    // Null when the organization no longer exists in the profile repository, which leads to the
    // soft-delete branch below.
    RepositoryItem ipRepositoryItem = getInternalProfileRepository().getItem(pOrgId, getOrganizationItemDescriptorName());

    String id = null;

    RepositoryView repositoryView = getInternalUserDirectoryRepository().getView(getInternalUserDirectoryOrganizationItemDescriptorName());
    RqlStatement rqlStatement = RqlStatement.parseRqlStatement(getInternalUserDirectoryOrganizationRqlString(), true);
    Object[] params = new Object[] { pOrgId };
    // Several rows can match one organization, because each parent change leaves the old row
    // behind as deleted.
    RepositoryItem[] results = rqlStatement.executeQuery(repositoryView, params);
    // prefer the first entry not marked as deleted, otherwise keep the last one
    if (results != null)
    {
      // For deleted flags [true, false, true], the loop stops at index 1. If all are true it ends
      // on the last row. A null flag is not Boolean.FALSE, so it counts as deleted. With no
      // results, iuRepositoryItem stays null.
      for (int i=0; i<results.length; i++)
      {
        iuRepositoryItem = results[i];
        Boolean deleted = (Boolean)iuRepositoryItem.getPropertyValue("deleted");
        if (Boolean.FALSE.equals(deleted))
          break;
      }
    }
    
    String name = null;
    String description = null;
    String parent_org_id = null;
    String dir_lvl_id = null;
    RepositoryItem parentOrganization;
    int dpth = 0;
    if (ipRepositoryItem != null)
    {
      name = (String)ipRepositoryItem.getPropertyValue("name");
      description = (String)ipRepositoryItem.getPropertyValue("description");
      parentOrganization = (RepositoryItem)ipRepositoryItem.getPropertyValue("parentOrganization");
      if (parentOrganization != null)
      {
        // Syncs the parent first and receives its directory id. Each call therefore re-syncs the
        // whole ancestor chain up to the top organization.
        parent_org_id = loadOrganization(parentOrganization.getRepositoryId());

        // depth is the number of ancestor organizations
        dpth = 0;
        // For an organization whose parent P has parent R, and R has no parent, the loop counts P
        // and R, giving dpth 2. A top-level organization keeps dpth 0 and maps to the root level.
        RepositoryItem tmpParent = parentOrganization;
        while (tmpParent != null)
        {
          dpth ++;
          tmpParent = (RepositoryItem)tmpParent.getPropertyValue("parentOrganization");
        }
      }
      // Runs even at depth 0, so every synced organization gets a level id, creating levels if
      // needed.
      dir_lvl_id = loadLevel(dpth);
    }

    // Four cases. If both items exist, the row is updated or replaced. If only the directory row
    // exists, it is soft-deleted. If only the profile item exists, a row is added. If neither
    // exists, null is returned.
    if (ipRepositoryItem != null && iuRepositoryItem != null)
    {
      String iu_parent_org_id = (String)iuRepositoryItem.getPropertyValue("parent_org_id");

      if (isLoggingDebug())
      {
        logDebug("parent_org_id    = " + parent_org_id);
        logDebug("iu_parent_org_id = " + iu_parent_org_id);
      }

      // Parents are compared by directory id, so re-adding a parent under a new id also makes its
      // children take the replace path.
      if ((parent_org_id == null && iu_parent_org_id == null) || 
          (parent_org_id != null && iu_parent_org_id != null && parent_org_id.equals(iu_parent_org_id)))
      {
        // Update in place keeps the row's id; deleted is forced to FALSE.
        id = updateOrganization(iuRepositoryItem.getRepositoryId(), pOrgId, name, description, parent_org_id, dir_lvl_id, Boolean.FALSE);
      }
      else
      {
        // The old row is soft-deleted and a new row added, so the earlier parent link survives on
        // the deleted row. The id returned is the new row's.
        deleteOrganization(iuRepositoryItem.getRepositoryId());
        id = addOrganization(pOrgId, name, description, parent_org_id, dir_lvl_id, Boolean.FALSE);
      }
    }
    else if (ipRepositoryItem == null && iuRepositoryItem != null)
    {
      // Returns the id of the row just flagged. An already deleted row is flagged again with a
      // fresh last_updated.
      id = deleteOrganization(iuRepositoryItem.getRepositoryId());
    }
    else if (ipRepositoryItem != null && iuRepositoryItem == null)
    {
      id = addOrganization(pOrgId, name, description, parent_org_id, dir_lvl_id, Boolean.FALSE);
    }

    // Null only when neither repository has the organization.
    return id;

  }

  //-------------------------------------
  String updateUser(String pId, String pUserId, String pLogin, 
                          String pFirstName, String pLastName, 
                          String pParentOrgId, String pDirLvlId, 
                          Boolean pDeleted) 
    throws RepositoryException
  {
    if (isLoggingDebug())
    {
      logDebug("updateUser");
      logDebug(" id         =" + pId);
      logDebug(" userId     =" + pUserId);
      logDebug(" login      =" + pLogin);
      logDebug(" firstName  =" + pFirstName);
      logDebug(" lastName   =" + pLastName);
      logDebug(" parentOrgId=" + pParentOrgId);
      logDebug(" dirLvlId   =" + pDirLvlId);
      logDebug(" deleted    =" + pDeleted);
       
    }

     MutableRepository mutableRepository = (MutableRepository)getInternalUserDirectoryRepository();
     // pId selects the directory row; pUserId is the profile user id stored in user_id.
     MutableRepositoryItem mutableItem = mutableRepository.getItemForUpdate(pId, getInternalUserDirectoryUserItemDescriptorName());
     mutableItem.setPropertyValue("user_id", pUserId);
     mutableItem.setPropertyValue("login", pLogin);
     // Null first or last names keep the row's previous values, while login, parent and level are
     // always overwritten.
     if (pFirstName != null)
       mutableItem.setPropertyValue("first_name", pFirstName);
     if (pLastName != null)
       mutableItem.setPropertyValue("last_name", pLastName);
     mutableItem.setPropertyValue("parent_org_id", pParentOrgId);
     mutableItem.setPropertyValue("dir_lvl_id", pDirLvlId);
     mutableItem.setPropertyValue("last_updated", new Date());
     mutableItem.setPropertyValue("deleted", pDeleted);
     mutableRepository.updateItem(mutableItem);
    
    return mutableItem.getRepositoryId();
  }

  //-------------------------------------
  String deleteUser(String pId) 
    throws RepositoryException
  {
    if (isLoggingDebug())
    {
      logDebug("deleteUser");
      logDebug(" id         =" + pId);
       
    }
    MutableRepository mutableRepository = (MutableRepository)getInternalUserDirectoryRepository();
    // Soft delete like deleteOrganization: the row stays, flagged deleted and stamped.
    MutableRepositoryItem mutableItem = mutableRepository.getItemForUpdate(pId, getInternalUserDirectoryUserItemDescriptorName());
    mutableItem.setPropertyValue("last_updated", new Date());
    mutableItem.setPropertyValue("deleted", Boolean.TRUE);
    mutableRepository.updateItem(mutableItem);
    return mutableItem.getRepositoryId();
  }

  //-------------------------------------
  String addUser(String pUserId, String pLogin, String pFirstName, 
                       String pLastName, String pParentOrgId, String pDirLvlId, 
                       Boolean pDeleted) 
    throws RepositoryException
  {
    if (isLoggingDebug())
    {
      logDebug("addUser");
      logDebug(" userId     =" + pUserId);
      logDebug(" login      =" + pLogin);
      logDebug(" firstName  =" + pFirstName);
      logDebug(" lastName   =" + pLastName);
      logDebug(" parentOrgId=" + pParentOrgId);
      logDebug(" dirLvlId   =" + pDirLvlId);
      logDebug(" deleted    =" + pDeleted);
       
    }
     MutableRepository mutableRepository = (MutableRepository)getInternalUserDirectoryRepository();
     // The new row's repository-generated id is returned; pUserId is only stored in user_id.
     MutableRepositoryItem mutableItem = mutableRepository.createItem(getInternalUserDirectoryUserItemDescriptorName());
     mutableItem.setPropertyValue("user_id", pUserId);
     mutableItem.setPropertyValue("login", pLogin);
     if (pFirstName != null)
        mutableItem.setPropertyValue("first_name", pFirstName);
     if (pLastName != null)
        mutableItem.setPropertyValue("last_name", pLastName);
     mutableItem.setPropertyValue("parent_org_id", pParentOrgId);
     mutableItem.setPropertyValue("dir_lvl_id", pDirLvlId);
     mutableItem.setPropertyValue("last_updated", new Date());
     mutableItem.setPropertyValue("deleted", pDeleted);
     return mutableRepository.addItem(mutableItem).getRepositoryId();
  }

  //-------------------------------------
  public String loadUser(String pUserId) 
    throws RepositoryException
  {
    RepositoryItem iuRepositoryItem = null;
    RepositoryItem ipRepositoryItem = getInternalProfileRepository().getItem(pUserId, getUserItemDescriptorName());

    String id = null;

    // Transient profile users are skipped before any directory lookup, so no row is added, updated
    // or deleted for them.
    if (ipRepositoryItem != null && ipRepositoryItem.isTransient())
    {
      return null;
    }

    RepositoryView repositoryView = getInternalUserDirectoryRepository().getView(getInternalUserDirectoryUserItemDescriptorName());
    RqlStatement rqlStatement = RqlStatement.parseRqlStatement(getInternalUserDirectoryUserRqlString(), true);
    Object[] params = new Object[] { pUserId };
    RepositoryItem[] results = rqlStatement.executeQuery(repositoryView, params);
    // prefer the first entry not marked as deleted, otherwise keep the last one
    if (results != null)
    {
      // Same selection as for organizations: stop at the first row whose deleted flag is
      // Boolean.FALSE, otherwise keep the last row; a null flag counts as deleted.
      for (int i=0; i<results.length; i++)
      {
        iuRepositoryItem = results[i];
        Boolean deleted = (Boolean)iuRepositoryItem.getPropertyValue("deleted");
        if (Boolean.FALSE.equals(deleted))
          break;
      }
    }
    
    String login = null;
    String first_name = null;
    String last_name = null;
    String parent_org_id = null;
    String dir_lvl_id = null;

    RepositoryItem parentOrganization;
    int dpth = 0;
    if (ipRepositoryItem != null)
    {
      login = (String)ipRepositoryItem.getPropertyValue("login");
      first_name = (String)ipRepositoryItem.getPropertyValue("firstName");
      last_name = (String)ipRepositoryItem.getPropertyValue("lastName");
      parentOrganization = (RepositoryItem)ipRepositoryItem.getPropertyValue("parentOrganization");
      if (parentOrganization != null)
      {
        // Syncs the user's organization and its ancestors first, and stores the organization's
        // directory id.
        parent_org_id = loadOrganization(parentOrganization.getRepositoryId());

        // depth is the number of ancestor organizations
        dpth = 0;
        // Counting starts at the user's own organization, so a user sits one level below it. A
        // user in a top-level organization gets dpth 1. A user with no organization stays at 0,
        // the root level.
        RepositoryItem tmpParent = parentOrganization;
        while (tmpParent != null)
        {
          dpth ++;
          tmpParent = (RepositoryItem)tmpParent.getPropertyValue("parentOrganization");
        }
      }
      // Every synced profile user gets a level id, even without an organization.
      dir_lvl_id = loadLevel(dpth);
    }

    if (isLoggingDebug())
    {
      logDebug(" ipRepositoryItem = " + ipRepositoryItem);
      logDebug(" iuRepositoryItem = " + iuRepositoryItem);
    }


    // Same four-way decision as loadOrganization, comparing parent directory ids to choose between
    // updating in place and replacing.
    if (ipRepositoryItem != null && iuRepositoryItem != null)
    {
      String iu_parent_org_id = (String)iuRepositoryItem.getPropertyValue("parent_org_id");

      if (isLoggingDebug())
      {
        logDebug("parent_org_id    = " + parent_org_id);
        logDebug("iu_parent_org_id = " + iu_parent_org_id);
      }

        if ((parent_org_id == null && iu_parent_org_id == null) || 
            (parent_org_id != null && iu_parent_org_id != null && parent_org_id.equals(iu_parent_org_id)))
        {
          id = updateUser(iuRepositoryItem.getRepositoryId(), pUserId, login, first_name, last_name, parent_org_id, dir_lvl_id, Boolean.FALSE);
        }
        else
        {
          // Replaces the row: the old one is soft-deleted with its former parent, and the new
          // row's id is returned.
          deleteUser(iuRepositoryItem.getRepositoryId());
          id = addUser(pUserId, login, first_name, last_name, parent_org_id, dir_lvl_id, Boolean.FALSE);
        }
    }
    else if (ipRepositoryItem == null && iuRepositoryItem != null)
    {
      // The profile user is gone, so the selected row is flagged deleted and its id returned.
      id = deleteUser(iuRepositoryItem.getRepositoryId());
    }
    else if (ipRepositoryItem != null && iuRepositoryItem == null)
    {
      // First sync of this user creates a row, marked not deleted.
      id = addUser(pUserId, login, first_name, last_name, parent_org_id, dir_lvl_id, Boolean.FALSE);
    }

    // Null when the profile user is transient or when neither repository has the user.
    return id;

  }

}
