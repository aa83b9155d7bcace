package app.emu;

import java.util.EventListener;

/**
 * Listens for the start and the end of a run of instructions.
 */
public interface ExecutionListener extends EventListener {

	/** Called before instructions run: edited values go to the CPU. */
	public void preAction(ExecutionEvent e);

	/** Called after instructions ran: views show the new state. */
	public void postAction(ExecutionEvent e);
}
