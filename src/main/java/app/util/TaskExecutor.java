/*
 * A ThreadPoolExecutor that passes all its pool arguments straight to the superclass and adds a
 * map from FileItem to a string tag.
 */
package app.util;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor extends ThreadPoolExecutor {

	HashMap<FileItem, String> requestTags = new HashMap<FileItem, String>();
	
	public TaskExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
}
