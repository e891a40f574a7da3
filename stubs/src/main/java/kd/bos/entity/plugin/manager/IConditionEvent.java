// Stand-in for the host platform: an extra condition of a plug-in override check.
package kd.bos.entity.plugin.manager;

public interface IConditionEvent {
}
