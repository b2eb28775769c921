package atg.repository;

/** Stand-in for the host application server's item descriptor; its toString names it. */
public interface RepositoryItemDescriptor
{
}
