package selvoza.core.variable;

/**
 * {@link JVar} change listener
 * 
 * */
public interface OnChangeListener {
	/**
	 * Method called when the {@link JVar} get changes
	 * 
	 * @param oldValue Old variable value
	 * @param newValue New variable value
	 * 
	 * */
	public void onChange(Object oldValue, Object newValue);
}
