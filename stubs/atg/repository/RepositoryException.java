package atg.repository;

/** Stand-in for the host application server's repository exception. */
public class RepositoryException extends Exception
{
  public RepositoryException(String pMessage)
  {
    super(pMessage);
  }
}
