package atg.repository;

/** Stand-in for the host application server's writable repository item. */
public interface MutableRepositoryItem extends RepositoryItem
{
  void setPropertyValue(String pPropertyName, Object pPropertyValue);
}
