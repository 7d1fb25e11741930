package app.util;

import com.dordero.android.idriveonline.util.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The app's background task: {@link AsyncTask} under the executor and status names the newer code uses.
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

	/** Runs tasks in parallel. */
	public static final Executor EXECUTOR = THREAD_POOL_EXECUTOR;
	public static final Executor executor = THREAD_POOL_EXECUTOR;
	public static final Executor PARALLEL_EXECUTOR = THREAD_POOL_EXECUTOR;
	public static final Executor HTTP_THREAD_POOL_EXECUTOR = THREAD_POOL_EXECUTOR;
	public static final Executor MODE = THREAD_POOL_EXECUTOR;
	public static final Executor FETCH = THREAD_POOL_EXECUTOR;

	/** Runs at most two tasks at a time. */
	public static final Executor DEFAULT_EXECUTOR = DUAL_THREAD_EXECUTOR;
	public static final Executor taskType = DUAL_THREAD_EXECUTOR;

	/** The values of {@link AsyncTask.Status} under a second name. */
	public static final class TaskStatus {
		public static final Status PENDING = Status.PENDING;
		public static final Status RUNNING = Status.RUNNING;
		public static final Status FINISHED = Status.FINISHED;

		private TaskStatus() {
		}
	}

	public final Status getTaskStatus() {
		return getStatus();
	}

	@SafeVarargs
	public final AsyncTask<P, Pr, R> execute(Executor exec, P... params) {
		return executeOnExecutor(exec, params);
	}

	@SafeVarargs
	public final AsyncTask<P, Pr, R> executeTask(Executor exec, P... params) {
		return executeOnExecutor(exec, params);
	}

	@SafeVarargs
	public final AsyncTask<P, Pr, R> executeOn(Executor exec, P... params) {
		return executeOnExecutor(exec, params);
	}
}
