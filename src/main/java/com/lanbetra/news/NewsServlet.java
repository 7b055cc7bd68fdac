/*
 * Runs a small news board over HTTP for two kinds of client: WAP devices get WML decks and other
 * browsers get HTML pages. Each request picks a config file, loads it through a shared cache and
 * checks that it names a storage directory or a database table. For database storage it then
 * probes the database once per loaded config. Finally it dispatches on the ctn query value to list
 * a day's news, show one item, post a new item, or run the admin login, list and delete pages.
 * Items are kept either as per-day files (a record file holding "HH:MM subject" and an optional
 * body file with a leading underscore) or as rows with Id, Moment, Subject and Msg columns. The
 * list builders pass items around as flat Vectors of id/title/flag triples.
 */
package com.lanbetra.news;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

/**
 * News.
 *
 * WML/HTML
 *
 */

public class NewsServlet extends HttpServlet {

    /**
     * Static lock that serializes getConfig's cache check and reload for every instance of this
     * servlet in the JVM, so a changed config file is reread once rather than by each concurrent
     * request.
     */
    public static Object forLock = new Object();
    /**
     * Static lock held by getId while it builds an id from the clock and random digits.
     */
    public static Object SessionIdLock = new Object();

    private static final String VERSION = "ver. 2.4";
    private static final String CPR = "&copy; <a href=\"mailto:info@examplesoft.example\">Examplesoft</a> ";

    /**
     * Names of the ServletContext attributes that hold the shared lock table and config cache, so
     * every instance in the same web application uses the same two Hashtables.
     */
    private static final String NEWSLOCKS = "nwslckscj2003";
    private static final String NEWSCONFIGS = "nwscnfgs2003";

    /**
     * Count of random digits getId appends after the millisecond time; it is also the upper bound
     * of each digit, which falls in 1..6.
     */
    private static final int HOW_LONG = 6;

    // Subject length in the admin list.
    private static final int MAX_MESSAGE = 40;

    // Maximum wml deck size.
    private static final int MAX_WML = 700;


    // Init parameters.
    // Basic tags.
    private static final String BGCOLOR = "bgcolor";
    /**
     * These keys, together with BGCOLOR above, are looked up in the per-config Hashtable that
     * readConfig fills from key=value lines; the three foreground keys feed getFont, getFont1 and
     * getFont2.
     */
    private static final String FOREGROUND = "fgcolor";
    private static final String FOREGROUND1 = "fgcolor1";
    private static final String FOREGROUND2 = "fgcolor2";
    private static final String SIZE = "size";
    private static final String FACE = "face";
    /**
     * Storage directory key. When it is present, news lives in files under it; when it is absent,
     * the database keys below are used. readConfig appends a separator and drops the key if the
     * directory cannot be listed.
     */
    private static final String BASE = "dir";
    /**
     * Comma-separated role names checked by checkRoles before posting is allowed; when the key is
     * absent, anyone may post.
     */
    private static final String ADD = "post";
    private static final String TITLE = "title";
    private static final String ENCODING = "encoding";
    private static final String HEADER = "header";
    private static final String FOOTER = "footer";
    /**
     * Seconds for the HTML meta refresh; readConfig replaces a missing, non-numeric or
     * non-positive value with 600.
     */
    private static final String REFRESH = "refresh";
    /**
     * Value "0" makes getDataTable escape titles and bodies with prepareMsg; any other value sends
     * them out as stored, markup included.
     */
    private static final String HTML = "html";
    /**
     * Used both as the config key for items per page and as the query parameter for the page
     * number (HTML) or the first item number (WML).
     */
    private static final String PAGE = "page";
    /**
     * Value "1" lists the day's items newest first; any other value lists them oldest first.
     */
    private static final String SORT = "sort";
    /**
     * Serves as the config key whose value is the admin password, as the query parameter that
     * switches to admin mode, and as the action value for the login page.
     */
    private static final String ADMIN = "admin";
    private static final String ADMIN1 = "adm1";
    private static final String ADMIN2 = "adm2";
    /**
     * Form field name that carries the admin password from the login and admin pages.
     */
    private static final String PASS = "pss";
    private static final String DRIVER = "driver";
    private static final String URL = "url";
    private static final String USER = "user";
    private static final String PASSWORD = "password";
    private static final String TABLE = "table";
    private static final String JNDINAME = "jndiname";
    /**
     * Any value other than "server" makes the HTML list expand message bodies in the browser with
     * script, rather than reloading the page with the show action.
     */
    private static final String RUNAT = "runat";
    /**
     * Servlet init parameter naming a fixed config file; when it is absent, each request names its
     * config in the query and every generated link carries that name back.
     */
    private static final String CONFIG = "config";

    // Variable parameters.
    private static final String ACTION = "ctn";
    /**
     * Hidden admin form field that the admin page scripts set to choose between deleting the
     * selected item and going back to the main list.
     */
    private static final String ACTION1 = "ctn1";

    /**
     * Action values carried in the ctn parameter: list, post, show post form (WML), show one item;
     * the date, id and message names are request parameters.
     */
    private static final String GET = "gt";
    private static final String DATE = "date";
    private static final String SUBJECT = "sbjct";
    private static final String MESSAGE = "msg";
    private static final String PUT = "pt";
    private static final String PUT1 = "pt1";
    private static final String SHOW = "sw";
    private static final String ID = "id";
    private static final String DELETED = "dltd";
    /**
     * Query parameter filled with a fresh getId value to make each link URL unique and so bypass
     * caches; loadJDBC also uses the same name as a cfg key for its success marker.
     */
    private static final String FICT = "fct";

    // Default values of init parameters.
    private static final String DEFBGCOLOR = "#FFFFFF";
    /**
     * Defaults that readConfig applies when the config omits a key.
     */
    private static final String DEFFOREGROUND = "#000000";
    private static final String DEFFOREGROUND1 = "#008000";
    private static final String DEFFOREGROUND2 = "#000000";

    /**
     * Default refresh interval in seconds, used when the config value is missing or not a positive
     * integer.
     */
    private static final String DEFREFRESH = "600";

    private static final String DEFTITLE = "Examplesoft news";
    private static final String DEFENCODING = "ISO-8859-1";
    private static final String DEFHTML = "0";
    private static final String DEFPAGE = "10";
    private static final String DEFSORT = "1";
    /**
     * Config key under which readConfig stores the file's lastModified time as a string; getConfig
     * compares it to detect an edited file.
     */
    private static final String EDITED = "edited";
    private static final String DEFRUNAT = "server";

    /**
     * Initial values only; init replaces NEWLINE and SEPARATOR with the platform's line and file
     * separators. EXT is the extension of every record and body file.
     */
    private static String NEWLINE = "\n";
    private static String SEPARATOR = "/";
    private static String EXT = ".htm";

    /**
     * Set in init and used to resolve relative config paths against the web application root.
     */
    private ServletContext context = null;

    // Server cache.
    private Hashtable cfgs = null;
    // Synchronization.
    private Hashtable locks = null;


    /**
     * Builds an id string from the current millisecond time followed by HOW_LONG random digits.
     * Example: time 1000 with draws giving 3,1,6,2,5,4 yields "1000316254". The ids serve as file
     * names, database keys and cache-busting values.
     */
    private String getId() {
        String id = "";

        synchronized (SessionIdLock) {
            long num = System.currentTimeMillis();
            Random rnd = new Random();
            id = String.valueOf(num);
            for (int i = 1; i <= HOW_LONG; i++) {
                // nextDouble is in [0,1), so 1 + 6 * x truncates to 1..6; for example, x = 0.5
                // gives 4.
                int r = (int) (1 + HOW_LONG * rnd.nextDouble());
                id += r;
            }
        }

        return id;
    }


    /**
     * Runs once per servlet instance; it fetches the shared lock and config tables from the
     * context, or creates and publishes them if no instance has done so yet.
     */
    public void init(ServletConfig Config)
    throws ServletException {
        super.init(Config);

        context = Config.getServletContext();

        // Overwrites the static defaults with the platform values, so file paths built later with
        // SEPARATOR match the host OS.
        NEWLINE = System.getProperty("line.separator");

        SEPARATOR = System.getProperty("file.separator");


        // Reuses a table that another instance already stored in the context, so locks keyed by
        // storage directory are common to all instances.
        if ((locks = (Hashtable) context.getAttribute(NEWSLOCKS)) == null) {
            locks = new Hashtable();
            context.setAttribute(NEWSLOCKS, locks);
        }

        if ((cfgs = (Hashtable) context.getAttribute(NEWSCONFIGS)) == null) {
            cfgs = new Hashtable();
            context.setAttribute(NEWSCONFIGS, cfgs);
        }
    }



