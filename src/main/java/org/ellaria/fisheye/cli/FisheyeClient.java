/*
 * Turns command-line arguments into GET requests on a REST service, one action per run.
 * handleRequest maps the action name to an Action constant, runs validateLicense first when a
 * connector is required, then calls one method that reads its options, sends the request and
 * passes the response text to standardFinish. addParameters declares the options those methods
 * read, on top of the inherited ones. Help comes from getActionHelp, joined in enum order by
 * appendActionHelpValues. Server details are fetched once and cached in serverInfo, and are taken
 * from a parent client when that parent is also a FisheyeClient.
 */
package org.ellaria.fisheye.cli;

import com.martiansoftware.jsap.Switch;

import java.rmi.RemoteException;
import java.util.Locale;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.ServerInfo;

public class FisheyeClient extends AbstractRestClient
{
    /**
     * Null means not fetched yet. getRemoteServerInfo fills it lazily and reuses it afterwards,
     * while getServerInfoAlternate overwrites it every time it is called.
     */
    protected ServerInfo serverInfo = null;


    public static void main(String[] args) {
        // A null or empty argument array is replaced by the single argument "--help", so running
        // with no arguments prints usage instead of running with nothing.
        if ((args == null) || (args.length == 0))
        {
            args = new String[1];
            args[0] = "--help";
        }
        // doWork returns an ExitCode, and its numeric value becomes the process exit status.
        CliClient.ExitCode code = new FisheyeClient().doWork(args);
        System.exit(code.value());
    }

    /**
     * Builds a new client of this same class and lets cloneClient take over settings from this
     * one, so the caller gets a FisheyeClient rather than a plain base-class client.
     */
    public CliClient getNewClient()
    {
        FisheyeClient client = new FisheyeClient();
        client.cloneClient(this);
        return client;
    }

    protected String getDefaultServiceExtension() {
        return "/api/rest/";
    }

    /**
     * The key name "string" goes to the base class as the login token key; getRepositoryList reads
     * its response value under the same key.
     */
    protected String getLoginTokenKey() {
        return "string";
    }

    protected String getActionQualifier() {
        return "";
    }

    protected String getErrorKey()
    {
        return "error";
    }

    /**
     * Always true here, so the license check in handleRequest depends only on isConnectorRequired,
     * and getRemoteServerInfo always asks getAppfireClient for the server info.
     */
    protected boolean okToTryAppfireClient()
    {
        return true;
    }

    /**
     * Declaration order is the order in which help entries are printed. NOTFOUND is where any
     * unrecognised name ends up, and it has no help text.
     */
    protected static enum Action {
        LOGIN, LOGOUT, RUN, RUNFROMSQL,  RUNFROMCSV, RUNFROMLIST, GETCLIENTINFO,
        GETSERVERINFO, VALIDATELICENSE, GETREVISION, GETCHANGESET, QUERY, GETREPOSITORYLIST,
        GETPATHLIST, GETPATHHISTORYLIST, GETTAGLIST, GETCHANGESETLIST,
        NOTFOUND;

        /**
         * Matches the constant's name whatever its case, as the help prints it (getRepositoryList).
         * Any other string, including null, yields NOTFOUND instead of an exception.
         */
        private static Action toAction(String name)
        {
            try {
                return Action.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (Exception exception)
            {
                return NOTFOUND;
            }
        }
    }

