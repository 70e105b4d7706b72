/*
 * Parses command-line arguments with JSAP, then prints help or the result of one action and maps
 * the outcome to an exit code. Values come from the parsed arguments first and from settings
 * second; cloneClient fills settings from a parent client. The run actions turn script lines, CSV
 * rows, SQL rows or list entries into argument arrays and add the common parameters. Each array
 * then runs in a fresh client from getNewClient, which counts what worked. parse must come before
 * any lookup, since getString reads jsapResult.
 */
package org.ellaria.common.cli;

import com.martiansoftware.jsap.*;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.rmi.RemoteException;
import java.sql.*;
import java.util.*;

import org.apache.commons.csv.*;

public abstract class CliClient
{
    /**
     * value is the ordinal, so SUCCESS is 0, FAILURE is 1 and PARAMETER_PROBLEM is 2. Reordering
     * the constants changes the exit values.
     */
    public enum ExitCode {
        SUCCESS, FAILURE, PARAMETER_PROBLEM;

        public int value() {
            return ordinal();
        }
    }

    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    protected JSAP jsap;
    protected JSAPResult jsapResult;
    /**
     * Filled on each parse and never cleared, so parsing a client again registers every parameter
     * a second time.
     */
    protected List<Parameter> parameterList = new ArrayList<>();
    protected CliClient parentClient;
    /** Used where the arguments give no value: a parent's connection settings, a login token. */
    protected Map<String, String> settings = new HashMap<>();

    protected abstract String handleRequest(String action) throws ClientException, RemoteException;

    protected abstract void appendActionHelpValues(StringBuilder help);

    public abstract CliClient getNewClient();

    protected abstract String getClientName();

    public JSAPResult parse(String[] args) throws JSAPException {
        jsap = new JSAP();
        addParameters();
        for (Parameter parameter : parameterList) {
            jsap.registerParameter(parameter);
        }
        // JSAP reports bad arguments through success() rather than by throwing, and doWork checks
        // it.
        return jsapResult = jsap.parse(args);
    }

    public ExitCode doWork(String[] args) {
        try {
            if (!parse(args).success()) {
                jsapResult.getErrorMessageIterator().forEachRemaining(System.err::println);
                return ExitCode.PARAMETER_PROBLEM;
            }
            if (jsapResult.userSpecified("help")) {
                StringBuilder help = new StringBuilder(jsap.getHelp()).append("\nActions:\n");
                appendActionHelpValues(help);
                System.out.println(help);
            } else {
                System.out.println(handleRequest(getString("action")));
            }
            return ExitCode.SUCCESS;
        } catch (ClientException | RemoteException | JSAPException | IllegalArgumentException exception) {
            System.err.println(exception.getMessage());
            return ExitCode.FAILURE;
        }
    }

    /**
     * Every option is an optional string with no default, so a missing one reads as empty through
     * getString. Switches are read with userSpecified.
     */
    protected void addParameters() {
        addOption("action", 'a', "Action.");
        addOption("server", 's', "Server URL.");
        addOption("user", 'u', "User.");
        addOption("password", 'p', "Password.");
        addOption("file", 'f', "File.");
        addOption("encoding", "Encoding of file.");
        addOption("columns", "Columns to keep.");
        addOption("dateFormat", "Date format.");
        addOption("common", "Parameters for each action of a run.");
        addOption("list", "Entries for runFromList.");
        addOption("sql", "SQL query.");
        addOption("driver", "JDBC driver: postgresql or mariadb.");
        addOption("url", "JDBC URL.");
        addOption("host", "Database host.");
        addOption("port", "Database port.");
        addOption("database", "Database.");
        addOption("dbUser", "Database user.");
        addOption("dbPassword", "Database password.");
        for (String name : new String[] {"append", "continue", "quiet", "simulate", "help"}) {
            parameterList.add(new Switch(name, JSAP.NO_SHORTFLAG, name));
        }
    }

    protected void addOption(String name, String help) {
        addOption(name, JSAP.NO_SHORTFLAG, help);
    }

