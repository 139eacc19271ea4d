/*
 * Collects the VERSION file of each immediate subdirectory into APP_VERSION, then packs the
 * working directory's entries into a gzip tar archive named VERSION.
 * collectDeploymentVariablesTask later unpacks that archive. The bash script runs through
 * tmanUtils.executeScript and needs no configuration.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

public class generateServiceVersionListTask implements CommonTaskType
{
    @ComponentImport
    private final ProcessService processService;

    public generateServiceVersionListTask(ProcessService processService){
        this.processService = processService;
    }

    @Override
    public TaskResult execute(CommonTaskContext taskContext){
        // 构建 Bamboo 任务脚本。
        String scriptTitle = "taskGenerateServiceVersionList";
        // APP_VERSION is deleted first because the loop only appends to it. Each line is the
        // directory name, an equals sign and the file's content, so svc-a/VERSION holding 1.2.0
        // gives svc-a=1.2.0. If no subdirectory has a VERSION file, the loop writes nothing and
        // APP_VERSION is never created. The following cat then fails, and set -e stops the script.
        String scriptBody = "#!/bin/bash\n" +
                "set -e\n" +
                "echo \"===== TMAN OPS GENERATE SERVICE VERSION LIST TASK =====\"\n" +
                "echo \"Cleanup version file\"\n" +
                "rm -rf APP_VERSION\n" +
                "echo \"Done\"\n" +
                "echo \"Get all services version\"\n" +
                "for version_file in $(ls */VERSION)\n" +
                "do\n" +
                "    echo \"$(dirname $version_file)=$(cat $version_file)\" >> APP_VERSION\n" +
                "done\n" +
                "echo \"Done\"\n" +
                "echo \"Check services version\"\n" +
                "cat APP_VERSION\n" +
                "echo \"Generate APP Artifacts\"\n" +
                "tar zcvf VERSION $(ls)\n" +
                "ls -lhs VERSION\n" +
                "echo \"===== TMAN OPS TASK COMPLETE =====\"";

        // 调用主函数执行 bash 脚本。
        return tmanUtils.executeScript(processService, taskContext, scriptTitle, scriptBody);
    }
}
