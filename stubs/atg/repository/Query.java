package atg.repository;

/** Stand-in for the host application server's repository query. */
public interface Query
{
}
