/*
 * Runs a Mend Unified Agent scan in four steps. It reads eight values stored by
 * mendScannerTaskConfigurator, exports them as WS_* environment variables, writes a Maven or npm
 * agent config file, and starts the agent jar with that file. The whole flow is one bash script
 * handed to tmanUtils.executeScript together with the injected ProcessService. The order matters:
 * exports come before the config branch, the config file must exist before the java call, and set
 * -e ends the script at the first failing command.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

public class mendScannerTask implements CommonTaskType {
    /**
     * Supplied by the host application through constructor injection; in this class it is only
     * passed on to tmanUtils.executeScript.
     */
    @ComponentImport
    private final ProcessService processService;

    public mendScannerTask(ProcessService processService) {
        this.processService = processService;
    }


    /**
     * Builds the script text with the configured values spliced in and returns the result of
     * tmanUtils.executeScript. The API key, user key and both tokens are echoed only as ******.
     * config_maven and config_npm write to the literal name wss-generated-file.config, not to
     * ${WS_CONFIG_FILE}, so the two names must be changed together. The java call gives the agent
     * a 1024 MB starting heap, a 2048 MB maximum heap and /tmp/wstemp as its temp directory.
     * Because it is the last command, its exit status becomes the script's status.
     */
    @Override
    public TaskResult execute(CommonTaskContext taskContext){
        // 获取用户输入参数。
        String wsWssUrl = taskContext.getConfigurationMap().get("tmanWsWssUrl");
        // The configurator rejects blank API and user keys, so both should reach the script
        // non-empty.
        String wsApiKey = taskContext.getConfigurationMap().get("tmanWsApiKey");
        String wsUserKey = taskContext.getConfigurationMap().get("tmanWsUserKey");
        String wsProductName = taskContext.getConfigurationMap().get("tmanWsProductName");
        // A token may be blank when the matching name is set, because the configurator only
        // requires one of each name/token pair.
        String wsProductToken = taskContext.getConfigurationMap().get("tmanWsProductToken");
        String wsProjectName = taskContext.getConfigurationMap().get("tmanWsProjectName");
        String wsProjectToken = taskContext.getConfigurationMap().get("tmanWsProjectToken");
        // The script writes a config file only for exactly maven or npm. The configurator's
        // validate reports any other value as an error.
        String wsConfiguration = taskContext.getConfigurationMap().get("tmanWsConfiguration");

        // 构建 Bamboo 任务脚本。
        String scriptTitle = "taskMendScanner";
        // Each value is put in double quotes through escapeDoubleQuoted, so spaces and shell
        // characters stay in it. If the product name equals the plan key, WS_PRODUCTNAME
        // becomes the text before the first hyphen, so plan key PROJ-PLAN gives PROJ. Only maven
        // or npm writes a config; any other value exits with status 1 before the scan runs. set -x
        // comes after the secret exports, so the trace does not echo the keys.
        String scriptBody = "#!/bin/bash\n" +
                "set -e\n" +
                "echo \"===== TMAN OPS MEND SCANNER TASK =====\"\n" +
                "echo \"Export required parameters\"\n" +
                "export WS_WSS_URL=\"" + tmanUtils.escapeDoubleQuoted(wsWssUrl) + "\"\n" +
                "echo \"WS_WSS_URL: ${WS_WSS_URL}\"\n" +
                "export WS_APIKEY=\"" + tmanUtils.escapeDoubleQuoted(wsApiKey) + "\"\n" +
                "echo \"WS_APIKEY: ******\"\n" +
                "export WS_USERKEY=\"" + tmanUtils.escapeDoubleQuoted(wsUserKey) + "\"\n" +
                "echo \"WS_USERKEY: ******\"\n" +
                "if [[ \"${bamboo_planKey}\" == \""+ tmanUtils.escapeDoubleQuoted(wsProductName) + "\" ]]; then\n" +
                "    export WS_PRODUCTNAME=$(echo ${bamboo_planKey} | awk -F '-' '{print $1}')\n" +
                "else\n" +
                "    export WS_PRODUCTNAME=\"" + tmanUtils.escapeDoubleQuoted(wsProductName) + "\"\n" +
                "fi\n" +
                "echo \"WS_PRODUCTNAME: ${WS_PRODUCTNAME}\"\n" +
                "export WS_PRODUCTTOKEN=\"" + tmanUtils.escapeDoubleQuoted(wsProductToken) + "\"\n" +
                "echo \"WS_PRODUCTTOKEN: ******\"\n" +
                "export WS_PROJECTNAME=\"" + tmanUtils.escapeDoubleQuoted(wsProjectName) + "\"\n" +
                "echo \"WS_PROJECTNAME: ${WS_PROJECTNAME}\"\n" +
                "export WS_PROJECTTOKEN=\"" + tmanUtils.escapeDoubleQuoted(wsProjectToken) + "\"\n" +
                "echo \"WS_PROJECTTOKEN: ******\"\n" +
                "export WS_CONFIGURATION=\"" + tmanUtils.escapeDoubleQuoted(wsConfiguration) + "\"\n" +
                "echo \"WS_CONFIGURATION: ${WS_CONFIGURATION}\"\n" +
                "export WS_AGENT_JAR=/opt/wss/wss-unified-agent.jar\n" +
                "echo \"WS_AGENT_JAR: ${WS_AGENT_JAR}\"\n" +
                "export WS_CONFIG_FILE=wss-generated-file.config\n" +
                "echo \"WS_CONFIG_FILE: ${WS_CONFIG_FILE}\"\n" +
                "\n" +
                "function config_maven() {\n" +
                "    cat <<MVN_EOF > wss-generated-file.config\n" +
                "commandTimeout=30\n" +
                "resolveAllDependencies=false\n" +
                "archiveExtractionDepth=7\n" +
                "followSymbolicLinks=true\n" +
                "html.resolveDependencies=false\n" +
                "includes=**/*.java **/*.jar\n" +
                "excludes=**/src/test/**\n" +
                "maven.runPreStep=False\n" +
                "maven.resolveDependencies=True\n" +
                "maven.aggregateModules=True\n" +
                "maven.ignoredScopes=test,provided,system\n" +
                "maven.downloadMissingDependencies=False\n" +
                "maven.ignoreMvnTreeErrors=False\n" +
                "maven.additionalArguments=-Dverbose=false -X\n" +
                "MVN_EOF\n" +
                "    return 0\n" +
                "}\n" +
                "\n" +
                "function config_npm() {\n" +
                "    cat <<NPM_EOF > wss-generated-file.config\n" +
                "resolveAllDependencies=false\n" +
                "archiveExtractionDepth=7\n" +
                "followSymbolicLinks=true\n" +
                "html.resolveDependencies=true\n" +
                "npm.resolveDependencies=true\n" +
                "npm.runPreStep=true\n" +
                "npm.yarnProject=true\n" +
                "includes=**/*.zip **/*.js\n" +
                "resolveAllDependencies=True\n" +
                "npm.runPreStep=False\n" +
                "npm.resolveLockFile=True\n" +
                "npm.resolveDependencies=True\n" +
                "npm.removeDuplicateDependencies=True\n" +
                "npm.resolveAdditionalDependencies=false\n" +
                "npm.failOnNpmLsErrors=False\n" +
                "npm.ignoreNpmLsErrors=True\n" +
                "checkPolicies=True\n" +
                "fileSystemScan=False\n" +
                "forceUpdate=True\n" +
                "npm.resolveMainPackageJsonOnly=True\n" +
                "npm.yarnProject=False\n" +
                "bower.resolveDependencies=False\n" +
                "html.resolveDependencies=False\n" +
                "NPM_EOF\n" +
                "    return 0\n" +
                "}\n" +
                "\n" +
                "echo \"Generate WS Configuration File\"\n" +
                "if [[ \"$WS_CONFIGURATION\" == \"maven\" ]]; then\n" +
                "    config_maven\n" +
                "elif [[ \"$WS_CONFIGURATION\" == \"npm\" ]]; then\n" +
                "    config_npm\n" +
                "else\n" +
                "    echo \"No WS_CONFIGURATION: ${WS_CONFIGURATION}\"\n" +
                "    exit 1\n" +
                "fi\n" +
                "cat wss-generated-file.config\n" +
                "echo \"Scan with Mend Unified Agent\"\n" +
                "set -x\n" +
                "java -Djava.io.tmpdir=/tmp/wstemp -Xms1024m -Xmx2048m -jar ${WS_AGENT_JAR} -generateScanReport true -c ${WS_CONFIG_FILE}";

        // 调用主函数执行 bash 脚本。
        return tmanUtils.executeScript(processService, taskContext, scriptTitle, scriptBody);
    }
}
