/*
 * Passes a Runnable to the injected TaskExecutor; that executor's configuration decides where and
 * when the task runs.
 */
package jes.subsystem.s;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Service;

/**
 * 在后台线程执行任务
 */
@Service
public class AsynRunner {

	@Autowired
	private TaskExecutor taskExecutor;

	public void run(Runnable task) {
		taskExecutor.execute(task);
	}
}
