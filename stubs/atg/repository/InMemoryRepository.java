package atg.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host application server's repository: an in-memory MutableRepository. Items
 * are kept per item descriptor in the order added. An item is transient until it is added, and
 * addItem gives it the repository's next id unless the host created it under an id of its own.
 */
public class InMemoryRepository
  implements MutableRepository
{
  Map<String, List<RepositoryItem>> mItems = new HashMap<>();
  int mLastId = 0;

  List<RepositoryItem> items(String pDescriptorName)
  {
    return mItems.computeIfAbsent(pDescriptorName, pName -> new ArrayList<>());
  }

  public MutableRepositoryItem createItem(String pDescriptorName)
  {
    return createItem(null, pDescriptorName);
  }

  /** The host's side: an item under an id of its own, as profile ids come from outside. */
  public MutableRepositoryItem createItem(String pId, String pDescriptorName)
  {
    return new Item(pId, pDescriptorName);
  }

  public RepositoryItem addItem(MutableRepositoryItem pItem)
  {
    Item item = (Item) pItem;
    if (item.mId == null)
      item.mId = String.valueOf(++mLastId);
    item.mTransient = false;
    items(item.mDescriptorName).add(item);
    return item;
  }

  /** The host's side: removes an item, as when a profile is removed. */
  public void removeItem(String pId, String pDescriptorName)
  {
    items(pDescriptorName).remove(getItem(pId, pDescriptorName));
  }

  /** The host's side: every item of an item descriptor, in the order added. */
  public RepositoryItem[] getItems(String pDescriptorName)
  {
    return items(pDescriptorName).toArray(new RepositoryItem[0]);
  }

  public RepositoryItem getItem(String pId, String pDescriptorName)
  {
    for (RepositoryItem item : items(pDescriptorName))
      if (item.getRepositoryId().equals(pId))
        return item;
    return null;
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName)
    throws RepositoryException
  {
    RepositoryItem item = getItem(pId, pDescriptorName);
    if (item == null)
      throw new RepositoryException("No " + pDescriptorName + " item with id " + pId);
    return (MutableRepositoryItem) item;
  }

  public void updateItem(MutableRepositoryItem pItem)
    throws RepositoryException
  {
    // Values are set on the stored item itself; only an item that was never added has no place.
    if (pItem.isTransient())
      throw new RepositoryException("Item " + pItem + " was never added");
  }

  public RepositoryView getView(String pDescriptorName)
  {
    List<RepositoryItem> items = items(pDescriptorName);
    Query unconstrained = new Query() {};
    return new RepositoryView() {
      public QueryBuilder getQueryBuilder()
      {
        return () -> unconstrained;
      }

      public int executeCountQuery(Query pQuery)
      {
        return items.size();
      }

      public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex)
      {
        int end = Math.min(pEndIndex, items.size());
        return pStartIndex < end ? items.subList(pStartIndex, end).toArray(new RepositoryItem[0]) : null;
      }
    };
  }

  //-------------------------------------
  // An item: any property name may be set, and names are case-sensitive.
  static class Item
    implements MutableRepositoryItem
  {
    String mId;
    String mDescriptorName;
    boolean mTransient = true;
    Map<String, Object> mProperties = new TreeMap<>();

    Item(String pId, String pDescriptorName)
    {
      mId = pId;
      mDescriptorName = pDescriptorName;
    }

    public String getRepositoryId()
    {
      return mId;
    }

    public Object getPropertyValue(String pPropertyName)
    {
      return mProperties.get(pPropertyName);
    }

    public void setPropertyValue(String pPropertyName, Object pPropertyValue)
    {
      mProperties.put(pPropertyName, pPropertyValue);
    }

    public boolean isTransient()
    {
      return mTransient;
    }

    public RepositoryItemDescriptor getItemDescriptor()
    {
      return new RepositoryItemDescriptor() {
        public String toString()
        {
          return mDescriptorName;
        }
      };
    }

    public String toString()
    {
      return mDescriptorName + ":" + mId + " " + mProperties;
    }
  }
}
