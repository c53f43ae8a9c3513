/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package selvoza.jlab.exception;

public class JMLException extends RuntimeException
{
	private static final long serialVersionUID = 8845264971522877552L;
	
	public JMLException(String msg){super(msg);}
}
