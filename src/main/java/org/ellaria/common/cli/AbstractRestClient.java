/*
 * Sends client actions as GET requests to a REST service that answers in XML, and reads values
 * back out of the reply. restRequest builds the URL, sends the request and keeps the parsed reply
 * in document, which getValue and getValueExpandChildren then read. The values of one reply must
 * therefore be read before the next request replaces it. Logging in happens on demand inside
 * getLoginToken, and doWork logs out again after the action.
 */
package org.ellaria.common.cli;

import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.rmi.RemoteException;
import java.util.*;
import java.util.stream.*;

import javax.xml.parsers.*;

import org.apache.commons.csv.*;
import org.w3c.dom.*;
import org.xml.sax.SAXException;

public abstract class AbstractRestClient extends AbstractRemoteClient
{
    public enum RequestType { GET }

    public enum RequestContentType { XML }

    protected Document document;
    protected boolean loggedIn;
    private AppfireClient appfireClient = new AppfireClient(this);

    protected abstract String getDefaultServiceExtension();

    protected abstract String getLoginTokenKey();

    protected abstract String getActionQualifier();

    protected abstract String getErrorKey();

    protected AppfireClient getAppfireClient() {
        return appfireClient;
    }

    @Override
    public ExitCode doWork(String[] args) {
        // Logout follows the action whatever its exit code, but only when this client logged in
        // itself. A failed logout is printed and leaves the code unchanged.
        ExitCode code = super.doWork(args);
        try {
            if (loggedIn) {
                logout();
            }
        } catch (ClientException | RemoteException exception) {
            System.err.println(exception.getMessage());
        }
        return code;
    }

    protected void runFromSetUp() throws RemoteException, ClientException {
        getLoginToken();
    }

    protected String getLoginToken() throws RemoteException, ClientException {
        if (getString("login").isEmpty() && jsapResult.userSpecified("loginFromStandardInput")) {
            Scanner scanner = new Scanner(System.in);
            settings.put("login", scanner.hasNextLine() ? scanner.nextLine() : "");
        }
        // The token is kept in settings, so later requests of this client reuse it instead of
        // logging in again.
        if (getString("login").isEmpty() && !getString("user").isEmpty()) {
            settings.put("login", login());
            loggedIn = true;
        }
        return getString("login");
    }

    public String login() throws RemoteException, ClientException {
        restRequest(RequestType.GET, RequestContentType.XML, "login", "&username=" + CliUtils.encode(getString("user"))
            + "&password=" + CliUtils.encode(getRequiredString("password")), null);
        return getValue(getLoginTokenKey());
    }

    public String logout() throws RemoteException, ClientException {
        restRequest(RequestType.GET, RequestContentType.XML, "logout", "", null);
        loggedIn = false;
        return "Logout completed.";
    }

    /** Parameters start with &. A request that starts with / is a path from the server's root. */
    protected void restRequest(RequestType type, RequestContentType contentType, String request, String parameters,
            String data) throws RemoteException, ClientException {
        boolean root = request.startsWith("/");
        // Login must get an empty token here, because getLoginToken calls login, which would
        // otherwise come back to getLoginToken.
        String token = (root || request.equals("login")) ? "" : getLoginToken();
        String url = getString("server") + (root ? request : getDefaultServiceExtension() + request + getActionQualifier())
            + "?auth=" + CliUtils.encode(token) + parameters;
        try {
            HttpResponse<InputStream> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.body());
            String error = getValue(getErrorKey());
            // A status of 400 or more, or any text under the error key, fails the request, and the
            // error text is preferred in the message. RemoteRestException is a ClientException, so
            // the catch below lets it through.
            if ((response.statusCode() >= 400) || !error.isEmpty()) {
                throw new RemoteRestException(error.isEmpty() ? "HTTP " + response.statusCode() : error);
            }
        } catch (IOException | InterruptedException | SAXException | ParserConfigurationException exception) {
            throw new RemoteException("Request to " + getString("server") + " failed", exception);
        }
    }

    protected String getValue(String key) {
        // Needs a request first, since document is set only by restRequest. Matches at any depth
        // are joined by newlines, and no match gives an empty string.
        NodeList nodes = document.getElementsByTagName(key);
        return IntStream.range(0, nodes.getLength()).mapToObj(index -> nodes.item(index).getTextContent())
            .collect(Collectors.joining("\n"));
    }

    /** As CSV, the children of the first element named key (the root for ""): rows, or text fields of a row. */
    protected String getValueExpandChildren(String key) {
        Node parent = key.isEmpty() ? document.getDocumentElement() : document.getElementsByTagName(key).item(0);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            NamedNodeMap attributes = node.getAttributes();
            for (int index = 0; index < attributes.getLength(); index++) {
                fields.put(attributes.item(index).getNodeName(), attributes.item(index).getNodeValue());
            }
            NodeList children = node.getChildNodes();
            for (int index = 0; index < children.getLength(); index++) {
                if (children.item(index) instanceof Element) {
                    fields.put(children.item(index).getNodeName(), children.item(index).getTextContent());
                }
            }
            // An element with no attributes or element children is one text field. It is merged
            // into the previous row unless that row already has its name. For example
            // <a>1</a><b>2</b> gives one row {a=1, b=2}, while <csid>x</csid><csid>y</csid> gives
            // two rows.
            if (fields.isEmpty()) {
                if (!rows.isEmpty() && !rows.get(rows.size() - 1).containsKey(node.getNodeName())) {
                    fields = rows.remove(rows.size() - 1);
                }
                fields.put(node.getNodeName(), node.getTextContent());
            }
            rows.add(fields);
        }
        // Columns are all field names in first-seen order, unless the columns setting lists them.
        // Listed columns that a row lacks print empty, and unlisted fields are dropped.
        Set<String> names = new LinkedHashSet<>();
        rows.forEach(row -> names.addAll(row.keySet()));
        String[] columns = getString("columns").isEmpty() ? names.toArray(new String[0]) : getString("columns").split(",");
        StringBuilder result = new StringBuilder();
        // The header is printed even when there are no rows, and records end in a bare newline
        // instead of the CRLF of CSVFormat.DEFAULT.
        try (CSVPrinter printer = CSVFormat.DEFAULT.builder().setRecordSeparator('\n').setHeader(columns).build().print(result)) {
            for (Map<String, String> row : rows) {
                printer.printRecord(Stream.of(columns).map(row::get));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return result.toString();
    }
}
