/*
 * Loads a payment service description from a service XML cached in app storage. Its path is built
 * from the service id and two SIM values read once in the constructor. A preferences flag keyed by
 * the same values can lock the cache. Once locked, loading throws instead of reading, and
 * lockCache sets that flag and blanks the stored bundle version.
 */
package mp.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import billing.lib.ErrorReporter;
import billing.lib.MoAction;
import billing.lib.PrefsUtils;
import billing.lib.ServiceException;
import billing.lib.ServiceResponseParser;

public final class SmallXmlCache {
   private final String versionKey;
   private final String serviceId;
   private final Context context;
   private final String country;
   private final String code;

   public SmallXmlCache(Context context, String serviceId, String code) {
      this.context = context;
      this.serviceId = serviceId;
      this.code = code;
      SimInfo simInfo = MoAction.getMccMnc(context);
      // SIM values are read once here, so the key and path stay fixed for this instance's
      // lifetime.
      this.versionKey = simInfo.getMajor();
      this.country = simInfo.getMinor();
   }

   public static String getBundleVersion(Context context, String serviceId, SimInfo mccMnc) {
      SharedPreferences settings = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
      // Returns an empty string when no version is stored or after lockCache blanked it.
      return settings.getString(buildKey(serviceId, mccMnc.getMajor(), mccMnc.getMinor()), "");
   }

   public static String buildKey(String serviceId, String versionKey, String country) {
      // For serviceId s1, versionKey a and country b this gives bundle_version_s1_a_b.
      return "bundle_version" + "_" + serviceId + "_" + versionKey + "_" + country;
   }

   public final PaymentService loadCachedXml() throws ServiceException {
      SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
      // The lock flag key is the bundle key with _locked appended, matching what lockCache writes.
      if (prefs.getBoolean(buildKey(this.serviceId, this.versionKey, this.country) + "_locked", false)) {
         throw new ServiceException(true, 4, "service xml locked");
      } else {
         // Path is files dir / serviceId / versionKey / country / the cached service file.
         File smallXml = new File(this.context.getFilesDir().getAbsolutePath() + File.separator + this.serviceId + File.separator + this.versionKey + File.separator + this.country + File.separator + "FortumoService.xml");
         if(smallXml.exists() && smallXml.canRead()){
             FileInputStream in = null;
             try {
                 in = new FileInputStream(smallXml);
                 ErrorReporter.debug("got ServiceInfo from small XML.");
             } catch (FileNotFoundException e)
             {
                 throw new ServiceException(true, 4, "cached xml not found");
             }
             ServiceResponseParser parser = new ServiceResponseParser(this.context, serviceId, code);
             PaymentService service = null;
             try
             {
                  service = parser.parse(in);
             } catch (IOException e)
             {
                 // A ServiceException from the parser is rethrown; other IOExceptions leave
                 // service null, and the method returns null.
                 if (e instanceof ServiceException)
                     throw (ServiceException)e;
             }
             if (service != null)
             {
                 return service;
             }            
         } else {
             throw new ServiceException(true, 4, "no cached xml available");
         
         }
         return null; 
      }
   }

   public final boolean lockCache() {
      SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      // Writes the flag checked by loadCachedXml and blanks the version, so getBundleVersion then
      // returns an empty string.
      edit.putBoolean(buildKey(this.serviceId, this.versionKey, this.country) + '_' + "locked", true);
      edit.putString(buildKey(this.serviceId, this.versionKey, this.country), "");
      PrefsUtils.applyPrefs(edit);
      return true;
   }
}
