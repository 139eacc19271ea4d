// Stand-in for Bamboo's API: builds a task's result.
package com.atlassian.bamboo.task;

import com.atlassian.utils.process.ExternalProcess;

public class TaskResultBuilder {
    private TaskState taskState = TaskState.SUCCESS;

    public static TaskResultBuilder newBuilder(CommonTaskContext taskContext) {
        return new TaskResultBuilder();
    }

    /** Fails unless the process ran and exited with expectedCode. */
    public TaskResultBuilder checkReturnCode(ExternalProcess process, int expectedCode) {
        Integer exitCode = process.getExitCode();
        if (exitCode == null || exitCode != expectedCode) {
            taskState = TaskState.FAILED;
        }
        return this;
    }

    public TaskResultBuilder failed() {
        taskState = TaskState.FAILED;
        return this;
    }

    public TaskResult build() {
        return new TaskResult(taskState);
    }
}
