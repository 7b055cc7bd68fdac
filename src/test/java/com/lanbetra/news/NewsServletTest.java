/*
 * Tests NewsServlet end to end by sending real HTTP requests to it. Each test writes config files
 * into a temporary webapp root, starts an embedded Jetty with the servlet mapped at /news (config
 * fixed by init parameter) and at /board (config named in the query), then sends requests with
 * java.net.http. Helpers build form posts, add Accept and Authorization headers, and pull show
 * links out of returned pages. Storage is either day folders under root/data or an H2 database
 * built from the shipped schema, reached by driver and URL or through JNDI. start must run before
 * any request, because it sets base and server.
 */
package com.lanbetra.news;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Password;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives NewsServlet over HTTP in an embedded Jetty, mapped as web.xml maps it. */
class NewsServletTest {

    /**
     * Sent as the Accept header to ask for WAP decks instead of HTML pages.
     */
    private static final String WML = "text/vnd.wap.wml";

    /**
     * JUnit gives each test a fresh directory, holding web (resource base and config files), data
     * (file storage) and any other files a test writes.
     */
    @TempDir
    Path root;

    /**
     * Set by start and shut down by stop after each test, so every test must call start.
     */
    private Server server;
    private String base;
    /**
     * While null, no Authorization header is sent; a test sets it to a Basic credential to act as
     * a logged-in editor.
     */
    private String auth;
    private final HttpClient client = HttpClient.newHttpClient();

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    /** Writes news.cfg (storage folder "data" unless the lines name another) and starts the server. */
    private void start(String... lines) throws Exception {
        // Both folders must exist before the server starts, since the config points dir at
        // root/data and the resource base is root/web.
        Files.createDirectories(root.resolve("data"));
        Files.createDirectories(root.resolve("web"));
        config("news.cfg", "dir=" + root.resolve("data"), lines);
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        server = new Server(0);
        // The SECURITY option gives the context a ConstraintSecurityHandler, which the cast below
        // relies on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
        context.setResourceBase(root.resolve("web").toString());
        // Only the /news holder gets the config init parameter; /board has none, so its config
        // comes from the query string.
        ServletHolder news = new ServletHolder(NewsServlet.class);
        news.setInitParameter("config", "news.cfg");
        context.addServlet(news, "/news");
        context.addServlet(new ServletHolder(NewsServlet.class), "/board");
        UserStore users = new UserStore();
        // A single user, ed with password pw, holding the editor role that the post role test
        // names.
        users.addUser("ed", new Password("pw"), new String[] {"editor"});
        HashLoginService login = new HashLoginService("news");
        login.setUserStore(users);
        ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
        security.setLoginService(login);
        // No constraint mappings are added, so no path demands a login; the login service lets the
        // servlet learn the role of a caller who sends credentials.
        security.setAuthenticator(new BasicAuthenticator());
        server.setHandler(context);
        server.start();
        // Pages echo absolute links built on this base, which several assertions match exactly.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Writes a config file into the webapp root, root/web, beside which root/data lies. */
    private void config(String name, String first, String... lines) throws Exception {
        // config("a.cfg", "dir=/x", "page=1") writes "dir=/x\npage=1\n"; with no extra lines it
        // writes "dir=/x" followed by an empty line.
        Files.writeString(root.resolve("web").resolve(name), first + "\n" + String.join("\n", lines) + "\n");
    }

    private String get(String path, String accept) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)), accept);
    }

    private String get(String path) throws Exception {
        return get(path, null);
    }

    private String post(String path, String accept, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // form holds name and value pairs; only values are URL-encoded, so ("sbjct", "A b", "msg",
        // "") gives sbjct=A+b&msg=.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())), accept);
    }

    private String send(HttpRequest.Builder request, String accept) throws Exception {
        if (accept != null) {
            request.header("Accept", accept);
        }
        if (auth != null) {
            request.header("Authorization", auth);
        }
        // Only the body is returned and the status is ignored, so every test judges a response by
        // its text.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Posts an item to the servlet at path, which may already carry a query. */
    private String add(String path, String subject, String msg) throws Exception {
        // add("/news", ...) posts to /news?ctn=pt, and add("/board?config=db.cfg", ...) posts to
        // /board?config=db.cfg&ctn=pt; the page returned after posting is passed back.
        return post(path + (path.contains("?") ? "&" : "?") + "ctn=pt", null, "sbjct", subject, "msg", msg);
    }

    /** An in-memory H2 database made with the schema that ships with the servlet. */
    private static JdbcDataSource database(String name) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so rows written here are still there for the servlet's own connections; distinct names
        // keep tests apart.
        ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // The script path is resolved against the working directory, so the test must run from
            // the project root.
            s.execute("runscript from '" + Path.of("src/main/sql/news.sql").toAbsolutePath() + "'");
        }
        return ds;
    }

    /** The first show link in a page, as a path. */
    private static String showLink(String page) {
        // Group 1 captures the path and query after host and port, and the link must contain
        // ctn=sw; only the first match is used.
        Matcher m = Pattern.compile("href=\"http://localhost:\\d+(/[^\"]*ctn=sw[^\"]*)\"").matcher(page);
        assertTrue(m.find(), page);
        // Links in markup escape & as &amp;, which must be undone before the path can be
        // requested.
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    void listsTodayWithFixedAndQueryConfig() throws Exception {
        start("title=Board");
        add("/news", "First item", "");

        String page = get("/news");
        assertTrue(page.contains("<h1>Board</h1>") && page.contains("First item"), page);
        // The form posts back to the absolute URL of the same servlet with ctn=pt added.
        assertTrue(page.contains("action=\"" + base + "/news?ctn=pt\""), page);

        page = get("/board?config=news.cfg");
        assertTrue(page.contains("First item"), page);
        // On /board the chosen config stays in the form action, so a post lands in the same
        // storage.
        assertTrue(page.contains("action=\"" + base + "/board?config=news.cfg&ctn=pt\""), page);
        // A bare config name as the whole query also selects that config.
        assertTrue(get("/board?news.cfg").contains("First item"));
        Files.writeString(root.resolve("outside.cfg"), "dir=" + root.resolve("data") + "\n");
        // outside.cfg lies above the webapp root; naming it through ../ is expected to give the
        // persistence settings message, not the list.
        assertTrue(get("/board?config=../outside.cfg").contains("Check out persistence settings"));
    }

    @Test
    void postRoleHidesFormAndAllowsOnlyThatRole() throws Exception {
        start("post=editor");
        String page = get("/news");
        // With post=editor, an anonymous caller sees no form, and an anonymous post is not stored.
        assertFalse(page.contains("<form"), page);

        add("/news", "Anonymous", "");
        assertFalse(get("/news").contains("Anonymous"));

        // Every later request in this test carries the ed:pw credential.
        auth = "Basic " + Base64.getEncoder().encodeToString("ed:pw".getBytes(StandardCharsets.US_ASCII));
        assertTrue(add("/news", "Editor", "").contains("Editor"));
    }

    @Test
    void showsBodyOnServerOrByJavaScript() throws Exception {
        start();
        // js.cfg shares the storage folder but sets runat=client.
        config("js.cfg", "dir=" + root.resolve("data"), "runat=client");
        String page = add("/news", "Hello", "The body");
        // In the default mode the body stays off the list page and is reached through the show
        // link.
        assertFalse(page.contains("The body"), page);
        assertTrue(get(showLink(page)).contains("The body"));
        add("/news", "  ", "No subject");
        // Day folders are named yyyyMMdd; two files show that the item with a blank subject was
        // stored too.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        try (Stream<Path> files = Files.list(root.resolve("data").resolve(today))) {
            assertEquals(2, files.count());
        }

        page = get("/board?config=js.cfg");
        // In client mode the body is written into the page and revealed by a javascript link.
        assertTrue(page.contains("javascript:showNewsMessage('n") && page.contains("The body"), page);
    }

    @Test
    void pagesInBothSortOrders() throws Exception {
        // page=1 is given so that each of the four items is expected on its own page.
        start("page=1");
        config("asc.cfg", "dir=" + root.resolve("data"), "page=1", "sort=0");
        for (int i = 1; i <= 4; i++) {
            add("/news", "Item" + i, "");
            // The pause gives each item a distinct time, so their order is fixed.
            Thread.sleep(2);
        }

        String page = get("/news?page=4");
        // In the default order page 4 holds Item1 and page 3 Item2, so newest comes first; page 5,
        // past the end, is expected to show Item4.
        assertTrue(page.contains("Item1") && !page.contains("Item4"), page);
        assertTrue(page.contains("&nbsp;4&nbsp;") && page.contains("page=3"), page);
        assertTrue(get("/news?page=3").contains("Item2"));
        assertTrue(get("/news?page=5").contains("Item4"));

        // sort=0 reverses the order, so page 4 now holds Item4.
        page = get("/board?config=asc.cfg&page=4");
        assertTrue(page.contains("Item4") && !page.contains("Item1"), page);
        assertTrue(get("/board?config=asc.cfg&page=3").contains("Item3"));
    }

    @Test
    void showsDaysBackAndNamedDate() throws Exception {
        start();
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        Path day = Files.createDirectories(root.resolve("data").resolve(yesterday));
        // A hand-written item in yesterday's folder, in the form the test expects the servlet to
        // read: a time, then the subject.
        Files.writeString(day.resolve("1000000000000111111.htm"), "09:15 Old news\n");

        assertFalse(get("/news").contains("Old news"));
        // date=1 counts one day back, while a yyyyMMdd value names the day; a past day's page
        // carries no form.
        assertTrue(get("/news?date=1").contains("09:15"));
        String page = get("/news?date=" + yesterday);
        assertTrue(page.contains("Old news") && !page.contains("<form"), page);
    }

    @Test
    void servesWmlDecks() throws Exception {
        start();
        // Eight items are enough that the first deck is expected to carry a Next link.
        for (int i = 1; i <= 8; i++) {
            add("/news", "Item" + i, "Body " + i);
        }

        String deck = get("/news", WML);
        assertTrue(deck.contains("<wml>") && deck.contains(">Next</a>") && deck.contains(">Post</a>"), deck);
        // ctn=pt1 asks for the posting card, whose postfields carry sbjct and msg.
        assertTrue(get("/news?ctn=pt1", WML).contains("<postfield name=\"sbjct\""));

        deck = post("/news?ctn=pt", WML, "sbjct", "Phone", "msg", "From a phone");
        assertTrue(deck.contains("<card id=\"mainnews\"") && deck.contains("Phone"), deck);
        assertTrue(get(showLink(deck), WML).contains("<p>From a phone"));
        assertTrue(get("/news?admin=1", WML).contains("Admin mode is not supported here"));
    }

    @Test
    void answersPersistenceErrors() throws Exception {
        start();
        // The missing folder is never created, so file storage cannot be used.
        config("none.cfg", "dir=" + root.resolve("missing"));
        config("driver.cfg", "driver=org.example.NoDriver", "url=jdbc:h2:mem:x", "table=news");
        config("ds.cfg", "jndiname=jdbc/unbound", "table=news");
        // IFEXISTS=TRUE makes H2 refuse to create the absent database, so the connection fails;
        // each failure has its own message.
        config("conn.cfg", "driver=org.h2.Driver", "url=jdbc:h2:" + root.resolve("absent") + ";IFEXISTS=TRUE",
            "table=news");

        assertTrue(get("/board?config=none.cfg").contains("Check out persistence settings"));
        assertTrue(get("/board?config=driver.cfg").contains("Could not load JDBC driver."));
        assertTrue(get("/board?config=ds.cfg").contains("Could not find datasource."));
        assertTrue(get("/board?config=conn.cfg").contains("Could not connect to database."));
    }

    @Test
    void appliesLookSettings() throws Exception {
        // Header and footer files sit outside the webapp root and are named by absolute path.
        Files.writeString(root.resolve("header.html"), "<div>Top banner</div>\n");
        Files.writeString(root.resolve("footer.html"), "<div>Bottom line</div>\n");
        start("title=Town news", "html=0", "bgcolor=#123456", "fgcolor1=#654321",
            "header=" + root.resolve("header.html"), "footer=" + root.resolve("footer.html"));

        String page = add("/news", "<b>Bold</b>", "");
        // html=0 makes the subject markup appear escaped rather than rendered.
        assertTrue(page.contains("&lt;b&gt;Bold&lt;/b&gt;"), page);
        assertTrue(page.contains("<div>Top banner</div>") && page.contains("<div>Bottom line</div>"), page);
        assertTrue(page.contains("<title>Town news</title>") && page.contains("bgcolor=\"#123456\"")
            && page.contains("color:#654321"), page);
    }

    @Test
    void adminDeletesItems() throws Exception {
        start("admin=secret");
        add("/news", "Doomed", "");
        add("/news", "Kept", "");

        assertTrue(get("/news?admin=1").contains("name=\"pss\""));
        // A wrong password brings the password form back.
        assertTrue(post("/news?ctn=adm1", null, "pss", "welcome").contains("name=\"pss\">"));
        config("open.cfg", "dir=" + root.resolve("data"));
        // A config with no admin line is also expected to refuse the password.
        assertTrue(post("/board?config=open.cfg&ctn=adm1", null, "pss", "welcome").contains("name=\"pss\">"));
        String page = post("/news?ctn=adm1", null, "pss", "secret");
        // The admin page shows the date as yyyy-MM-dd, unlike the yyyyMMdd folder names.
        String today = LocalDate.now().toString();
        assertTrue(page.contains("Date:</b>&nbsp;<i>" + today + "</i>"), page);
        // Each option value is an item id; the one beside Doomed is posted back as msg to delete
        // it.
        Matcher m = Pattern.compile("<option value=\"(\\d+)\">\\d\\d:\\d\\d Doomed").matcher(page);
        assertTrue(m.find(), page);

        // ctn1=adm2 deletes the item named in msg; the password is sent with every admin post.
        page = post("/news?ctn=adm2", null, "ctn1", "adm2", "msg", m.group(1), "pss", "secret");
        assertFalse(page.contains("Doomed"), page);
        assertTrue(page.contains("Kept"), page);
        // ctn1=gt leaves admin mode and brings back the normal list with its form.
        page = post("/news?ctn=adm2", null, "ctn1", "gt", "pss", "secret");
        assertTrue(page.contains("Kept") && page.contains("<form"), page);
    }

    @Test
    void storesInDatabaseByDriverAndUrl() throws Exception {
        JdbcDataSource ds = database("driver");
        LocalDate today = LocalDate.now();
        try (Connection c = ds.getConnection();
             PreparedStatement p = c.prepareStatement("insert into news (Id,Moment,Subject) values (?,?,?)")) {
            String[] subjects = {"Afternoon", "Late"};
            // 15:34 today and one minute before today's midnight, which is yesterday, so only
            // Afternoon should appear in today's list.
            LocalDateTime[] moments = {today.atTime(15, 34), today.atStartOfDay().minusMinutes(1)};
            for (int i = 0; i < 2; i++) {
                p.setString(1, "" + (i + 1));
                // Moment is stored as epoch milliseconds in the system zone, as text.
                p.setString(2, "" + moments[i].atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                p.setString(3, subjects[i]);
                p.executeUpdate();
            }
        }
        start();
        // ds.getURL() names the same in-memory database, so the servlet sees the rows inserted
        // above.
        config("db.cfg", "driver=org.h2.Driver", "url=" + ds.getURL(), "table=news", "admin=secret");

        String page = get("/board?config=db.cfg");
        assertTrue(page.contains("15:34") && page.contains("Afternoon") && !page.contains("Late"), page);
        page = add("/board?config=db.cfg", "Stored", "In the table");
        assertTrue(page.contains("Stored"), page);
        assertTrue(get(showLink(page)).contains("In the table"));

        // Id "1" is the Afternoon row, so deleting it leaves Stored in place.
        page = post("/board?config=db.cfg&ctn=adm2", null, "ctn1", "adm2", "msg", "1", "pss", "secret");
        assertFalse(page.contains("Afternoon"), page);
        assertTrue(page.contains("Stored"), page);
    }

    @Test
    void storesInDatabaseByJndi() throws Exception {
        // Binds the H2 datasource under jdbc/newsTest before the server starts, so jndi.cfg can
        // look it up; ds.cfg named an unbound name.
        new Resource("jdbc/newsTest", database("jndi"));
        start();
        config("jndi.cfg", "jndiname=jdbc/newsTest", "table=news");

        String page = add("/board?config=jndi.cfg", "Pooled", "Through JNDI");
        assertTrue(page.contains("Pooled"), page);
        assertTrue(get(showLink(page)).contains("Through JNDI"));
    }
}