    private void addOption(String name, char shortFlag, String help) {
        parameterList.add(new FlaggedOption(name, JSAP.STRING_PARSER, null, false, shortFlag, name, help));
    }

    protected String getString(String name) {
        return getString(name, "");
    }

    protected String getString(String name, String defaultValue) {
        for (String value : new String[] {jsapResult.getString(name), settings.get(name)}) {
            if ((value != null) && !value.isEmpty()) {
                return value;
            }
        }
        return defaultValue;
    }

    protected String getRequiredString(String name) throws ClientException {
        String value = getString(name);
        if (value.isEmpty()) {
            throw new ClientException("Missing required parameter: " + name + ".");
        }
        return value;
    }

    /**
     * Copies the parent's effective values, a login token included, so the child reaches the same
     * server as the same user unless its own arguments say otherwise. The parent must already be
     * parsed, and a later login by the parent is not seen.
     */
    public void cloneClient(CliClient parent) {
        parentClient = parent;
        for (String name : new String[] {"server", "user", "password", "login"}) {
            settings.put(name, parent.getString(name));
        }
    }

    protected String formatActionHelp(String name, String description, String required, String optional) {
        return "\n" + name + ": " + description + (required.isEmpty() ? "" : "\n    Required: " + required)
            + (optional.isEmpty() ? "" : "\n    Optional: " + optional) + "\n";
    }

    protected String formatActionHelpForValidateLicense() {
        return formatActionHelp("validateLicense", "Validate the license on the server.", "", "");
    }

    protected String formatActionHelpForGetClientInfo() {
        return formatActionHelp("getClientInfo", "Get this client's name and version.", "", "");
    }

    protected String formatActionHelpForRun() {
        return formatActionHelp("run", "Run the lines of file or standard input.", "",
            "file, common, continue, quiet, simulate");
    }

    protected String formatActionHelpForRunFromSql() {
        return formatActionHelp("runFromSql", "Run the rows of sql.", "sql, url or driver",
            "host, port, database, dbUser, dbPassword, common, continue, quiet, simulate");
    }

    protected String formatActionHelpForRunFromCsv() {
        return formatActionHelp("runFromCsv", "Run the rows of a CSV file.", "file",
            "common, continue, quiet, simulate");
    }

    protected String formatActionHelpForRunFromList() {
        return formatActionHelp("runFromList", "Run common for each entry, as @entry@.", "list, common",
            "continue, quiet, simulate");
    }

    public String getClientInfo() {
        // getImplementationVersion comes from the jar manifest, so without one the text reads
        // version null.
        return getClientName() + " version " + getClass().getPackage().getImplementationVersion()
            + ", Java " + System.getProperty("java.version");
    }

