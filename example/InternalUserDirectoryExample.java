/*
 * Reads organizations, users and log records from the data file named by the first argument into
 * in-memory repositories, and registers the profile and directory repositories in a container
 * built over config/. It then resolves the loader, the lookup processor and both dimension
 * handlers. For each log record it prints the lookup and both dimensions. Last, it runs one pass
 * of the loader job and prints every level, organization and user row in the directory.
 * Registration has to come first: the container returns a registered object for a path before it
 * tries to read a properties file for it.
 */
import atg.nucleus.ComponentContainer;
import atg.reporting.datawarehouse.loader.InternalUserDirectoryLoader;
import atg.reporting.datawarehouse.process.InternalUserLookupProcessor;
import atg.reporting.datawarehouse.process.job.InternalUserDirectoryLoaderJob;
import atg.reporting.summary.SimpleDimensionHandler;
import atg.repository.InMemoryRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the host application server's part: registers in-memory repositories, reads the items of
 * the data file named on the command line, creates the module's components from config/ and calls
 * them as the host does.
 */
public class InternalUserDirectoryExample
{
  /**
   * Captures a word name, then "=", then a lazily matched value that ends just before whitespace
   * and another name=, or at the end of the line, so values may contain spaces; "name=Head Office
   * parentOrganization=o1" gives name "Head Office" and parentOrganization "o1".
   */
  static final Pattern PROPERTY = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)");

  public static void main(String[] pArgs)
    throws Exception
  {
    InMemoryRepository profiles = new InMemoryRepository();
    InMemoryRepository directory = new InMemoryRepository();
    InMemoryRepository logRecords = new InMemoryRepository();
    // The log-record repository is never registered, as only this class reads it.
    ComponentContainer container = new ComponentContainer(new File("config"));
    container.register("/atg/userprofiling/InternalProfileRepository", profiles);
    container.register("/atg/reporting/datawarehouse/InternalUserDirectoryRepository", directory);

    // one item a line: organization, user or log, its id, then name=value pairs; a
    // parentOrganization value names an organization given above it
    for (String line : Files.readAllLines(Paths.get(pArgs[0])))
    {
      // At most three parts: the kind, the id, and the untouched rest; "user u1 login=alice" gives
      // user, u1 and login=alice.
      String[] words = line.trim().split("\\s+", 3);
      // A blank line trims and splits to one empty word, so it is skipped here, as are one-word
      // lines and lines starting with #.
      if (words.length < 2 || words[0].startsWith("#"))
        continue;
      // Any kind other than log becomes a profile item, with the kind as its descriptor name.
      InMemoryRepository repository = words[0].equals("log") ? logRecords : profiles;
      MutableRepositoryItem item = repository.createItem(words[1], words[0]);
      // An id-only line matches against "" and so gets no properties.
      Matcher matcher = PROPERTY.matcher(words.length > 2 ? words[2] : "");
      // A parentOrganization value is swapped for the organization item already in profiles, so a
      // parent must be listed above its children; every other value is stored as text.
      while (matcher.find())
        item.setPropertyValue(matcher.group(1), matcher.group(1).equals("parentOrganization")
                              ? profiles.getItem(matcher.group(2), "organization") : matcher.group(2));
      // The item is added only once all its properties are set.
      repository.addItem(item);
    }

    InternalUserDirectoryLoader loader = (InternalUserDirectoryLoader) container.resolve("/atg/reporting/datawarehouse/loader/InternalUserDirectoryLoader");
    InternalUserLookupProcessor lookupProcessor = (InternalUserLookupProcessor) container.resolve("/atg/reporting/datawarehouse/process/InternalUserLookupProcessor");
    SimpleDimensionHandler userHandler = (SimpleDimensionHandler) container.resolve("/atg/reporting/summary/InternalUserDimensionHandler");
    SimpleDimensionHandler organizationHandler = (SimpleDimensionHandler) container.resolve("/atg/reporting/summary/InternalOrganizationDimensionHandler");
    for (RepositoryItem record : logRecords.getItems("log"))
    {
      System.out.println("log record " + record.getRepositoryId());
      // Each call goes through print, so a failing lookup or dimension prints its message and the
      // loop goes on to the next call and record.
      print("  lookup:                 ", () -> lookupProcessor.lookupDimensionItem(record));
      print("  user dimension:         ", () -> userHandler.computeDimension(record));
      print("  organization dimension: ", () -> organizationHandler.computeDimension(record));
    }

    InternalUserDirectoryLoaderJob job = (InternalUserDirectoryLoaderJob) container.resolve("/atg/reporting/datawarehouse/process/job/InternalUserDirectoryLoaderJob");
    // Runs a single pass of the job directly, with a fresh scheduler and job.
    job.doScheduledTask(new Scheduler(), new ScheduledJob());

    System.out.println("internal user directory after the full load");
    // Descriptor names come from the loader, so the output follows its configuration: levels
    // first, then organizations, then users.
    for (String descriptorName : new String[] { loader.getInternalUserDirectoryLevelItemDescriptorName(),
                                                loader.getInternalUserDirectoryOrganizationItemDescriptorName(),
                                                loader.getInternalUserDirectoryUserItemDescriptorName() })
      for (RepositoryItem row : directory.getItems(descriptorName))
        System.out.println("  " + row);
  }

  /**
   * Prints the label with the call's result, or with the exception's message when the call throws.
   */
  static void print(String pLabel, Callable<Object> pCall)
  {
    try
    {
      System.out.println(pLabel + pCall.call());
    }
    catch (Exception e)
    {
      System.out.println(pLabel + e.getMessage());
    }
  }
}
