package atg.beans;

import atg.repository.RepositoryItem;

/** Stand-in for the host application server's dynamic bean access, over repository items. */
public class DynamicBeans
{
  /**
   * Follows a dotted property path, such as "profile.parentOrganization", from pBean; null as soon
   * as a step is null.
   */
  public static Object getSubPropertyValue(Object pBean, String pPropertyPath)
    throws PropertyNotFoundException
  {
    Object value = pBean;
    for (String name : pPropertyPath.split("\\."))
    {
      if (value == null)
        return null;
      if (!(value instanceof RepositoryItem))
        throw new PropertyNotFoundException("No property " + name + " in " + value);
      value = ((RepositoryItem) value).getPropertyValue(name);
    }
    return value;
  }
}
