package mp.lib.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import billing.lib.BundleFetcher;
import billing.lib.Loggers;
import billing.lib.MoAction;
import billing.lib.ServiceException;
import mp.Statistics;

public final class DefaultServiceFetcher implements ServiceFetcher{	
	
	public interface Callback{
		void onFetchSucceeded(PaymentService service);
		void onFetchFailed(IOException e);
	}
	
	private static void fetchFromStorage(DefaultServiceFetcher fetcher){
		SmallXmlCache cache = new SmallXmlCache(fetcher.context, fetcher.code, fetcher.appId);
		try{
			PaymentService service = cache.loadCachedXml();
			if(service != null){
				if((service.getFlowType() == 1 || service.getFlowType() == 4) && !MoAction.isNetworkConnected(fetcher.context)){
					fetcher.listener.onFetchFailed(new ServiceException(true, -74, "An internet connection is required to do the payment."));
					return;
				}
				Statistics.logEvent("Fetching failed, using stored bundle");
				fetcher.listener.onFetchSucceeded(service);
			}
			else if(fetcher.listener != null)
				fetcher.listener.onFetchFailed(new ServiceException(true, -2, "Offline xml is not valid or does not exist."));
		}
		catch(ServiceException e){
			if(e.getCode() == 4){
				try{
					BigXmlLoader loader  = new BigXmlLoader(fetcher.context, fetcher.code, fetcher.appId);
					PaymentService displayService = loader.loadService(MoAction.getMccMnc(fetcher.context));
					if(displayService == null){
						loader.lock();
						if(fetcher.listener != null)
							fetcher.listener.onFetchFailed(new ServiceException(true, -2, "Offline xml is not valid or does not exist."));
					}
					else if(fetcher.listener != null)
						fetcher.listener.onFetchSucceeded(displayService);
				}
				catch(ServiceException pe){
					if(fetcher.listener != null)
						fetcher.listener.onFetchFailed(new ServiceException(true, -2, "no network"));
				}
			}
			else if(fetcher.listener != null)
				fetcher.listener.onFetchFailed(e);
		}
	}
	
	private Context context;
	private String code;
	private String appId;
	private Callback listener;
	
	@Override
	public final void fetch(Context context, String code, String appId, String imsi) {
		this.context = context;
		this.code = code;
		this.appId = appId;
		if(listener == null){
			Loggers.logger.debug("Fetcher has no listener.");
			return;
		}
		
		// If airplane mode is enabled will not continue with payment.
		boolean airplaneModeOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1?
				Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0 : 
					Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		if(airplaneModeOn){
			listener.onFetchFailed(new ServiceException(true, -72, "Airplane mode is enabled."));
			return;
		}
		
		if(Widget.enabled && !MoAction.isSimReady(context)){
			if(MoAction.isNetworkConnected(context)){
				listener.onFetchSucceeded(Widget.createService(code, appId));
				return;
			}
		}
		
		MoAction.getMccMnc(context);
		
		final DefaultServiceFetcher self = this;
		BundleFetcher bundleFetcher = new BundleFetcher(context);
		bundleFetcher.fetch(new Callback() {

			@Override
			public void onFetchSucceeded(PaymentService service) {
				if(self.listener != null){
					self.listener.onFetchSucceeded(service);
				}
				
			}

			@Override
			public void onFetchFailed(IOException e) {
				if(self.listener != null){
					if(e instanceof ServiceException){
						switch(((ServiceException)e).getCode()){
							case -9:
							case 1:
							case 2:
							case 3:
							case 5:
							case 6:
							case 7:
							case 8:
							case 31:
							case 32:
							case 51:
							case 71:
							case 72:
								// When those kind of exceptions occurs we call the payment listener directly.
								self.listener.onFetchFailed(e);
								return;
						}
					}
					else{
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("Exception", e.getClass().toString());
						Statistics.logEventWithParams("Fetching failed (not FortumoException)", paramMap);
						Loggers.logger.debug("onServiceFetchFailure: " + e.getClass().toString());
					}
					fetchFromStorage(self);
				}
			}
		}, code, appId, imsi);
	}

	@Override
	public final void setListener(Callback listener) {
		this.listener = listener;
	}
}
