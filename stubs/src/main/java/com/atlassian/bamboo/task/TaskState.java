// Stand-in for Bamboo's API: how a task ended.
package com.atlassian.bamboo.task;

public enum TaskState {
    /**
     * Bamboo's TaskState also has ERROR; this stub has only these two.
     */
    SUCCESS, FAILED
}
