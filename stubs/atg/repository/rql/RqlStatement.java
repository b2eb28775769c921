package atg.repository.rql;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host application server's RQL statement, for the statements that the module's
 * configuration uses: conditions "property op value" joined by AND, where op is one of
 * = != &lt; &lt;= &gt; &gt;= and value is ?N (parameter N), true, false, a number or a quoted string.
 */
public class RqlStatement
{
  static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(!=|<=|>=|=|<|>)\\s*(\\?\\d+|true|false|-?[\\d.]+|\"[^\"]*\"|'[^']*')");

  // one { property, operator, value } per condition
  List<String[]> mConditions = new ArrayList<>();

  public static RqlStatement parseRqlStatement(String pRql, boolean pUnused)
    throws RepositoryException
  {
    RqlStatement statement = new RqlStatement();
    for (String condition : pRql.trim().split("\\s+(?i:AND)\\s+"))
    {
      Matcher matcher = CONDITION.matcher(condition);
      if (!matcher.matches())
        throw new RepositoryException("Cannot parse RQL statement: " + pRql);
      statement.mConditions.add(new String[] { matcher.group(1), matcher.group(2), matcher.group(3) });
    }
    return statement;
  }

  /** The matching items in the view's order, or null when none matches. */
  public RepositoryItem[] executeQuery(RepositoryView pView, Object[] pParams)
    throws RepositoryException
  {
    RepositoryItem[] items = pView.executeQuery(pView.getQueryBuilder().createUnconstrainedQuery(), 0, Integer.MAX_VALUE);
    List<RepositoryItem> results = new ArrayList<>();
    for (RepositoryItem item : items == null ? new RepositoryItem[0] : items)
    {
      boolean matches = true;
      for (String[] condition : mConditions)
        matches = matches && matches(item.getPropertyValue(condition[0]), condition[1], value(condition[2], pParams));
      if (matches)
        results.add(item);
    }
    return results.isEmpty() ? null : results.toArray(new RepositoryItem[0]);
  }

  static Object value(String pText, Object[] pParams)
  {
    if (pText.startsWith("?"))
      return pParams[Integer.parseInt(pText.substring(1))];
    if (pText.equals("true") || pText.equals("false"))
      return Boolean.valueOf(pText);
    if (pText.startsWith("\"") || pText.startsWith("'"))
      return pText.substring(1, pText.length() - 1);
    return Double.valueOf(pText);
  }

  @SuppressWarnings("unchecked")
  static boolean matches(Object pValue, String pOperator, Object pOperand)
  {
    if (pValue == null || pOperand == null)
      return false;
    // null when the two are neither equal nor ordered
    Integer order = null;
    if (pValue instanceof Number && pOperand instanceof Number)
      order = Double.compare(((Number) pValue).doubleValue(), ((Number) pOperand).doubleValue());
    else if (pValue.equals(pOperand))
      order = 0;
    else if (pValue instanceof Comparable && pValue.getClass().isInstance(pOperand))
      order = ((Comparable<Object>) pValue).compareTo(pOperand);
    switch (pOperator)
    {
      case "=": return order != null && order == 0;
      case "!=": return order == null || order != 0;
      case "<": return order != null && order < 0;
      case "<=": return order != null && order <= 0;
      case ">": return order != null && order > 0;
      default: return order != null && order >= 0;
    }
  }
}
