// Stand-in for the outside request interpreter com.vmware.rlang (not served by any registry), written from its callers:
// it runs named SQL definitions over the program's SQLite database.
package com.vmware.rlang.uri;

import com.vmware.rlang.compile.Interpreter;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Hands out at most rlang.max.db.connections executors at a time; a caller waits up to the connection time for one. */
public class UriExecutorPool {
	private static UriExecutorPool _instance;

	private final Interpreter moInterpreter;
	private final Semaphore moFree;

	private UriExecutorPool(Interpreter interpreter) {
		moInterpreter = interpreter;
		moFree = new Semaphore(interpreter.getMaxDbConnections());
	}

	public static synchronized UriExecutorPool instance() {
		if (_instance == null) {
			_instance = new UriExecutorPool(Interpreter.instance());
		}
		return _instance;
	}

	public UriExecutor acquire() throws Exception {
		if (!moFree.tryAcquire(moInterpreter.getMaxConnectionTimeSec(), TimeUnit.SECONDS)) {
			throw new Exception("No free executor within " + moInterpreter.getMaxConnectionTimeSec() + " s");
		}
		return new UriExecutor(moInterpreter);
	}

	public void release(UriExecutor executor) {
		moFree.release();
	}
}
