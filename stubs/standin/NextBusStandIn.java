// Stand-in for the NextBus public XML feed (http://webservices.nextbus.com/service/publicXMLFeed):
// command=agencyList answers <body><agency tag=".." title=".." regionTitle=".."/>...</body> from
// agencies that tests put in memory; other commands answer the feed's <Error> element.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NextBusStandIn implements HttpHandler {

    private static final List<String[]> agencies = new ArrayList<>();

    public static synchronized void addAgency(String tag, String title, String regionTitle) {
        agencies.add(new String[] {tag, title, regionTitle});
    }

    public static synchronized void reset() {
        agencies.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body>\n");
        if ("agencyList".equals(SecureServers.query(exchange).get("command"))) {
            synchronized (NextBusStandIn.class) {
                for (String[] agency : agencies) {
                    xml.append("<agency tag=\"").append(escape(agency[0]))
                            .append("\" title=\"").append(escape(agency[1]))
                            .append("\" regionTitle=\"").append(escape(agency[2])).append("\"/>\n");
                }
            }
        } else {
            // Every command but agencyList gets this error, though the NextBus feed also serves
            // commands such as routeList and predictions.
            xml.append("<Error shouldRetry=\"false\">\ncommand not supported\n</Error>\n");
        }
        xml.append("</body>\n");
        SecureServers.send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
