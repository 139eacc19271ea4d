// Stand-in for Bamboo's API: starts a task's processes with the plan variables in the environment.
package com.atlassian.bamboo.process;

import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.utils.process.ExternalProcess;

public class ProcessService {

    public ExternalProcess createExternalProcess(CommonTaskContext taskContext, ExternalProcessBuilder builder) {
        ProcessBuilder process = new ProcessBuilder(builder.getCommand().trim().split(" +"))
                .directory(builder.getWorkingDirectory())
                .redirectErrorStream(true);
        // Bamboo exports each plan variable as bamboo_ and its name, dots turned into underscores.
        taskContext.getVariables().forEach((name, value) ->
                process.environment().put("bamboo_" + name.replace('.', '_'), value));
        return new ExternalProcess(process, taskContext.getBuildLogger());
    }
}
