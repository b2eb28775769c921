package atg.reporting.summary;

import atg.reporting.datawarehouse.loader.InternalUserDirectoryLoader;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

//-------------------------------------
//-- InternalUserDimensionHandler
//-------------------------------------
/**
 *
 * This class is an implementation of a Dimension Handler specific to the Internal User dimension type. 
 * It loads the data related to the user dimension using
 * atg.reporting.datawarehouse.loader.InternalUserDirectoryLoader. If no user is provided or if it 
 * is unable to load a user specified, then default values are used. 
 * 
 */
public class InternalUserDimensionHandler 
  extends SimpleDimensionHandler {

    //---------------------------------------------------------------------
    // constants
    //---------------------------------------------------------------------
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/InternalUsers/classes/atg/reporting/summary/InternalUserDimensionHandler.java#2 $$Change: 651448 $";

    //---------------------------------------------------------------------
    // member variables 
    //---------------------------------------------------------------------    
    InternalUserDirectoryLoader mInternalUserDirectoryLoader;  

    //---------------------------------------------------------------------
    // property: InternalUserDirectoryLoader 
    //---------------------------------------------------------------------
    /**
     * Sets an internal user directory loader to use to load the user data.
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
     * This method computes the id of a dimension from the log record item 
     * passed in. 
     * 
     * It first extracts the key from the log record item. It then uses the InternalUserDirectoryLoader to load
     * the user information. It will then return the user repository id received from 
     * the loader, or the default user value if the loader returns none. If the key is
     * missing or not a string it will use the default user value (logging a warning),
     * or throw an exception if no default value has been configured. Repository errors raised
     * by the loader are rethrown as a ReportSummaryException.
     */
    public Object computeDimension(RepositoryItem pLogRecord)
        throws ReportSummaryException
    {   
        Object dimension;
        Object key = pLogRecord.getPropertyValue(getDimensionIdentifierPropertyName());

        // A non-empty message is what marks the key as unusable; each check appends exactly one
        // reason.
        StringBuilder message = new StringBuilder();

        if (key == null) {
            message.append(" - key must not be null.");
        } else if (!(key instanceof String)) {
            message.append(" - key must be an instance of string.");
        }

        // Only a null or non-String key gets here; an empty string is still passed to loadUser.
        if (message.length() != 0)
        {      
            RepositoryItemDescriptor desc = null;
            // A failed descriptor lookup is ignored so the key error is still reported; the
            // descriptor then prints as "null".
            try
            {
                desc = pLogRecord.getItemDescriptor();
            } catch (RepositoryException e) {
                // nothing we can do here.
            }
        
            // Prepending keeps the context ahead of the reason, e.g. "Unable to compute 'x'
            // dimension for log record desc:42 - key must be an instance of string."
            message.insert(0, "Unable to compute '"+getDimensionIdentifierPropertyName() + "' dimension for log record " +
                    desc + ":" + pLogRecord.getRepositoryId());
                            
            // if there is a default, pass it back
            if (getDimensionDefaultValue() != null) {
                // The default text is appended only when a warning is actually logged; the default
                // is used regardless.
                if (isLoggingWarning())
                {
                    message.append(" Will use default user value: ").append(getDimensionDefaultValue());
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
        
                // The cast is guaranteed by the instanceof check above.
                dimension = dirLoader.loadUser((String)key);

                if (dimension == null) {
                    // If no default is configured the result is null and no exception is thrown,
                    // unlike the invalid-key branch.
                    dimension =  getDimensionDefaultValue();
                }
            
            } catch (RepositoryException re) {
                // Repository failures are wrapped so callers deal with ReportSummaryException
                // alone.
                throw new ReportSummaryException(re);
            }
        }

        return dimension;    
    }
}
