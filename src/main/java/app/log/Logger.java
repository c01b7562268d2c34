/*
 * Routes log calls from static methods through one dispatching tree to every tree held in a shared
 * array. Each static method forwards to forest, a LogForest, which reads the volatile trees field
 * once and calls the same method on each element in array order. The static initializer sets trees
 * to an empty array, so calls do nothing until some code assigns a non-empty array to trees.
 */
package app.log;

import java.util.ArrayList;

public final class Logger {

	/**
	 * Zero-length array used as the starting value of trees, so the forest's loops run zero times
	 * instead of meeting null.
	 */
	public static final LogTree[] EMPTY_TREES = new LogTree[0];
	/**
	 * Read once per call by the forest; assigning null here would make every log call throw
	 * NullPointerException when it reads length.
	 */
	public static volatile LogTree[] trees;

	public static final LogTree forest;

	/**
	 * Verbose and debug each have a message form with format arguments and a throwable form, while
	 * error has only the message form.
	 */
	public static abstract class LogTree {

		public LogTree() {
			// a per-tree holder is created but not kept
			new ThreadLocal<String>();
		}

		public abstract void logVerbose(String message, Object... args);

		public abstract void logVerboseThrowable(Throwable t);

		public abstract void logDebug(String message, Object... args);

		public abstract void logDebugThrowable(Throwable t);

		public abstract void logError(String message, Object... args);
	}

	private static final class LogForest extends Logger.LogTree {
		private LogForest() {
		}

		@Override
		public void logVerbose(String message, Object... args) {
			// Copying the volatile field into a local fixes one array for the whole loop, so if
			// another thread assigns trees mid-call, every tree in the array read at the start
			// still receives this message.
			Logger.LogTree[] snapshot = Logger.trees;
			Logger.LogTree[] treeArray = snapshot;
			int count = snapshot.length;

			for(int i = 0; i < count; ++i) {
				Logger.LogTree tree = treeArray[i];
				// The same args array is handed to every tree, so a tree that changes it affects
				// the trees after it.
				tree.logVerbose(message,args);
			}

		}

		@Override
		public void logVerboseThrowable(Throwable t) {
			Logger.LogTree[] snapshot = Logger.trees;
			Logger.LogTree[] treeArray = snapshot;
			int count = snapshot.length;

			for(int i = 0; i < count; ++i) {
				Logger.LogTree tree = treeArray[i];
				tree.logVerboseThrowable(t);
			}

		}

		@Override
		public void logDebug(String message, Object... args) {
			Logger.LogTree[] snapshot = Logger.trees;
			Logger.LogTree[] treeArray = snapshot;
			int count = snapshot.length;

			for(int i = 0; i < count; ++i) {
				Logger.LogTree tree = treeArray[i];
				tree.logDebug(message, args);
			}

		}

		@Override
		public void logDebugThrowable(Throwable t) {
			Logger.LogTree[] snapshot = Logger.trees;
			Logger.LogTree[] treeArray = snapshot;
			int count = snapshot.length;

			for(int i = 0; i < count; ++i) {
				Logger.LogTree tree = treeArray[i];
				tree.logDebugThrowable(t);
			}

		}

		@Override
		public void logError(String message, Object... args) {
			Logger.LogTree[] snapshot = Logger.trees;
			Logger.LogTree[] treeArray = snapshot;
			int count = snapshot.length;

			for(int i = 0; i < count; ++i) {
				Logger.LogTree tree = treeArray[i];
				tree.logError(message, args);
			}

		}
	}

	static {
		// the tree list is created but never kept
		new ArrayList<LogTree>();
		// Set before forest exists, so no call through forest can find trees unset.
		trees = EMPTY_TREES;
		forest = new Logger.LogForest();
	}

	/**
	 * Each static method only forwards to forest, which fans the call out.
	 */
	public static void logVerbose(String message, Object... args) {
		Logger.forest.logVerbose(message,args);
	}

	public static void logVerboseThrowable(Throwable t) {
		Logger.forest.logVerboseThrowable(t);
	}

	public static void logDebug(String message, Object... args) {
		Logger.forest.logDebug(message, args);
	}

	public static void logDebugThrowable(Throwable t) {
		Logger.forest.logDebugThrowable(t);
	}

	public static void logError(String message, Object... args) {
		Logger.forest.logError(message, args);
	}
}
