/*
 * Unpacks the VERSION archive made by generateServiceVersionListTask and writes .env from two
 * sources: the agent's whole environment and the service=version lines in APP_VERSION. It runs as
 * a bash script through tmanUtils.executeScript and reads no configuration values.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

public class collectDeploymentVariablesTask implements CommonTaskType
{
    @ComponentImport
    private final ProcessService processService;

    public collectDeploymentVariablesTask(ProcessService processService){
        this.processService = processService;
    }

    @Override
    public TaskResult execute(CommonTaskContext taskContext){
        // 构建 Bamboo 任务脚本。
        String scriptTitle = "taskCollectDeploymentVariables";
        // tar zxvf has to come first, because APP_VERSION exists only once the archive is
        // extracted. Under set -e, a missing archive or a failed cat ends the script. env > .env
        // replaces any earlier .env, and then lines such as svc-a=1.2.0 are appended after the
        // environment dump.
        String scriptBody = "#!/bin/bash\n" +
                "set -e\n" +
                "echo \"===== TMAN OPS COLLECT DEPLOYMENT VARIABLES TASK =====\"\n" +
                "tar zxvf VERSION\n" +
                "echo \"Check working directory\"\n" +
                "rootdir=$(dirname ${bamboo_working_directory})\n" +
                "echo \"rootdir: ${rootdir}\"\n" +
                "echo \"Get real directory\"\n" +
                "echo \"workdir=${bamboo_working_directory}\" > env\n" +
                "echo \"workdir: ${bamboo_working_directory}\"\n" +
                "echo \"Collect variables into .env\"\n" +
                "env > .env\n" +
                "cat APP_VERSION >> .env\n" +
                "echo \"Complete collection\"\n" +
                "echo \"Check services version\"\n" +
                "cat APP_VERSION\n" +
                "echo \"===== TMAN OPS TASK COMPLETE =====\"";

        // 调用主函数执行 bash 脚本。
        return tmanUtils.executeScript(processService, taskContext, scriptTitle, scriptBody);
    }
}