    /**
     * Resolves the action name twice with toAction: once for the license gate and once to
     * dispatch. Each branch returns the text produced by the action's method.
     */
    protected String handleRequest(String action) throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {
        // Every action other than validateLicense, getClientInfo and getServerInfo runs
        // validateLicense first, and its result is discarded. For example, getRepositoryList goes
        // through that check before its request is sent. An unknown name also passes this check
        // before it reaches the default case.
        if (isConnectorRequired() && okToTryAppfireClient()) {
            switch (Action.toAction(action)) {
                case VALIDATELICENSE:
                case GETCLIENTINFO:
                case GETSERVERINFO:
                    break;
                default:
                    validateLicense();
                    break;
            }
        }

        switch (Action.toAction(action))
        {
            case VALIDATELICENSE:
                return validateLicense();
            case GETCLIENTINFO:
                return getClientInfo();
            case GETSERVERINFO:
                return getServerInfo();
            case LOGIN:
                return login();
            case LOGOUT:
                return logout();
            case RUN:
                // Each of the four run actions calls runFromSetUp before running. The three flags
                // are true only when the user actually gave --continue, --quiet or --simulate.
                runFromSetUp();
                return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMSQL:
                runFromSetUp();
                // dbUser and dbPassword fall back to the values of user and password when they are
                // not given separately.
                return runFromSql(getString("sql"), getString("driver"), getString("url"), getString("host"),
                    getString("port"), getString("database"), getString("dbUser", getString("user")),
                    getString("dbPassword", getString("password")),
                    jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMCSV:
                runFromSetUp();
                return runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMLIST:
                runFromSetUp();
                return runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case GETREVISION:
                return getRevision();
            case GETCHANGESET:
                return getChangeSet();
            case QUERY:
                return query();
            case GETREPOSITORYLIST:
                return getRepositoryList();
            case GETPATHLIST:
                return getPathList();
            case GETPATHHISTORYLIST:
                return getPathHistoryList();
            case GETTAGLIST:
                return getTagList();
            case GETCHANGESETLIST:
                return getChangeSetList();
            default:
                // NOTFOUND lands here, so a misspelt name such as "getRepoList" ends with this
                // exception.
                throw new CliClient.InvalidActionClientException("Invalid action specified: " + action + ".  Use --help for more information.");

        }
    }

    /**
     * Builds the help text for one action. NOTFOUND returns an empty string, so it adds nothing
     * when every constant is looped over.
     */
    protected String getActionHelp(Action action)
    {
        switch (action)
        {
            case VALIDATELICENSE:
                return formatActionHelpForValidateLicense();
            case GETCLIENTINFO:
                return formatActionHelpForGetClientInfo();
            case GETSERVERINFO:
                return formatActionHelp("getServerInfo", "Get information about the Crucible server.", "",
                    "dateFormat, file, append, encoding"
                );
            case LOGIN:
                return formatActionHelp("login", "Login to remote server. Returns login token.", "password", "user");
            case LOGOUT:
                return formatActionHelp("logout", "Logout of remote server.", "", "");
            case RUN:
                return formatActionHelpForRun();
            case RUNFROMSQL:
                return formatActionHelpForRunFromSql();
            case RUNFROMCSV:
                return formatActionHelpForRunFromCsv();
            case RUNFROMLIST:
                return formatActionHelpForRunFromList();
            case GETREVISION:
                return formatActionHelp("getRevision", "Get revision details.",
                    "repository, path, revision", "file, columns, encoding"
                );
            case GETCHANGESET:
                return formatActionHelp("getChangeSet", "Get change set details.",
                    "repository, change", "file, columns, encoding"
                );
            case QUERY:
                return formatActionHelp("query", "Run an EyeQL query.", "repository, query", "file");
            case GETREPOSITORYLIST:
                return formatActionHelp("getRepositoryList","Get a list of repositories.", "", "file, columns, encoding");
            case GETPATHLIST:
                return formatActionHelp("getPathList","Get a list of paths under a given path.", "repository",
                    "path, file, columns, encoding"
                );
            case GETPATHHISTORYLIST:
                return formatActionHelp("getPathHistoryList","Get a path history list.", "repository",
                    "path, file, columns, encoding"
                );
            case GETTAGLIST:
                return formatActionHelp("getTagList","Get a list of tags for a revision.",
                    "repository, path, revision", "file, columns, encoding"
                );
            case GETCHANGESETLIST:
                return formatActionHelp("getChangeSetList","Get a list of change sets for path.",
                    "repository, path", "file, columns, encoding"
                );
            default:
                return "";
        }
    }

    protected void appendActionHelpValues(StringBuilder help)
    {
        // Goes through every constant in declaration order, so the help lists login before logout
        // and so on; the NOTFOUND pass appends "".
        for (Action action : Action.values())
        {
            help.append(getActionHelp(action));
        }
    }

    protected String getClientName() {
        return "fisheye";
    }

    @Override
    protected void addParameters() {
        // Keeps the inherited options; the file, columns, encoding and dateFormat values read by
        // the action methods are not declared here.
        super.addParameters();
        addOption("path", "File or directory path.");
        addOption("repository", "Repository name.");
        addOption("revision", "Revision.");
        addOption("change", "Change set id.");
        addOption("query", "EyeQL query.");
        addOption("login", "Login token from previous login request.");
        // A JSAP Switch with id "loginFromStandardInput", short flag -l and the same long flag. It
        // carries no value and is only present or absent.
        parameterList.add(new Switch("loginFromStandardInput", 'l', "loginFromStandardInput", "Get login token from standard input."));
    }

    public String getServerInfo() throws RemoteException, CliClient.ClientException,
            AbstractRemoteClient.RemoteRestException {
        // When --dateFormat is not given, the default pattern is used. It gives output like
        // 2020-01-31T13:05:00.000+0000: ISO date and time, milliseconds and a numeric zone offset.
        return getAppfireClient().getServerInfoWithFormat(
            getString("dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
    }

    /**
     * Returns the cached info if there is any. Otherwise it takes the info from a parent
     * FisheyeClient, or fetches it through getAppfireClient, and the result stays in serverInfo
     * for later calls.
     */
    public ServerInfo getRemoteServerInfo()  throws RemoteException, CliClient.ClientException,
            AbstractRemoteClient.RemoteRestException {
        if (serverInfo == null) {
            if ((parentClient != null) && (parentClient instanceof FisheyeClient)) {
                // A child made by getNewClient with this as parent shares the parent's fetched
                // object rather than making its own remote call.
                serverInfo = ((FisheyeClient)parentClient).getRemoteServerInfo();
            } else {
                if (okToTryAppfireClient()) {
                    serverInfo = getAppfireClient().getServerInfo();
                } else {
                    // This placeholder branch is reached only when a subclass makes
                    // okToTryAppfireClient return false, because it returns true here.
                    serverInfo = new ServerInfo();
                    serverInfo.setConnectorAvailable(false);
                    serverInfo.setLicenseMessage("Not available");
                }
                // When no connector is available, whether the info was fetched or is the
                // placeholder, a fixed product name is filled in and the object is handed back to
                // getAppfireClient so it holds the same info.
                if (!serverInfo.getConnectorAvailable())
                {
                    serverInfo.setProduct("FishEye");
                    getAppfireClient().setServerInfo(serverInfo);
                }
            }
        }
        return serverInfo;
    }

    /**
     * Builds the same kind of placeholder as the fallback in getRemoteServerInfo without any
     * remote call, and it replaces any cached info unconditionally.
     */
    public ServerInfo getServerInfoAlternate() throws CliClient.ClientException,
            AbstractRemoteClient.RemoteRestException, RemoteException {
        serverInfo = new ServerInfo();
        serverInfo.setProduct("FishEye");
        serverInfo.setConnectorAvailable(false);
        serverInfo.setLicenseMessage("Not available");
        getAppfireClient().setServerInfo(serverInfo);
        return serverInfo;
    }

    public String getRepositoryList()  throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {

        String request = "listRepositories";
        String message = "List of repositories";

        // No query parameters are sent, so the empty string stands for none. The response value is
        // then read under the key "string".
        restRequest(RequestType.GET, RequestContentType.XML, request, "", null);

        String result = getValue("string");

        return standardFinish(message, result, getString("encoding"));

    }

    public String getPathList()  throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {

        String repository = getRequiredString("repository");
        String path = getString("path");
        // An empty path becomes the root: "--repository r" with no --path lists the paths under
        // "/".
        if ("".equals(path)) {
            path = "/";
        }

        String message = "List of paths starting at path " + path + " in repository " + repository;
        String request = "listPaths";
        // Repository and path go through CliUtils.encode, as the EyeQL text in query() does.
        String parameters = "&rep=" + CliUtils.encode(repository) + "&path=" + CliUtils.encode(path);

        restRequest(RequestType.GET, RequestContentType.XML, request, parameters, null);

        // The argument passed to getValueExpandChildren differs by action: "" for paths, tags,
        // change set lists and queries, "history", "revision" and "changeset" for the others.
        String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));

    }

    public String getPathHistoryList()  throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {

        String repository = getRequiredString("repository");
        String path = getString("path");
        // Same root default as getPathList, so omitting --path gives the history of "/".
        if ("".equals(path)) {
            path = "/";
        }

        String message = "List of path history for path " + path + " in repository " + repository;
        String request = "listPathHistory";
        // Builds "&rep=" followed by the encoded repository and "&path=" followed by the encoded
        // path. Each value is encoded on its own before being joined.
        String parameters = "&rep=" + CliUtils.encode(repository) + "&path=" + CliUtils.encode(path);

        restRequest(RequestType.GET, RequestContentType.XML, request, parameters, null);

        String result = getValueExpandChildren("history");

        return standardFinish(message, result, getString("encoding"));

    }

    public String getTagList()  throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {

        String repository = getRequiredString("repository");
        String revision = getRequiredString("revision");
        // All three options are required here, unlike getPathList, so a missing path is reported
        // by getRequiredString rather than being replaced with "/".
        String path = getRequiredString("path");

        String message = "List tags for revision " + revision + " for path " + path + " in repository " + repository;
        String request = "listTagsForRevision";
        String parameters = "&rep=" + CliUtils.encode(repository) + "&path=" + CliUtils.encode(path)
            + "&rev=" + CliUtils.encode(revision);

        restRequest(RequestType.GET, RequestContentType.XML, request, parameters, null);

        String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));

    }

