/*
 * Task that TaskQueue reruns on every execute pass until expired() returns true.
 */
package selvoza.core.async;

public interface LoopTask extends Task
{
	public boolean expired();
}
