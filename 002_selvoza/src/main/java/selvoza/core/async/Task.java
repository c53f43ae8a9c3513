/*
 * Unit of work for TaskQueue; it has a single method, so lambdas can implement it.
 */
package selvoza.core.async;

public interface Task
{
	public void execute();
}
