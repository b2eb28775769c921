package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.reporting.datawarehouse.loader.InternalUserDirectoryLoader;
import atg.repository.RepositoryException;

/**
 * This subclass of RepositoryItemLookupProcessor adds a reloadDimension method which loads
 * missing internal users through an InternalUserDirectoryLoader.
 */
public class InternalUserLookupProcessor extends RepositoryItemLookupProcessor
{
  //-------------------------------------
  /**
   * Version control ID of this class
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/InternalUsers/classes/atg/reporting/datawarehouse/process/InternalUserLookupProcessor.java#2 $$Change: 651448 $";

	//---------------------------------------------------------------------------
  // Property: InternalUserLoader
  //---------------------------------------------------------------------------

  /**
   * Loader used to load internal users.
   */
  private InternalUserDirectoryLoader mInternalUserLoader;

  /**
   * Returns the property InternalUserLoader.
   * @return property InternalUserLoader.
   */
  public InternalUserDirectoryLoader getInternalUserLoader() {
    return mInternalUserLoader;
  }

  /**
   * Sets property InternalUserLoader.
   * @param pInternalUserLoader New value for property InternalUserLoader.
   */
  public void setInternalUserLoader(InternalUserDirectoryLoader pInternalUserLoader) {
    mInternalUserLoader = pInternalUserLoader;
  }

  //---------------------------------------------------------------------------
  // Method: reloadDimension
  //---------------------------------------------------------------------------

  /**
   * Loads the internal user named by the natural key and searches the dimension item again.
   * @param pParam dimension.
   * @return Reloaded RepositoryItem, or null if it could not be loaded.
   */
  @Override
  public Object reloadDimension(Object pParam) throws PropertyNotFoundException, RepositoryException {
    // Without a natural key property name or a loader there is nothing to look up, so the method
    // falls through to null.
    if ( getNaturalKeyPropertyName() != null && mInternalUserLoader != null ) {
      Object naturalKey = DynamicBeans.getSubPropertyValue(pParam, getNaturalKeyPropertyName());
      if ( naturalKey != null ) {
        // A RuntimeException from loading or searching is logged and becomes a null result.
        // PropertyNotFoundException and RepositoryException still reach the caller.
        try {
          // The loader takes the key's string form. The dimension search is then repeated so the
          // user just loaded can be found.
          mInternalUserLoader.loadUser(naturalKey.toString());
          return searchDimensionItem(pParam);
        } catch (RuntimeException e) {
          if( isLoggingWarning() ) { logWarning("Couldn't load internal user " + naturalKey); }
        }
      }
    }
    // Null also covers a missing key property name, a missing loader or a null natural key.
    return null;
  }
}
