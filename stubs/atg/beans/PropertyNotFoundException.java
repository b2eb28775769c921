package atg.beans;

/** Stand-in for the host application server's exception for a property that a bean lacks. */
public class PropertyNotFoundException extends Exception
{
  public PropertyNotFoundException(String pMessage)
  {
    super(pMessage);
  }
}
