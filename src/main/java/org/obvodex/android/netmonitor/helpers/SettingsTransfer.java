/*
 * Exports the monitored sites to an XML file and the stored statistics to a semicolon-separated
 * text file, both in the app's external files directory, and imports that XML back into the site
 * database. Import runs a SAX handler that is a strict state machine over a fixed element order
 * and collects MonitoredSite objects. It then replaces every stored site with them. Each public
 * method returns false on failure and reports through a toast posted to the main looper, so it may
 * run on a worker thread. File paths come from string resources read in the constructor.
 */
package org.obvodex.android.netmonitor.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.obvodex.android.netmonitor.database.SitesDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.util.PermissionUtils;
import org.obvodex.android.util.StorageUtils;
import org.obvodex.android.util.XmlUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class SettingsTransfer
{
    /**
     * Relative paths, appended to the external files directory path: one for the sites XML and one
     * for the statistics export.
     */
    private String configFilepath = null;
    private String statsFilepath = null;
    /**
     * Each use calls get() and uses the result directly, so the context must stay reachable for as
     * long as a transfer runs.
     */
    WeakReference<Context> contextRef = null;

    
    public SettingsTransfer(final Context context)
    {
        this.configFilepath = context.getString(R.string.importExport_configFilepath);
        this.statsFilepath  = context.getString(R.string.importExport_statsFilepath);

        this.contextRef = new WeakReference<>(context);
    }

    
    /**
     * The resource is a format string whose single argument is the config path when config is
     * true, otherwise the stats path.
     */
    private final void showResourceMessage(final int resourceId, final boolean config)
    {
        Context context = this.contextRef.get();
        this.showMessage(String.format(context.getString(resourceId), (config ? this.configFilepath : this.statsFilepath)));
    }


    /**
     * The transfers run on worker threads, where no toast can be made: it is shown from the main
     * thread.
     */
    private final void showMessage(final String msg)
    {
        final Context context = this.contextRef.get();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    
    /**
     * expectedElement is the only element allowed to open next (null: none may open), and
     * textElement names the element whose text is being read (null: only whitespace is allowed).
     * Opening and closing tags move both forward in a fixed order: NetMonitor, Header, Version,
     * List, then for each Site: Url, Login, Password, Schedule, ActionVibrate, ActionFlashLed,
     * ActionRing, NotifyUnknownStatus, Monitored. DefaultHandler.fatalError throws the exception
     * it is given, so any element, attribute or text out of place stops parsing.
     */
    private final class XmlSitesHandler extends DefaultHandler
    {
        /**
         * Gets one entry each time a Site closes, and importSites reads it after parsing.
         */
        List<MonitoredSite> sites = null;

        private MonitoredSite currentSite = null;
        private String expectedElement = null;
        private String textElement = null;
        /**
         * The text read since the last tag.
         */
        private final StringBuilder textRead = new StringBuilder();

        
        XmlSitesHandler()
        {
            sites = new ArrayList<>(10);
            this.expectedElement = "NetMonitor";
        }

        @Override
        public final void characters(char[] ch, int start, int length) throws SAXException
        {
            // A single text node may arrive in several calls; each call sets the field again from
            // the whole text read so far.
            String el = textElement;
            // Leading and trailing whitespace is dropped: "  2.1 " is handled as "2.1".
            String text = this.textRead.append(ch, start, length).toString().trim();

            if (el != null)
            {
                if (el.equalsIgnoreCase("Version"))
                {
                    // Text must have at least three characters, beginning with "1." or "2.". For
                    // example, "2.1" passes, while "3.0" and "2" stop the parse.
                    if (text.length() < 3 || (text.charAt(0) != '1' && text.charAt(0) != '2') || text.charAt(1) != '.')
                    {
                        this.fatalError(new SAXParseException("Unexpected version number: \"" + text + "\"", null));
                    }
                }
                else if (el.equalsIgnoreCase("Url"))
                {
                    // currentSite is non-null here, because Url may only open directly after a
                    // Site has opened and created it.
                    this.currentSite.url = text;
                }
                else if (el.equalsIgnoreCase("Login"))
                {
                    this.currentSite.login = text;
                }
                else if (el.equalsIgnoreCase("Password"))
                {
                    // Passwords are exported as a substitute string. An imported password is kept only if it
                    // is neither the French nor the English substitute; otherwise it is replaced by an empty one.

                    this.currentSite.password = text;
                    
                    // The substitute string is read under French and then English by switching the
                    // shared resources configuration. The saved locale l is restored afterwards.
                    Resources r = SettingsTransfer.this.contextRef.get().getResources();
                    Configuration conf = r.getConfiguration();
                    Locale l = conf.locale;

                    conf.locale = new Locale("fr");
                    r.updateConfiguration(conf, null);
                    String localSubstitute1 = r.getString(R.string.importExport_passwordHidden);

                    conf.locale = new Locale("en");
                    r.updateConfiguration(conf, null);
                    String localSubstitute2 = r.getString(R.string.importExport_passwordHidden);

                    conf.locale = l;
                    r.updateConfiguration(conf, null);

                    // Checking both translations lets a file exported under either language be
                    // recognised, so the substitute is never stored as a real password.
                    if (text.equals(localSubstitute2) || text.equals(localSubstitute1))
                    {
                        this.currentSite.password = "";
                    }
                }
                else if (el.equalsIgnoreCase("Schedule"))
                {
                    // Non-numeric text such as "5m" makes parseInt throw, which ends the import;
                    // importFromStorage then reports the file as invalid.
                    this.currentSite.intervalSeconds = Integer.parseInt(text);
                }
                else if (el.equalsIgnoreCase("ActionVibrate"))
                {
                    // parseBoolean gives true only for "true" in any letter case. Any other text,
                    // including an empty one, gives false.
                    this.currentSite.alertOnDown = Boolean.parseBoolean(text);
                }
                else if (el.equalsIgnoreCase("ActionFlashLed"))
                {
                    this.currentSite.alertOnUp = Boolean.parseBoolean(text);
                }
                else if (el.equalsIgnoreCase("ActionRing"))
                {
                    this.currentSite.alertOnError = Boolean.parseBoolean(text);
                }
                else if (el.equalsIgnoreCase("NotifyUnknownStatus"))
                {
                    this.currentSite.alertOnChange = Boolean.parseBoolean(text);
                }
                else if (el.equalsIgnoreCase("Monitored"))
                {
                    this.currentSite.enabled = Boolean.parseBoolean(text);
                }
                else
                {
                    // Every name that startElement stores in textElement has a branch above, so
                    // this only fires if the two lists drift apart.
                    this.fatalError(new SAXParseException("Internal error: text expected for " + el + " but not handled", null));
                }
            }
            else if (text.length() > 0)
            {
                // Whitespace between tags trims to empty and is accepted; any other text outside a
                // text element is rejected.
                this.fatalError(new SAXParseException("Unexpected text in XML content: \"" + text + "\"", null));
            }
        }

        @Override
        public final void endElement(String uri, String localName, String qName) throws SAXException
        {
            // Clearing the buffer here keeps text after a closing tag from being added to the
            // element just closed.
            this.textRead.setLength(0);
            // A closing tag is accepted only while nothing specific is expected (null) or while
            // another Site may follow. For example, a Site closing right after its Url, with
            // expectedElement still "Login", is rejected.
            if (this.expectedElement == null || this.expectedElement.equalsIgnoreCase("Site"))
            {
                if (localName.equalsIgnoreCase("NetMonitor"))
                {
                    // After NetMonitor, Version, List or Monitored closes, nothing may open; the
                    // next event must be a closing tag (Header after Version, NetMonitor after
                    // List, Site after Monitored).
                    this.expectedElement = null;
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("Header"))
                {
                    // After Header closes, List is the only element that may open.
                    this.expectedElement = "List";
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("Version"))
                {
                    this.expectedElement = null;
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("List"))
                {
                    this.expectedElement = null;
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("Site"))
                {
                    // With "Site" expected, either another Site opens or List closes, the two
                    // cases the outer condition admits. A List with no Site leaves sites empty.
                    this.expectedElement = "Site";
                    this.sites.add(this.currentSite);
                    this.currentSite = null;
                }
                else if (localName.equalsIgnoreCase("Url"))
                {
                    this.expectedElement = "Login";
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("Login"))
                {
                    this.expectedElement = "Password";
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("Password"))
                {
                    this.expectedElement = "Schedule";
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("Schedule"))
                {
                    this.expectedElement = "ActionVibrate";
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("ActionVibrate"))
                {
                    this.expectedElement = "ActionFlashLed";
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("ActionFlashLed"))
                {
                    this.expectedElement = "ActionRing";
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("ActionRing"))
                {
                    this.expectedElement = "NotifyUnknownStatus";
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("NotifyUnknownStatus"))
                {
                    this.expectedElement = "Monitored";
                    this.textElement = null;
                }
                else if (localName.equalsIgnoreCase("Monitored"))
                {
                    this.expectedElement = null;
                    this.textElement = null;
                }
                else
                {
                    this.fatalError(new SAXParseException("Internal error: closing element " + localName + " is not handled", null));
                }
            }
            else
            {
                this.fatalError(new SAXParseException("Unexpected closing XML element: " + localName, null));
            }
        }

        @Override
        public final void error(SAXParseException e) throws SAXException
        {
            // Recoverable errors, and warnings through warning() below, are raised to fatalError,
            // so any parser complaint stops the import.
            this.fatalError(e);
        }

        @Override
        public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            this.textRead.setLength(0);
            if (attributes.getLength() != 0)
            {
                this.fatalError(new SAXParseException("Unexpected attribute(s) in XML element: " + localName, null));
            }
            else
            {
                // Names are compared ignoring case, so <site> opens a Site just as <Site> does.
                if (this.expectedElement != null && this.expectedElement.equalsIgnoreCase(localName))
                {
                    if (localName.equalsIgnoreCase("NetMonitor"))
                    {
                        this.expectedElement = "Header";
                        this.textElement = null;
                    }
                    else if (localName.equalsIgnoreCase("Header"))
                    {
                        this.expectedElement = "Version";
                        this.textElement = null;
                    }
                    else if (localName.equalsIgnoreCase("Version"))
                    {
                        this.expectedElement = null;
                        this.textElement = "Version";
                    }
                    else if (localName.equalsIgnoreCase("List"))
                    {
                        this.expectedElement = "Site";
                        this.textElement = null;
                    }
                    else if (localName.equalsIgnoreCase("Site"))
                    {
                        this.expectedElement = "Url";
                        this.textElement = null;
                        // A fresh MonitoredSite per Site is filled by its children's text and
                        // stored when the Site closes.
                        this.currentSite = new MonitoredSite();
                    }
                    else if (localName.equalsIgnoreCase("Url"))
                    {
                        this.expectedElement = null;
                        this.textElement = "Url";
                    }
                    else if (localName.equalsIgnoreCase("Login"))
                    {
                        this.expectedElement = null;
                        this.textElement = "Login";
                    }
                    else if (localName.equalsIgnoreCase("Password"))
                    {
                        this.expectedElement = null;
                        this.textElement = "Password";
                    }
                    else if (localName.equalsIgnoreCase("Schedule"))
                    {
                        this.expectedElement = null;
                        this.textElement = "Schedule";
                    }
                    else if (localName.equalsIgnoreCase("ActionVibrate"))
                    {
                        this.expectedElement = null;
                        this.textElement = "ActionVibrate";
                    }
                    else if (localName.equalsIgnoreCase("ActionFlashLed"))
                    {
                        this.expectedElement = null;
                        this.textElement = "ActionFlashLed";
                    }
                    else if (localName.equalsIgnoreCase("ActionRing"))
                    {
                        this.expectedElement = null;
                        this.textElement = "ActionRing";
                    }
                    else if (localName.equalsIgnoreCase("NotifyUnknownStatus"))
                    {
                        this.expectedElement = null;
                        this.textElement = "NotifyUnknownStatus";
                    }
                    else if (localName.equalsIgnoreCase("Monitored"))
                    {
                        this.expectedElement = null;
                        this.textElement = "Monitored";
                    }
                    else
                    {
                        this.fatalError(new SAXParseException("Internal error: opening element " + localName + " is expected but not handled", null));
                    }
                }
                else
                {
                    this.fatalError(new SAXParseException("Unexpected XML element: " + localName, null));
                }
            }
        }

        @Override
        public final void warning(SAXParseException e) throws SAXException
        {
            this.error(e);
        }
    }

    
    /**
     * Parsing finishes before the database is touched, so a file that fails to parse leaves the
     * stored sites unchanged. After a successful parse, every stored site is deleted and the
     * imported ones are saved in file order.
     */
    private final void importSites(final File importFile) throws IOException, SAXException
    {
        InputStreamReader in = new InputStreamReader(new FileInputStream(importFile));
        XmlSitesHandler handler = new XmlSitesHandler();
        try
        {
            Xml.parse(in, handler);
        }
        finally
        {
            // The reader is closed even when parsing throws.
            in.close();
        }
        
        List<MonitoredSite> sites = handler.sites;
        int sitesCount = sites.size();
        SitesDao dao = new SitesDao(this.contextRef.get());
        dao.openWritableDatabase();
        dao.deleteAllSites();

        for (int i = 0; i < sitesCount; ++i)
        {
            MonitoredSite site = sites.get(i);
            dao.saveSite(site);
        }
        dao.close();
    }

    
    /**
     * Returns true only when storage is readable (read-only mounts are enough), the config file
     * exists and can be read, and the import throws nothing.
     */
    public final boolean importFromStorage()
    {
        boolean result = true;

        // Verifying storage state
        // -----------------------

        String state = Environment.getExternalStorageState();
        boolean availableForRead = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

        if (!availableForRead)
        {
            this.showResourceMessage(R.string.importExport_storage_cantRead, true);
            result = false;
        }
        else
        {
            // Looking for a file to import...
            // --------------------------------

            File importFile = new File(StorageUtils.getExternalFilesDirPath(this.contextRef.get()) + this.configFilepath);
            // A missing or unreadable file becomes null and is reported as having no file to
            // import.
            importFile = (importFile.exists() && importFile.canRead() ? importFile : null);

            if (importFile != null)
            {
                // File is present and readable
                // ----------------------------

                try
                {
                    this.importSites(importFile);
                }
                catch (Exception e)
                {
                    result = false;
                    // The exception message is appended to the invalid-file text so the user sees
                    // the parser's reason.
                    this.showMessage(String.format(this.contextRef.get().getString(R.string.importExport_storage_invalidImportFile), this.configFilepath) + " " + e.getMessage());
                }
            }
            else
            {
                // No file to import
                // -----------------

                this.showResourceMessage(R.string.importExport_storage_noImportFile, true);
                result = false;
            }
        }

        return result;
    }

    
    /**
     * Writes the stored sites, ordered by "desc_url ASC", into the config file. Returns false with
     * a toast when storage is not mounted or when writing throws.
     */
    public final boolean exportConfig()
    {
        boolean result = true;

        // Fetching sites
        // --------------

        if (StorageUtils.isExternalStorageMounted())
        {
            SitesDao dao = new SitesDao(this.contextRef.get());
            dao.openReadableDatabase();
            List<MonitoredSite> sites = dao.findSites(null, "desc_url ASC");
            dao.close();

            try
            {
                // Open file
                // ---------

                File exportFile = new File(StorageUtils.getExternalFilesDirPath(this.contextRef.get()) + this.configFilepath);
                // Passing false for append truncates any previous export.
                PrintWriter ps = new PrintWriter(new FileOutputStream(exportFile, false));

                // Write new file
                // --------------

                PackageInfo pi = PermissionUtils.getPackageInfo(this.contextRef.get());

                ps.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                ps.println(XmlUtils.openTag("NetMonitor", 0));

                // Header

                ps.println(XmlUtils.openTag("Header", 1));
                // Import accepts only version text starting with "1." or "2.", so the versionName
                // written here decides whether the file can be read back.
                ps.println(XmlUtils.element("Version", 2, pi.versionName));
                ps.println(XmlUtils.closeTag("Header", 1));

                // Site list

                ps.println(XmlUtils.openTag("List", 1));

                for (int i = 0, iMax = sites.size(); i < iMax; ++i)
                {
                    MonitoredSite site = sites.get(i);

                    // Child elements are written in exactly the order XmlSitesHandler requires;
                    // reordering them here makes every export fail to import.
                    ps.println(XmlUtils.openTag("Site", 2));
                    ps.println(XmlUtils.element("Url", 3, site.url));
                    ps.println(XmlUtils.element("Login", 3, site.login));
                    
                    // Passwords are not written in plain text: a substitute string is written instead.

                    String password = site.password;

                    // Only a non-empty password is replaced; an empty one is written unchanged and
                    // imports as empty.
                    if (password != null && password.length() > 0)
                    {
                        password = this.contextRef.get().getString(R.string.importExport_passwordHidden);
                    }

                    // The substitute is in the current locale. Import recognises only its French
                    // and English forms as substitutes.
                    ps.println(XmlUtils.element("Password", 3, password));
                    ps.println(XmlUtils.element("Schedule", 3, site.intervalSeconds));
                    ps.println(XmlUtils.element("ActionVibrate", 3, site.alertOnDown));
                    ps.println(XmlUtils.element("ActionFlashLed", 3, site.alertOnUp));
                    ps.println(XmlUtils.element("ActionRing", 3, site.alertOnError));
                    ps.println(XmlUtils.element("NotifyUnknownStatus", 3, site.alertOnChange));
                    ps.println(XmlUtils.element("Monitored", 3, site.enabled));
                    ps.println(XmlUtils.closeTag("Site", 2));
                }

                ps.println(XmlUtils.closeTag("List", 1));
                ps.println(XmlUtils.closeTag("NetMonitor", 0));

                ps.flush();
                ps.close();
            }
            catch (Exception e)
            {
                result = false;
                this.showMessage(e.getMessage());
            }
        }
        else
        {
            this.showResourceMessage(R.string.importExport_storage_cantReadWrite, true);
            result = false;
        }

        return result;
    }

    
    /**
     * Writes every StatRecord as one line, its URL followed by the output of serialize(), under a
     * fixed header row. Any earlier file is overwritten.
     */
    public final boolean exportStats()
    {
        boolean result = true;

        if (StorageUtils.isExternalStorageMounted())
        {
            try
            {
                // Open file
                // ---------

                File exportFile = new File(StorageUtils.getExternalFilesDirPath(this.contextRef.get()) + this.statsFilepath);
                PrintWriter ps = new PrintWriter(new FileOutputStream(exportFile, false));

                // Write new file
                // ---------------
                
                List<StatRecord> stats = StatRecord.listAll(this.contextRef.get());
                
                // The status codes listed in the header are the ones SiteChecker assigns.
                ps.println("URL;Date;Latitude;Longitude;Location accuracy;Round-trip time;Status (1: unknown, 2: down, 3: up);Message");

                for (StatRecord s : stats)
                {
                    ps.println(s.url + ";" + s.serialize());
                }

                ps.flush();
                ps.close();
            }
            catch (Exception e)
            {
                result = false;
                this.showMessage(e.getMessage());
            }
        }
        else
        {
            // false picks the stats path for the message.
            this.showResourceMessage(R.string.importExport_storage_cantReadWrite, false);
            result = false;
        }

        return result;
    }
}
