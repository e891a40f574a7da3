// Stand-in for the host platform's scheduler: how a job is run.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
