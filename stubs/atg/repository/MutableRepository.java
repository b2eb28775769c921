/*
 * Declares only four write methods; the public interface has more, such as removeItem.
 */
package atg.repository;

/** Stand-in for the host application server's writable repository. */
public interface MutableRepository extends Repository
{
  MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException;

  RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException;

  MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException;

  void updateItem(MutableRepositoryItem pItem) throws RepositoryException;
}
