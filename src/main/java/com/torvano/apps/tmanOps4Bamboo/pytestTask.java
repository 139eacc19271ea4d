/*
 * Runs pytest from a plain sh script. An optional preparation command runs first, then python3 -m
 * pytest writes a JUnit XML report and Allure results to the configured paths, with the test path
 * appended. Values come from pytestTaskConfigurator, and the script runs through
 * tmanUtils.executeScript.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

public class pytestTask implements CommonTaskType
{
    @ComponentImport
    private final ProcessService processService;

    public pytestTask(ProcessService processService){
        this.processService = processService;
    }

    @Override
    public TaskResult execute(CommonTaskContext taskContext){
        // 获取用户输入参数。
        String pyPreparation = taskContext.getConfigurationMap().get("tmanPyPreparation");
        // A missing or blank preparation becomes an empty string. Without this, concatenating null
        // would put the text null into the script as a command.
        if (pyPreparation == null || pyPreparation.trim().isEmpty()) {
            pyPreparation = "";
        }
        String pyTestPath = taskContext.getConfigurationMap().get("tmanPyTestPath");
        String pyJunitXml = taskContext.getConfigurationMap().get("tmanPyJunitXml");
        String pyAllureDir = taskContext.getConfigurationMap().get("tmanPyAllureDir");

        // 构建 Bamboo 任务脚本。
        String scriptTitle = "taskPytest";
        // The report options are exported and then passed in quotes, so each stays one argument,
        // for example --junit-xml=target/test-reports/report.xml. The preparation text and test
        // path are inserted as written, so tests/unit -k smoke becomes several pytest arguments.
        // set -x traces both.
        String scriptBody = "#!/bin/sh\n" +
                "set -e\n" +
                "echo \"============================= TMAN OPS PYTEST TASK =============================\"\n" +
                "export PY_JUNIT_XML=\"--junit-xml=" + tmanUtils.escapeDoubleQuoted(pyJunitXml) + "\"\n" +
                "export PY_ALLURE_DIR=\"--alluredir=" + tmanUtils.escapeDoubleQuoted(pyAllureDir) + "\"\n" +
                "set -x\n" +
                pyPreparation + "\n" +
                "python3 -m pytest \"${PY_JUNIT_XML}\" \"${PY_ALLURE_DIR}\" " + pyTestPath;

        // 调用主函数执行 sh 脚本。
        return tmanUtils.executeScript(processService, taskContext, scriptTitle, scriptBody);
    }
}
