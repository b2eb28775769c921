package atg.repository;

/** Stand-in for the host application server's view over the items of one item descriptor. */
public interface RepositoryView
{
  QueryBuilder getQueryBuilder();

  int executeCountQuery(Query pQuery) throws RepositoryException;

  RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex) throws RepositoryException;
}
