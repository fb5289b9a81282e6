/*
 * Runs one reachability check of a monitored site and records the outcome. The protocol is fixed
 * at construction from the URL prefix. check asks the service about the network, then either
 * fetches the URL over HTTP(S) or connects to the FTP server and lists its root, sets status and
 * statusMessage, and saves a StatRecord with start and end times. During a fetch or FTP session,
 * client holds the object doing the work, so another thread such as the detail dialog can abort
 * it.
 */
package org.obvodex.android.netmonitor.helpers;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.obvodex.android.netmonitor.MonitorService;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.util.net.AbortedException;
import org.obvodex.android.util.net.ftp.FtpTask;
import org.obvodex.android.http.connector.HttpFetcher;
import org.obvodex.android.http.connector.HttpResponse;

public class SiteChecker
{
    // The service that will be the "mother"
    // -------------------------------------
    
    MonitorService service = null;
    
    // The site to check
    // -----------------
    
    public final MonitoredSite site;
    
    // The fetcher doing that checking
    // --------------------------------
    
    volatile Object client = null;

    // In progress result of the check
    // (-1: not checked, 0: test in progress, 1: unknown, 2: down, 3: up)
    // ---------------------------------
    
    public int status;
    public String statusMessage = null;

    // Protocol computed once from the url (0: unknown, 1: HTTP(S), 2: FTP)
    // ----------------------------------
    
    private int protocol = 0;