    /**
     * POST and GET take the same path; the post form and the admin pages rely on this because
     * their parameters arrive in the body while the action stays in the query string.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

        doGet(req, res);
    }



    public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

        int pos;

        // The request URL without its query serves as the base for every link and form action that
        // the pages generate.
        String url = (HttpUtils.getRequestURL(req)).toString();
        if ((pos = url.indexOf("?")) > 0) {
            url = url.substring(0, pos);
        }

        // The raw query string is parsed by getFromQuery without URL decoding; a missing query
        // becomes empty so the lookups return "".
        String query = req.getQueryString();
        query = (query == null) ? "" : query;

        String accept = req.getHeader("Accept");

        // A client is treated as WAP only when its Accept header mentions wap.wml; every other
        // client, including those sending no Accept header, gets HTML.
        if (accept != null && accept.indexOf("wap.wml") >= 0) {
            wmlClient(url, query, req, res);
        }
        else {
            htmlClient(url, query, req, res);
        }
    }



    // Access with WAP device.
    private void wmlClient(String url, String query, HttpServletRequest req, HttpServletResponse res)
    throws IOException {

        // WML content type; the XML prolog and DTD line must come before any card output.
        res.setContentType("text/vnd.wap.wml");

        PrintWriter out = res.getWriter();

        out.println ("<?xml version=\"1.0\"?>");
        out.println ("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");


        String configName = "";


        // Three ways to fill config file name.
        if((configName = getInitParameter(CONFIG)) == null) {
            // Without the init parameter, the config name is taken from config=, or else the whole
            // query is used as the name (as in "?news.cfg"). The name is kept only if the resolved
            // file lies inside the web application root; otherwise it becomes "".
            configName = getFromQuery(query, CONFIG + "=");
            configName = (configName.length() == 0) ? query : configName;
            configName = isInsideFolder(context.getRealPath("/"), lookupFile(configName)) ? configName : "";
        }

        // Each value is the first match in the raw query, so a request can carry any mix of these
        // parameters.
        String action = getFromQuery(query, ACTION + "=");
        String dateStr = getFromQuery(query, DATE + "=");
        String pageStr = getFromQuery(query, PAGE + "=");
        String idStr = getFromQuery(query, ID + "=");
        String adminStr = getFromQuery(query, ADMIN + "=");


        // A missing page value means the first page or the first item.
        pageStr = (pageStr.length() == 0) ? "1" : pageStr;

        // With no action, the presence of admin= chooses the admin login; otherwise the news list
        // is shown.
        if (action.length() == 0) {
            if (adminStr.length() == 0) {
                action = GET;
            } else {
                action = ADMIN;
            }
        }


        // The date parameter is either a day offset or a literal day string. Empty, non-numeric or
        // non-positive values mean today, and 1..365 means that many days back, so date=1 gives
        // yesterday as yyyyMMdd. Values of 366 or more, such as an eight-digit yyyyMMdd string,
        // are kept as given.
        if (dateStr.length() == 0) {
            dateStr = getCurrentDate(0);
        } else {
            long days = 0;

            try {
                days = Long.parseLong(dateStr);
            } catch (Exception e) {
                days = -1;
            }

            if (days <= 0) {
                dateStr = getCurrentDate(0);
            } else if (days < 366) {
                dateStr = getCurrentDate((int) days);
            }
        }


        // Cached per config name and reread only when the file's modification time changes.
        Hashtable cfg = getConfig(configName);


        // Stops with an error card before any storage access when the config names neither a
        // directory nor a complete database setup.
        if (!checkPersistence(cfg)) {
            out.println("<wml>");
            out.println("<card id=\"error\" title=\"Error\">");
            out.println("<p>Check out persistence settings. Wrong configuration file</p>");
            out.println("</card>");
            out.println("</wml>");
            out.flush();
            out.close();

            return;
        }


        // Error codes from loadJDBC: 1 means the driver class failed, 2 means the JNDI lookup
        // failed, and anything else means no connection; 0 covers file storage too.
        int error = loadJDBC(cfg);
        if (error != 0) {
            out.println("<wml>");
            out.println("<card id=\"error\" title=\"Error\">");
            if (error == 1) {
                out.println("<p>Could not load JDBC driver.</p>");
            } else if (error == 2) {
                out.println("<p>Could not find datasource</p>");
            } else {
                out.println("<p>Could not connect to database.</p>");
            }
            out.println("</card>");
            out.println("</wml>");
            out.flush();
            out.close();

            return;
        }


        // Whether this user may post, based on the config's role list; it gates both the post
        // action and the Post link.
        boolean add = checkRoles(req, (String) cfg.get(ADD));

        // Show news.
        if (action.equals(GET)) {
            out.println(showWmlData(url, configName, dateStr, pageStr, cfg, add));
        }

        // Add news.
        else if (action.equals(PUT) && add) {
            out.println(addNews(url, configName, cfg, req));
        }

        // Show post message.
        else if (action.equals(PUT1)){
            out.println(showPostMessage(url, configName));
        }

        // Show one message.
        else if (action.equals(SHOW)) {
            // dateStr is needed because file storage keeps the body in that day's directory.
            out.println(showWmlMessage(dateStr, idStr, cfg));
        }

        // Switch to admin mode is not supported on WML.
        else if (action.equals(ADMIN) || action.equals(ADMIN1) || action.equals(ADMIN2)) {
            // All three admin actions get the same refusal card on WAP.
            out.println(notSupported());
        }

        // Main.
        else {
            // Unknown action values fall back to the news list.
            out.println(showWmlData(url, configName, dateStr, pageStr, cfg, add));
        }

        out.flush();
        out.close();
    }


    // Access with HTML browser.
    private void htmlClient(String url, String query, HttpServletRequest req, HttpServletResponse res)
    throws IOException {

        // Same request parsing, config loading and checks as wmlClient, with HTML error pages and
        // admin support.
        res.setContentType("text/html");

        PrintWriter out = res.getWriter();

        String configName = "";

        // Three ways to fill config file name.
        if ((configName = getInitParameter(CONFIG)) == null) {
            // Same three-way config name rule as for WML: the init parameter, then config=, then
            // the whole query, limited to files under the web root.
            configName = getFromQuery(query, CONFIG + "=");
            configName = (configName.length() == 0) ? query : configName;
            configName = isInsideFolder(context.getRealPath("/"), lookupFile(configName)) ? configName : "";
        }


        String action = getFromQuery(query, ACTION + "=");
        String dateStr = getFromQuery(query, DATE + "=");
        String pageStr = getFromQuery(query, PAGE + "=");
        String idStr = getFromQuery(query, ID + "=");
        String adminStr = getFromQuery(query, ADMIN + "=");


        pageStr = (pageStr.length() == 0) ? "1" : pageStr;

        if (action.length() == 0) {
            if (adminStr.length() == 0) {
                action = GET;
            } else {
                action = ADMIN;
            }
        }


        // Same day-offset rule as for WML: 1..365 means days back, 366 and above is a literal day
        // string, and anything else means today.
        if (dateStr.length() == 0) {
            dateStr = getCurrentDate(0);
        } else {
            long days = 0;

            try {
                days = Long.parseLong(dateStr);
            } catch (Exception e) {
                days = -1;
            }

            if (days <= 0) {
                dateStr = getCurrentDate(0);
            } else if (days < 366) {
                dateStr = getCurrentDate((int) days);
            }
        }


        Hashtable cfg = getConfig(configName);


        // The same persistence and JDBC checks as for WML, reported as bare HTML.
        if (!checkPersistence(cfg)) {
            out.println("<html>");
            out.println("<br>Check out persistence settings. Wrong configuration file");
            out.println("</html>");
            out.flush();
            out.close();

            return;
        }

        int error = loadJDBC(cfg);
        if (error != 0) {
            out.println("<html>");
            if (error == 1) {
                out.println("<br>Could not load JDBC driver.");
            } else if (error == 2) {
                out.println("<br>Could not find datasource.");
            } else {
                out.println("<br>Could not connect to database.");
            }
            out.println("</html>");

            out.flush();
            out.close();

            return;
        }


        // The role check result is also passed to the list pages, which show the post form only
        // for today.
        boolean add = checkRoles(req, (String) cfg.get(ADD));

        // Show news.
        if (action.equals(GET)) {
            out.println(showHtmlData(url, configName, dateStr, pageStr, null, cfg, add));
        }

        // Add news.
        else if (action.equals(PUT) && add) {
            out.println(addNews(url, configName, cfg, req));
        }

        // Show one message.
        else if (action.equals(SHOW)) {
            // Renders the full list with the body of item idStr expanded inline; in script mode
            // every body is emitted hidden anyway.
            out.println(showHtmlData(url, configName, dateStr, pageStr, idStr, cfg, add));
        }

        // Switch to admin mode.
        else if (action.equals(ADMIN)) {
            // Password form; the ADMIN1 branch checks the password and lists the day's items, and
            // ADMIN2 handles the buttons on that list.
            out.println(showAdminPage(url, configName, dateStr, cfg));
        }

        // Admin list of the day's messages.
        else if (action.equals(ADMIN1)) {
            out.println(mainAdminPage(url, configName, dateStr, cfg, req));
        }

        // Admin button: delete a message, or back to main.
        else if (action.equals(ADMIN2)) {
            out.println(subAdminPage(url, configName, dateStr, cfg, req));
        }

        // Main.
        else {
            out.println(showHtmlData(url, configName, dateStr, pageStr, null, cfg, add));
        }

        out.flush();
        out.close();
    }


    /**
     * Handles the admin list form: it checks the posted password against the config, then either
     * returns to the main list or deletes the selected item and redisplays the admin list. If the
     * config has no admin key, adminPassword is null and no password can match, so only the login
     * page is ever shown.
     */
    private String subAdminPage(String url, String configName, String dateStr, Hashtable cfg, HttpServletRequest req) {

        String givenPassword = req.getParameter(PASS);
        String adminPassword = (String) cfg.get(ADMIN);

        String base = (String) cfg.get(BASE);

        String act1 = req.getParameter(ACTION1);
        boolean showItems = checkRoles(req, (String) cfg.get(ADD));


        givenPassword = (givenPassword == null) ? "" : givenPassword;
        // A missing ACTION1 is treated as the Main button.
        act1 = (act1 == null) ? GET : act1;

        if (!givenPassword.equals(adminPassword)) {
            return showAdminPage(url, configName, dateStr, cfg);
        }


        // User pushed button main.
        if (act1.equals(GET)) {
            return showHtmlData(url, configName, dateStr, "1", null, cfg, showItems);
        }

        // User set new value for delete item.
        String id = req.getParameter(MESSAGE);

        // With no storage directory the item is deleted by Id in the database; any SQL failure is
        // ignored and the admin list is shown again.
        if (base == null) {
            // Database persistence.
            Connection conn = getConnection(cfg);

            if (conn != null) {
                try {
                    PreparedStatement p = conn.prepareStatement("delete from " + cfg.get(TABLE) + " where Id=?");
                    p.setString(1, id);

                    p.executeUpdate();
                    p.close();
                } catch (Exception e) {
                } finally {
                    try { conn.close(); } catch (Exception e) {}
                }
            }

        }
        // Base else.
        else {
            // base already ends with a separator (readConfig ensures it), so this is the day's
            // directory, such as base plus "yyyyMMdd".
            String dir = base + dateStr;
            String htm = id + EXT;
            try {
                // Delete record.
                File file = new File(dir, htm);
                // The record is deleted only when its canonical path is inside the day directory,
                // so an id containing path steps that leave it is ignored.
                if (isInsideFolder(dir, file)) {
                    file.delete();
                }

                // Delete message body.
                File file1 = new File(dir, Character.toString('_') + htm);
                // The body file has the same name with a leading underscore; it is removed
                // separately and may not exist.
                if (isInsideFolder(dir, file1)) {
                    file1.delete();
                }
            } catch (Exception e) {}
        }


        // mainAdminPage checks the same posted password again before listing.
        return mainAdminPage(url, configName, dateStr, cfg, req);
    }

