package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.rql.RqlStatement;

/**
 * Finds the dimension item of a record: the first item of the dimension repository that the RQL
 * string selects for the record's natural key, given as ?0. A subclass may reload a dimension
 * item that is missing.
 */
public class RepositoryItemLookupProcessor
  extends GenericService
{
  //-------------------------------------
  // Property: NaturalKeyPropertyName
  //-------------------------------------
  String mNaturalKeyPropertyName;

  public void setNaturalKeyPropertyName(String pNaturalKeyPropertyName)
  {
    mNaturalKeyPropertyName = pNaturalKeyPropertyName;
  }

  /** A property path into the record that holds the natural key. */
  public String getNaturalKeyPropertyName()
  {
    return mNaturalKeyPropertyName;
  }

  //-------------------------------------
  // Property: Repository
  //-------------------------------------
  Repository mRepository;

  public void setRepository(Repository pRepository)
  {
    mRepository = pRepository;
  }

  public Repository getRepository()
  {
    return mRepository;
  }

  //-------------------------------------
  // Property: ItemDescriptorName
  //-------------------------------------
  String mItemDescriptorName;

  public void setItemDescriptorName(String pItemDescriptorName)
  {
    mItemDescriptorName = pItemDescriptorName;
  }

  public String getItemDescriptorName()
  {
    return mItemDescriptorName;
  }

  //-------------------------------------
  // Property: RqlString
  //-------------------------------------
  String mRqlString;

  public void setRqlString(String pRqlString)
  {
    mRqlString = pRqlString;
  }

  public String getRqlString()
  {
    return mRqlString;
  }

  //-------------------------------------
  /**
   * Returns the dimension item of the record, reloading it when the search finds none.
   */
  public Object lookupDimensionItem(Object pParam)
    throws PropertyNotFoundException, RepositoryException
  {
    Object item = searchDimensionItem(pParam);
    if (item == null)
      item = reloadDimension(pParam);
    return item;
  }

  /**
   * Returns the first dimension item for the record's natural key, or null.
   */
  public RepositoryItem searchDimensionItem(Object pParam)
    throws PropertyNotFoundException, RepositoryException
  {
    Object naturalKey = DynamicBeans.getSubPropertyValue(pParam, getNaturalKeyPropertyName());
    if (naturalKey == null)
      return null;
    RqlStatement rqlStatement = RqlStatement.parseRqlStatement(getRqlString(), true);
    RepositoryItem[] results = rqlStatement.executeQuery(getRepository().getView(getItemDescriptorName()), new Object[] { naturalKey });
    return (results != null && results.length > 0) ? results[0] : null;
  }

  /**
   * Loads a missing dimension item and returns it; here there is nothing to load, so null.
   */
  public Object reloadDimension(Object pParam)
    throws PropertyNotFoundException, RepositoryException
  {
    return null;
  }
}
