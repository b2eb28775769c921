package atg.service.scheduler;

/** Stand-in for the host application server's scheduler, which calls scheduled services. */
public class Scheduler
{
}
