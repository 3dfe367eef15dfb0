package unnamed;

/**
 * A Runnable that carries the kind of work it does; the thread body
 * switches on it.
 */
public abstract class TypedTask implements Runnable {
	public int type;

	public TypedTask(int type) {
		this.type = type;
	}
}
