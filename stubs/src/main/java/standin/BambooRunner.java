// Stand-in for Bamboo itself: runs one task of a plug-in as Bamboo would, from its form to its
// result. Started by stubs/bamboo.
package standin;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BambooRunner {
    private static final Pattern FIELD = Pattern.compile("name=\"([^\"]+)\"");
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{bamboo\\.([^}]+)}");

    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    /** Runs TASK_KEY in WORKDIR; the rest are bamboo.X=value plan variables or form fields. */
    public static int run(String... args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: bamboo TASK_KEY WORKDIR [bamboo.X=value|field=value ...]");
            return 2;
        }
        Element taskType = null;
        List<String> keys = new ArrayList<>();
        for (Element candidate : taskTypes()) {
            keys.add(candidate.getAttribute("key"));
            if (candidate.getAttribute("key").equals(args[0])) {
                taskType = candidate;
            }
        }
        if (taskType == null) {
            System.out.println("No task " + args[0] + " in atlassian-plugin.xml; its tasks: " + String.join(", ", keys));
            return 2;
        }

        File workingDirectory = new File(args[1]).getAbsoluteFile();
        workingDirectory.mkdirs();
        // Each run makes a new bamboo.home with an empty temp folder, where Bamboo keeps one
        // configured home.
        Path tmpDirectory = newBambooHome();

        Map<String, String> variables = new LinkedHashMap<>();
        // Plan key and build number are fixed here, and the timestamp is the current time unless a
        // bamboo.X argument replaces it; Bamboo takes these from the plan and the build being run.
        variables.put("planKey", "PROJ-PLAN");
        variables.put("buildNumber", "1");
        variables.put("buildTimeStamp", Instant.now().toString());
        variables.put("working.directory", workingDirectory.toString());
        variables.put("tmp.directory", tmpDirectory.toString());
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String name = args[i].substring(0, Math.max(args[i].indexOf('='), 0));
            String value = args[i].substring(name.length() + 1);
            if (name.startsWith("bamboo.")) {
                variables.put(name.substring("bamboo.".length()), value);
            } else {
                fields.put(name, value);
            }
        }
        variables.putIfAbsent("shortPlanKey", variables.get("planKey").substring(variables.get("planKey").indexOf('-') + 1));

        Map<String, String> configuration = new HashMap<>();
        AbstractTaskConfigurator configurator = configurator(taskType);
        if (configurator != null) {
            // The form is filled from the template's field names and the given fields without
            // showing any page; a failed check prints each message and ends the run with code 1,
            // where Bamboo shows the errors on the form.
            List<String> formFields = templateFields(taskType);
            Map<String, Object> form = new HashMap<>();
            configurator.populateContextForCreate(form);
            printForm("Create form", formFields, form);
            ActionParametersMap params = new ActionParametersMap();
            formFields.forEach(field -> params.put(field, form.get(field) == null ? null : String.valueOf(form.get(field))));
            params.putAll(fields);
            ErrorCollection errors = new ErrorCollection();
            configurator.validate(params, errors);
            if (errors.hasAnyErrors()) {
                errors.getFieldErrors().forEach((field, messages) -> messages.forEach(message -> System.out.println(field + ": " + message)));
                return 1;
            }
            configuration = configurator.generateTaskConfigMap(params, null);
            Map<String, Object> editForm = new HashMap<>();
            configurator.populateContextForEdit(editForm, new TaskDefinition(configuration));
            printForm("Edit form", formFields, editForm);
        }
        // Bamboo puts the plan variables in place of ${bamboo.X} before a task runs; unknown ones stay.
        configuration.replaceAll((key, value) -> value == null ? null : VARIABLE.matcher(value)
                .replaceAll(match -> Matcher.quoteReplacement(variables.getOrDefault(match.group(1), match.group()))));

        CommonTaskType task = (CommonTaskType) Class.forName(taskType.getAttribute("class"))
                .getConstructor(ProcessService.class).newInstance(new ProcessService());
        TaskResult result = task.execute(new CommonTaskContext(workingDirectory, configuration, variables));
        System.out.println("Task " + args[0] + ": " + result.getTaskState());
        return result.getTaskState() == TaskState.SUCCESS ? 0 : 1;
    }

    /** The taskType elements of the plug-in's atlassian-plugin.xml. */
    public static List<Element> taskTypes() throws Exception {
        List<Element> taskTypes = new ArrayList<>();
        try (InputStream descriptor = BambooRunner.class.getResourceAsStream("/atlassian-plugin.xml")) {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getElementsByTagName("taskType");
            for (int i = 0; i < elements.getLength(); i++) {
                taskTypes.add((Element) elements.item(i));
            }
        }
        return taskTypes;
    }

    /** A new instance of the task's configuration class, or null where it has none. */
    public static AbstractTaskConfigurator configurator(Element taskType) throws Exception {
        NodeList configurations = taskType.getElementsByTagName("configuration");
        if (configurations.getLength() == 0) {
            return null;
        }
        return (AbstractTaskConfigurator) Class.forName(((Element) configurations.item(0)).getAttribute("class"))
                .getDeclaredConstructor().newInstance();
    }

    /** Gives bamboo.home a new folder with a temp folder in it, and returns the temp folder. */
    public static Path newBambooHome() throws IOException {
        Path bambooHome = Files.createTempDirectory("bamboo-home");
        System.setProperty("bamboo.home", bambooHome.toString());
        return Files.createDirectory(bambooHome.resolve("temp"));
    }

    /** The field names that the task's edit template names, in its order. */
    public static List<String> templateFields(Element taskType) throws Exception {
        // Fields are read by matching name="..." in the template's raw text, where Bamboo renders
        // the template, so any name attribute counts, in text order.
        String location = ((Element) taskType.getElementsByTagName("resource").item(0)).getAttribute("location");
        List<String> fields = new ArrayList<>();
        try (InputStream template = BambooRunner.class.getResourceAsStream("/" + location)) {
            Matcher field = FIELD.matcher(new String(template.readAllBytes(), StandardCharsets.UTF_8));
            while (field.find()) {
                fields.add(field.group(1));
            }
        }
        return fields;
    }

    private static void printForm(String title, List<String> fields, Map<String, Object> values) {
        System.out.println("----- " + title + " -----");
        fields.forEach(field -> System.out.println(field + ": " + (values.get(field) == null ? "" : values.get(field))));
    }
}
