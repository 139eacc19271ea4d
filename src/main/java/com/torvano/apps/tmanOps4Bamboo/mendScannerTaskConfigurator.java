/*
 * Backs the Mend scanner task's form. It fills the form with defaults on create or with stored
 * values on edit, checks submitted values, and copies the eight fields into the configuration map
 * that mendScannerTask reads at run time. validate enforces the rules the script relies on:
 * required server URL and keys, a configuration of maven or npm, and at least one of name or token
 * for both product and project.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;

public class mendScannerTaskConfigurator extends AbstractTaskConfigurator {

    @Override
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
        // Starts from the base class's map so its own entries are kept. Each put uses exactly the
        // key mendScannerTask reads.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        config.put("tmanWsWssUrl", params.getString("tmanWsWssUrl"));
        config.put("tmanWsApiKey", params.getString("tmanWsApiKey"));
        config.put("tmanWsUserKey", params.getString("tmanWsUserKey"));
        config.put("tmanWsProductName", params.getString("tmanWsProductName"));
        config.put("tmanWsProductToken", params.getString("tmanWsProductToken"));
        config.put("tmanWsProjectName", params.getString("tmanWsProjectName"));
        config.put("tmanWsProjectToken", params.getString("tmanWsProjectToken"));
        config.put("tmanWsConfiguration", params.getString("tmanWsConfiguration"));

        return config;
    }


    @Override
    public void populateContextForCreate(Map<String, Object> context) {
        super.populateContextForCreate(context);

        // The defaults are Bamboo variable references placed in the form as text. Product and
        // project names both default to the plan key reference. When the product name equals the
        // plan key at run time, mendScannerTask cuts it at the first hyphen. The configuration
        // starts as maven.
        context.put("tmanWsWssUrl", "${bamboo.ws.wss.url}");
        context.put("tmanWsApiKey", "${bamboo.ws.apikey.secret}");
        context.put("tmanWsUserKey", "${bamboo.ws.userkey.secret}");
        context.put("tmanWsProductName", "${bamboo.planKey}");
        context.put("tmanWsProductToken", "${bamboo.ws.product.token.secret}");
        context.put("tmanWsProjectName", "${bamboo.planKey}");
        context.put("tmanWsProjectToken", "${bamboo.ws.project.token.secret}");
        context.put("tmanWsConfiguration", "maven");
    }


    @Override
    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);

        // Copies each stored value back into the form under the same key generateTaskConfigMap
        // used; a key absent from the stored configuration puts null into the context.
        String tmanWsWssUrl = taskDefinition.getConfiguration().get("tmanWsWssUrl");
        context.put("tmanWsWssUrl", tmanWsWssUrl);

        String tmanWsApiKey = taskDefinition.getConfiguration().get("tmanWsApiKey");
        context.put("tmanWsApiKey", tmanWsApiKey);

        String tmanWsUserKey = taskDefinition.getConfiguration().get("tmanWsUserKey");
        context.put("tmanWsUserKey", tmanWsUserKey);

        String tmanWsProductName = taskDefinition.getConfiguration().get("tmanWsProductName");
        context.put("tmanWsProductName", tmanWsProductName);

        String tmanWsProductToken = taskDefinition.getConfiguration().get("tmanWsProductToken");
        context.put("tmanWsProductToken", tmanWsProductToken);

        String tmanWsProjectName = taskDefinition.getConfiguration().get("tmanWsProjectName");
        context.put("tmanWsProjectName", tmanWsProjectName);

        String tmanWsProjectToken = taskDefinition.getConfiguration().get("tmanWsProjectToken");
        context.put("tmanWsProjectToken", tmanWsProjectToken);

        String tmanWsConfiguration = taskDefinition.getConfiguration().get("tmanWsConfiguration");
        context.put("tmanWsConfiguration", tmanWsConfiguration);

    }


    @Override
    public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
        // Errors are added to the collection rather than thrown, so one submit reports every
        // failing field at once.
        super.validate(params, errorCollection);

        String tmanWsWssUrl = params.getString("tmanWsWssUrl");
        // trim() makes a value made only of spaces count as missing.
        if (tmanWsWssUrl == null || tmanWsWssUrl.trim().isEmpty()) {
            errorCollection.addError("tmanWsWssUrl", "WhiteSource Server URL is required");
        }

        String tmanWsApiKey = params.getString("tmanWsApiKey");
        if (tmanWsApiKey == null || tmanWsApiKey.trim().isEmpty()) {
            errorCollection.addError("tmanWsApiKey", "API Key is required");
        }

        String tmanWsUserKey = params.getString("tmanWsUserKey");
        if (tmanWsUserKey == null || tmanWsUserKey.trim().isEmpty()) {
            errorCollection.addError("tmanWsUserKey", "User Key is required");
        }

        String tmanWsConfiguration = params.getString("tmanWsConfiguration");
        // The match is exact and case-sensitive with no trimming, so Maven or " npm" is rejected.
        // null fails both equals checks. These same two words choose config_maven or config_npm in
        // the script.
        if (!"maven".equals(tmanWsConfiguration) && !"npm".equals(tmanWsConfiguration)) {
            errorCollection.addError("tmanWsConfiguration", "Please input \"maven\" or \"npm\"");
        }

        String tmanWsProductName = params.getString("tmanWsProductName");
        String tmanWsProductToken = params.getString("tmanWsProductToken");
        // Either the name or the token is enough. Only when both are null or blank are both fields
        // flagged, each with the same message.
        if ((tmanWsProductName == null || tmanWsProductName.trim().isEmpty()) && (tmanWsProductToken == null || tmanWsProductToken.trim().isEmpty())) {
            errorCollection.addError("tmanWsProductName", "At least one of Product Name and Product Token is required");
            errorCollection.addError("tmanWsProductToken", "At least one of Product Name and Product Token is required");
        }

        String tmanWsProjectName = params.getString("tmanWsProjectName");
        String tmanWsProjectToken = params.getString("tmanWsProjectToken");
        // The project pair follows the same rule: a name alone, a token alone, or both will pass.
        if ((tmanWsProjectName == null || tmanWsProjectName.trim().isEmpty()) && (tmanWsProjectToken == null || tmanWsProjectToken.trim().isEmpty())) {
            errorCollection.addError("tmanWsProjectName", "At least one of Project Name and Project Token is required");
            errorCollection.addError("tmanWsProjectToken", "At least one of Project Name and Project Token is required");
        }
    }
}
