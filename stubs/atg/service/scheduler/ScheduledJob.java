package atg.service.scheduler;

/** Stand-in for the host application server's description of a scheduled job. */
public class ScheduledJob
{
}
