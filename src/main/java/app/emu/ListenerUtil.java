/*
 * Listeners are kept as a binary tree of links: add joins the current chain and a new listener
 * into one link, remove rebuilds only the links above a removed listener, and each link calls side
 * a before side b.
 */
package app.emu;

/**
 * Chains two listeners into one, so that a single field can hold any number of them.
 */
public class ListenerUtil implements MemoryListener, RefreshListener, ExecutionListener {
	/**
	 * Each side is a plain listener or another link, and both must implement the interface whose
	 * method is dispatched.
	 */
	private final Object a, b;

	protected ListenerUtil(Object a, Object b) {
		this.a = a;
		this.b = b;
	}

	public void memoryChanged(MemoryEvent e) {
		((MemoryListener) a).memoryChanged(e);
		((MemoryListener) b).memoryChanged(e);
	}

	public void refreshRequested(RefreshEvent e) {
		((RefreshListener) a).refreshRequested(e);
		((RefreshListener) b).refreshRequested(e);
	}

	public void preAction(ExecutionEvent e) {
		((ExecutionListener) a).preAction(e);
		((ExecutionListener) b).preAction(e);
	}

	public void postAction(ExecutionEvent e) {
		((ExecutionListener) a).postAction(e);
		((ExecutionListener) b).postAction(e);
	}

	public static MemoryListener add(MemoryListener a, MemoryListener b) {
		return (MemoryListener) join(a, b);
	}

	public static RefreshListener add(RefreshListener a, RefreshListener b) {
		return (RefreshListener) join(a, b);
	}

	public static ExecutionListener add(ExecutionListener a, ExecutionListener b) {
		return (ExecutionListener) join(a, b);
	}

	public static MemoryListener remove(MemoryListener l, MemoryListener old) {
		return (MemoryListener) cut(l, old);
	}

	public static RefreshListener remove(RefreshListener l, RefreshListener old) {
		return (RefreshListener) cut(l, old);
	}

	public static ExecutionListener remove(ExecutionListener l, ExecutionListener old) {
		return (ExecutionListener) cut(l, old);
	}

	/**
	 * A null side yields the other unchanged, so adding to an empty field stores the listener
	 * itself.
	 */
	private static Object join(Object a, Object b) {
		if (a == null) return b;
		if (b == null) return a;
		return new ListenerUtil(a, b);
	}

	/**
	 * The chain without old; a chain link whose sides did not change is kept as it is.
	 */
	private static Object cut(Object l, Object old) {
		// Identity comparison; every occurrence of old is removed. For ((x,y),z) without y, the
		// inner link becomes x and the outer a new link (x,z).
		if (l == old || l == null) return null;
		if (!(l instanceof ListenerUtil)) return l;
		ListenerUtil u = (ListenerUtil) l;
		Object a = cut(u.a, old);
		Object b = cut(u.b, old);
		if (a == u.a && b == u.b) return l;
		return join(a, b);
	}
}