    /**
     * Shows the day's items in a select box with Delete and Main buttons, after checking the
     * posted password; a missing or wrong password returns the login page.
     */
    private String mainAdminPage(String url, String configName, String dateStr, Hashtable cfg, HttpServletRequest req) {

        String givenPassword = req.getParameter(PASS);
        String adminPassword = (String) cfg.get(ADMIN);
        String userStr = "";

        StringBuffer txt = new StringBuffer("");

        if (givenPassword == null) {
            return showAdminPage(url, configName, dateStr, cfg);
        }

        if (!givenPassword.equals(adminPassword)) {
            return showAdminPage(url, configName, dateStr, cfg);
        }

        // The config name is repeated in the form action only when it came from the query, so the
        // follow-up request loads the same config.
        if (getInitParameter(CONFIG) == null) {
            userStr = CONFIG + "=" + configName + "&";
        }


        // Pairs of id and short label, so the Vector always holds an even number of elements.
        Vector names = adminData(dateStr, cfg);
        String font0 = getFont(cfg);
    

        txt.append("<html>\n");

        txt.append("<head>\n");
        txt.append("<title>" + cfg.get(TITLE) + " Administrator" + "</title>\n");
        txt.append("</head>\n");
        
        txt.append("<body bgcolor=\"" + cfg.get(BGCOLOR) + "\">\n");
        txt.append(font0 + "\n");

        // Both script functions submit the same form to ADMIN2; fun1 sets ACTION1 to ADMIN2 to
        // delete, and fun2 sets it to GET to return to the list, which subAdminPage then reads.
        txt.append("<script language=\"JavaScript\">\n");
        txt.append("function fun1()\n");
        txt.append("{\n");
        txt.append("document.forms[0]." + ACTION1 + ".value='" + ADMIN2 + "';\n");
        txt.append("document.forms[0].submit();\n");
        txt.append("}\n");
        txt.append("function fun2()\n");
        txt.append("{\n");
        txt.append("document.forms[0]." + ACTION1 + ".value='" + GET + "';\n");
        txt.append("document.forms[0].submit();\n");
        txt.append("}\n");
        txt.append("</script>\n");

        // Insert header from separate file.
        String sz;
    

        if ((sz = (String) cfg.get(HEADER)) != null) {
            txt.append(getFile(sz, true) + NEWLINE);
        }
    
        txt.append("<center><h2>" + cfg.get(TITLE) + " Administrator</h2></center>\n");
        txt.append("<br>\n");
        // Expects dateStr to be yyyyMMdd; the slices 0-4, 4-6 and 6-8 give year-month-day for
        // display.
        txt.append("<br><b>Date:</b>&nbsp;<i>" +
            dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8) + "</i>\n");
        txt.append("<br>" + "<br>\n");
        txt.append("<table width=\"100%\" border=\"0\">\n");
        // The target action is always ADMIN2; the date travels in the query so the delete acts on
        // the directory or day being shown.
        txt.append("<form method=\"post\" action=\"" + url + "?" + userStr + ACTION + "=" + ADMIN2 + "&" + DATE + "=" + dateStr + "\">\n");


        // A size above one means at least one id/label pair.
        if (names.size() > 1) {
            txt.append("<tr>\n");
            txt.append("<td><select name=\"" + MESSAGE + "\">\n");

            // Steps by two over the pairs: the id is the option value and the escaped label is the
            // visible text.
            for (int i = 0; i < names.size(); i += 2) {
                txt.append("<option value=\"" + names.elementAt(i) + "\">");
                txt.append(prepareMsg((String) names.elementAt(i + 1)));
                txt.append("</option>\n");
            }

            txt.append("</select></td>\n");
            txt.append("<td align=left><input type=button value=\"Delete\" onClick=\"fun1();\"></td>\n");
            txt.append("</tr>\n");
        } else {
            txt.append("<tr><td nowrap>" + font0 + "No messages</font></td></tr>\n");
        }

        txt.append("<tr><td>" + font0 + "&nbsp;</font></td><td align=left><input type=button value=\" Main \" onClick=\"fun2();\"></td></tr>\n");
    
        txt.append("<input type=hidden name=\"" + ACTION1 + "\" value=\"\">\n");
        // Hidden field that repeats the config's admin password, so the button post passes the
        // check in subAdminPage without asking again.
        txt.append("<input type=hidden name=\"" + PASS + "\" value=\"" + cfg.get(ADMIN) + "\">\n");
        txt.append("</form>\n");
    

        txt.append("</table>\n");
    
        txt.append("</font>\n");

    
        // Insert footer from separate file.
        if ((sz = (String) cfg.get(FOOTER)) ==null) {
        } else {
            txt.append(getFile(sz, true) + NEWLINE);
        }
        

        txt.append("</body>\n");
        txt.append("</html>\n");

