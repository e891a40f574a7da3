// Stand-in for the host platform: a listener of a progress bar (the project only registers it).
package kd.bos.form.control.events;

public interface ProgressListener {
}
