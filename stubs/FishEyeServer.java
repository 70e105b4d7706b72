/*
 * A stand-in FishEye server for tries and tests of the fisheye client, not FishEye: on loopback it answers from
 * the git repositories in DIR and DIR/reviews.txt (id,state,name); its license is never valid.
 * Start: java stubs/FishEyeServer.java PORT DIR USER:PASSWORD
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;

public class FishEyeServer
{
    static Set<String> tokens = Collections.synchronizedSet(new HashSet<>());

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body;
            try {
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] parts = (pair + "=").split("=", 3);
                    query.put(parts[0], URLDecoder.decode(parts[1], UTF_8));
                }
                body = answer(exchange.getRequestURI().getPath().replaceFirst("^/api/rest/", ""), query, new File(args[1]), args[2]);
            } catch (Exception exception) {
                body = element("error", exception.getMessage());
            }
            byte[] bytes = ("<response>" + body + "</response>").getBytes(UTF_8);
            exchange.sendResponseHeaders(body.startsWith("<error>") ? 400 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    static String answer(String call, Map<String, String> query, File dir, String user) throws Exception {
        String auth = query.get("auth");
        if (call.equals("/rest/connector/1.0/serverInfo")) {
            return element("product", "FishEye") + element("version", "stand-in") + element("serverTime", "" + System.currentTimeMillis())
                + element("licenseValid", "false") + element("licenseMessage", "No valid license: this is a stand-in server.");
        } else if (call.equals("login")) {
            if (!user.equals(query.get("username") + ":" + query.get("password"))) {
                throw new Exception("Invalid user name or password.");
            }
            tokens.add(auth = UUID.randomUUID().toString());
            return element("string", auth);
        } else if (!tokens.contains(auth)) {
            throw new Exception("Not logged in.");
        }
        File repository = new File(dir, query.getOrDefault("rep", ""));
        String path = "./" + query.getOrDefault("path", "").replaceFirst("^/+", "");
        // Only this query form is served here: a path with an optional author filter. FishEye's
        // EyeQL also takes further clauses, such as date conditions and return lists, which get an
        // error reply here.
        Matcher matcher = Pattern.compile("(?i)select revisions from dir /*(\\S*)( where author = \"?(.*?)\"?)?")
            .matcher(query.getOrDefault("query", "").trim());
        return switch (call) {
            case "logout" -> {
                tokens.remove(auth);
                yield "";
            }
            case "listRepositories" -> lines(String.join("\n", dir.list((parent, name) -> new File(parent, name + "/.git").exists())),
                "\n", name -> element("string", name[0]));
            case "reviews-v1" -> lines(Files.readString(new File(dir, "reviews.txt").toPath()), ",",
                review -> row("reviewData", "id", review[0], "state", review[1], "name", review[2]));
            case "listPaths" -> lines(git(repository, "ls-tree", "HEAD:" + path), "\t", entry -> row("pathinfo", "name", entry[1],
                "isFile", "" + entry[0].contains("blob"), "isDir", "" + entry[0].contains("tree")));
            case "listPathHistory" -> "<history>" + history(repository, path, null) + "</history>";
            case "query" -> {
                if (!matcher.matches()) {
                    throw new Exception("Only select revisions from dir PATH [where author = NAME] is served.");
                }
                yield history(repository, "./" + matcher.group(1), matcher.group(3));
            }
            case "listChangeSets" -> lines(git(repository, "log", "--format=%H", "--", path), "\n", line -> element("csid", line[0]));
            case "listTagsForRevision" -> lines(git(repository, "tag", "--points-at", query.get("rev")), "\n", tag -> element("tag", tag[0]));
            case "getRevision" -> {
                String[] commit = git(repository, "log", "-1", "--format=%H\t%an\t%aI\t%s", query.get("rev"), "--", path).trim().split("\t");
                yield "<revision>" + element("path", query.get("path")) + element("rev", commit[0]) + element("author", commit[1])
                    + element("date", commit[2]) + element("comment", commit[3]) + "</revision>";
            }
            case "getChangeSet" -> "<changeset>" + lines(git(repository, "show", "--format=", "--name-status", query.get("csid")),
                "\t", change -> row("revisionkey", "path", change[1], "rev", query.get("csid"), "state", change[0])) + "</changeset>";
            default -> throw new Exception("Unknown call: " + call);
        };
    }

    /** A revision row for each file that a commit touching path changed, newest first. */
    static String history(File repository, String path, String author) throws Exception {
        StringBuilder rows = new StringBuilder();
        String[] fields = {};
        for (String line : git(repository, "log", "--name-only", "--format=%H\t%an\t%aI\t%s", "--", path).split("\n")) {
            if (line.contains("\t")) {
                fields = line.split("\t", 4);
            } else if (!line.isEmpty() && ((author == null) || author.equals(fields[1]))) {
                rows.append(row("revision", "path", line, "rev", fields[0], "author", fields[1], "date", fields[2], "comment", fields[3]));
            }
        }
        return rows.toString();
    }

    static String git(File repository, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "-c", "core.quotePath=false", "-C", repository.getPath()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        if (process.waitFor() != 0) {
            throw new Exception("git failed: " + output.trim());
        }
        return output;
    }

    static String lines(String text, String separator, Function<String[], String> format) {
        return text.lines().filter(line -> !line.isEmpty()).map(line -> line.split(separator, 3)).map(format).collect(joining());
    }

    static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static String row(String name, String... pairs) {
        StringBuilder result = new StringBuilder("<" + name);
        for (int index = 0; index < pairs.length; index += 2) {
            result.append(' ').append(pairs[index]).append("=\"").append(escape(pairs[index + 1])).append('"');
        }
        return result.append("/>").toString();
    }

    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
