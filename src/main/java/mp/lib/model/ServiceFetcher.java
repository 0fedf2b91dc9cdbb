/*
 * Fetches a service for given app credentials, reporting through a settable callback.
 */
package mp.lib.model;

import android.content.Context;

public interface ServiceFetcher
{
  public void setListener(DefaultServiceFetcher.Callback listener);
  public void fetch(Context ctx, String appId, String appSecret, String serviceId);
}
