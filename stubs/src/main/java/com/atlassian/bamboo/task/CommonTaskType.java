// Stand-in for Bamboo's API: a task that a plan or deployment job runs.
package com.atlassian.bamboo.task;

public interface CommonTaskType {
    TaskResult execute(CommonTaskContext taskContext);
}
