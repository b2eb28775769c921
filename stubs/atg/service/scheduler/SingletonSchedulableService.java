package atg.service.scheduler;

import atg.nucleus.GenericService;

/** Stand-in for the host application server's base of a service that the scheduler runs. */
public abstract class SingletonSchedulableService
  extends GenericService
{
  public abstract void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob);
}
