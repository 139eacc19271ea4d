/*
 * Starts a local SonarQube server before each test and stops it after. The server serves measures
 * from a text file and records what is posted to it. The tests run the Sonar report task and the
 * plain webhook task against it. The report task reads the measures with a token, project and
 * branch, then posts them as one report to an endpoint, by default the same server's /report path.
 * A second server that answers every request with status 500 shows that both tasks fail when a
 * post is rejected, and the last test checks what both configurators require and save.
 */
package com.torvano.apps.tmanOps4Bamboo;

import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.TaskState;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SonarQube;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class webhookTasksTest {

    @TempDir
    Path workDir;

    private SonarQube sonarQube;

    @BeforeEach
    void startSonarQube() throws Exception {
        // Each line gives project, branch, metric and value, as the report check below reads them
        // back; all three are for PROJ on main.
        Path measures = Files.writeString(workDir.resolve("measures.txt"), "PROJ main bugs 3\nPROJ main coverage 81.5\nPROJ main new_bugs 1\n");
        // Port 0 lets the system choose a free port, read back through port(); squ_token is the
        // token the server accepts, and a wrong one below leads to no post.
        sonarQube = new SonarQube(0, measures, "squ_token");
    }

    @AfterEach
    void stopSonarQube() {
        // Stopping it after each test frees its port and discards what it received.
        sonarQube.stop();
    }

    /**
     * By default the report goes to the same server's /report path.
     */
    private TaskState sendSonarReport(String token, String branch) throws Exception {
        return sendSonarReport(token, branch, "http://127.0.0.1:" + sonarQube.port() + "/report");
    }

    private TaskState sendSonarReport(String token, String branch, String endpoint) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("tmanSrSonarServer", "http://127.0.0.1:" + sonarQube.port());
        config.put("tmanSrSonarToken", token);
        config.put("tmanSrSonarProject", "PROJ");
        config.put("tmanSrSonarBranch", branch);
        config.put("tmanSrEndpoint", endpoint);
        var taskContext = tmanTestSupport.context(workDir, config);
        // The task runs in another thread and is aborted after 30 seconds, so a task stuck on a
        // request fails the test instead of hanging it.
        return assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new sendSonarWebhookTask(new ProcessService()).execute(taskContext).getTaskState());
    }

    @Test
    void sonarMeasuresArePostedAsOneReport() throws Exception {
        assertEquals(TaskState.SUCCESS, sendSonarReport("squ_token", "main"));
        assertEquals(1, sonarQube.received.size());
        String report = sonarQube.received.get(0)[2];
        // The report is JSON whose build result key is plan key and build number, PROJ-PLAN-7 from
        // tmanTestSupport, with the text in body.
        assertTrue(report.startsWith("{\"build\":{\"buildResultKey\":\"PROJ-PLAN-7\"},\"body\":\""), report);
        // Each measure becomes a row |*metric*|value|, and the rows are joined by a newline that
        // shows as an escaped \n inside the JSON string.
        assertTrue(report.contains("|*bugs*|3|\\n|*coverage*|81.5|\\n|*new_bugs*|1|"), report);
    }

    @Test
    void missingMeasuresEndTheTaskWithoutPosting() throws Exception {
        // A rejected token and an unknown branch both still end in SUCCESS, and received stays
        // empty across the two runs.
        assertEquals(TaskState.SUCCESS, sendSonarReport("wrong_token", "main"));
        assertEquals(TaskState.SUCCESS, sendSonarReport("squ_token", "no-such-branch"));
        assertEquals(0, sonarQube.received.size());
    }

    @Test
    void webhookPayloadArrivesByteForByte() throws Exception {
        // The payload contains a single quote and must reach the server byte for byte, with the
        // content type as given.
        Map<String, String> config = Map.of("tmanWhPayloadUrl", "http://127.0.0.1:" + sonarQube.port() + "/hook",
                "tmanWhContentType", "application/json", "tmanWhPayloadData", "{\"text\":\"it's\"}");
        assertEquals(TaskState.SUCCESS, new webhookTask(new ProcessService()).execute(tmanTestSupport.context(workDir, config)).getTaskState());
        assertEquals(1, sonarQube.received.size());
        assertEquals("/hook", sonarQube.received.get(0)[0]);
        assertEquals("application/json", sonarQube.received.get(0)[1]);
        assertEquals("{\"text\":\"it's\"}", sonarQube.received.get(0)[2]);
    }

    @Test
    void postsThatTheEndpointRejectsFailTheTask() throws Exception {
        // Bound to loopback on a free port, this server answers every request with status 500 and
        // no body, since -1 means no response body follows.
        HttpServer rejecting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        rejecting.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        rejecting.start();
        try {
            String endpoint = "http://127.0.0.1:" + rejecting.getAddress().getPort() + "/report";
            Map<String, String> config = Map.of("tmanWhPayloadUrl", endpoint, "tmanWhContentType", "application/json", "tmanWhPayloadData", "{}");
            assertEquals(TaskState.FAILED, new webhookTask(new ProcessService()).execute(tmanTestSupport.context(workDir, config)).getTaskState());
            // The Sonar task still reads its measures from sonarQube but posts to this server, so
            // its failure comes only from the rejected post.
            assertEquals(TaskState.FAILED, sendSonarReport("squ_token", "main", endpoint));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            rejecting.stop(0);
        }
    }

    @Test
    void configuratorsRequireEveryFieldAndLoadBackWhatTheySaved() {
        var sonar = new sendSonarWebhookTaskConfigurator();
        // tmanSrEndpoint is absent and every other field is empty or whitespace, a tab included;
        // all five are flagged.
        assertEquals(Set.of("tmanSrSonarServer", "tmanSrSonarToken", "tmanSrSonarProject", "tmanSrSonarBranch", "tmanSrEndpoint"),
                tmanTestSupport.errorFields(sonar, tmanTestSupport.form("tmanSrSonarServer", "", "tmanSrSonarToken", " ",
                        "tmanSrSonarProject", "\t", "tmanSrSonarBranch", "")));
        // ${bamboo.sonar.server} must load back as typed, so the configurator has to save it
        // unreplaced.
        tmanTestSupport.assertSavedFormLoadsBack(sonar, tmanTestSupport.form("tmanSrSonarServer", "${bamboo.sonar.server}",
                "tmanSrSonarToken", "squ_token", "tmanSrSonarProject", "PROJ", "tmanSrSonarBranch", "main", "tmanSrEndpoint", "http://127.0.0.1:9000/report"));

        var webhook = new webhookTaskConfigurator();
        // tmanWhPayloadData is absent, the URL is a single space and the content type is empty;
        // all three are flagged.
        assertEquals(Set.of("tmanWhPayloadUrl", "tmanWhContentType", "tmanWhPayloadData"),
                tmanTestSupport.errorFields(webhook, tmanTestSupport.form("tmanWhPayloadUrl", " ", "tmanWhContentType", "")));
        tmanTestSupport.assertSavedFormLoadsBack(webhook, tmanTestSupport.form("tmanWhPayloadUrl", "http://127.0.0.1:9000/hook",
                "tmanWhContentType", "application/json", "tmanWhPayloadData", "{}"));
    }
}
