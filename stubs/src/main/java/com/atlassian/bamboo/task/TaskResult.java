// Stand-in for Bamboo's API: the result of one task.
package com.atlassian.bamboo.task;

public class TaskResult {
    private final TaskState taskState;

    public TaskResult(TaskState taskState) {
        this.taskState = taskState;
    }

    public TaskState getTaskState() {
        return taskState;
    }
}
