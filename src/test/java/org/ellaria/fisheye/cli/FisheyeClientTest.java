/*
 * Integration tests that run FisheyeClient against the stub server, started as a separate process
 * on a random local port. The server works over a temporary directory holding a git repository
 * named demo and a reviews file. start builds the repository with sh and git, which must be
 * installed, then polls until the server answers; stop kills the process. run goes through doWork
 * and captures the exit value and all printed text. client gives a parsed client with server,
 * repository, user and password for direct calls.
 */
package org.ellaria.fisheye.cli;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.ellaria.common.cli.CliClient.ClientException;
import org.junit.*;
import org.junit.function.ThrowingRunnable;

public class FisheyeClientTest
{
    static Path dir;
    static Process server;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("fisheye");
        String git = " && git -c user.email=x@y -c user.name=";
        // Two commits by different authors. The first, tagged v1, adds docs/a b.txt, whose space
        // tests path encoding; the second adds README.md.
        new ProcessBuilder("sh", "-c", "mkdir -p demo/docs && echo 1 > 'demo/docs/a b.txt' && echo CR-1,Review,First review"
            + " > reviews.txt && cd demo && git init -q && git add ." + git + "Alice commit -qm 'Add docs' && git tag v1"
            + " && echo 2 > README.md && git add ." + git + "Bob commit -qm 'Add readme'").directory(dir.toFile()).start().waitFor();
        int port = 20000 + new Random().nextInt(20000);
        url = "http://localhost:" + port;
        server = new ProcessBuilder("java", "stubs/FishEyeServer.java", "" + port, "" + dir, "alice:secret").start();
        // Up to 100 tries 200 ms apart, about 20 seconds, until getServerInfo prints the version
        // the server reports.
        for (int tries = 0; (tries < 100) && !run("--action", "getServerInfo", "-s", url).contains("stand-in"); tries++) {
            Thread.sleep(200);
        }
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /** Runs the client as main does: the exit code and what it printed. */
    static String run(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setErr(System.out);
        String result = new FisheyeClient().doWork(args).value() + " " + bytes;
        System.setOut(out);
        System.setErr(err);
        return result;
    }

    /** A client behind the license check, as alice, on repository demo. */
    static FisheyeClient client(String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of(args));
        // -p secret is added only when the caller gives no -p, so a wrong password can be tried.
        all.addAll(List.of("-s", url, "--repository", "demo", "-u", "alice"));
        all.addAll(all.contains("-p") ? List.of() : List.of("-p", "secret"));
        FisheyeClient client = new FisheyeClient();
        client.parse(all.toArray(new String[0]));
        return client;
    }

    static String error(ThrowingRunnable runnable) {
        return assertThrows(ClientException.class, runnable).getMessage();
    }

    @Test
    public void helpInfoAndLicense() {
        assertTrue(run("--help").matches("(?s)0 .*--dateFormat.*getChangeSetList: .*"));
        assertTrue(run("-a", "getClientInfo").startsWith("0 fisheye version"));
        assertTrue(run("-a", "getServerInfo", "-s", url, "--dateFormat", "yyyy-MM-dd")
            .startsWith("0 FishEye version stand-in, server time " + java.time.LocalDate.now()));
        // Through doWork these fail with exit value 1 and the server's license message, even an
        // unknown action, while help, client info and server info succeed.
        for (String action : new String[] {"validateLicense", "getRepositoryList", "noSuchAction"}) {
            assertTrue(run("-a", action, "-s", url).startsWith("1 License is not valid: No valid license"));
        }
    }

    @Test
    public void loginLogoutAndErrors() throws Exception {
        // A fresh login's token goes on standard input for the client built with -l. After that
        // client logs out, the server has dropped the token and rejects the next call.
        System.setIn(new ByteArrayInputStream(client().login().getBytes()));
        FisheyeClient client = client("-l");
        assertEquals("Logout completed.", client.logout());
        assertEquals("Not logged in.", error(client::getRepositoryList));
        assertEquals("Invalid user name or password.", error(() -> client("-p", "wrong").getRepositoryList()));
        FisheyeClient bare = new FisheyeClient();
        bare.parse(new String[0]);
        assertEquals("Missing required parameter: repository.", error(bare::getPathList));
    }

    @Test
    public void actions() throws Exception {
        assertEquals("List of repositories\ndemo", client().getRepositoryList());
        // Rows read isDir,isFile,name, so README.md, a file, gives false,true, and the directory
        // docs gives true,false.
        assertTrue(client().getPathList().endsWith("false,true,README.md\ntrue,false,docs\n"));
        assertTrue(client("--path", "docs").getPathList().endsWith("false,true,a b.txt\n"));
        assertTrue(client("--columns", "author,path").getPathHistoryList().endsWith("author,path\nBob,README.md\nAlice,docs/a b.txt\n"));
        assertTrue(client("--path", "/", "--revision", "v1").getTagList().endsWith("\ntag\nv1\n"));
        assertTrue(client("--path", "docs").getChangeSetList().matches("(?s).*\ncsid\n\\w{40}\n"));
        assertTrue(client("--path", "docs/a b.txt", "--revision", "HEAD").getRevision().matches("(?s).*\ndocs/a b.txt,\\w{40},Alice,.*"));
        // Expects one message line, one header line and exactly one row, since only the second
        // commit's author matches and that commit changed one file.
        assertTrue(client("--query", "select revisions from dir / where author = Bob").query().matches("[^\\n]*\n[^\\n]*\nBob,Add readme,[^\\n]*\n"));
        assertTrue(client().listReviews().endsWith("\nid,name,state\nCR-1,First review,Review\n"));
        Path file = dir.resolve("out.csv");
        client("--change", "v1", "-f", "" + file).getChangeSet();
        // The second call, with append and columns state, adds its own header and row after the
        // first table, as the expected file text shows.
        client("--change", "v1", "-f", "" + file, "--append", "--columns", "state").getChangeSet();
        assertEquals("path,rev,state\ndocs/a b.txt,v1,A\nstate\nA\n", Files.readString(file));
    }

    @Test
    public void runs() throws Exception {
        // The comment and blank line are dropped, leaving three actions. getRepositoryList fails
        // through doWork on the license, so stopping gives 1 worked and 1 failed, continuing gives
        // 2 and 1, and simulating runs none.
        String script = "" + Files.writeString(dir.resolve("script"), "# comment\n-a getClientInfo\n-a getRepositoryList\n\n-a getServerInfo");
        assertEquals("Run: 1 actions worked, 1 failed, of 3.", error(() -> client("-f", script).run(false, true, false)));
        assertEquals("Run: 2 actions worked, 1 failed, of 3.", error(() -> client("-f", script).run(true, true, false)));
        assertEquals("Run: 0 actions worked, 0 failed, of 3.", client("-f", script).run(false, false, true));
        String csv = "" + Files.writeString(dir.resolve("csv"), "action,dateFormat\ngetClientInfo,\ngetServerInfo,yyyy\n");
        String worked = "Run: 2 actions worked, 0 failed, of 2.";
        assertEquals(worked, client("-f", csv).runFromCsv(false, true, false));
        // An in-memory H2 database answers, so url is given and the connection parts stay empty.
        // The quoted alias keeps the label as lower-case action.
        assertEquals(worked, client().runFromSql("select 'getClientInfo' as \"action\" union select 'getServerInfo'", "",
            "jdbc:h2:mem:", "", "", "", "", "", false, true, false));
        assertEquals(worked, client("--list", "getClientInfo,getServerInfo", "--common", "-a @entry@").runFromList(false, true, false));
    }
}
