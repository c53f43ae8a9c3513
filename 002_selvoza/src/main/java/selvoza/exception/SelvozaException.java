/*
 * Unchecked exception whose getMessage returns the stored text, or empty text when none was given.
 */
package selvoza.exception;

/**
 * Generic exceptions of Selvoza APIs.
 * 
 */
public class SelvozaException extends RuntimeException {
	private String msg = "";
	public SelvozaException() {
		
	}
	
	public SelvozaException(String msg) {
		super(msg);
		this.msg = msg;
	}
	
	@Override
	public String getMessage() {
		return msg;
	}
	
	final static private long serialVersionUID = 1L;
}
