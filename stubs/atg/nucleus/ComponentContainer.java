package atg.nucleus;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host application server's component container. A component path such as
 * /atg/reporting/summary/InternalUserDimensionHandler is read from
 * &lt;config&gt;/atg/reporting/summary/InternalUserDimensionHandler.properties: $class is created
 * and each other property is set through its setter, as text, an int, a boolean, or the
 * component at the path it names. There is one instance per path, and the host registers the
 * objects that it provides itself.
 */
public class ComponentContainer
{
  File mConfigDirectory;
  Map<String, Object> mComponents = new HashMap<>();

  public ComponentContainer(File pConfigDirectory)
  {
    mConfigDirectory = pConfigDirectory;
  }

  public void register(String pPath, Object pComponent)
  {
    mComponents.put(pPath, pComponent);
  }

  public Object resolve(String pPath)
    throws Exception
  {
    Object component = mComponents.get(pPath);
    if (component != null)
      return component;
    Properties properties = new Properties();
    try (Reader reader = new FileReader(new File(mConfigDirectory, pPath + ".properties")))
    {
      properties.load(reader);
    }
    component = Class.forName(properties.getProperty("$class")).getDeclaredConstructor().newInstance();
    mComponents.put(pPath, component);
    for (String name : properties.stringPropertyNames())
    {
      if (name.startsWith("$"))
        continue;
      String value = properties.getProperty(name).trim();
      Method setter = setter(component.getClass(), "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
      Class<?> type = setter.getParameterTypes()[0];
      setter.invoke(component, type == String.class ? value
                             : type == int.class ? Integer.valueOf(value)
                             : type == boolean.class ? Boolean.valueOf(value)
                             : resolve(value));
    }
    return component;
  }

  static Method setter(Class<?> pClass, String pName)
    throws NoSuchMethodException
  {
    for (Method method : pClass.getMethods())
      if (method.getName().equals(pName) && method.getParameterCount() == 1)
        return method;
    throw new NoSuchMethodException(pClass.getName() + "." + pName);
  }
}
