package atg.reporting.summary;

import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;

/**
 * Base of the dimension handlers: computes the id of one dimension from a log record, keyed by
 * the log record's property named DimensionIdentifierPropertyName.
 */
public abstract class SimpleDimensionHandler
  extends GenericService
{
  //-------------------------------------
  // Property: DimensionIdentifierPropertyName
  //-------------------------------------
  String mDimensionIdentifierPropertyName;

  public void setDimensionIdentifierPropertyName(String pDimensionIdentifierPropertyName)
  {
    mDimensionIdentifierPropertyName = pDimensionIdentifierPropertyName;
  }

  public String getDimensionIdentifierPropertyName()
  {
    return mDimensionIdentifierPropertyName;
  }

  //-------------------------------------
  // Property: DimensionDefaultValue
  //-------------------------------------
  String mDimensionDefaultValue;

  public void setDimensionDefaultValue(String pDimensionDefaultValue)
  {
    mDimensionDefaultValue = pDimensionDefaultValue;
  }

  public String getDimensionDefaultValue()
  {
    return mDimensionDefaultValue;
  }

  //-------------------------------------
  /**
   * Returns the id of the dimension for the given log record.
   */
  public abstract Object computeDimension(RepositoryItem pLogRecord)
    throws ReportSummaryException;
}
