/*
 * Posts a user-configured payload to a URL with curl. It builds a small shell script from the
 * three configuration values and runs it through tmanUtils.executeScript. Each value is wrapped in
 * single quotes after escaping, so the shell does not expand anything in the URL, header, or body.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

public class webhookTask implements CommonTaskType {

    @ComponentImport
    private final ProcessService processService;

    public webhookTask(final  ProcessService processService) {
        this.processService = processService;
    }

    @Override
    public TaskResult execute(final CommonTaskContext taskContext) {
        // The keys match those written by webhookTaskConfigurator. A missing key becomes the text
        // "null" after escaping.
        String whPayloadUrl   = taskContext.getConfigurationMap().get("tmanWhPayloadUrl");
        String whContentType  = taskContext.getConfigurationMap().get("tmanWhContentType");
        String whPayloadData  = taskContext.getConfigurationMap().get("tmanWhPayloadData");
        String scriptTitle = "taskWebhook";
        // A missing curl fails the task with exit 1. set -x echoes the expanded curl command into
        // the build log, and -f turns an HTTP error status into a non-zero exit and a failed task.
        String scriptBody = 
            "#!/bin/sh\n" +
            "set -e\n" +
            "which curl || {\n" +
            "    echo \"===== Please install command 'curl' in Bamboo agent =====\"\n" +
            "    exit 1\n" +
            "}\n" +
            "\n" +
            "echo \"============================ TMAN OPS WEBHOOK TASK ============================\"\n" +
            "set -x\n" +
            "curl -s -f -X POST '" + tmanUtils.escapeSingleQuoted(whPayloadUrl) + "' " +
            "    -H 'Content-Type: " + tmanUtils.escapeSingleQuoted(whContentType) + "' " +
            "    --data-raw '" + tmanUtils.escapeSingleQuoted(whPayloadData) + "' ";
        return tmanUtils.executeScript(processService, taskContext, scriptTitle, scriptBody);
    }
}
