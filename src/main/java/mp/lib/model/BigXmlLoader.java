/*
 * Builds a payment service description for one service id from an XML file shipped with the app.
 * The file is looked up first in a resource bundle directory, then in the assets. An empty lock
 * file named after the service id disables loading. It is created whenever parsing fails with an
 * unexpected error or with a reportable service error. Once locked, loadService returns null
 * without reading anything.
 */
package mp.lib.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import mp.Statistics;
import billing.lib.ErrorReporter;
import billing.lib.LocalStrings;
import billing.lib.ServiceException;
import billing.lib.ServiceInfoParser;

/**
 * Loads the service info from the "big XML".
 */
public final class BigXmlLoader
{
    private final File lockFile;

    private final Context context;
    private final String serviceId;
    private final String code;

    public BigXmlLoader(Context context, String serviceId, String code)
    {
        this.context = context;
        this.serviceId = serviceId;
        this.code = code;
        // The lock file is a per-service marker in app-private storage; only its existence is
        // checked.
        this.lockFile = context.getFileStreamPath(serviceId + ".lock");
    }

    private static void closeQuietly(InputStream in)
    {
        try
        {
            if (in != null)
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            ErrorReporter.warn("Error while closing input stream.", e);
        }
    }

    public final PaymentService loadService(final SimInfo simInfo) throws ServiceException
    {
        PaymentService info = null;
        InputStream in = null;
        try
        {
            // A locked service yields null instead of an exception.
            if (lockFile.exists())
            {
                return null;
            } else
            {
                InputStream rawIn = openBigXml();

                if (rawIn == null)
                {
                    // A missing file is thrown as a ServiceException, so the catch below decides
                    // from isReportable whether to lock.
                    throw new ServiceException(true, 4, "Big XML not available", false);
                } else
                {
                    in = rawIn;
                    info = new ServiceInfoParser(serviceId, this.code, simInfo).parse(in);
                    ErrorReporter.debug("got ServiceInfo from big XML.");
                }
            }
        } catch (ServiceException e)
        {
            if (e.isReportable())
            {
                lock();
            }
            throw e;
        } catch (Exception e)
        {
            // Any other failure locks the service and is rethrown with code -1; the original
            // exception is dropped.
            lock();
            throw new ServiceException(false, -1, "Unknown error while offline xml parsing occured.");
        } finally
        {
            closeQuietly(in);
        }
        return info;
    }

    private InputStream openBigXml()
    {
        // Bundle path is the resource dir followed by xml/<serviceId>.xml; the asset fallback uses
        // just <serviceId>.xml.
        String bundleDir = LocalStrings.getResourceDir() + "xml" + "/" + serviceId + ".xml";
        InputStream input = LocalStrings.openBundleOrResource(this.context, bundleDir);
        if (input == null)
        {
            try
            {
                input = this.context.getAssets().open(serviceId + ".xml");
            } catch (Exception e)
            {
                // irrelevant error, means it's not in the assets
            }
        }
        return input;
    }

    public final boolean lock()
    {
        HashMap params = new HashMap();
        params.put("service id", this.serviceId);
        Statistics.logEventWithParams("Big XML locked", params);

        boolean success = false;
        try
        {
            lockFile.createNewFile();
            // Reports true whenever no exception occurs, including when the lock file already
            // existed.
            success = true;
        } catch (Exception e)
        {
            ErrorReporter.error("Unexpected exception:", e);
        }
        return success;
    }
}
