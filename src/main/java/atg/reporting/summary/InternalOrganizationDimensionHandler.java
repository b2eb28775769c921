package atg.reporting.summary;

import atg.reporting.datawarehouse.loader.InternalUserDirectoryLoader;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

//-----------------------------------------------------------------
//-- InternalOrganizationDimensionHandler
//-----------------------------------------------------------------
/**
 * This class is an implementation of a Dimension Handler specific to the Internal Organization
 * dimension type. It loads the data related to the organization dimension using
 * atg.reporting.datawarehouse.loader.InternalUserDirectoryLoader. If no organization is provided or if it 
 * is unable to load a organization specified, then default values are used. 
 */
public class InternalOrganizationDimensionHandler
  extends SimpleDimensionHandler {
  
  //---------------------------------------------------------------------
  // constants
  //---------------------------------------------------------------------
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/InternalUsers/classes/atg/reporting/summary/InternalOrganizationDimensionHandler.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------
  // member variables 
  //---------------------------------------------------------------------    
  InternalUserDirectoryLoader mInternalUserDirectoryLoader;  
    
  //---------------------------------------------------------------------
  // property: InternalUserDirectoryLoader 
  //---------------------------------------------------------------------
  /**
   * Sets an internal user directory loader to use to load the organization data.
   * 
   * @param pInternalUserDirectoryLoader the loader to use
   */
  public void setInternalUserDirectoryLoader(InternalUserDirectoryLoader pInternalUserDirectoryLoader) {    
    mInternalUserDirectoryLoader = pInternalUserDirectoryLoader;
  }

  /**
   * Returns the configured InternalUserDirectoryLoader. 
   * 
   * @return the configured loader
   */
  public InternalUserDirectoryLoader getInternalUserDirectoryLoader() {
    return mInternalUserDirectoryLoader;
  }
  
  //---------------------------------------------------------------------
  // Method: computeDimension
  //---------------------------------------------------------------------
  /**
   * This method computes the id of a dimension from the log Record item 
   * passed in. 
   * 
   * It first extracts the key from the log item. It then uses the InternalUserDirectoryLoader to load
   * the organization information. It will then return the organization id received from 
   * the loader, or the default organization value if the loader returns none. If the key is
   * missing or not a string it will use the default organization value (logging a warning),
   * or throw an exception if no default value has been configured. Repository errors raised
   * by the loader are rethrown as a ReportSummaryException.
   */
  public Object computeDimension(RepositoryItem pLogRecord)
    throws ReportSummaryException
  {   
    Object dimension;
    Object key = pLogRecord.getPropertyValue(getDimensionIdentifierPropertyName());
    
    // A non-empty message doubles as the flag that the key is unusable; each branch appends
    // exactly one reason.
    StringBuilder message = new StringBuilder();
    
    if (key == null) {
      message.append(" - key must not be null.");
    } else if (!(key instanceof String)) {
      message.append(" - key must be an instance of string.");
    }
    
    // Only a null or non-String key lands here; an empty string still goes to the loader.
    if (message.length() != 0)
    {      
      RepositoryItemDescriptor desc = null;
      // A failed descriptor lookup is swallowed so it cannot hide the key problem; the message
      // then shows "null" for the descriptor.
      try
      {
        desc = pLogRecord.getItemDescriptor();
      } catch (RepositoryException e) {
        // nothing we can do here.
      }
      
      // Inserting at the front puts the context before the reason, e.g. "Unable to compute 'x'
      // dimension for log record desc:42 - key must not be null."
      message.insert(0, "Unable to compute '"+getDimensionIdentifierPropertyName() + "' dimension for log record " +
          desc + ":" + pLogRecord.getRepositoryId());
                            
      // if there is a default, pass it back
      if (getDimensionDefaultValue() != null) {
        // The extra text is only built when a warning will be written; the default is returned
        // either way.
        if (isLoggingWarning())
        {
          message.append(" Will use default organization value: ").append(getDimensionDefaultValue());
          logWarning(message.toString());
        }
        
        dimension = getDimensionDefaultValue();
      } else {
        // otherwise throw an exception.
        throw new ReportSummaryException(message.toString());
      }
    } else {
      try {
        InternalUserDirectoryLoader dirLoader = getInternalUserDirectoryLoader();
        
        // The cast cannot fail because non-String keys were diverted above.
        dimension = dirLoader.loadOrganization((String)key);
        
        if(dimension == null) {
          // With no default configured this returns null without an exception, unlike the
          // invalid-key path.
          dimension =  getDimensionDefaultValue();
        }
          
      } catch (RepositoryException re) {
        // Wrapping leaves ReportSummaryException as the only checked exception callers must
        // handle.
        throw new ReportSummaryException(re);
      }
    }
    
    return dimension;    
  }
}
