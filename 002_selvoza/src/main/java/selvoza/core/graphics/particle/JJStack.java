package selvoza.core.graphics.particle;

/**
 * Fixed-size stack
 */
class JJStack<E extends Recyclable> {

	private final int MAX_SIZE; 
	private final Object[] data;
	private int pointer = -1;
	
	public JJStack(int maxSize) {
		this.MAX_SIZE = maxSize;
		data = new Object[maxSize];
	}
	
	/**
	 * Returns false when full, so the element is dropped without notice.
	 */
	public boolean push(E element) {
		// Refuse the element if the stack is full
		if(pointer == MAX_SIZE-1) return false;
		
		pointer++;
		data[pointer] = element;
		
		return true;
	}
	
	public E pop() {
		if(pointer < 0) return null;
		
		Object e = data[pointer];	
		data[pointer] = null;  // To avoid memory leak, clearing references
		pointer--;

		// Unchecked cast is valid because push() only ever stores E.
		return (E) e;
	}
	
	/**
	 * Clear all the stack
	 */
	public void clear() {
		// size() reads pointer, which is not changed inside the loop, so every used slot gets
		// nulled.
		for(int i = 0; i < size(); i++) {
			data[i] = null;
		}
		
		pointer = -1;
	}
	
	public boolean isEmpty() {
		return pointer == -1;
	}
	
	/**
	 * Compares by identity, not equals(), and scans every slot, including empty ones.
	 */
	public boolean contains(E e) {
		for(Object o : data) {
			if(o == e) return true;
		}
		
		return false;
	}
	
	public int size() {
		return pointer+1;
	}
	
	public int getMaxSize() {
		return MAX_SIZE;
	}
	
}