    /** Build a new SiteChecker
     *
     * @param monitorService the service that will be the "mother"
     * @param monitoredSite the site to check
     */
    public SiteChecker(final MonitorService monitorService, final MonitoredSite monitoredSite)
    {
        this.site       = monitoredSite;
        this.service    = monitorService;
        this.status     = -1;

        // compute protocol type

        String url = monitoredSite.url;
        
        if (url != null)
        {
            if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0)
            {
                this.protocol = 1;
            }
            else if (url.indexOf("ftp://") == 0)
            {
                this.protocol = 2;
            }
        }
    }

    
    public void check()
    {
        // Status 0 marks the check as running until a result replaces it.
        this.status = 0;
        this.statusMessage = service.getString(R.string.status_test_inProgress);

        long startTime = System.currentTimeMillis();

        // Check Network state
        // -------------------
        
        if (service.updateNetworkState(true))
        {
            // Actually run HTTP/FTP check
            // ---------------------------
            
            switch (this.protocol)
            {
                case 1:
                {
                    // --------------------------------------------------------
                    // HTTP
                    
                    HttpFetcher httpConnector = new HttpFetcher(this.service);
                    // Published before fetch starts so an abort from another thread can reach the
                    // running fetch.
                    this.client = httpConnector;

                    if (this.site.login != null && this.site.login.length() > 0)
                    {
                        // Credentials are set only when a login is given; the password is passed
                        // as stored.
                        httpConnector.credentials.set(this.site.login, this.site.password);
                    }

                    HttpResponse response = null;

                    try
                    {
                        response = httpConnector.fetch(this.site.url);
                    }
                    catch (Exception e)
                    {
                        // An aborted fetch counts as unknown (1) with the abort's message, not as
                        // down. Any other exception means down (2): a SocketTimeoutException with
                        // message m gives "java.net.SocketTimeoutException (m)".
                        if (e instanceof AbortedException)
                        {
                            this.status = 1;
                            this.statusMessage = e.getMessage();
                        }
                        else
                        {
                            this.status = 2;
                            this.statusMessage = e.getClass().getName();
                            String msg = e.getMessage();
                            if (msg != null)
                            {
                                this.statusMessage += " (" + msg + ")";
                            }
                        }

                        // The cause's message is appended for both kinds of failure.
                        Throwable t = e.getCause();

                        if (t != null)
                        {
                            String tmsg = t.getMessage();
                            
                            if (tmsg != null)
                            {
                                this.statusMessage += " - caused by: " + tmsg;
                            }
                        }
                    }

                    this.client = null;

                    if (response != null)
                    {
                        int code = response.responseCode;

                        // Codes 200 to 399 count as up, so redirects pass: 301 gives up and 404
                        // gives down.
                        if (code >= 200 && code <= 399)
                        {
                            this.status = 3;
                        }
                        else
                        {
                            this.status = 2;
                        }

                        // The message becomes code and reason, for example "200 - OK".
                        this.statusMessage = Integer.toString(code) + " - " + response.responseMessage;

                        try
                        {
                            if (response.connection != null)
                            {
                                if (response.connection instanceof HttpURLConnection)
                                {
                                    if (response.body != null)
                                    {
                                        // The body is closed before disconnect so the connection
                                        // is released.
                                        response.body.close();
                                    }

                                    ((HttpURLConnection) response.connection).disconnect();
                                }
                                else
                                {
                                    Log.w("HTTP server response", "Undetermined origin class for response. Cannot close.");
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            Log.e("Monitor", "Cannot close server response", e);
                        }
                    }
                    break;
                }
                case 2:
                {
                    // --------------------------------------------------------
                    // FTP

                    FtpTask ftpClient = null;

                    try
                    {
                        ftpClient = new FtpTask();
                        this.client = ftpClient;
                        URL fullUrl = new URL(this.site.url);
                        ftpClient.connect(fullUrl);

                        // Final user login credentials and listing

                        if (this.site.login != null && this.site.login.length() > 0)
                        {
                            ftpClient.login(this.site.login, this.site.password);
                        }

                        // A count of -1 is reported as unknown with the wrong-credentials message,
                        // not as down.
                        int count = ftpClient.countEntries("/");

                        // From here on the listing result stands, and the dialog can no longer
                        // abort the session.
                        this.client = null;

                        if (count != -1)
                        {
                            this.status = 3;
                            this.statusMessage = "OK: " + count + " entries";
                        }
                        else
                        {
                            this.status = 1;
                            this.statusMessage = service.getString(R.string.status_wrong_credentials);
                        }

                        // Log out and disconnect

                        ftpClient.logout();
                        ftpClient.client.disconnect();
                    }
                    catch (Exception e)
                    {
                        // An exception after the listing (client already cleared) leaves its
                        // result in place.
                        if (this.client != null)
                        {
                            // Unlike the HTTP branch, the message is only the exception message,
                            // without the class name.
                            this.client = null;

                            if (e instanceof AbortedException)
                            {
                                this.status = 1;
                            }
                            else
                            {
                                this.status = 2;
                            }

                            this.statusMessage = e.getMessage();
                        
                            Throwable t = e.getCause();

                            if (t != null)
                            {
                                String tmsg = t.getMessage();

                                // Here the cause message is appended only when non-empty.
                                if (tmsg != null && tmsg.length() > 0)
                                {
                                    this.statusMessage += " - caused by: " + tmsg;
                                }
                            }
                        }

                        // An aborted task disconnects itself once its step ends.
                        if (ftpClient != null && !(e instanceof AbortedException))
                        {
                            try
                            {
                                // A failed disconnect is ignored; the status already set is kept.
                                ftpClient.client.disconnect();
                            }
                            catch (IOException ignore)
                            {
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    // --------------------------------------------------------
                    // Unknown protocol
                    
                    this.status = 1;
                    // Protocol 0 makes no network access at all.
                    this.statusMessage = service.getString(R.string.status_malformed_url);
                    break;
                }
            }
        }
        else
        {
            this.status = 1;
            // With no network, the site is not contacted and the result is unknown, not down.
            this.statusMessage = this.service.getString(R.string.status_network_unavailable);
        }

        // --------------------------------------------------------
        // Write to database

        StatRecord stat = new StatRecord(this.service,
                                         this.site.url,
                                         startTime,
                                         System.currentTimeMillis(),
                                         this.status,
                                         this.statusMessage);

        // A record is saved for unknown and aborted checks as well. startTime is taken before the
        // network test, so the stored duration includes it.
        StatRecord.getDatabase(this.service).save(stat);
    }
}
