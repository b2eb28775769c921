package atg.reporting.datawarehouse.process.job;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.reporting.datawarehouse.loader.InternalUserDirectoryLoader;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.service.scheduler.SingletonSchedulableService;

import java.util.Date;

import javax.transaction.TransactionManager;

/**
 * Scheduled job that pushes every user and organization of the internal profile repository through
 * the InternalUserDirectoryLoader. It then sets deleted on directory items that the old-item
 * queries select for this run's start time, for users and organizations whose load went through.
 */
public class InternalUserDirectoryLoaderJob extends SingletonSchedulableService
{
  //-----------------------
  // CONSTANTS
  //-----------------------
  /**
   * Revision number inserted by version control
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/InternalUsers/classes/atg/reporting/datawarehouse/process/job/InternalUserDirectoryLoaderJob.java#2 $$Change: 651448 $";
  
  //---------------------------------------------------------------------------
  // Property:  InternalUserDirectoryRepository
  //---------------------------------------------------------------------------
  Repository mInternalUserDirectoryRepository;
  public void setInternalUserDirectoryRepository(Repository pInternalUserDirectoryRepository) {
    mInternalUserDirectoryRepository = pInternalUserDirectoryRepository;
  }
  public Repository getInternalUserDirectoryRepository() {
    return mInternalUserDirectoryRepository;
  }

  //---------------------------------------------------------------------------
  // Property:  InternalUserDirectoryLoader
  //---------------------------------------------------------------------------
  InternalUserDirectoryLoader mInternalUserDirectoryLoader;
  public void setInternalUserDirectoryLoader(InternalUserDirectoryLoader pInternalUserDirectoryLoader) {
    mInternalUserDirectoryLoader = pInternalUserDirectoryLoader;
  }
  public InternalUserDirectoryLoader getInternalUserDirectoryLoader() {
    return mInternalUserDirectoryLoader;
  }

  //---------------------------------------------------------------------------
  // Property:  InternalProfileRepository
  //---------------------------------------------------------------------------
  Repository mInternalProfileRepository;
  public void setInternalProfileRepository(Repository pInternalProfileRepository) {
    mInternalProfileRepository = pInternalProfileRepository;
  }
  public Repository getInternalProfileRepository() {
    return mInternalProfileRepository;
  }

  //---------------------------------------------------------------------------
  // Property:  OrganizationItemDescriptorName
  //---------------------------------------------------------------------------
  String mOrganizationItemDescriptorName;
  public void setOrganizationItemDescriptorName(String pOrganizationItemDescriptorName) {
    mOrganizationItemDescriptorName = pOrganizationItemDescriptorName;
  }
  public String getOrganizationItemDescriptorName() {
    return mOrganizationItemDescriptorName;
  }

  //---------------------------------------------------------------------------
  // Property:  UserItemDescriptorName
  //---------------------------------------------------------------------------
  String mUserItemDescriptorName;
  public void setUserItemDescriptorName(String pUserItemDescriptorName) {
    mUserItemDescriptorName = pUserItemDescriptorName;
  }
  public String getUserItemDescriptorName() {
    return mUserItemDescriptorName;
  }

  //---------------------------------------------------------------------------
  // Property:  InternalUserDirectoryOrganizationItemDescriptorName
  //---------------------------------------------------------------------------
  String mInternalUserDirectoryOrganizationItemDescriptorName;
  public void setInternalUserDirectoryOrganizationItemDescriptorName(String pInternalUserDirectoryOrganizationItemDescriptorName) {
    mInternalUserDirectoryOrganizationItemDescriptorName = pInternalUserDirectoryOrganizationItemDescriptorName;
  }
  public String getInternalUserDirectoryOrganizationItemDescriptorName() {
    return mInternalUserDirectoryOrganizationItemDescriptorName;
  }

  //---------------------------------------------------------------------------
  // Property:  InternalUserDirectoryUserItemDescriptorName
  //---------------------------------------------------------------------------
  String mInternalUserDirectoryUserItemDescriptorName;
  public void setInternalUserDirectoryUserItemDescriptorName(String pInternalUserDirectoryUserItemDescriptorName) {
    mInternalUserDirectoryUserItemDescriptorName = pInternalUserDirectoryUserItemDescriptorName;
  }
  public String getInternalUserDirectoryUserItemDescriptorName() {
    return mInternalUserDirectoryUserItemDescriptorName;
  }

  //---------------------------------------------------------------------------
  // Property:  InternalUserDirectoryOldUsersRqlString
  //---------------------------------------------------------------------------
  String mInternalUserDirectoryOldUsersRqlString;
  public void setInternalUserDirectoryOldUsersRqlString(String pInternalUserDirectoryOldUsersRqlString) {
    mInternalUserDirectoryOldUsersRqlString = pInternalUserDirectoryOldUsersRqlString;
  }
  public String getInternalUserDirectoryOldUsersRqlString() {
    return mInternalUserDirectoryOldUsersRqlString;
  }

  //---------------------------------------------------------------------------
  // Property:  InternalUserDirectoryOldOrganizationsRqlString
  //---------------------------------------------------------------------------
  String mInternalUserDirectoryOldOrganizationsRqlString;
  public void setInternalUserDirectoryOldOrganizationsRqlString(String pInternalUserDirectoryOldOrganizationsRqlString) {
    mInternalUserDirectoryOldOrganizationsRqlString = pInternalUserDirectoryOldOrganizationsRqlString;
  }
  public String getInternalUserDirectoryOldOrganizationsRqlString() {
    return mInternalUserDirectoryOldOrganizationsRqlString;
  }

  //---------------------------------------------------------------------------
  // Property:  BatchSize
  //---------------------------------------------------------------------------
  int mBatchSize;
  public void setBatchSize(int pBatchSize) {
    mBatchSize = pBatchSize;
  }
  public int getBatchSize() {
    return mBatchSize;
  }


  // -----------------------------
  // Property: TransactionManager
  // -----------------------------
  TransactionManager mTransactionManager;

  /**
   * Sets property TransactionManager; the transaction manager for demarcating transactions.
   * @param pTransactionManager TransactionManager.
   */
  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }
  /**
   * Returns property TransactionManager; the transaction manager for demarcating transactions.
   * @return TransactionManager.
   */
  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }

  // -----------------------------
  // Method: doScheduledTask
  // -----------------------------
  /**
   * ScheduledTask override.
   * Executes the job.
   * @param pScheduler Scheduler <i>this</i> scheduler
   * @param pJob ScheduledJob <i>this</i> ScheduledJob
   */
  public void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob) {
    executeJob();
  }
  /**
   * Public, so the same work can run outside the scheduler; doScheduledTask only delegates here.
   */
  public void executeJob() {
    // Taken before any loading, so the cutoff handed to both old-item queries is earlier than
    // every load made in this run.
    Date startTime = new Date();
    // Both loads finish before any marking starts. A failure in one step is logged inside that
    // step, so the later steps still run, but old items of a load that failed are not marked, as
    // the rows it did not reach would look old too.
    boolean usersLoaded = loadAllUsers();
    boolean organizationsLoaded = loadAllOrganizations();

    // Now mark all users/organizations that have not been loaded for deletion
    if( usersLoaded ) { markOldUsersForDelete(startTime); }
    if( organizationsLoaded ) { markOldOrganizationsForDelete(startTime); }
  }

  /**
   * Loads all Users from the internal profile repository, in groups of size batchSize,
   * through the internal user directory loader.
   * @see #getBatchSize
   * @return true if every batch was loaded.
   */
  public boolean loadAllUsers() {
    boolean loaded = true;
    int batchSize = getBatchSize();
    try {
      Repository repository = getInternalProfileRepository();
      RepositoryView repositoryView = repository.getView(getUserItemDescriptorName());
      QueryBuilder queryBuilder = repositoryView.getQueryBuilder();
      Query query = queryBuilder.createUnconstrainedQuery();
      int count = repositoryView.executeCountQuery(query);
      // Ceiling of count/batchSize: 250 users with batchSize 100 gives 3 batches, and a count of 0
      // gives none. batchSize must be positive.
      int numBatches = (int)Math.ceil((double)count/batchSize);
      if( isLoggingDebug() ) { logDebug("loadAllUsers: count=" + count + " numBatches=" + numBatches); }
      for ( int batchNum=0; batchNum<numBatches; batchNum++) {
        int startIndex = batchNum*batchSize;
        // With batchSize 100, batch 2 asks for indexes 200 to 300; on the last batch only the
        // remaining items come back.
        int endIndex = startIndex+batchSize;
        if( isLoggingDebug() ) { logDebug("loadAllUsers: batchNum=" + batchNum + " startIndex=" + startIndex + " endIndex=" + endIndex); }
        // One transaction per batch. An exception inside a batch, or in ending its transaction, is
        // logged and fails the pass; it skips the rest of that batch only, and the loop goes on with
        // the next batch. The transaction is ended in finally on every path.
        TransactionDemarcation td = new TransactionDemarcation();
        try {
          //Start Transaction
          td.begin(getTransactionManager(), 4);
          RepositoryItem[] items =  repositoryView.executeQuery(query, startIndex, endIndex);
          if( items != null ) {
            for ( int i=0; i<items.length; i++ ) {
              RepositoryItem item = items[i];
              // Null entries in the result array are skipped.
              if( item != null ) {
                String id = item.getRepositoryId();
                // The loader is keyed by the profile's repository ID.
                getInternalUserDirectoryLoader().loadUser(id);
              }
            }
          }
        } catch( Exception e ) {
          loaded = false;
          if( isLoggingError() ) { logError(e); }
        } finally {
          // End the transaction
          if (td != null) {
            try {
              td.end();
            } catch (TransactionDemarcationException tdme) {
              loaded = false;
              if( isLoggingError() ) {
                logError(tdme);
              }
            }
          }
        }
      }
    } catch (RepositoryException re) {
      // Only a failure to get the view or run the count ends the whole pass. It is logged and
      // fails the pass, and executeJob goes on to the next step.
      loaded = false;
      if( isLoggingError() ) { logError(re); }
    }
    return loaded;
  }

  /**
   * Loads all Organizations from the internal profile repository, in groups of size batchSize,
   * through the internal user directory loader.
   * @see #getBatchSize
   * @return true if every batch was loaded.
   */
  public boolean loadAllOrganizations() {
    boolean loaded = true;
    // Same batching and per-batch transactions as loadAllUsers, over the organization item
    // descriptor and loadOrganization.
    try {
      int batchSize = getBatchSize();
      Repository repository = getInternalProfileRepository();
      RepositoryView repositoryView = repository.getView(getOrganizationItemDescriptorName());
      QueryBuilder queryBuilder = repositoryView.getQueryBuilder();
      Query query = queryBuilder.createUnconstrainedQuery();
      int count = repositoryView.executeCountQuery(query);
      int numBatches = (int)Math.ceil((double)count/batchSize);
      if( isLoggingDebug() ) { logDebug("loadAllOrganizations: count=" + count + " numBatches=" + numBatches); }
      for ( int batchNum=0; batchNum<numBatches; batchNum++) {
        int startIndex = batchNum*batchSize;
        int endIndex = startIndex+batchSize;
        if( isLoggingDebug() ) { logDebug("loadAllOrganizations: batchNum=" + batchNum + " startIndex=" + startIndex + " endIndex=" + endIndex); }
        TransactionDemarcation td = new TransactionDemarcation();
        try {
          //Start Transaction
          td.begin(getTransactionManager(), 4);
          RepositoryItem[] items =  repositoryView.executeQuery(query, startIndex, endIndex);
          if( items != null ) {
            for ( int i=0; i<items.length; i++ ) {
              RepositoryItem item = items[i];
              if( item != null ) {
                String id = item.getRepositoryId();
                getInternalUserDirectoryLoader().loadOrganization(id);
              }
            }
          }
        } catch( Exception e ) {
          loaded = false;
          if( isLoggingError() ) { logError(e); }
        } finally {
          // End the transaction
          if (td != null) {
            try {
              td.end();
            } catch (TransactionDemarcationException tdme) {
              loaded = false;
              if( isLoggingError() ) {
                logError(tdme);
              }
            }
          }
        }
      }
    } catch (RepositoryException re) {
      loaded = false;
      if( isLoggingError() ) { logError(re); }
    }
    return loaded;
  }

  /**
   * Marks as deleted all Users selected by the old-users RQL query for the given date.
   */
  void markOldUsersForDelete(Date pDate) {
    // Runs against the directory's user item descriptor with the old-users RQL.
    markOldItemsForDelete(pDate,getInternalUserDirectoryUserItemDescriptorName(),getInternalUserDirectoryOldUsersRqlString());
  }

  /**
   * Marks as deleted all Organizations selected by the old-organizations RQL query for the given date.
   */
  void markOldOrganizationsForDelete(Date pDate) {
    // Runs against the directory's organization item descriptor with the old-organizations RQL.
    markOldItemsForDelete(pDate,getInternalUserDirectoryOrganizationItemDescriptorName(), getInternalUserDirectoryOldOrganizationsRqlString());
  }

  /**
   * Sets deleted on all <pItemDescriptorName> items that the RQL query selects for the given date.
   */
  void markOldItemsForDelete(Date pDate, String pItemDescriptorName, String pRqlString) {
    try {

      if( isLoggingDebug() ) { logDebug("markOldItemsForDelete: date=" + pDate + " itemDescriptorName=" + pItemDescriptorName + " rqlString=" + pRqlString); }

      RepositoryView repositoryView = getInternalUserDirectoryRepository().getView(pItemDescriptorName);
      RqlStatement rqlStatement = RqlStatement.parseRqlStatement(pRqlString, true);
      // The RQL string must take a single parameter, ?0, which is bound to the given date.
      Object[] params = { pDate };
      RepositoryItem[] results = rqlStatement.executeQuery(repositoryView,params);
      if( results != null ) {
        // The directory repository must be a MutableRepository and each result a
        // MutableRepositoryItem. A failed cast is a RuntimeException and is not caught here.
        MutableRepository mutableRepository = (MutableRepository)getInternalUserDirectoryRepository();
        for ( int i=0; i<results.length; i++ ) {
          MutableRepositoryItem mutableItem = (MutableRepositoryItem)results[i];
          // Items are flagged, not removed, under the deleted property that the loader reads.
          mutableItem.setPropertyValue("deleted",Boolean.TRUE);
          // Each item is written back as soon as it is flagged. A RepositoryException stops the
          // loop, and the remaining items are not flagged.
          mutableRepository.updateItem(mutableItem);
        }
      }
    } catch (RepositoryException re) {
      if( isLoggingError() ) { logError(re); }
    }
  }

}