        return txt.toString();
    }



    /**
     * Builds the admin login page; its form posts the password to ADMIN1 for the given date, and
     * the page is also returned after any failed password check.
     */
    private String showAdminPage(String url, String configName, String dateStr, Hashtable cfg) {
        
        StringBuffer txt = new StringBuffer("");
        String font0 = getFont(cfg);
        String userStr = "";    

        if (getInitParameter(CONFIG) == null) {
            userStr = CONFIG + "=" + configName + "&";
        }


        txt.append("<html>\n");

        txt.append("<head>\n");
        txt.append("<title>" + cfg.get(TITLE) + " Administrator" + "</title>\n");
        txt.append("</head>\n");

        txt.append("<body bgcolor=\"" + cfg.get(BGCOLOR) + "\">\n");
        txt.append(font0 + NEWLINE);

        //Insert header from separate file.

        String sz;


        if ((sz = (String) cfg.get(HEADER)) != null) {
            txt.append(getFile(sz, true) + NEWLINE);
        }

        txt.append("<center><h2>" + cfg.get(TITLE) + " Administrator</h2></center>\n");
        txt.append("<br><center>\n");

        // The date is kept in the action URL so the day being viewed survives the login step.
        txt.append("<form method=\"post\" action=\"" + url + "?" + userStr + ACTION + "=" +
            ADMIN1 + "&" + DATE + "=" + dateStr + "\">\n");

        txt.append("<table><tr><td nowrap>" + font0 +
            "Password:&nbsp;" + "<input type=\"password\" name=\"" + PASS + "\">" + "</font></td><td align=left>" +
            font0 + "<input type=submit value=\"Submit\">" + "</font></td></tr></table>\n");

        txt.append("</form>\n");
        txt.append("</center>\n");
        txt.append("</font>\n");

    
        //Insert footer from separate file.
        if ((sz = (String) cfg.get(FOOTER)) == null) {
        } else {
            txt.append(getFile(sz, true) + NEWLINE);
        }
        
        

        txt.append("</body>\n");
        txt.append("</html>\n");


        return txt.toString();
    }



    // Insert data to persistence layer.
    private String addNews(String url, String configName, Hashtable cfg, HttpServletRequest req) {

        // Subject and message come from request parameters, which include the POST body, unlike
        // the query-parsed values elsewhere.
        String sub = req.getParameter(SUBJECT);
        String msg = req.getParameter(MESSAGE);
        String encoding = (String) cfg.get(ENCODING);
        String requestEncoding = req.getCharacterEncoding();
        String base = (String) cfg.get(BASE);

        // A new item always goes under today's date with a fresh id, whatever date the page
        // showed.
        String dateStr = getCurrentDate(0);
        String idStr = getId();


        // Create a calendar for get time.
        Calendar cal = Calendar.getInstance();
        // Returns an information about the time it was created.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        boolean failed = false;

        // Both fields are trimmed and re-decoded into the config encoding. A subject that is empty
        // after decoding cancels the post (sub becomes null), so nothing is stored but today's
        // list is still returned.
        if (sub != null) {
            sub = sub.trim();
            msg = msg.trim();

            String subStr = decodeString(sub, requestEncoding, encoding);
            String msgStr = decodeString(msg, requestEncoding, encoding);

            if (subStr.length() == 0) {
                sub = null;
            } else {
                sub = subStr;
                msg = msgStr;
            }
        }


        // User pressed submit button.
        if (sub != null) {

            // Database branch: the Msg column is listed only when a body was given, so a
            // subject-only item leaves Msg to the table default, which fillData then reads as no
            // body. For example, with a body the statement is "insert into T
            // (Id,Moment,Subject,Msg) values (?,?,?,?)". Moment is the millisecond time as a
            // string.
            if (base == null) {
    
                // The case when base is in database persistence.
                Connection conn = getConnection(cfg);

                if (conn != null) {
                    try {
                        String s = "insert into " + cfg.get(TABLE) + " (Id,Moment,Subject";
                        if (msg.length() > 0) {
                            s += ",Msg";
                        }
                        s += ") values (?,?,?";
                        if (msg.length() > 0) {
                            s += ",?";
                        }

                        s += ")";

                        PreparedStatement p = conn.prepareStatement(s);

                        p.setString(1, idStr);
                        p.setString(2, "" + cal.getTime().getTime());
                        p.setString(3, sub);
                        if (msg.length() > 0) {
                            p.setString(4, msg);
                        }

                        p.executeUpdate();
                        p.close();
                    } catch (Exception e) {
                        failed = true;
                    } finally {
                        try { conn.close(); } catch (Exception e) {}
                    }
                } // Conn test.
            } // Base else.
            else {
                // The case when base is in storage persistence.
                String recStr = formatString(hour, 2) + ":" + formatString(minute, 2) + " " + sub;


                // The record line is "HH:MM subject", so a post at 9:05 with subject Hello stores
                // "09:05 Hello". The outer lock is the per-directory object that readConfig
                // registers and that fillData also holds while listing. The inner lock on the
                // config's directory string covers creating the day folder.
                synchronized (locks.get(base)) {
                    try {
                        synchronized (cfg.get(BASE)) {
                            try {
                                File file = new File(base, dateStr);
                                if (!file.exists()) {
                                    file.mkdir();
                                }
                            } catch (Exception e) {}
                        }

                        // Appends to base/date/id.htm, creating the file on first write; the id is
                        // unique per call, so the file normally holds a single line.
                        FileWriter fw = new FileWriter(base + dateStr + SEPARATOR + idStr + EXT, true);
                        PrintWriter out0 = new PrintWriter(fw);
                        out0.println(recStr);
                        out0.flush();
                        out0.close();
                        // PrintWriter swallows IOExceptions, so checkError is the only way to
                        // learn that the write failed.
                        failed = out0.checkError();


                        // The body file _id.htm is written only for a non-empty message; its
                        // presence is what fillData reports as the item having a body.
                        if (msg.length() > 0) {
                            FileWriter fw1 = new FileWriter(base + dateStr + SEPARATOR + Character.toString('_') + idStr + EXT, true);
                            PrintWriter out1 = new PrintWriter(fw1);
                            out1.println(msg);
                            out1.flush();
                            out1.close();
                            failed |= out1.checkError();
                        } // Message test.

                    } catch (Exception e) {
                        failed = true;
                    }
                } // Lock.
            } // Base else.
        } // Sub test.


        // The reply format is chosen again from Accept; success shows today's first page with
        // posting enabled, and failure returns a short error in the client's markup.
        String accept = req.getHeader("Accept");
        

        // WAP clients get WML back.
        if (accept != null && accept.indexOf("wap.wml") >= 0){
            if (failed) {
                return "<wml>\n<card id=\"error\" title=\"Error\">\n<p>Could not store the news.</p>\n</card>\n</wml>\n";
            }
            return showWmlData(url, configName, getCurrentDate(0), "1", cfg, true);}

        if (failed) {
            return "<html>\n<br>Could not store the news.\n</html>\n";
        }

        //return a subsequent HTML.
        return showHtmlData(url, configName, getCurrentDate(0), "1", null, cfg, true);
    }




    /**
     * Returned for any admin action from a WAP client.
     */
    private String notSupported() {

        StringBuffer txt = new StringBuffer("");

        txt.append("<wml>\n");
        txt.append("<card id=\"dummy\" title=\"Not supported\">\n");
        txt.append("<p>Admin mode is not supported here</p>\n");
        txt.append("</card>\n");
        txt.append("</wml>\n");
        return txt.toString();
    }



    /**
     * Builds a deck with two cards: mainnews holds as many items as fit, and newsactions holds
     * Next, Post and Refresh links. WML is XML, so query separators are written as &amp;.
     */
    private String showWmlData(String url, String configName, String dateStr, String pageStr, Hashtable cfg, boolean add) {
        int pos;
    
        // Current deck.
        StringBuffer txt = new StringBuffer("");
    
        // Next deck.
        String txt1;
        String userStr = "";

        if (getInitParameter(CONFIG) == null) {
            userStr = CONFIG + "=" + configName + "&amp;";
        }


        txt.append("<wml>\n");
        // Added for generate no cache under wap pages.
        txt.append("<head>\n");
        txt.append("<meta http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\"/>\n");
        txt.append("</head>\n");
        txt.append("<card id=\"mainnews\" title=\"" + cfg.get(TITLE) + "\">\n");
        txt.append("<do type=\"accept\" label=\"Actions\">\n");
        txt.append("<go href=\"#newsactions\"/>\n");
        txt.append("</do>\n");

        txt.append("<p><b>" + cfg.get(TITLE) + "</b></p>\n");

        // Get starting page for next deck.
        pos = getWmlDataTable(url, configName, dateStr, pageStr, txt, cfg);
        txt.append("</card>\n");
        txt.append("<card id=\"newsactions\" title=\"Actions\">\n");

        // The Next link carries that item number as page, so the next deck starts where this one
        // was cut off.
        if (pos > 0) {
            txt1 = "<p><a href=\"" + url + "?" +
                userStr + DATE + "=" + dateStr + "&amp;" + PAGE + "=" + pos + "&amp;" +
                FICT + "=" + getId() + "\">Next</a></p>\n";
        
            txt.append(txt1);
        }
            
        if (add) {
            // Posting is offered only when the deck shows today, since addNews always stores under
            // today.
            if (dateStr.equals(getCurrentDate(0))) {
                txt1 = "<p><a href=\"" + url + "?" +
                    userStr + ACTION + "=" + PUT1 + "&amp;" +
                    FICT + "=" + getId() + "\">Post</a></p>\n";

                txt.append(txt1);
            }
        }

        // Each link gets a fresh FICT value so a cached deck is not reused.
        txt1 = "<p><a href=\"" + url + "?" + 
            userStr + FICT + "=" + getId() + "\">Refresh</a></p>\n";

        txt.append(txt1);

        txt.append("</card>\n");
        txt.append("</wml>\n");
    
        return txt.toString();
    }

    // Form template.
    private String showPostMessage(String url, String configName) {

        // Post form for WAP; the go element posts the WML variables sSubj and sMsg under the sbjct
        // and msg names that addNews reads.
        StringBuffer txt = new StringBuffer("");

        String userStr = "";

        if (getInitParameter(CONFIG) == null){
            userStr = CONFIG + "=" + configName + "&amp;";
        }

        txt.append("<wml>\n");
        txt.append("<card id=\"postcard\" title=\"Post news\">\n");
        txt.append("<do type=\"accept\" label=\"Post\">\n");
        // The action rides in the URL because WAP clients are routed back through doGet, and the
        // query is parsed separately from the posted fields.
        txt.append("<go href=\"" + url + "?" + ACTION + "=" + PUT + "&amp;" + 
            userStr + FICT + "=" + getId() + "\" method=\"post\">\n");
        txt.append("<postfield name=\"" + SUBJECT + "\" value=\"$(sSubj)\"/>\n");
        txt.append("<postfield name=\"" + MESSAGE + "\" value=\"$(sMsg)\"/>\n");
        txt.append("</go>\n");
        txt.append("</do>\n");

        txt.append("<p>\n");
        txt.append("Subject: <input type=\"text\" name=\"sSubj\" emptyok=\"false\"/><br/>\n");
        txt.append("Message: <input type=\"text\" name=\"sMsg\" emptyok=\"false\"/><br/>\n");
        txt.append("</p>\n");

        txt.append("</card>\n");
        txt.append("</wml>\n");

        return txt.toString();
    }

    // View message page.
    private String showWmlMessage(String dateStr, String idStr, Hashtable cfg) {
        // Shows one item's body on a card: it reads the Msg column, or the _id.htm file of that
        // day, and gets "" when nothing is found.
        StringBuffer txt = new StringBuffer("");
        String recStr;
        String idStr0 = Character.toString('_') + idStr;
        String base = (String) cfg.get(BASE);

        txt.append("<wml>\n");
        txt.append("<card id=\"onemessage\" title=\"Message\">\n");

        if (base == null) {
            // The case when base is in database persistence.
            recStr = getDbField(cfg, "Msg", idStr);
        } else {
            // The case when base is in storage persistence.
            String fl = base + dateStr + SEPARATOR + idStr0 + EXT;

            // The body file is read only when its canonical path stays inside the day directory;
            // otherwise the card shows an empty body.
            if (isInsideFolder(base + dateStr, new File(fl))) {
                recStr = getFile(fl, false);
            } else {
                recStr = "";
            }
        } // Base else.

        // Bodies longer than 1000 characters are cut to 1000 with "..." appended, to keep the deck
        // small.
        if (recStr.length() > 1000) {
            recStr = recStr.substring(0, 1000) + "...";
        }


        // Escapes the markup characters first, then doubles each '$', because WML reads a single
        // dollar as a variable reference.
        recStr = prepareMsg(recStr);
        recStr = replaceDollar(recStr);

        txt.append("<p>" + recStr + "</p>\n");

        txt.append("</card>\n");
        txt.append("</wml>\n");
        return txt.toString();
    }

    // Main template.
    private String showHtmlData(String url, String configName, String dateStr, String pageStr, String param1, Hashtable cfg, boolean add) {

        // Builds the HTML list page: refresh header, optional toggle script, link style, header
        // file, the item table, the post form for today, and the footer file.
        StringBuffer txt = new StringBuffer("");

        String font0 = getFont(cfg);


        txt.append("<html>\n");
        txt.append("<head>\n");

        // Config name comes from the init parameter.
        if(getInitParameter(CONFIG) != null){
            // Without the init parameter, the refresh URL carries the bare config name as the
            // whole query, which the config lookup in htmlClient accepts when no config= is
            // present.
            txt.append("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"" + cfg.get(REFRESH) + ";URL=" + url + "\">\n");
        } else { 
            // Config name comes from the query string.
            txt.append("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"" + cfg.get(REFRESH) + ";URL=" + url + "?" + configName + "\">\n");
        }

        txt.append ("<title>" + cfg.get(TITLE) + "</title>\n");

        txt.append("</head>\n");

        txt.append("<body bgcolor=\"" + cfg.get(BGCOLOR) + "\">\n");


        // The toggle script is emitted only in browser-expansion mode, where each item link calls
        // showNewsMessage with "n" plus its id.
        if (!"server".equals(cfg.get(RUNAT))) {
            txt.append("<script language=\"JavaScript\">\n");
            txt.append("function showNewsMessage(id)\n");
            txt.append("{var dddd;\n");
            txt.append("if(document.all)\n");
            txt.append("{dddd=document.all[id].style;\n");
            txt.append("if (dddd.display==\"none\") dddd.display=\"block\";\n");
            txt.append("else    dddd.display=\"none\";\n");
            txt.append("}\n");
            txt.append("else\n");
            txt.append("if(document.layers)\n");
            txt.append("{dddd=document.layers[id];\n");
            txt.append("if (dddd.visibility==\"show\") dddd.visibility=\"hide\";\n");
            txt.append("else   dddd.visibility=\"show\";\n");
            txt.append("}\n");
            txt.append("}\n");
            txt.append("</script>\n");
        }


        txt.append(font0);
        txt.append(NEWLINE);

    
        // Link style.
        txt.append(getStyle(cfg));
        txt.append(NEWLINE);


        String sz;


        // Insert header.
        if ((sz = (String) cfg.get(HEADER)) != null) {
            txt.append(getFile(sz, true) + NEWLINE);
        }

        txt.append("<center><h1>" + cfg.get(TITLE) + "</h1></center>\n");
    

        // param1 is the id whose body should be expanded inline in server mode, or null for none.
        txt.append(getDataTable(url, configName, dateStr, pageStr, param1, cfg));

        if (add) {
            // Posting only for today's news.
            if (dateStr.equals(getCurrentDate(0))) {
                txt.append(getAddDialogue(url, configName, cfg));
            }
        }
    
        //Insert footer.
        if ((sz = (String) cfg.get(FOOTER)) == null){
        } else {
            txt.append(getFile(sz, true) + NEWLINE);
        }
        
        txt.append("\n<br><br>");

        txt.append(CPR + VERSION);

        txt.append("\n</font>");


        txt.append("</body>\n");

        txt.append("</html>\n");

        return txt.toString();
    }





    public String getServletInfo() {
        return "News servlet " + VERSION + " (c) Examplesoft  mailto: info@examplesoft.example";
    }


    /**
     * HTML post form; the field names match the parameters addNews reads, and the action is PUT
     * with the config name when it came from the query.
     */
    private String getAddDialogue(String url, String configName, Hashtable cfg) {
        StringBuffer txt = new StringBuffer("");

        String font0 = getFont(cfg);
        String userStr = "";

        if (getInitParameter(CONFIG) == null){
            userStr = CONFIG + "=" + configName + "&";
        }

        txt.append ("<form method=post action=\"" + url + "?" + userStr + ACTION + "=" + PUT + "\">\n");

        txt.append ("<table width=\"98%\" border=\"0\">\n");

        txt.append ("<tr><td nowrap valign=top align=right>" + font0 + "Subject:</font></td>");
        txt.append ("<td nowrap align=left>" + font0);

        txt.append ("<textarea name=\"" + SUBJECT + "\" rows=2 cols=60></textarea>\n");

        txt.append ("</font></td></tr>\n");

        txt.append("<tr><td nowrap valign=top align=right>" + font0 + "Message:</font></td>");
        txt.append("<td nowrap align=left>" + font0);


        txt.append("<textarea name=\"" + MESSAGE + "\" rows=6 cols=60></textarea>\n");
    
        txt.append("</font></td></tr>\n");
        txt.append("<tr><td colspan=2 align=center>" + font0 + "<input type=\"submit\" value=\"Submit\"></font></td></tr>\n");


        txt.append("</table>\n");


        txt.append("</form>");


        return txt.toString();
    }


    /**
     * Appends one paragraph per item from the flat id/title/flag triples that fillData returns.
     * pageStr here is a 1-based item number, not a page. pageNumber is increased per item shown
     * and returned as soon as the next paragraph would push the whole deck past MAX_WML
     * characters; 0 means all remaining items fit.
     */
    private int getWmlDataTable(String url, String configName, String dateStr, String pageStr, StringBuffer txt, Hashtable cfg) {
        int count;
        int pageNumber;
        String userStr = "";

        if (getInitParameter(CONFIG) == null) {
            userStr = CONFIG + "=" + configName + "&amp;";
        }

        Vector names = fillData(url, configName, dateStr, cfg);

        count = names.size();


        // Ascending example: page=4 starts at index 3*(4-1)=9, the fourth item. Descending
        // example: with 12 elements (4 items) and page=1, i=11 reads elements 9, 10 and 11 (the
        // last item), then 8, 5 and 2, and stops at -1.
        if (count > 0) {
        
            // Index of the first message to show.
            try {
                pageNumber = Integer.parseInt(pageStr);
                if (pageNumber <= 0) {
                    pageNumber = 1;
                }
            } catch (Exception e) {
                pageNumber = 1;
            }



            if (((String) cfg.get(SORT)).equals("1")) {
                // descending order.
                
                int i = count - 3 * (pageNumber - 1) - 1;

                for (; i > 0;) {
                    String idStr = (String) names.elementAt(i - 2);
                    String title = (String) names.elementAt(i - 1);
                    title = prepareMsg(title);
                    title = replaceDollar(title);

                    String msgStr = (String) names.elementAt(i);

                    String txt1;

                    // Only items with a body link to the show action; the link repeats the
                    // original pageStr so the user can return to the same deck.
                    if (msgStr.length() > 0){
                        txt1 = "<p><a href=\"" + url + "?" + userStr + ACTION + "=" +
                            SHOW + "&amp;" + ID + "=" + idStr + "&amp;" + DATE + "=" + dateStr + "&amp;" + PAGE + "=" +
                            pageStr + "\">" + title + "</a>";
                    } else {
                        txt1 = "<p>" + title;
                    }

                    // Close the paragraph.
                    txt1 += "</p>\n";

                    // The limit counts the whole deck built so far, including the card header, not
                    // just the items.
                    if ((txt1.length() + txt.toString().length()) > MAX_WML) {
                        return pageNumber;
                    } else {
                        txt.append(txt1);
                    }

                    i -= 3;
                    pageNumber++;

                }

            } // Sort test.


            // Ascending order.
            else {
                for (int i = 3 * (pageNumber - 1); i < count;) {
                    String idStr = (String) names.elementAt(i);
                    String title = (String) names.elementAt(i + 1);
                    title = prepareMsg(title);
                    title = replaceDollar(title);

                    String msgStr = (String) names.elementAt(i + 2);

                    String txt1;

                    if (msgStr.length() > 0) {
                        txt1 = "<p><a href=\"" + url + "?" + userStr + ACTION + "=" +
                            SHOW + "&amp;" + ID + "=" + idStr + "&amp;" + DATE + "=" + dateStr + "&amp;" + PAGE + "=" +
                            pageStr + "\">" + title + "</a>";
                    } else {
                        txt1 = "<p>" + title;
                    }

                    // Close the paragraph.
                    txt1 += "</p>\n";

                    if ((txt1.length() + txt.toString().length()) > MAX_WML) {
                        return pageNumber;
                    } else {
                        txt.append(txt1);
                    }

                    i += 3;
                    pageNumber++;
                }
            } // Else.
        } // Count test.


        else {
            // An empty day still produces a valid card.
            txt.append("<p>No messages</p>\n");
        }

        return 0;
    }




    /**
     * Builds the HTML table for one page of the day's items and the page links. The flat Vector
     * from fillData holds three elements per item (id, "HH:MM subject", body flag), so every index
     * is scaled by 3. An empty day yields an empty string.
     */
    private String getDataTable(String url, String configName, String dateStr, String pageStr, String shownId, Hashtable cfg) {


        StringBuffer txt = new StringBuffer("");
        String idStr, idStr0, msgStr, recStr;

        int perPage, pages, count, currentPage, i;


        String font0 = getFont(cfg);
        String font1 = getFont1(cfg);
        String font2 = getFont2(cfg);


        String base = (String) cfg.get(BASE);

        String userStr = "";

        // doHtml is true unless the html key is "0"; when false, titles and bodies are escaped.
        boolean doHtml = !((String) cfg.get(HTML)).equals("0");

        boolean doJavaScript = !"server".equals(cfg.get(RUNAT));

        if (getInitParameter(CONFIG) == null) {
            userStr = CONFIG + "=" + configName + "&";
        }

        Vector names = fillData(url, configName, dateStr, cfg);

        count = names.size();

        if (count > 0) {
        
            // Messages per page.
            perPage = Integer.parseInt((String) cfg.get(PAGE));

            // Pages are rounded up: 30 elements (10 items) with 4 per page gives 30/12 = 2, and
            // since 24 < 30 the result is 3 pages.
            pages = count / (3 * perPage);
            if (pages * 3 * perPage < count) {
                pages++;
            }

            // Current page.
            try {
                currentPage = Integer.parseInt(pageStr);
                if (currentPage <= 0) {
                    currentPage = 1;
                }
            } catch (Exception e) {
                currentPage = 1;
            }


            // A page number past the end shows the first page instead of an empty table.
            if (currentPage > pages) {
                currentPage = 1;
            }

            txt.append("<table cellspacing=\"0\" border=\"0\">\n");


            // Descending order.
            if (((String) cfg.get(SORT)).equals("1")) {
                // i points at the flag element of the newest item on the page, and j is the lower
                // bound. With 30 elements, 4 per page and page 1: i=29 and j=18, so items 10, 9, 8
                // and 7 are shown. On page 3, i=5 and j is clamped to 0, so items 2 and 1 are
                // shown.
                i = count - 3 * (currentPage - 1) * perPage - 1;

                int j = i - 3 * perPage + 1;
                j = (j < 0) ? 0 : j;

                for (; i > j; i -= 3) {
                    idStr = (String) names.elementAt(i - 2);    
                    msgStr = (String) names.elementAt(i - 1);

                    if (!doHtml) {
                        msgStr = prepareMsg(msgStr);
                    }

                    recStr = (String) names.elementAt(i);
                
                    // The title has the form "HH:MM subject"; the first space separates the bold
                    // time cell from the subject cell.
                    int pos = msgStr.indexOf(" ");
                

                    txt.append("<tr><td><b>");
                    txt.append(font0);
                    txt.append(msgStr.substring(0, pos));
                    txt.append("</font></b></td>\n");
                    txt.append("<td>");
                    txt.append(font0);
                    txt.append("&nbsp;</font></td>\n");
                    txt.append("<td nowrap>");
                    txt.append(font1);

                    // A non-empty flag means the item has a body. The title then becomes a script
                    // toggle in browser mode, or a link that reloads the page with the show action
                    // for this id.
                    if (recStr.length() > 0) {
                        if (doJavaScript) {
                            txt.append("<a href=\"" + "javascript:showNewsMessage('n" + idStr + "');" + "\">");
                        }
                        else {
                            txt.append("<a href=\"" + url + "?" + userStr + ACTION + "=" +
                                SHOW + "&" + ID + "=" + idStr + "&" + DATE + "=" + dateStr + "&" + PAGE + "=" + pageStr + "\">");
                        }

                        txt.append(msgStr.substring(pos).trim());

                        txt.append("</a>");
                    } else {
                        txt.append(msgStr.substring(pos).trim());
                    }

                    txt.append("</font></td></tr>\n");

                    // In browser mode, a hidden body row is emitted for every item; in server
                    // mode, a body row is emitted only for the item whose id equals shownId.
                    if (shownId != null || doJavaScript) {

                        if (idStr.equals(shownId) || doJavaScript) {
                            // document.write chooses the row tag by browser object model: hidden
                            // with display:none where document.all exists, visibility:hide where
                            // document.layers exists, and a plain visible row otherwise.
                            if (doJavaScript) {
                                txt.append("\n<script language=\"JavaScript\">\n");
                                txt.append("if(document.all)\n");
                                txt.append("document.write('<tr id=\"n" + idStr + "\" style=\"display:none\">');\n");
                                txt.append("else\n");
                                txt.append("if(document.layers)\n");
                                txt.append("document.write('<tr id=\"n" + idStr + "\" style=\"visibility:hide\">');\n");
                                txt.append("else document.write('<tr>');\n");
                                txt.append("</script>\n");
                            }
                            else {
                                txt.append("<tr>");
                            }

                            // Message body row.
                            txt.append("<td>");
                            txt.append(font0);
                            txt.append("&nbsp;</font></td>\n");
                            txt.append("<td>");
                            txt.append(font0);
                            txt.append("&nbsp;</font></td>\n");
                            txt.append("<td>");
                            txt.append(font2);
                            // The body is fetched separately for each expanded item, either
                            // through a database query or by reading _id.htm; a missing body gives
                            // "".
                            if (base == null) {
                                recStr = getDbField(cfg, "Msg", idStr);
                            }
                            else {
                                idStr0 = Character.toString('_') + idStr;
                                String fl = base + dateStr + SEPARATOR + idStr0 + EXT;

                                recStr = getFile(fl, false);
                            } // Base else.

                            if (!doHtml) {
                                recStr = prepareMsg(recStr);
                            }

                            txt.append(recStr);
                            txt.append("\n</font></td>");
                            txt.append("</tr>\n");
                        }
                    } // Fct.
                

                    // Empty row after each message.
                    txt.append ("<tr><td colspan=3>" + font0 + "&nbsp;</font></td></tr>\n");


                } // Message cycle.


                txt.append("</table>\n");
            
                // Page links appear only when more than one page exists, that is, when this is not
                // page 1 or older items remain below j.
                if ((currentPage > 1 || j > 0)) {

                    // Create link page.
                    txt.append("<br>Pages: \n");

                    for(i = 1; i <= pages; i++) {
                        if(i == currentPage) {
                            txt.append("&nbsp;" + i + "&nbsp;");
                        }
                        else {
                            txt.append("&nbsp;<a href=\"" + url + "?" + userStr + ACTION + "=" +
                                GET + "&" + PAGE +
                                "=" + i + "&" + DATE + "=" + dateStr + "\">" + i + "</a>&nbsp;");
                        }
                    }
                }
            } // Sort test.
            else {

                // Increasing order.
                i = (currentPage - 1) * perPage * 3;

                // Ascending example: 30 elements, 4 per page, page 3 gives i=24 and j=36 clamped
                // to 30, so items 9 and 10 are shown.
                int j = i + perPage * 3;
                j = (j > count) ? count : j;

                for (; i < j; i += 3) {
                    idStr = (String) names.elementAt(i);
                    msgStr = (String) names.elementAt(i + 1);

                    if (!doHtml) {
                        msgStr = prepareMsg(msgStr);
                    }

                    recStr = (String) names.elementAt(i + 2);
                
                    int pos = msgStr.indexOf(" ");
                

                    txt.append("<tr><td><b>");
                    txt.append(font0);

                    txt.append(msgStr.substring(0, pos));

                    txt.append("</font></b></td>");
                    txt.append("\n<td>");
                    txt.append(font0);
                    txt.append("&nbsp;</font></td>\n");
                    txt.append("<td nowrap>");
                    txt.append(font1);

                    if (recStr.length() > 0) {
                        if (doJavaScript) {
                            txt.append("<a href=\"" + "javascript:showNewsMessage('n" + idStr + "');" + "\">");
                        }
                        else {
                            txt.append("<a href=\"" + url + "?" + userStr + ACTION + "=" +
                                SHOW + "&" + ID + "=" + idStr + "&" + PAGE + "=" + pageStr + "&" + DATE + "=" + dateStr + "\">");
                        }

                        txt.append(msgStr.substring(pos).trim());

                        txt.append("</a>");
                    } else {
                        txt.append(msgStr.substring(pos).trim());
                    }

                    txt.append("</font></td></tr>\n");

                    if (shownId != null || doJavaScript) {
                        if (idStr.equals(shownId) || doJavaScript) {
                            if (doJavaScript) {
                                txt.append("\n<script language=\"JavaScript\">\n");
                                txt.append("if(document.all)\n");
                                txt.append("document.write('<tr id=\"n" + idStr + "\" style=\"display:none\">');\n");
                                txt.append("else\n");
                                txt.append("if(document.layers)\n");
                                txt.append("document.write('<tr id=\"n" + idStr + "\" style=\"visibility:hide\">');\n");
                                txt.append("else document.write('<tr>');\n");
                                txt.append("</script>\n");
                            }
                            else {
                                txt.append("<tr>");
                            }

                            // Message body row.
                            txt.append("<td>");
                            txt.append(font0);
                            txt.append("&nbsp;</font></td>\n");
                            txt.append("<td>");
                            txt.append(font0);
                            txt.append("&nbsp;</font></td>\n");
                            txt.append("<td>");
                            txt.append(font2);

                            if (base == null) {
                                recStr = getDbField(cfg, "Msg", idStr);
                            }
                            else {
                                idStr0 = Character.toString('_') + idStr;
                                String fl = base + dateStr + SEPARATOR + idStr0 + EXT;

                                recStr = getFile(fl, false);
                            } // Base else.

                            if (!doHtml) {
                                recStr = prepareMsg(recStr);
                            }

                            txt.append(recStr);

                            txt.append("\n</font></td>");
                            txt.append("</tr>\n");
                        }
                    } // Fct.

                    // Empty row after each message.
                    txt.append("<tr><td colspan=3>");
                    txt.append(font0);
                    txt.append("&nbsp;</font></td></tr>\n");
                } // Record cycle.

                txt.append("</table>\n");
            
                // Same test as the descending case: more items after j, or a page past the first,
                // means there is more than one page.
                if ((currentPage > 1 || j < count)) {
                    // Create link page.
                    txt.append("<br>Pages: \n");

                    for (i = 1; i <= pages; i++) {
                        if (i == currentPage) {
                            txt.append("&nbsp;" + i + "&nbsp;");
                        } else {
                            txt.append("&nbsp;<a href=\"" + url + "?" + userStr + ACTION + "=" +
                                GET + "&" + PAGE +
                                "=" + i + "&" + DATE + "=" + dateStr + "\">" + i + "</a>&nbsp;");
                        }
                    }
                } // Current page test.
            } // Reverse sort test (else).
        } // Reverse count test (if).

        return txt.toString();
    }


    /**
     * Collects id and label pairs for the admin list. A label is "HH:MM subject" cut to
     * MAX_MESSAGE characters with "..." added. A missing connection, a missing directory or any
     * error leaves the list short or empty.
     */
    private Vector adminData(String dateStr, Hashtable cfg) {
        int i;

        Vector names = new Vector();
        Vector newNames = new Vector();

        String base = (String) cfg.get(BASE);

        String idStr;
        String recStr = null;

        if (base == null) {
            // The case when base is in database persistence.
            Connection conn = getConnection(cfg);

            Calendar cal = Calendar.getInstance();

            if (conn != null) {
                try {
                    PreparedStatement p = conn.prepareStatement("select Id,Moment,Subject from " +
                        cfg.get(TABLE) + " where Moment>=? and Moment<? order by Moment");

                    // Midnight of the requested day in local time; the month is reduced by one
                    // because Calendar months start at 0. The next day's midnight is the exclusive
                    // upper bound, and both bounds are passed as millisecond strings.
                    cal.set(Integer.parseInt(dateStr.substring(0, 4)),
                        Integer.parseInt(dateStr.substring(4, 6)) - 1,
                        Integer.parseInt(dateStr.substring(6)),
                        0, 0, 0);
                    p.setString(1, "" + cal.getTime().getTime());
                    cal.add(Calendar.DATE, 1);
                    p.setString(2, "" + cal.getTime().getTime());

                    ResultSet rs = p.executeQuery();
                    if (rs != null) {
                        while (rs.next()) {
                            idStr = rs.getString("Id");
                            newNames.addElement(idStr);
                            cal.setTime(new Date(Long.parseLong(rs.getString("Moment"))));
                            recStr = formatString(cal.get(Calendar.HOUR_OF_DAY), 2) + ":" +
                                formatString(cal.get(Calendar.MINUTE), 2) + " " + rs.getString("Subject");
                            if (recStr.length() > MAX_MESSAGE) {
                                recStr = recStr.substring(0, MAX_MESSAGE) + "...";
                            }

                            newNames.addElement(recStr);
                        }

                        rs.close();
                    }

                    p.close();
                } catch (Exception e) {
                } finally {
                    try { conn.close(); } catch (Exception e) {}
                }
            }
        } // Base test.
        else {

            // The case when base is in storage persistence.
            String dir = base + dateStr;

            try {
                // list() returns null when the day directory is missing; the resulting exception
                // is caught, and an empty list follows. Names starting with '_' are body files and
                // are skipped.
                String[] nms = (new File(dir)).list();

                for (i = 0; i < nms.length; i++) {
                    idStr = nms[i];
                    if (!idStr.startsWith(Character.toString('_'))) {
                        names.addElement(idStr);
                    }
                }
            } catch (Exception e) {}

            // Ids begin with the millisecond time, so while those times have the same digit count,
            // name order is posting order.
            sortVector(names);
        

            for (i = 0; i < names.size(); i++) {
            
                // Reload from stored record.

                idStr = (String) names.elementAt(i);


                // pos marks ".htm"; the id is the name before it.
                int pos = idStr.indexOf(EXT);
                String fl = dir + SEPARATOR + idStr;
            
                recStr = getFile(fl, false);

                int len = recStr.length();

                // An empty record file gets a fixed placeholder label so the option is still
                // shown.
                if (len == 0) {
                    recStr = "unknow";
                } else {
                    recStr = (len > MAX_MESSAGE) ?
                        recStr.substring(0, MAX_MESSAGE) + "..." :
                        recStr;
                }

                newNames.addElement(idStr.substring(0, pos));

                newNames.addElement(recStr);
            } // Cycle.
        } // Base test.


        return newNames;
    }




    // Collect id, title and message flag for each news item of the day.
    private Vector fillData(String url, String configName, String dateStr, Hashtable cfg) {
        // Returns three elements per item of the day: the id, the "HH:MM subject" title and "1"
        // when a body exists or "" when not. Both the HTML and WML list builders index this layout
        // by multiples of 3, and failures yield fewer or no items.
        int i;

        Vector names = new Vector();
        Vector newNames = new Vector();

        String base = (String) cfg.get(BASE);

        String idStr;
        String recStr = null;

        if (base == null) {
            // The case when base is in database persistence.
            Connection conn = getConnection(cfg);

            Calendar cal = Calendar.getInstance();

            if (conn != null) {
                try {
                    PreparedStatement p = conn.prepareStatement("select Id,Moment,Subject,Msg from " +
                        cfg.get(TABLE) + " where Moment>=? and Moment<? order by Moment");

                    cal.set(Integer.parseInt(dateStr.substring(0, 4)),
                        Integer.parseInt(dateStr.substring(4, 6)) - 1,
                        Integer.parseInt(dateStr.substring(6)),
                        0, 0, 0);
                    p.setString(1, "" + cal.getTime().getTime());
                    cal.add(Calendar.DATE, 1);
                    p.setString(2, "" + cal.getTime().getTime());

                    ResultSet rs = p.executeQuery();
                    if (rs != null) {
                        while (rs.next()) {
                            idStr = rs.getString("Id");
                            newNames.addElement(idStr);
                            cal.setTime(new Date(Long.parseLong(rs.getString("Moment"))));
                            recStr = formatString(cal.get(Calendar.HOUR_OF_DAY), 2) + ":" +
                                formatString(cal.get(Calendar.MINUTE), 2) + " " + rs.getString("Subject");

                            newNames.addElement(recStr);

                            recStr = rs.getString("Msg");

                            // A NULL Msg and an empty Msg both count as no body.
                            if (rs.wasNull()) {
                                newNames.addElement("");
                            } else if (recStr.length() > 0) {
                                newNames.addElement("1");
                            } else {
                                newNames.addElement("");
                            }
                        }

                        rs.close();
                    }

                    p.close();
                } catch (Exception e) {
                } finally {
                    try { conn.close(); } catch (Exception e) {}
                }
            }
        } // Base test.
        else {

            // The case when base is in storage persistence.
            String dir = base + dateStr;

            // The listing runs under the same per-directory lock that addNews holds while writing.
            synchronized (locks.get(base)) {
                try {
                    String[] nms = (new File(dir)).list();

                    for (i = 0; i < nms.length; i++) {
                        idStr = nms[i];
                        if (!idStr.startsWith(Character.toString('_'))) {
                            names.addElement(idStr);
                        }
                    }
                } catch (Exception e) {}
            }

            sortVector(names);

        
            for (i = 0; i < names.size(); i++) {
            
                // Reload from stored record.

                idStr = (String) names.elementAt(i);

                int pos = idStr.indexOf(EXT);
                String fl = dir + SEPARATOR + idStr;

                String fl0 = Character.toString('_') + idStr;
                String fl1 = dir + SEPARATOR + fl0;
                File file1 = new File(fl1);
                boolean test = false;

                // Body presence is decided by the existence and readability of _id.htm, not by
                // reading its contents.
                if (file1.exists() && file1.canRead()) {
                    test = true;
                }
            
                // The title is the record file's text, ending in a line separator from getFile;
                // callers trim after the time.
                recStr = getFile(fl, false);


                // Removes the extension: "123456.htm" becomes "123456".
                newNames.addElement(idStr.substring(0, pos));
                newNames.addElement(recStr);

                if (test) {
                    newNames.addElement("1");
                } else {
                    newNames.addElement("");
                }
            } // Cycle.
        } // Base test.


        return newNames;
    }



    /**
     * Sorts the Vector of Strings in place in ascending String.compareTo order. For each position
     * i, any smaller later element is swapped into i. Example: [c,a,b] becomes [a,c,b] at i=0 and
     * then [a,b,c] at i=1.
     */
    private void sortVector(Vector names) {

        int i, j, count = names.size();

        if (count == 0) {
            return;
        }

        if (count > 2) {
            for (i = 0; i < count; i++) {
                String one = (String) names.elementAt(i);
                for (j = i + 1; j < count; j++) {
                    String next = (String) names.elementAt(j);
                    if (one.compareTo(next) > 0) {
                        names.setElementAt(next, i);
                        names.setElementAt(one, j);
                        one = next;
                    }
                }
            }
        } else if (count == 2) {

            String one = (String) names.elementAt(0);
            String next = (String) names.elementAt(1);

            if (one.compareTo(next) > 0) {
                names.setElementAt(next, 0);
                names.setElementAt(one, 1);
            }
        }

    }


    // Set font for item.
    private String getFont0(Hashtable cfg, String color) {
        // Builds an opening font tag with the colour from the given cfg key, adding face and size
        // only when configured. Callers write the matching </font>.
        String font0 = "<font color=\"" + cfg.get(color) + "\"";

        // Set value for font tag.
        String sz;

        if ((sz = (String) cfg.get(FACE)) != null) {
            font0 += " face=\"" + sz + "\"";
        }

        if ((sz = (String) cfg.get(SIZE)) != null){
            font0 += " size=\"" + sz + "\"";
        }

        font0 += ">";

        return font0;
    }



    private String getFont(Hashtable cfg) {

        return getFont0(cfg, FOREGROUND);
    }



    private String getFont1(Hashtable cfg) {

        return getFont0(cfg, FOREGROUND1);
    }



    private String getFont2(Hashtable cfg) {

        return getFont0(cfg, FOREGROUND2);
    }



    /**
     * Returns today minus len days as yyyyMMdd. Calendar.add rolls across month and year ends, so
     * len=1 on the first of a month gives the last day of the previous month. A len of zero or
     * less means today.
     */
    private String getCurrentDate(int len) {
        Calendar newd = Calendar.getInstance();
            
        if(len>0) {
            newd.add(Calendar.DAY_OF_MONTH, -len);
        }

        // Returns the current day, month, year.

        int year  = newd.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added for display.
        int month = newd.get(Calendar.MONTH) + 1;
        int day   = newd.get(Calendar.DAY_OF_MONTH);

        String date = "" + year + formatString(month, 2) + formatString(day, 2);

        return date;
    }




    /**
     * Left-pads with zeros to max characters and leaves longer values unchanged: (5,2) gives "05"
     * and (123,2) gives "123".
     */
    private String formatString(int num, int max) {
        String st = "" + num;

        while (st.length() < max) {
            st = "0" + st;
        }

        return st;
    }






    /**
     * Returns the cached table for configName while its EDITED value still equals the file's
     * current lastModified; otherwise the entry is dropped and the file is reread. Requests
     * already holding the old table keep using it. When the file cannot be read, EDITED is never
     * set, the comparison throws, the exception is caught, and the file is reread on every
     * request.
     */
    private Hashtable getConfig(String configName) {

        Hashtable newCfg = null;

        // Add synchronization on read cfg.
        synchronized (forLock) {

            if ((newCfg = (Hashtable) cfgs.get(configName)) != null) {
                try {
                    File file = lookupFile(configName);
                
                    if (((String) newCfg.get(EDITED)).equals(file.lastModified() + "")) {
                        // Pick up config file from server HashTable.
                        return newCfg;
                    }

                    cfgs.remove(configName);
                } catch (Exception e) {
                    // Do nothing.
                }
            }

            newCfg = new Hashtable();
    
            readConfig(configName, newCfg);

            cfgs.put(configName, newCfg);
        }
    
        return newCfg;
    }


    /**
     * Link colour follows fgcolor1, so linked titles match plain titles.
     */
    private String getStyle(Hashtable cfg) {
    
        StringBuffer txt = new StringBuffer("");

        txt.append("<style type=\"text/css\">\n");
        txt.append(" a { text-decoration:none; color:" + cfg.get(FOREGROUND1) + "}\n");
        txt.append("</style>\n");

        return txt.toString();
    }

    /**
     * Reads the whole file in the platform default charset, ending each line with NEWLINE, and
     * adds "<br>" when htm is true. On any failure it returns what was read so far, which is ""
     * for a missing file.
     */
    private String getFile(String nm, boolean htm) {

        StringBuffer txt = new StringBuffer("");


        try {

            // Open file that can contain portions of our html codes.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(nm)));
    
            // Read from the inputstream.
            String sz0 = "";

            // Read until the end of the stream.
            while ((sz0 = br.readLine()) != null) {
                txt.append(sz0);
                txt.append(NEWLINE);
            }

    
            br.close();

            if (htm) {
                txt.append("<br>\n");
            }
        } catch (Exception e) {}
    

        return txt.toString();
    }






    /**
     * Fills newCfg from the config file and then applies the directory normalization and defaults.
     * A line is kept only if, after trimming, it is longer than 3 characters, has '=' neither
     * first nor last, and does not start with '#' or "//". Example: "page = 5" gives page=5, while
     * "a=b" is dropped for its length. The value runs from the first '=' and may contain more '=',
     * and a repeated key keeps its last value.
     */
    private void readConfig(String configName, Hashtable newCfg) {
        // Read new config file and fill hashtable.
    
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(configName))));

            String sz;

            while ((sz = br.readLine()) != null) {
                // Read params.
                sz = sz.trim();
                if (sz.length() > 3) {
                    int pos = sz.indexOf("=");
                    if (pos > 0) {
                        if (pos < sz.length() - 1) {
                            if (sz.charAt(0) == '#' || sz.startsWith("//")) {
                                // Comment line.
                            } else {
                                newCfg.put(sz.substring(0, pos).trim(), sz.substring(pos + 1).trim());
                            }
                        }
                    }
                }
            }

            br.close();

            // Create options for check changes.
            File file = lookupFile(configName);
            // Records the modification time that getConfig later compares, so the cache stays
            // valid until the file changes.
            newCfg.put(EDITED, file.lastModified() + "");
        } catch (Exception e) {}

    
        // Storage directory must end with a separator.
        String base;

        // Appends the separator, so "/data/news" becomes "/data/news/" and paths can be built as
        // base + date. If the directory cannot be listed, the key is removed, and the config then
        // needs database settings to pass checkPersistence.
        if ((base = (String) newCfg.get(BASE)) != null) {
            if (!base.endsWith(SEPARATOR)) {
                base += SEPARATOR; 
                newCfg.remove(BASE);
                newCfg.put(BASE, base);
            }


            // Check that this dir exists.
    
            if ((new File(base)).list() == null) {
                newCfg.remove(BASE);
            }


            // Registers the per-directory lock that addNews and fillData synchronize on.
            // readConfig runs only inside getConfig's forLock, so two loads cannot both create a
            // lock for the same directory.
            if (locks.get(base) == null) {
                locks.put(base, new Object());
            }
        } // Base test.


        // Defaults for missing parameters.

        String sz;
        int val;

        // Where message expansion runs.
        if (newCfg.get(RUNAT) == null){
            // Each remaining key defaults only when absent; values that are present are used as
            // given.
            newCfg.put(RUNAT, DEFRUNAT);}

        // Set encoding.
        if (newCfg.get(ENCODING) == null){
            newCfg.put(ENCODING, DEFENCODING);}


        // Background color.
        if (newCfg.get(BGCOLOR) == null){
            newCfg.put(BGCOLOR, DEFBGCOLOR);}

        // Set foreground color.
        if (newCfg.get(FOREGROUND) == null){
            newCfg.put(FOREGROUND, DEFFOREGROUND);}

        // Set foreground color.
        if (newCfg.get(FOREGROUND1) == null){
            newCfg.put(FOREGROUND1, DEFFOREGROUND1);}

        // Set foreground color.
        if (newCfg.get(FOREGROUND2) == null){
            newCfg.put(FOREGROUND2, DEFFOREGROUND2);}


        // Set title.
        if (newCfg.get(TITLE) == null){
            newCfg.put(TITLE, DEFTITLE);}

        // Use html.
        if (newCfg.get(HTML) == null){
            newCfg.put(HTML, DEFHTML);}

        // Sort lines.
        if (newCfg.get(SORT) == null){
            newCfg.put(SORT, DEFSORT);}


        // Refresh rate.
        if ((sz = (String) newCfg.get(REFRESH)) != null) {
            try {
                // A non-numeric or non-positive refresh value becomes 600.
                val = Integer.parseInt(sz);
            }
            catch(Exception e) {
                val = -1;
            }
            if(val <= 0) {
                newCfg.remove(REFRESH);
                newCfg.put(REFRESH, DEFREFRESH);
            }
        } else {
            newCfg.put(REFRESH, DEFREFRESH);
        }
        
        
        // Messages per page.
        if ((sz = (String) newCfg.get(PAGE)) != null) {
            // A non-numeric or non-positive page size becomes 10, so getDataTable's division is
            // never by zero.
            try {
                val = Integer.parseInt(sz);
            }
            catch(Exception e) {
                val = -1;
            }

            if(val <= 0) {
                newCfg.remove(PAGE);
                newCfg.put(PAGE, DEFPAGE);
            }
        } else {
            newCfg.put(PAGE, DEFPAGE);
        }
    }


    // Get parameter from query string.
    private String getFromQuery(String query, String str) {
        // Returns the text after the first occurrence of str anywhere in the query, up to the next
        // '&', or up to a '"' when there is no '&', or to the end. The value is not URL-decoded.
        // Example: for "config=a.cfg&ctn=sw", "ctn=" gives "sw". A missing name gives "".
        if (query == null) {
            return "";
        }

        int pos = query.indexOf(str);
        if (pos < 0) {
            return "";
        }

        query = query.substring(pos + str.length());
        // Find possible parameter separator.
        if ((pos = query.indexOf("&")) < 0){
            if ((pos = query.indexOf("\"")) < 0) {
                return query;}
        }

        return query.substring(0, pos);
    }


    private String decodeString(String str, String fromEncoding, String toEncoding) {
        // Re-read the bytes of the string in fromEncoding as toEncoding.

        try {
            // Gets the string's bytes in the request encoding (ISO-8859-1 when none is set) and
            // reads them back in the config encoding. Text decoded as ISO-8859-1 from UTF-8 bytes
            // thus becomes proper text when the config says UTF-8. An unknown encoding leaves the
            // string unchanged.
            str = new String(str.getBytes(((fromEncoding == null) ? "ISO-8859-1" : fromEncoding)), toEncoding);
        } 
        catch (Exception e) {}
    

        return str;
    }


    /**
     * Escapes the four HTML-special characters; the continue statements skip the plain append for
     * them. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private String prepareMsg(String msg) {
        StringBuffer txt = new StringBuffer("");

        int i;
        char c;

        if (msg.length() == 0) {
            return "";
        }

        for (i = 0; i < msg.length(); i++) {
            switch ((c = msg.charAt(i))) {
                case '>':
                    txt.append("&gt;");
                    continue;

                case '<':
                    txt.append("&lt;");
                    continue;

                case '&':
                    txt.append("&amp;");
                    continue;

                case '"':
                    txt.append("&quot;");
                continue;
            }

            txt.append(c);
        }

        return txt.toString();
    }



    /**
     * Doubles every '$' for WML, where a single dollar starts a variable reference: "$5" becomes
     * "$$5".
     */
    private String replaceDollar(String msg) {
        StringBuffer txt = new StringBuffer("");

        int i;
        char c;

        for (i = 0; i < msg.length(); i++) {
            if ((c = msg.charAt(i)) == '$') {
                txt.append("$$");
            } else {
                txt.append(c);
            }
        }

        return txt.toString();
    }


    /**
     * Returns true when a storage directory is set, or when there is a table together with a
     * driver and URL, or a table together with a JNDI name; anything else fails.
     */
    private boolean checkPersistence(Hashtable cfg) {
        boolean test;

        if (cfg.get(BASE) != null) {
            test = true;
        } else {
            if ((cfg.get(DRIVER) != null && cfg.get(URL) != null) ||
                (cfg.get(JNDINAME) != null)) {
                if (cfg.get(TABLE) != null) {
                    test = true;
                } else {
                    test = cfg.get(BASE) != null;
                }
            } else {
                test = cfg.get(BASE) != null;
            }
        }

        return test;
    }

    /**
     * Returns 0 at once for file storage, or when an earlier probe left its marker under FICT in
     * this cached config. Otherwise it checks the JNDI name or instantiates the driver class
     * (which registers it with DriverManager), then opens and closes a test connection. Success is
     * remembered until the config is reloaded, while failures are retried on each request.
     */
    private int loadJDBC(Hashtable cfg) {

        Object obj;
        
        if (cfg.get(BASE) != null) {
            return 0;
        }
        
        if (cfg.get(FICT) != null) {
            return 0;
        }

        String name;
        if ((name = (String) cfg.get(JNDINAME)) != null) {
            try {
                InitialContext jndiCntxt = new InitialContext();

                DataSource ds = (DataSource) jndiCntxt.lookup(name);
                if (ds == null) {
                    return 2;
                }

                // The mark that it was ok.
                obj = new Object();
            } catch (Exception e) {
                return 2;
            }
        } else {
            // Load JDBC driver directly.

            try {
                obj = Class.forName((String) cfg.get(DRIVER)).newInstance();
            } catch (Exception e) {
                return 1;
            }

            if (obj == null) {
                return 1;
            }
        }


        Connection con = getConnection(cfg);
    
        if (con == null) {
            return 3;
        } else {
            try {
                con.close();
            } catch (Exception e) {}
        }


        // Marker read at the top of this method; it lives in the cached table, so the probe runs
        // once per config load.
        cfg.put(FICT, obj);

        return 0;
    }



    /**
     * Opens a connection from the JNDI DataSource when jndiname is set, or else through
     * DriverManager with the configured URL. Credentials are passed only when both user and
     * password are set. Any failure returns null, and callers must close what they get.
     */
    private Connection getConnection(Hashtable cfg) {
        
        String user = (String) cfg.get(USER);
        String password = (String) cfg.get(PASSWORD);

        String name;
        Connection con = null;
    
        if ((name = (String) cfg.get(JNDINAME)) != null) {
            // With connection pooling.
            try {
                InitialContext jndiCntxt = new InitialContext();
                DataSource ds = (DataSource) jndiCntxt.lookup(name);

                if (user != null && password != null) {
                    con = ds.getConnection(user, password);
                } else {
                    con = ds.getConnection();
                }
            } catch (Exception e) {}
        } else {

            // Just with JDBC driver.
            try {
                if (user != null && password != null) {
                    con = DriverManager.getConnection((String) cfg.get(URL), user, password);
                } else {
                    con = DriverManager.getConnection((String) cfg.get(URL));
                }
            } catch (Exception e) {}
        }

        return con;
    }


    /**
     * Reads one column of the row with the given Id and returns it trimmed. It returns "" for
     * NULL, for no row, for no connection or on any error; the connection is always closed.
     */
    private String getDbField(Hashtable cfg, String field, String idStr) {
    
        String str = "";
    
        Connection con = getConnection(cfg);

        if (con != null) {
            try {
                PreparedStatement p = con.prepareStatement("select " + field + " from " + cfg.get(TABLE) + " where Id=?");
                p.setString(1, idStr);
                ResultSet rs = p.executeQuery();
                if (rs != null) {
                    if (rs.next()) {
                        str = rs.getString(field); 
                        if (rs.wasNull()) {
                            str = ""; 
                        } else {
                            str = str.trim();
                        }
                    }

                    rs.close();
                }

                p.close();
            } catch (Exception e) {
            } finally {
                try { con.close(); } catch (Exception e) {}
            }
        } // Con test.
    
        return str;
    }


    /**
     * Returns true when list is null, or when the user holds any of its comma-separated roles.
     * Tokens are not trimmed, so "editor, admin" checks " admin" with a leading space.
     */
    private boolean checkRoles(HttpServletRequest req, String list) {
        // Check for roles to put; no list allows everyone.

        if (list == null) {
            return true;
        }

        StringTokenizer st = new StringTokenizer(list, ",");

        while (st.hasMoreTokens()){
            if (req.isUserInRole(st.nextToken())){
                return true;
            }
        }

        return false;
    }

    

    /**
     * Compares canonical paths, which resolve ".." and links. The root gets a trailing separator,
     * so "/x/newsdir" does not count as inside "/x/news", and the directory itself does not count
     * as inside. An IOException counts as outside.
     */
    private boolean isInsideFolder(String dir, File file) {
        try {
            String root = new File(dir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Absolute names are used as given.
     */
    private File lookupFile(String fileName) {
        File file = new File(fileName);

        // Relative names are resolved against the web application root.
        return file.isAbsolute() ? file : new File(context.getRealPath("/"), fileName);
    }




    private String getFileName(String path, String fileName) {
        if(fileName.endsWith(SEPARATOR)) {
            return path + fileName;
        }

        if(fileName.endsWith("/")) {
            return path + fileName;
        }

        return path + SEPARATOR + fileName;
    }
}
