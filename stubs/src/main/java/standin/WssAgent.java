// Stand-in for the Mend Unified Agent: lists the files that its config selects in the working
// directory instead of sending them to Mend's servers. stubs/setup installs it as
// /opt/wss/wss-unified-agent.jar.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WssAgent {

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(String.valueOf(options.get("-c"))))) {
            config.load(reader);
        } catch (IOException e) {
            System.out.println("Cannot read the config file given with -c: " + options.get("-c") + " (" + e + ")");
            System.exit(1);
        }
        // Only includes and excludes are read from the config, and the working directory is always
        // walked whatever -d names; the real agent uses many more settings and scans the
        // directories given with -d.
        List<PathMatcher> includes = globs(config.getProperty("includes", ""));
        List<PathMatcher> excludes = globs(config.getProperty("excludes", ""));
        Path root = Paths.get("").toAbsolutePath();
        List<String> matched;
        // Patterns such as **/src/test/** are matched against the path below the root, led by /.
        try (Stream<Path> files = Files.walk(root)) {
            matched = files.filter(Files::isRegularFile)
                    .map(file -> Paths.get("/").resolve(root.relativize(file)))
                    .filter(file -> includes.stream().anyMatch(glob -> glob.matches(file)))
                    .filter(file -> excludes.stream().noneMatch(glob -> glob.matches(file)))
                    .map(file -> file.toString().substring(1))
                    .sorted()
                    .collect(Collectors.toList());
        }
        System.out.println("Server URL: " + System.getenv("WS_WSS_URL"));
        System.out.println("Product: " + System.getenv("WS_PRODUCTNAME"));
        System.out.println("Project: " + System.getenv("WS_PROJECTNAME"));
        System.out.println(matched.size() + " files matched:");
        matched.forEach(System.out::println);
        if ("true".equals(options.get("-generateScanReport"))) {
            Path report = Files.createDirectories(root.resolve("whitesource")).resolve("scan-report.txt");
            Files.write(report, matched);
            System.out.println("Scan report: " + root.relativize(report));
        }
    }

    private static List<PathMatcher> globs(String patterns) {
        return Arrays.stream(patterns.trim().split("\\s+"))
                .filter(pattern -> !pattern.isEmpty())
                .map(pattern -> FileSystems.getDefault().getPathMatcher("glob:" + pattern))
                .collect(Collectors.toList());
    }
}
