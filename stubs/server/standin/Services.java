package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The answers of the stand-in servers (see StandIn and README): files from the data folders by
 * host and path, and the services that look up, filter and check: video search, roster, sign-in
 * (SOAP identity points and password reset), billing, the media service, the stream's key server
 * and the tracking pixel. Its data files (*.properties) are read here and never served.
 */
final class Services {

    /** A response: status, content type and body. */
    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final String TYPES = "http://services.media.example/registration/types/";

    /** The search's filters: query (every word in the blurb or a keyword), team_id, player_id, tag. */
    private static final String[] FILTERS = { "query", "team_id", "player_id", "tag" };

    private final List<File> dataDirs;
    private final SecureRandom random = new SecureRandom();

    /** Set only through StandIn.setPaid. */
    volatile boolean paid;

    /** Identity points handed out, by "device:" + device id or "email:" + address: {id, fingerprint}. */
    private final Map<String, String[]> identities = new ConcurrentHashMap<String, String[]>();

    /** Media session keys handed out; those that came with a stream URL open the key server. */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /**
     * A subset of sessions: only keys handed out with a playable video URL; key checks this set,
     * not sessions.
     */
    private final Set<String> streamSessions = ConcurrentHashMap.newKeySet();

    Services(List<File> dataDirs) {
        this.dataDirs = dataDirs;
    }

