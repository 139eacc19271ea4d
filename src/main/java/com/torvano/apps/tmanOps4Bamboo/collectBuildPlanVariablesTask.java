/*
 * Records a build's directory layout and its configured version as two files in the working
 * directory, env and VERSION. It does this by building a bash script and passing it to
 * tmanUtils.executeScript. generateServiceVersionListTask later reads VERSION files like this one
 * from each subdirectory.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

public class collectBuildPlanVariablesTask implements CommonTaskType
{
    @ComponentImport
    private final ProcessService processService;

    public collectBuildPlanVariablesTask(ProcessService processService){
        this.processService = processService;
    }

    @Override
    public TaskResult execute(CommonTaskContext taskContext){
        // 获取用户输入参数（构建版本）。
        String buildVersion = taskContext.getConfigurationMap().get("tmanBuildVersion");

        // 构建 Bamboo 任务脚本。
        String scriptTitle = "taskCollectBuildVariables";
        // rootdir is the parent of the working directory, so scandir and testdir are siblings
        // named after the plan key with -SJ and -TJ added. builddate keeps the part of the
        // timestamp before its first T, which is the date without the time. The first write uses
        // >, so a rerun replaces env instead of appending to it.
        String scriptBody = "#!/bin/bash\n" +
                "set -e\n" +
                "echo \"===== TMAN OPS COLLECT BUILD PLAN VARIABLES TASK =====\"\n" +
                "echo \"Check working directory\"\n" +
                "rootdir=$(dirname ${bamboo_working_directory})\n" +
                "echo \"rootdir: ${rootdir}\"\n" +
                "builddate=$(echo ${bamboo_buildTimeStamp} | awk -F 'T' '{print $1}')\n" +
                "echo \"builddate: ${builddate}\"\n" +
                "echo \"Get real directory\"\n" +
                "echo \"workdir=${bamboo_working_directory}\" > env\n" +
                "echo \"tempdir=${bamboo_tmp_directory}\" >> env\n" +
                "echo \"scandir=${rootdir}/${bamboo_planKey}-SJ\" >> env\n" +
                "echo \"testdir=${rootdir}/${bamboo_planKey}-TJ\" >> env\n" +
                "echo \"builddate=${builddate}\" >> env\n" +
                "cat env\n" +
                "echo \"Get service version\"\n" +
                "echo \"" + tmanUtils.escapeDoubleQuoted(buildVersion) + "\" > VERSION\n" +
                "cat VERSION\n" +
                "echo \"===== TMAN OPS TASK COMPLETE =====\"";

        // 调用主函数执行 bash 脚本。
        return tmanUtils.executeScript(processService, taskContext, scriptTitle, scriptBody);
    }
}
