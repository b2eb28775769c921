package atg.repository;

/** Stand-in for the host application server's repository: items by id and views by item descriptor. */
public interface Repository
{
  RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException;

  RepositoryView getView(String pDescriptorName) throws RepositoryException;
}
