/*
 * Builds and runs a shell script that fetches a fixed set of SonarQube measures for one project
 * and branch, formats them as a Jira-markup panel, and posts that panel as JSON to a configured
 * endpoint. The five inputs come from the task configuration map, which the matching configurator
 * fills under the same keys. Each value is escaped for a double-quoted shell context and spliced
 * into the script text. Running the script, and turning its exit code into a task result, is left
 * to the shared helper in tmanUtils.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

public class sendSonarWebhookTask implements CommonTaskType {

    /**
     * Supplied through the constructor by the plugin's component import, and handed to tmanUtils
     * to start the script process.
     */
    @ComponentImport
    private final ProcessService processService;

    public sendSonarWebhookTask(final  ProcessService processService) {
        this.processService = processService;
    }

    @Override
    public TaskResult execute(final CommonTaskContext taskContext) {
        // These keys must match the ones the configurator writes. A missing key yields null, which
        // escapeDoubleQuoted turns into the literal text "null" through String.valueOf.
        String srSonarServer  = taskContext.getConfigurationMap().get("tmanSrSonarServer");
        String srSonarToken   = taskContext.getConfigurationMap().get("tmanSrSonarToken");
        String srSonarProject = taskContext.getConfigurationMap().get("tmanSrSonarProject");
        String srSonarBranch  = taskContext.getConfigurationMap().get("tmanSrSonarBranch");
        String srEndpoint     = taskContext.getConfigurationMap().get("tmanSrEndpoint");
        // Becomes part of the temporary script file's name, alongside the build key.
        String scriptTitle = "taskSendSonarWebhook";
        // Values stay literal inside double quotes because \ " $ and ` are escaped. The token is
        // never echoed. If curl or jq is missing, or the response has no measures, the script
        // exits 0, so the task passes without posting. The loop reads element N until jq returns
        // null. For example, {"metric":"bugs","value":"3"} has its quotes stripped by awk and
        // appends \n|*bugs*|3|. When a measure has no top-level value, .period.value is used. Each
        // \n stays a literal backslash-n, so it reads as a JSON newline escape in the posted body.
        String scriptBody = 
            "#!/bin/sh\n" +
            "set -e\n" +
            "echo \"===================== TMAN OPS SEND SONAR WEBHOOK TASK =====================\"\n" +
            "export sonar_server=\"" + tmanUtils.escapeDoubleQuoted(srSonarServer) + "\"\n" +
            "echo \"sonar server: ${sonar_server}\"\n" +
            "export sonar_token=\"" + tmanUtils.escapeDoubleQuoted(srSonarToken) + "\"\n" +
            "echo \"sonar token: ******\"\n" +
            "export sonar_project=\"" + tmanUtils.escapeDoubleQuoted(srSonarProject) + "\"\n" +
            "echo \"sonar project: ${sonar_project}\"\n" +
            "export sonar_branch=\"" + tmanUtils.escapeDoubleQuoted(srSonarBranch) + "\"\n" +
            "echo \"sonar branch: ${sonar_branch}\"\n" +
            "export endpoint=\"" + tmanUtils.escapeDoubleQuoted(srEndpoint) + "\"\n" +
            "echo \"endpoint: ${endpoint}\"\n" +
            "which curl || {\n" +
            "    echo \"===== Please install command 'curl' in Bamboo agent =====\"\n" +
            "    exit 0\n" +
            "}\n" +
            "which jq || {\n" +
            "    echo \"===== Please install command 'jq' in Bamboo agent =====\"\n" +
            "    exit 0\n" +
            "}\n" +
            "url=\"${sonar_server}/api/measures/component?component=${sonar_project}&branch=${sonar_branch}&metricKeys=bugs%2Cnew_bugs%2Cvulnerabilities%2Cnew_vulnerabilities%2Csecurity_hotspots%2Cnew_security_hotspots%2Ccode_smells%2Cnew_code_smells%2Ccoverage%2Cnew_coverage\"\n" +
            "echo \"Get SonarQube report from ${url}\"\n" +
            "output=$(curl -s -u \"${sonar_token}\": \"${url}\")\n" +
            "echo \"${output}\"\n" +
            "sonar_component=$(echo \"${output}\" | jq -e '.component.measures') || sonar_component=\"\"\n" +
            "if [ -z \"${sonar_component}\" ]; then\n" +
            "    echo \"===== Not found measures in the SonarQube =====\"\n" +
            "    exit 0\n" +
            "fi\n" +
            "count=0\n" +
            "sonar_metrics=\"\"\n" +
            "while true\n" +
            "do\n" +
            "    echo \"${count} time(s) find metric and value ... \"\n" +
            "    item=$(echo \"${sonar_component}\" | jq \".[$count]\")\n" +
            "    if [ \"${item}\" = \"null\" ]; then\n" +
            "        echo \"Complete to find all metrics and values.\"\n" +
            "        break\n" +
            "    fi\n" +
            "    metric=$(echo ${item} | jq \".metric\")\n" +
            "    echo ${metric} | grep -q '\"' && metric=$(echo ${metric} | awk -F '\"' '{print $2}')\n" +
            "    value=$(echo ${item} | jq \".value\")\n" +
            "    if [ \"${value}\" = \"null\" ]; then\n" +
            "        value=$(echo ${item} | jq \".period.value\")\n" +
            "    fi\n" +
            "    echo ${value} | grep -q '\"' && value=$(echo ${value} | awk -F '\"' '{print $2}')\n" +
            "    echo \"${metric}:${value}\"\n" +
            "    sonar_metrics=\"${sonar_metrics}\\n|*${metric}*|${value}|\"\n" +
            "    count=$(( $count + 1 ))\n" +
            "done\n" +
            "panel_style=\"titleColor=#FFFFFF|titleBGColor=#250838|bgColor=#E4EDF5\"\n" +
            "jira_comment_body=\"{panel:title=_SONARQUBE_ _REPORT_: ${sonar_project}|${panel_style}}[${sonar_project} - ${sonar_branch}|${sonar_server}/dashboard?id=${sonar_project}&branch=${sonar_branch}]\\n${sonar_metrics}\\n{panel}\"\n" +
            "echo \"Send SonarQube report to the endpoint\"\n" +
            "set -x\n" +
            "curl -s -f -X POST \"${endpoint}\" " +
            "    -H \"Content-Type: application/json\" " +
            "    --data-raw \"{\\\"build\\\":{\\\"buildResultKey\\\":\\\"${bamboo_planKey}-${bamboo_buildNumber}\\\"},\\\"body\\\":\\\"${jira_comment_body}\\\"}\"";
        // The script runs under set -e, and the final curl uses -f, so a failed POST or HTTP error
        // status gives a non-zero exit and a failed task.
        return tmanUtils.executeScript(processService, taskContext, scriptTitle, scriptBody);
    }
}