    public String getChangeSetList()  throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {

        String repository = getRequiredString("repository");
        // Path is required for change set lists too; there is no root default.
        String path = getRequiredString("path");

        String message = "List of changes sets for path " + path + " in repository " + repository;
        String request = "listChangeSets";
        String parameters = "&rep=" + CliUtils.encode(repository) + "&path=" + CliUtils.encode(path);

        restRequest(RequestType.GET, RequestContentType.XML, request, parameters, null);

        String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));

    }

    public String getRevision()  throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {

        String repository = getRequiredString("repository");
        String path = getRequiredString("path");
        // Repository, path and revision are all required. They also appear unencoded in the
        // message text that standardFinish receives.
        String revision = getRequiredString("revision");

        String message = "Revision details for revision " + revision + " for path " + path + " in repository " + repository;
        String request = "getRevision";
        String parameters = "&rep=" + CliUtils.encode(repository) + "&path=" + CliUtils.encode(path)
            + "&rev=" + CliUtils.encode(revision);

        restRequest(RequestType.GET, RequestContentType.XML, request, parameters, null);

        String result = getValueExpandChildren("revision");

        return standardFinish(message, result, getString("encoding"));

    }

    public String getChangeSet()  throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {

        String repository = getRequiredString("repository");
        String change = getRequiredString("change");

        String message = "Get change set detail for change set " + change + " in repository " + repository;
        String request = "getChangeSet";
        // The change set id is sent under the parameter name csid, not under its option name
        // "change".
        String parameters = "&rep=" + CliUtils.encode(repository) + "&csid=" + CliUtils.encode(change);

        restRequest(RequestType.GET, RequestContentType.XML, request, parameters, null);

        String result = getValueExpandChildren("changeset");

        return standardFinish(message, result, getString("encoding"));

    }

    public String query()  throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {

        String repository = getRequiredString("repository");
        // Both the repository and the query text are required; nothing is added to the query
        // before it is encoded.
        String query = getRequiredString("query");

        String message = "EyeQL query results for repository " + repository;
        String request = "query";
        // EyeQL text is passed through CliUtils.encode because it can hold spaces and operators.
        String parameters = "&rep=" + CliUtils.encode(repository) + "&query=" + CliUtils.encode(query);

        restRequest(RequestType.GET, RequestContentType.XML, request, parameters, null);

        String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));

    }

    /**
     * Sends a GET to "reviews-v1" with no parameters and finishes the same way as the list
     * actions, with the encoding option passed to standardFinish.
     */
    public String listReviews()  throws CliClient.ClientException, RemoteException,
            AbstractRemoteClient.RemoteRestException {

        String message = "All Crucible reviews:";
        String request = "reviews-v1";

        restRequest(RequestType.GET, RequestContentType.XML, request, "", null);

        String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));

    }

}