    Response answer(StandIn.Request r) {
        // First label of the host, e.g. "stream" for stream.sports.example; it names the data
        // subfolder that files are looked up in.
        String label = r.host.split("\\.")[0];
        String path = r.path;
        try {
            // Tests run top to bottom and the first match wins, so service paths reach their
            // handler on any host except the track host, which always gets an empty 200.
            if (label.equals("track")) {
                return new Response(200, "text/plain", new byte[0]);
            } else if (path.endsWith("/services/IdentityPointService")) {
                return identify(r);
            } else if (path.endsWith("/services/PasswordService")) {
                return resetPassword(r);
            } else if (path.contains("/fulfillment/op-fulfill/")) {
                return fulfil(r);
            } else if (path.contains("/op-findUserVerifiedEvent/")) {
                return media(r);
            } else if (path.endsWith("/ws/search/MediaSearchService")) {
                return search(label, r);
            } else if (path.endsWith("/lookup/xml/named.roster_40.bam")) {
                // The roster path is rewritten to a per-team file beside it: team_id 147 serves
                // roster_147.xml from the same folder.
                String team = params(r.query).get("team_id");
                return file(label, path.substring(0, path.lastIndexOf('/') + 1) + "roster_" + team + ".xml");
            } else if (path.equals("/key")) {
                return key(r);
            }
            return path.endsWith(".properties") ? notFound() : file(label, path);
        } catch (Exception e) {
            // Any exception in a handler, such as unparsable XML or a non-numeric hitsPerPage,
            // becomes a 500 whose body is the exception's text.
            return new Response(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The file for the host's first label and the path, from the first data folder that has it. */
    private File find(String label, String path) {
        // A path containing '..' or lacking a leading slash gives null, which callers answer with
        // 404.
        if (path.contains("..") || !path.startsWith("/")) {
            return null;
        }
        for (File dir : dataDirs) {
            // Folders are tried in list order, so an earlier folder's file hides a later one's; a
            // path ending in '/' means that folder's index.xml.
            File f = new File(new File(dir, label), path.endsWith("/") ? path + "index.xml" : path);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private Response file(String label, String path) throws IOException {
        File f = find(label, path);
        if (f == null) {
            return notFound();
        }
        String name = f.getName();
        // A name without a dot yields the whole name here, which matches no extension and is
        // served as application/octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("xml") ? "text/xml; charset=utf-8" : ext.equals("json") ? "application/json"
                : ext.equals("html") ? "text/html; charset=utf-8" : ext.equals("m3u8") ? "application/vnd.apple.mpegurl"
                : ext.equals("ts") ? "video/mp2t" : ext.equals("png") ? "image/png" : ext.equals("aac") ? "audio/aac"
                : "application/octet-stream";
        return new Response(200, type, readAll(new FileInputStream(f)));
    }

    /** Identify by device id or by e-mail and password, or create a device's identity point. */
    private Response identify(StandIn.Request r) throws Exception {
        Document d = xml(r.body);
        // A create request is told apart only by the presence of an identityPoint_create_request
        // element.
        boolean create = d.getElementsByTagNameNS("*", "identityPoint_create_request").getLength() > 0;
        Element identification = (Element) d.getElementsByTagNameNS("*", "identification").item(0);
        String[] identity = null;
        // E-mail sign-in works only for identify, never create; a wrong password or unknown
        // address leaves identity null. The map key is the lowercased address, so any case of one
        // address gets the same point.
        if (identification != null && "email-password".equals(identification.getAttribute("type"))) {
            String email = text(d, "address");
            String password = account(email);
            if (!create && password != null && password.equals(text(d, "password"))) {
                identity = issue("email:" + email.toLowerCase(Locale.ROOT));
            }
        } else {
            String device = text(d, "value");
            if (device != null && !device.isEmpty()) {
                // Create issues a device's point or returns the one already issued, while identify
                // only looks it up, so a device never created gets -1000.
                identity = create ? issue("device:" + device) : identities.get("device:" + device);
            }
        }
        String element = create ? "identityPoint_create_response" : "identityPoint_identify_response";
        return soap("1.4", element, identity != null ? 1 : -1000, identity);
    }

    /** Success for an e-mail of the accounts file, failure otherwise. */
    private Response resetPassword(StandIn.Request r) throws Exception {
        return soap("1.3", "password_reset_response", account(text(xml(r.body), "address")) != null ? 1 : -1000, null);
    }

    /** The app purchase's fulfilment: 0 only for a known identity point when paid. */
    private Response fulfil(StandIn.Request r) {
        Map<String, String> form = params(new String(r.body, StandardCharsets.UTF_8));
        // The identity check comes first, so an unknown identity gets -3000 even when paid; -4000
        // means known but not paid.
        int code = !known(form.get("identityPointId"), form.get("fingerprint")) ? -3000 : paid ? 0 : -4000;
        return xml("<orderless-fulfillment-response><status-code>" + code + "</status-code><status-message>"
                + (code == 0 ? "fulfilled" : code == -3000 ? "unknown identity" : "not purchased")
                + "</status-message></orderless-fulfillment-response>");
    }

    /**
     * findUserVerifiedEvent: the content's state from secure/media.properties, its blackout for the
     * request's postal or country code, the auth status (paid or not) and, only when paid and not
     * blacked out, its URL: for audio a plain URL, for video the streaming engine's configuration
     * "x:" + Base64(master URL | Base64(wrap key) | key server parameters).
     */
    private Response media(StandIn.Request r) throws Exception {
        Map<String, String> q = params(r.query);
        Properties media = properties("secure/media.properties");
        String id = q.get("contentId");
        String kind = id == null ? null : media.getProperty(id + ".kind");
        // Unknown identity (-3000) is checked before unknown content (-1000); content counts as
        // known when it has a kind property.
        if (!known(q.get("identityPointId"), q.get("fingerprint"))) {
            return xml("<user-verified-media-response><status-code>-3000</status-code></user-verified-media-response>");
        } else if (kind == null) {
            return xml("<user-verified-media-response><status-code>-1000</status-code></user-verified-media-response>");
        }
        String session = q.get("sessionKey");
        // A session key is reused only if this server issued it; otherwise a fresh one of 24 hex
        // characters (12 random bytes) is issued and returned.
        if (session == null || !sessions.contains(session)) {
            session = hex(12);
            sessions.add(session);
        }
        String postal = q.get("postalCode");
        String country = q.get("countryCode");
        String blackout = null;
        // Entries named <id>.blackout.<name> each list postal or country codes separated by
        // whitespace, compared ignoring case; e.g. g1.blackout.local=10001 10002 with postalCode
        // 10002 gives "local". If several match, the last one seen wins, in no set order.
        for (String name : media.stringPropertyNames()) {
            if (name.startsWith(id + ".blackout.")) {
                for (String code : media.getProperty(name).trim().split("\\s+")) {
                    if (code.equalsIgnoreCase(postal) || code.equalsIgnoreCase(country)) {
                        blackout = name.substring((id + ".blackout.").length());
                    }
                }
            }
        }
        String url = media.getProperty(id + ".url");
        if (url != null && "video".equals(kind)) {
            Properties keys = properties("secure/keys.properties");
            // The content's key id comes from <id>.key and selects its wrap key in
            // keys.properties, which MakeMedia writes as hex.
            String wrap = keys.getProperty(media.getProperty(id + ".key") + ".wrap", "");
            // The configuration is encoded whether or not the user may play it; only the check
            // further down decides whether the URL is sent.
            String config = url + "|" + Base64.getEncoder().encodeToString(unhex(wrap)) + "|sess=" + session;
            url = "x:" + Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8));
            // Only here does a session open the key server, under the same condition that sends
            // the URL.
            if (paid && blackout == null) {
                streamSessions.add(session);
            }
        }
        StringBuilder x = new StringBuilder("<user-verified-media-response><status-code>1</status-code><session-key>")
                .append(session).append("</session-key>");
        // The location echoes the request and appears only when both codes came with it.
        if (postal != null && country != null) {
            x.append("<determined-location><postal-code>").append(escape(postal)).append("</postal-code><country-code>")
                    .append(escape(country)).append("</country-code></determined-location>");
        }
        x.append("<user-verified-event><event-id>").append(escape(q.getOrDefault("eventId", "")))
                .append("</event-id><user-verified-content><content-id>").append(escape(id))
                .append("</content-id><user-verified-media-item><media-item><type>").append(kind)
                .append("</type><state>").append(media.getProperty(id + ".state", "MEDIA_OFF"))
                .append("</state></media-item><blackout-status>")
                .append(blackout == null ? "<successStatus/>" : "<blackedOutStatus><blackout>" + blackout + "</blackout></blackedOutStatus>")
                .append("</blackout-status><auth-status>").append(paid ? "<successStatus/>" : "<notAuthorizedStatus/>")
                .append("</auth-status>");
        // Audio URLs go out plain and video ones as the encoded configuration; none is sent when
        // unpaid or blacked out.
        if (paid && blackout == null && url != null) {
            x.append("<url>").append(escape(url)).append("</url>");
        }
        return xml(x.append("</user-verified-media-item></user-verified-content></user-verified-event>")
                .append("</user-verified-media-response>").toString());
    }

    /**
     * The AES-128 key server: Base64(AES-ECB(wrap key, content key)) of the key id, only for the
     * session key (sess) of a stream URL that the media service handed out.
     */
    private Response key(StandIn.Request r) throws Exception {
        Map<String, String> q = params(r.query);
        Properties keys = properties("secure/keys.properties");
        String content = keys.getProperty(q.get("id") + ".content");
        // An unknown key id answers 404 before the session is checked; a known id with a session
        // outside streamSessions gets 403.
        if (content == null) {
            return notFound();
        } else if (!streamSessions.contains(q.get("sess"))) {
            return new Response(403, "text/plain", "no session".getBytes(StandardCharsets.UTF_8));
        }
        // NoPadding needs whole 16-byte blocks; MakeMedia's content key is one block, so the
        // result is 16 bytes, or 24 Base64 characters.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(keys.getProperty(q.get("id") + ".wrap")), "AES"));
        byte[] wrapped = Base64.getEncoder().encode(aes.doFinal(unhex(content)));
        return new Response(200, "text/plain", wrapped);
    }

    /**
     * The search data (the path's file + ".xml") without the mediaContent items that don't match
     * every filter the query carries, ordered by date as sort/sort_type ask, at most hitsPerPage of them.
     */
    private Response search(String label, StandIn.Request r) throws Exception {
        // The search data file is the request path plus .xml, e.g.
        // /ws/search/MediaSearchService.xml under the host's label folder.
        File f = find(label, r.path + ".xml");
        if (f == null) {
            return notFound();
        }
        Map<String, String> q = params(r.query);
        // 25 items unless hitsPerPage says otherwise; a non-numeric value throws and answers 500.
        int max = Integer.parseInt(q.getOrDefault("hitsPerPage", "25"));
        Document d = xml(readAll(new FileInputStream(f)));
        NodeList items = d.getElementsByTagNameNS("*", "mediaContent");
        List<Element> all = new ArrayList<Element>();
        for (int i = 0; i < items.getLength(); i++) {
            all.add((Element) items.item(i));
        }
        if ("date".equals(q.get("sort_type"))) {
            // dateTimeCreated values are compared as strings, so they order by time only where the
            // text sorts that way, as ISO 8601 does; List.sort is stable, so equal dates keep
            // document order.
            Comparator<Element> byDate = Comparator.comparing(item -> item.getAttribute("dateTimeCreated"));
            all.sort("desc".equals(q.get("sort")) ? byDate.reversed() : byDate);
            for (Element item : all) {
                // appendChild moves each item to the end of its own parent, so the DOM takes the
                // sorted order; items under different parents are reordered only among their
                // siblings.
                item.getParentNode().appendChild(item);
            }
        }
        int kept = 0;
        for (Element item : all) {
            // Walks the sorted order, keeping the first hitsPerPage matches and removing every
            // other item, so matches beyond the limit are dropped too.
            if (kept < max && matches(item, q)) {
                kept++;
            } else {
                item.getParentNode().removeChild(item);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));
        return new Response(200, "text/xml; charset=utf-8", out.toByteArray());
    }

    private static boolean matches(Element item, Map<String, String> q) {
        NodeList keywords = item.getElementsByTagNameNS("*", "keyword");
        for (String filter : FILTERS) {
            String wanted = q.get(filter);
            // Absent or blank filters are skipped, so a query with none of them keeps every item.
            if (wanted == null || wanted.trim().isEmpty()) {
                continue;
            }
            // For query the text searched is the blurb, or empty text when there is none, plus
            // each keyword's value after a space.
            StringBuilder text = new StringBuilder(filter.equals("query") ? text(item, "blurb") : "");
            boolean hit = false;
            for (int i = 0; i < keywords.getLength(); i++) {
                Element k = (Element) keywords.item(i);
                if (filter.equals("query")) {
                    text.append(' ').append(k.getAttribute("value"));
                } else if (filter.equals(k.getAttribute("type")) && wanted.trim().equalsIgnoreCase(k.getAttribute("value"))) {
                    hit = true;
                }
            }
            if (filter.equals("query")) {
                hit = true;
                // Every word must appear as a substring, ignoring case, so "ball" also matches
                // "baseball".
                for (String word : wanted.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                    hit &= text.toString().toLowerCase(Locale.ROOT).contains(word);
                }
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    private String[] issue(String who) {
        // computeIfAbsent hands the same id and fingerprint to every repeat of a key: "ip" plus 16
        // hex characters, and 32 hex characters.
        return identities.computeIfAbsent(who, k -> new String[] { "ip" + hex(8), hex(16) });
    }

    private boolean known(String id, String fingerprint) {
        // Linear scan over all issued points; a null id or fingerprint never matches.
        for (String[] identity : identities.values()) {
            if (identity[0].equals(id) && identity[1].equals(fingerprint)) {
                return true;
            }
        }
        return false;
    }

    /** The password of an e-mail (any case) in secure/accounts.properties, or null. */
    private String account(String email) throws IOException {
        // Re-read on every call; keys are compared ignoring case because Properties lookups are
        // case-sensitive.
        Properties accounts = properties("secure/accounts.properties");
        for (String name : accounts.stringPropertyNames()) {
            if (name.equalsIgnoreCase(email)) {
                return accounts.getProperty(name);
            }
        }
        return null;
    }

    private Properties properties(String path) throws IOException {
        Properties p = new Properties();
        // The part before the first '/' acts as the host label: secure/keys.properties is read
        // from <data folder>/secure/keys.properties, where MakeMedia writes it. A missing file
        // gives empty Properties.
        File f = find(path.substring(0, path.indexOf('/')), path.substring(path.indexOf('/')));
        if (f != null) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private static Response soap(String version, String element, int code, String[] identity) {
        // The body element's namespace is TYPES plus the version, e.g. .../registration/types/1.4
        // for identity points; the message is "success" only for code 1.
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=")
                .append("\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><ns:").append(element)
                .append(" xmlns:ns=\"").append(TYPES).append(version).append("\"><ns:status><ns:code>").append(code)
                .append("</ns:code><ns:message>").append(code == 1 ? "success" : "failure").append("</ns:message></ns:status>");
        if (identity != null) {
            x.append("<ns:identification><ns:id>").append(identity[0]).append("</ns:id><ns:fingerprint>")
                    .append(identity[1]).append("</ns:fingerprint></ns:identification>");
        }
        return xml(x.append("</ns:").append(element).append("></soapenv:Body></soapenv:Envelope>").toString());
    }

    private static Response xml(String text) {
        return new Response(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Response notFound() {
        return new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A query or form: name -> decoded value; the first of a repeated name wins. */
    static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, and putIfAbsent keeps the first
            // value of a repeated name. URLDecoder turns '+' into a space, and a malformed %
            // escape throws, skipping that pair.
            if (eq > 0) {
                try {
                    map.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    // not URL-encoded: skip it
                }
            }
        }
        return map;
    }

    private static Document xml(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // With this feature set, a body containing a DOCTYPE makes parse throw, which answer
        // reports as 500.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static String text(Document d, String localName) {
        NodeList n = d.getElementsByTagNameNS("*", localName);
        // This lookup trims and gives null when the element is absent; the Element version below
        // keeps whitespace and gives "" instead.
        return n.getLength() == 0 ? null : n.item(0).getTextContent().trim();
    }

    private static String text(Element e, String localName) {
        NodeList n = e.getElementsByTagNameNS("*", localName);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent();
    }

    private static String escape(String s) {
        // Only &, < and > are escaped, enough for element text, the only place the callers put
        // these values.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        // Two hex digits per byte; an odd final digit is ignored and a non-hex digit throws
        // NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = is.read(buffer); n >= 0; n = is.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
