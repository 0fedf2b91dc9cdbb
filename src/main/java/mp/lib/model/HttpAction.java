/*
 * Describes one HTTP call of the payment flow. Parameters are gathered through addParam or
 * restored from a Bundle. execute then fills empty known parameters from the message, the service
 * and the device, and optionally adds an MD5 signature. It sends the request through the inherited
 * HttpClient and, for response type 1, parses the reply with PaymentStatusParser. getExtras and
 * the Bundle constructor use the same keys, so an action can be persisted and rebuilt. inProgress
 * is raised just before sending and lowered when execute ends normally or through either catch
 * block; onFinished reaches the superclass only while it is raised.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mp.Statistics;
import billing.lib.ErrorReporter;
import billing.lib.HttpClient;
import billing.lib.HttpRequest;
import billing.lib.HttpRequestBuilder;
import billing.lib.HttpResponse;
import billing.lib.Loggers;
import billing.lib.MoAction;
import billing.lib.PaymentStatusParser;
import billing.lib.ServiceException;

public final class HttpAction extends HttpClient implements Action
{
  private Context                         context;
  /**
   * Keys compare ignoring case, so 'User_ID' and 'user_id' share one entry, and iteration is
   * alphabetical ignoring case; that order is the order computeSignature concatenates in.
   */
  private TreeMap<String, Action.Param>   params;
  private int                             responseType;
  private String                          url;
  private String                          method;
  private String                          name;
  /**
   * Set by a 'sig' param in addParam or restored from a Bundle; when true, execute appends a
   * computed 'sig' to the request.
   */
  private boolean                         signed = false;
  /**
   * Volatile so onFinished sees the latest value written by execute.
   */
  private volatile boolean                inProgress;
  
  public HttpAction(Context ctx, String url, String method, String name, int responseType)
  {
    Loggers.logger.d("New httpAction[" + method + ", " + url + "]");
    params = new TreeMap<String, Action.Param>(String.CASE_INSENSITIVE_ORDER);
    this.url = url;
    this.method = method;
    this.context = ctx;
    this.name = name;
    this.responseType = responseType;
  }
  
  /**
   * Rebuilds an action from the Bundle written by getExtras; the response type defaults to 1 and
   * the signed flag to false when absent. The PARAMS entry must be present because its key set is
   * read directly.
   */
  public HttpAction(Context context, Bundle extras)
  {
    this(context,
        extras.getString("com.fortumo.android.bundle.URL"), 
        extras.getString("com.fortumo.android.bundle.METHOD"),
        extras.getString("com.fortumo.android.bundle.NAME"),
        extras.getInt("com.fortumo.android.bundle.RESPONSE_TYPE", 1)
        );
    
    signed = extras.getBoolean("com.fortumo.android.bundle.SIGNATURE", false);
    HashMap serializedParams = (HashMap) extras.getSerializable("com.fortumo.android.bundle.PARAMS");
    for (String key : (Set<String>) serializedParams.keySet())
      params.put(key, (Param) serializedParams.get(key));
  }

  /**
   * Concatenates key=value for every param with a non-empty value, with no separator, then appends
   * the service's in-app secret and returns the MD5 hex of the whole. For example, amount=5,
   * Service_id=abc and an empty user_id give md5Hex("amount=5Service_id=abc" + secret). It reads
   * params, not the request map, so values prefilled earlier in execute are covered.
   */
  private String computeSignature(PaymentService serviceConfig)
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Param> entry: params.entrySet())
    {
      Param currentParam = (Param) entry.getValue();
      // Only append nonempty param values
      if (!TextUtils.isEmpty(currentParam.getValue()))
      {
        sb.append(currentParam.getKey()).append('=').append(currentParam.getValue());
      }
    }
    sb.append(serviceConfig.getInAppSecret());
    
    String result = MoAction.md5Hex(sb.toString());
    return result;
  }
  
  /**
   * Fills only a param that was already added and is still empty; a key never added is not
   * created, so the prefill does nothing for actions lacking that param.
   */
  private void setParamIfEmpty(String key, String value)
  {
    Param param = (Param) params.get(key);
    if (param != null && TextUtils.isEmpty(param.getValue()))
      param.setValue(value);
  }
  
  @Override
  public String getName()
  {
    return this.name;
  }

  public Param getParam(String key)
  {
    return params.get(key);
  }
  
  /**
   * A 'sig' param, in any case, is never stored; it only marks the action as signed so execute
   * computes the value. Other params replace any entry whose key matches ignoring case.
   */
  @Override
  public void addParam(Param param)
  {
    if ("sig".equalsIgnoreCase(param.getKey()))
    {
      signed = true;
      return;
    }
    Loggers.logger.d("Added param: " + param.getKey() + " = " + param.getValue());
    
    params.put(param.getKey(), param);
  }

  /**
   * Mutates the stored params in place, so values prefilled here stay set on later calls and in
   * getExtras; the multiplier is formatted with two decimals in English locale, e.g. 1.5 becomes
   * "1.50". Only for response type 1 can it throw: code 8 on a non-200 or bodiless response or any
   * IOException, and ServiceExceptions from the response or parser are rethrown.
   */
  @Override
  public void execute(final PaymentService serviceConfig,
      final PaymentMessage message, ServiceEvents.Listener responseListener)
      throws ServiceException
  {
    HttpRequest request;
    // A plain TreeMap, so the request parameters are ordered case-sensitively, unlike params.
    TreeMap<String, String> requestParams = new TreeMap<String, String>();
    
    /**
     * Prefill parameters which were left empty
     */
    // network_type
    setParamIfEmpty("network_type", MoAction.getNetworkType(context));
    // service_id
    setParamIfEmpty("service_id", message.getServiceId());
    // payment_code
    setParamIfEmpty("payment_code", message.getPaymentCode());
    // price_code
    setParamIfEmpty("price_code", message.getPricecode());
    // product_name
    setParamIfEmpty("product_name", message.getProduct());
    // service_name
    setParamIfEmpty("service_name", serviceConfig.getName());
    // user_id
    setParamIfEmpty("user_id", message.getUserId());
    // multiplier
    setParamIfEmpty("multiplier", String.format(Locale.ENGLISH, "%.2f", message.getMultiplier()));
    // channel_id
    setParamIfEmpty("channel_id", Statistics.getBuildCode(context));
    
    /**
     * Setup/Refresh additional user sent parameter
     */
    Iterator<Param> paramsIterator = params.values().iterator();
    while (paramsIterator.hasNext())
    {
      Param currentParam = (Param) paramsIterator.next();
      String value = currentParam.getValue();
      Loggers.logger.d("extra param: " + currentParam.getKey() + " - value: " + currentParam.getValue());
      // Empty params are left out of the request; a param flagged as sent but still empty is only
      // logged, and the request goes ahead without it.
      if (!TextUtils.isEmpty(value))
      {
        currentParam.setValue(value);
        requestParams.put(currentParam.getKey(), value);
      }
      else if (currentParam.isSent())
      {
        Loggers.logger.e("Required param (" + currentParam.getKey() + ") left empty.");
      }
    }
    
    /**
     * Add computed "sig" parameter
     */
    if (signed)
    {
      // Added after the loop so the signature never covers itself.
      requestParams.put("sig", computeSignature(serviceConfig));
    }
    
    /**
     * Execute request, listeners are notified on the same thread
     */
    HttpRequestBuilder builder = new HttpRequestBuilder()
      .setUrl(this.url)
      .setParams(requestParams)
      .setRetries(1) // Each request should get only 1 retry
      .setTimeout(20 * 1000) // 20 sec timeout
      .setRetryInterval(1)
      ;
    // Matched case-sensitively: only exactly "GET" uses GET, and any other value, including null
    // or "get", posts.
    if ("GET".equals(this.method))
      builder.useGet();
    else
      builder.usePost();
    
    request = builder.build();
    // Raised right before sending so an onFinished arriving during the request reaches HttpClient.
    inProgress = true;
    HttpResponse response = this.execute(request);
    Loggers.logger.d("response received, statusCode " + response.getStatusCode());
    String overriddenPaymentCode = null;

    /**
     * If we handled response, we parse XML data and get outcome information
     */
    if (responseType == 1)
    {
      // Only response type 1 is parsed; for other types the status and body are ignored and no
      // payment code can be overridden.
      PaymentStatusParser xmlParser = new PaymentStatusParser(context,
          serviceConfig, message);
      try
      {
        // A transport error carried by the response is rethrown here so the catch blocks below map
        // it.
        if (response.getException() != null)
          throw response.getException();
        
        // A non-200 status, or a 200 without a body, becomes code 8 before parsing is attempted.
        if (response.getStatusCode() != 200 || response.getStream() == null)
        {
          ErrorReporter.debug("Server didn't return code 200 OK.");
          throw new ServiceException(true, 8, "Server didn't return code 200 OK");
        }
        else
        {
          xmlParser.parse(response.getStream());
        }
        // Payment code from the server, may override the one on the message
        overriddenPaymentCode = xmlParser.getPaymentCode();
      }
      catch (ServiceException e)
      {
        // Lowered before rethrowing so a later onFinished no longer reaches HttpClient.
        inProgress = false;
        throw e;
      }
      catch (IOException e)
      {
        // Any other IOException from the transport or the parser is reported as code 8 "Timeout".
        Loggers.logger.e("Unknown io exception while parsing RESPONSE_"
            + (this.responseType == 1 ? "DCB" : "CCB")
            + "_XML");
        inProgress = false;
        throw new ServiceException(true, 8, "Timeout");
      }
    }
    
    /** 
     * If a CCB action is set, set the newly acquired paymentCode from server to message 
     */
    if (!TextUtils.isEmpty(overriddenPaymentCode)
        && serviceConfig.getFlowType() == 4)
    {
      // A non-empty code from the parser replaces the message's code only when getFlowType is 4,
      // which is always the case while a CCB action is set.
      message.setPaymentCode(overriddenPaymentCode);
    }
    
    inProgress = false;
  }

  @Override
  public Bundle getExtras()
  {
    // Writes the keys the Bundle constructor reads, plus a TYPE of "http_request"; params are
    // copied into a HashMap and stored with putSerializable.
    Bundle bundle = new Bundle();
    bundle.putString("com.fortumo.android.bundle.URL", this.url);
    bundle.putString("com.fortumo.android.bundle.METHOD", this.method);
    bundle.putString("com.fortumo.android.bundle.NAME", this.name);
    bundle.putString("com.fortumo.android.bundle.TYPE", "http_request");
    bundle.putInt("com.fortumo.android.bundle.RESPONSE_TYPE", this.responseType);
    bundle.putBoolean("com.fortumo.android.bundle.SIGNATURE", this.signed);
    
    HashMap serializedParams = new HashMap(params.size());
    for (String paramName : params.keySet())
      serializedParams.put(paramName, params.get(paramName));
    
    bundle.putSerializable("com.fortumo.android.bundle.PARAMS", serializedParams);

    return bundle;
  }

  /**
   * Synchronized and gated on inProgress, so the HttpClient finish handling runs only while this
   * action is executing a request.
   */
  @Override
  public synchronized void onFinished()
  {
    if (this.inProgress)
    {
      super.onFinished();
    }
  }

}
