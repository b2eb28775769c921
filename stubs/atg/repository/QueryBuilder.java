package atg.repository;

/** Stand-in for the host application server's query builder. */
public interface QueryBuilder
{
  Query createUnconstrainedQuery() throws RepositoryException;
}
