package atg.repository;

/** Stand-in for the host application server's repository item. */
public interface RepositoryItem
{
  String getRepositoryId();

  Object getPropertyValue(String pPropertyName);

  boolean isTransient();

  RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;
}