    /**
     * Without a file, the message and result are returned together. With a file, the result is
     * written with a final newline ensured, in UTF-8 when encoding is empty, and only the message
     * and path are returned. Without append the file is created or truncated; with append it is
     * created or added to.
     */
    protected String standardFinish(String message, String result, String encoding) throws ClientException {
        String file = getString("file");
        if (file.isEmpty()) {
            return message + "\n" + result;
        }
        try {
            Files.writeString(Path.of(file), result.endsWith("\n") ? result : result + "\n", Charset.forName(encoding.isEmpty() ? "UTF-8" : encoding),
                jsapResult.userSpecified("append") ? new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.APPEND}
                    : new OpenOption[0]);
        } catch (IOException exception) {
            throw new ClientException("Could not write " + exception.getMessage());
        }
        return message + " written to file: " + file;
    }

    public String run(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        List<String[]> actions = new ArrayList<>();
        // Reads the file or, when there is none, standard input to its end. Blank lines and lines
        // whose first non-space character is # are skipped, and every other line is tokenized and
        // gets common appended.
        try (BufferedReader reader = getString("file").isEmpty() ? new BufferedReader(new InputStreamReader(System.in))
                : Files.newBufferedReader(Path.of(getString("file")))) {
            reader.lines().filter(line -> !line.isBlank() && !line.trim().startsWith("#"))
                .forEach(line -> actions.add(withCommon(new ArrayList<>(List.of(CommandLineTokenizer.tokenize(line))))));
        } catch (IOException exception) {
            throw new ClientException("Could not read " + exception.getMessage());
        }
        return runActions(actions, continueOnError, quiet, simulate);
    }

    public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        List<String[]> actions = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(Path.of(getRequiredString("file")))) {
            // The first record is the header, and each later record becomes --column value pairs
            // with empty cells left out. For example, header action,dateFormat and row
            // getServerInfo,yyyy give --action getServerInfo --dateFormat yyyy, followed by
            // common.
            for (CSVRecord record : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(reader)) {
                actions.add(toArguments(record.toMap()));
            }
        } catch (IOException exception) {
            throw new ClientException("Could not read " + exception.getMessage());
        }
        return runActions(actions, continueOnError, quiet, simulate);
    }

    public String runFromSql(String sql, String driver, String url, String host, String port, String database,
            String user, String password, boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        if (url.isEmpty()) {
            url = "jdbc:" + driver + "://" + host + (port.isEmpty() ? "" : ":" + port) + "/" + database;
        }
        List<String[]> actions = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, user, password);
                ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            while (resultSet.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++) {
                    // Uses column labels, so an SQL alias names the parameter. SQL NULL gives
                    // null, which toArguments leaves out.
                    row.put(resultSet.getMetaData().getColumnLabel(column), resultSet.getString(column));
                }
                actions.add(toArguments(row));
            }
        } catch (SQLException exception) {
            throw new ClientException("SQL failed: " + exception.getMessage());
        }
        return runActions(actions, continueOnError, quiet, simulate);
    }

    public String runFromList(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        List<String[]> actions = new ArrayList<>();
        // Each trimmed entry replaces every @entry@ in common, and the whole result is tokenized,
        // so common is not appended a second time. For example, list a,b with common -a @entry@
        // gives -a a and then -a b.
        for (String entry : getRequiredString("list").split(",")) {
            actions.add(CommandLineTokenizer.tokenize(getRequiredString("common").replace("@entry@", entry.trim())));
        }
        return runActions(actions, continueOnError, quiet, simulate);
    }

    /**
     * Names must be long flags the client knows. Empty and null values are left out, so those
     * parameters fall back to settings or their defaults.
     */
    private String[] toArguments(Map<String, String> row) {
        List<String> args = new ArrayList<>();
        row.forEach((name, value) -> {
            if ((value != null) && !value.isEmpty()) {
                args.addAll(List.of("--" + name, value));
            }
        });
        return withCommon(args);
    }

    private String[] withCommon(List<String> args) {
        args.addAll(List.of(CommandLineTokenizer.tokenize(getString("common"))));
        return args.toArray(new String[0]);
    }

    private String runActions(List<String[]> actions, boolean continueOnError, boolean quiet, boolean simulate)
            throws ClientException {
        int worked = 0;
        int failed = 0;
        for (String[] args : actions) {
            // With simulate every action is printed, even when quiet, and then skipped, so the
            // counts stay 0.
            if (!quiet || simulate) {
                System.out.println(String.join(" ", args));
            }
            if (simulate) {
                continue;
            }
            // A new client per action keeps one action's parsed arguments from leaking into the
            // next.
            if (getNewClient().doWork(args) == ExitCode.SUCCESS) {
                worked++;
            } else {
                // Without continueOnError the first failure stops the run, and actions not reached
                // still count in the total. For example, three actions where the second fails give
                // Run: 1 actions worked, 1 failed, of 3.
                failed++;
                if (!continueOnError) {
                    break;
                }
            }
        }
        String result = "Run: " + worked + " actions worked, " + failed + " failed, of " + actions.size() + ".";
        // A failure turns the summary into a ClientException, so the calling action fails.
        if (failed > 0) {
            throw new ClientException(result);
        }
        return result;
    }
}
