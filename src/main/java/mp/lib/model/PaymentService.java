/*
 * Holds the configuration of one payment service: its id and in-app secret, display texts in
 * English and local variants, support contacts, price options, and the actions that drive payment.
 * Those actions are an optional CCB action, a queue of DCB actions and an optional DCB cancel
 * action. The service is filled either through the setters or by the Bundle constructor, which
 * reads the keys toBundle writes, and validate checks the minimum required fields. getFlowType
 * derives the flow from the actions; HttpAction.execute reads the secret, name and flow type when
 * it signs and handles a request. DCB actions are handed out in insertion order by pollDcbAction,
 * and toBundle empties that queue while persisting it.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import billing.lib.Loggers;
import billing.lib.MoAction;
import billing.lib.ServiceException;

public final class PaymentService
{
  /**
   * Appended to the signature input in HttpAction.computeSignature; persisted under the APPID key.
   */
  private String      inAppSecret;
  private String      serviceId;
  /**
   * Raw list of PaymentOption entries, cast on read in getPrice and toString; both constructors
   * replace this initial list.
   */
  private ArrayList   prices = new ArrayList();
  private boolean     enablePendingText;
  private String      footer;
  private String      footerLinkText;
  private String      footerLinkUrl;
  private String      supportEmail;
  private String      vat;
  private boolean     virtualCreditSales;

  private String      name;
  private boolean     sandbox;
  private String      supportWebsite;
  private String      supportPhone;
  private String      englishInfo;
  private String      localInfo;
  private String      englishLegal;
  private String      localLegal;
  private String      englishPending;
  private String      localPending;

  private String      creditName;

  private boolean     ready;
  
  /**
   * 60 unless changed by setTimeout; the Bundle constructor also falls back to 60 when TIMEOUT is
   * missing.
   */
  private long        timeout = 60;
  private String      alternativeFlow;
  private boolean     subscription;
  
  private String      confirmationText   = null;
  private String      confirmationHtml   = null;
  
  /**
   * When non-null it overrides dcbMode in getFlowType, which then returns 4.
   */
  private Action      ccbAction;
  private boolean     ccbEncEnabled;
  private String      ccbEncKey;
  /**
   * validate requires at least one DCB action when this is 1; getFlowType returns it when no CCB
   * action is set.
   */
  private int         dcbMode            = 0;
  /**
   * FIFO queue: addDcbAction appends, pollDcbAction removes from the head, and toBundle drains it.
   */
  private LinkedList  dcbActions         = new LinkedList();
  private Action      dcbCancelAction;
  
  private String      subscriptionPeriod;
  
  /**
   * Creates an empty MpService object which has to be manually
   * filled with data using the appropiate manipulation methods
   * 
   * @param serviceId           service id
   * @param serviceSecret       service secret
   */
  public PaymentService(String serviceId, String serviceSecret)
  {
    this.serviceId = serviceId;
    this.inAppSecret = serviceSecret;
    this.prices = new ArrayList();
    this.dcbActions = new LinkedList();
  }
  
  /**
   * Creates a MpService object from bundle, used when persisting service info
   */
  public PaymentService(Context ctx, Bundle extras)
  {
    this.prices = new ArrayList();
    this.dcbActions = new LinkedList();
    
    // A null Bundle leaves every field at its default: empty containers, timeout 60, dcbMode 0 and
    // no actions.
    if (extras != null)
    {
      serviceId           = extras.getString   ("SERVICEID");
      inAppSecret         = extras.getString("APPID");
      name                = extras.getString   ("NAME");
      sandbox             = extras.getBoolean  ("IS_SANDBOX");
      subscription        = extras.getBoolean  ("isSubscription");
      subscriptionPeriod  = extras.getString   ("subscriptionPeriod");
      virtualCreditSales  = extras.getBoolean  ("VIRTUAL_CREDIT_SALES", false);
      vat                 = extras.getString   ("VAT");
      timeout             = extras.getLong     ("TIMEOUT", 60);
      creditName          = extras.getString   ("CREDIT_NAME");
      supportWebsite      = extras.getString   ("SUPPORTWEBSITE");
      supportEmail        = extras.getString   ("SUPPORTEMAIL");
      supportPhone        = extras.getString   ("SUPPORTPHONE");
      englishInfo         = extras.getString   ("ENGLISHINFO");
      localInfo           = extras.getString   ("LOCALINFO");
      englishLegal        = extras.getString   ("ENGLISHLEGAL");
      localLegal          = extras.getString   ("LOCALLEGAL");
      englishPending      = extras.getString   ("ENGLISHPENDING");
      localPending        = extras.getString   ("LOCALPENDING");
      footer              = extras.getString   ("FOOTER");
      footerLinkText      = extras.getString   ("FOOTER_LINK_TEXT");
      footerLinkUrl       = extras.getString   ("FOOTER_LINK_URL");
      alternativeFlow     = extras.getString   ("ALTERNATIVE_FLOW");
      // Defaults to true when the key is missing, while a service made with the id/secret
      // constructor starts with false.
      enablePendingText   = extras.getBoolean  ("ENABLE_PENDING_TEXT", true);
      confirmationText    = extras.getString   ("KEY_CONFIRMATION_TEXT");
      confirmationHtml    = extras.getString   ("KEY_CONFIRMATION_HTML");
      // Replaces the empty list created above with the value stored under PRICES.
      prices              = (ArrayList) extras.getSerializable("PRICES");
      
      if (extras.getBundle("KEY_OFFER_TRIGGER") != null)
      {
        MoAction.fromBundle(ctx, this, extras.getBundle("KEY_OFFER_TRIGGER"));
      }
      
      // Without a stored CCB action the field stays null, so getFlowType falls back to the
      // restored dcbMode.
      Bundle ccbBundle = extras.getBundle("KEY_CCB_ACTION");
      if (ccbBundle != null)
      {
        ccbAction = MoAction.fromBundle(ctx, this, ccbBundle);
        if (ccbAction != null)
          Loggers.logger.d("Setting " + ccbAction.getName() + " to ccbAction");
      }
      else
      {
        ccbAction = null;
      }
      ccbEncEnabled = extras.getBoolean("KEY_CCB_ENC_ENABLED", false);
      ccbEncKey     = extras.getString ("KEY_CCB_ENC_KEY");
      
      // PRICE_COUNT holds the number of DCB actions written by toBundle; a count of 2 reads DCB_0
      // then DCB_1, so the rebuilt queue keeps the persisted order.
      int dcbActionCount  = extras.getInt("PRICE_COUNT", 0);
      Bundle dcbCancel    = extras.getBundle("DCB_CANCEL");
      
      if (dcbCancel != null)
      {
        dcbCancelAction   = MoAction.fromBundle(ctx, this, dcbCancel);
      }
      
      Loggers.logger.d("MpService reading " + dcbActionCount + " DCB actions");
      for (int i=0; i<dcbActionCount; i++)
      {
        Action dcbAction = MoAction.fromBundle(ctx, this,
            extras.getBundle("DCB_" + i));
        Loggers.logger.d("Adding " + dcbAction.getName() + " to dcbActions");
        dcbActions.add(dcbAction);
      }
      Loggers.logger.d("DcbActions count: " + dcbActions.size());
      
      // A missing key gives 0, so a restored service without IS_DCB reports flow 0 unless a CCB
      // action was restored.
      this.dcbMode = extras.getInt("IS_DCB", 0);
    }
  }
 
  /**
   * Set only through setReady; neither the Bundle constructor nor toBundle carries it, so a
   * restored service starts not ready.
   */
  public boolean isReady()
  {
    return ready;
  }

  public boolean isSubscription()
  {
    return subscription;
  }

  public String getSubscriptionPeriod()
  {
    return subscriptionPeriod;
  }

  /**
   * Indexes the price list in insertion order; an index outside 0 to getPriceCount()-1 throws
   * IndexOutOfBoundsException.
   */
  public PaymentOption getPrice(int which)
  {
    return (PaymentOption) this.prices.get(which);
  }
  
  /**
   * Checks in a fixed order and throws on the first failure, each time with code -4. serviceId and
   * inAppSecret must be non-empty, at least one info text and one legal text must be non-empty,
   * and dcbMode 1 needs a queued DCB action. Since toBundle drains the queue, validating the same
   * object afterwards fails in mode 1.
   */
  public void validate() throws ServiceException
  {
    if (TextUtils.isEmpty(serviceId))
      throw new ServiceException(true, -4,
          "Service validation error: service field serviceId is empty");
    
    if (TextUtils.isEmpty(inAppSecret))
      throw new ServiceException(true, -4,
          "Service validation error: service field inAppSecret is empty");
    
    if (TextUtils.isEmpty(localInfo) && TextUtils.isEmpty(englishInfo))
      throw new ServiceException(true, -4,
          "Service validation error: service info text should be specified");
    
    if (TextUtils.isEmpty(localLegal) && TextUtils.isEmpty(englishLegal))
      throw new ServiceException(true, -4,
          "Service validation error: service legal text should be specified");
    
    if (dcbMode == 1 && this.dcbActions.isEmpty())
      throw new ServiceException(true, -4,
          "Service validation error: if dcb active, service dcb actions can't be empty");
  }
  
  /**
   * Writes the keys the Bundle constructor reads. The DCB count is taken before the loop because
   * the loop drains the queue through pollDcbAction: three queued actions become PRICE_COUNT 3 and
   * DCB_0 to DCB_2, after which getDcbActionCount returns 0 on this object.
   */
  public Bundle toBundle()
  {
    Bundle bundle = new Bundle();
    bundle.putString   ("SERVICEID"                 , this.serviceId);
    bundle.putString   ("APPID"                     , this.inAppSecret);
    bundle.putString   ("NAME"                      , this.name);
    bundle.putBoolean  ("IS_SANDBOX"                , this.sandbox);
    bundle.putBoolean  ("isSubscription"            , this.subscription);
    bundle.putString   ("subscriptionPeriod"        , this.subscriptionPeriod);
    bundle.putBoolean  ("VIRTUAL_CREDIT_SALES"      , this.virtualCreditSales);
    bundle.putString   ("VAT"                       , this.vat);
    bundle.putString   ("CREDIT_NAME"               , this.creditName);
    bundle.putLong     ("TIMEOUT"                   , this.timeout);
    bundle.putString   ("SUPPORTWEBSITE"            , this.supportWebsite);
    bundle.putString   ("SUPPORTEMAIL"              , this.supportEmail);
    bundle.putString   ("SUPPORTPHONE"              , this.supportPhone);
    bundle.putString   ("ENGLISHINFO"               , this.englishInfo);
    bundle.putString   ("LOCALINFO"                 , this.localInfo);
    bundle.putString   ("ENGLISHLEGAL"              , this.englishLegal);
    bundle.putString   ("LOCALLEGAL"                , this.localLegal);
    bundle.putString   ("ENGLISHPENDING"            , this.englishPending);
    bundle.putString   ("LOCALPENDING"              , this.localPending);
    bundle.putString   ("FOOTER"                    , this.footer);
    bundle.putString   ("FOOTER_LINK_TEXT"          , this.footerLinkText);
    bundle.putString   ("FOOTER_LINK_URL"           , this.footerLinkUrl);
    bundle.putString   ("ALTERNATIVE_FLOW"          , this.alternativeFlow);
    bundle.putBoolean  ("ENABLE_PENDING_TEXT"       , this.enablePendingText);
    bundle.putString   ("KEY_CONFIRMATION_TEXT"     , this.confirmationText);
    bundle.putString   ("KEY_CONFIRMATION_HTML"     , this.confirmationHtml);
    bundle.putSerializable("PRICES"                 , this.prices);
    bundle.putBoolean  ("KEY_CCB_ENC_ENABLED"       , this.ccbEncEnabled);
    bundle.putString   ("KEY_CCB_ENC_KEY"           , this.ccbEncKey);
    // The CCB and cancel actions are optional; their keys are omitted when unset, and the
    // constructor reads a missing key as no action.
    if (ccbAction != null)
    {
      bundle.putBundle("KEY_CCB_ACTION", ccbAction.getExtras());
    }
    if (dcbCancelAction != null)
    {
      bundle.putBundle("DCB_CANCEL", dcbCancelAction.getExtras());
    }
    
    int dcbActionCount = dcbActions.size();
    bundle.putInt     ("IS_DCB"           , this.dcbMode);
    bundle.putInt     ("PRICE_COUNT"      , dcbActionCount);
    
    int count = 0;
    Loggers.logger.d("MpService persisting " + dcbActionCount + " DCB actions");
    // Polling from the head keeps insertion order in the DCB_i numbering.
    while (dcbActions.size() > 0)
    {
      Action action = pollDcbAction();
      bundle.putBundle("DCB_" + (count++), action.getExtras());
    }
    
    return bundle;
  }
  
  /**
   * Overrides the default timeout value of 60.
   */
  public void setTimeout(long timeout)
  {
    this.timeout = timeout;
  }
  
  public void setAlternativeFlow(String fallback)
  {
    this.alternativeFlow = fallback;
  }
  
  /**
   * Sets the CCB action; while one is set, {@link #getFlowType()} returns 4.
   */
  public void setCcbAction(Action action)
  {
    this.ccbAction = action;
  }
  
  public void addPrice(PaymentOption option)
  {
    this.prices.add(option);
  }

  /**
   * Sets whether the service should use sandbox mode or not.
   * 
   * @param sandbox if true will turn sandbox mode on
   */
  public void setSandbox(boolean sandbox)
  {
    this.sandbox = sandbox;
  }
  
  /**
   * Sets the DCB mode. With mode 1 (active) at least one DCB action
   * has to be added, otherwise {@link #validate()} fails.
   */
  public void setDcbMode(int dcbMode)
  {
    this.dcbMode = dcbMode;
  }
  
  public void setSupportWebsite(String supportWebsite)
  {
    this.supportWebsite = supportWebsite;
  }
  
  /**
   * Appends to the tail; pollDcbAction hands actions out, and toBundle numbers them, in this
   * order.
   */
  public void addDcbAction(Action action)
  {
    this.dcbActions.add(action);
  }
  
  /**
   * Sets whether the text in the "pending" view is enabled.
   */
  public void setEnablePendingText(boolean enablePendingText)
  {
    this.enablePendingText = enablePendingText;
  }
  
  public boolean isSandbox()
  {
    return sandbox;
  }
  
  public void setSupportEmail(String supportEmail)
  {
    this.supportEmail = supportEmail;
  }
  
  public void setDcbCancelAction(Action action)
  {
    this.dcbCancelAction = action;
  }
  
  /**
   * Defaults to false.
   */
  public void setVirtualCreditSales(boolean virtualCreditSales)
  {
    this.virtualCreditSales = virtualCreditSales;
  }
  
  public boolean isEnablePendingText()
  {
    return enablePendingText;
  }
  
  public String getAlternativeFlow()
  {
    return alternativeFlow;
  }
  
  public void setSupportPhone(String supportPhone)
  {
    this.supportPhone = supportPhone;
  }

  public void setCcbEncEnabled(boolean ccbEncEnabled)
  {
    this.ccbEncEnabled = ccbEncEnabled;
  }

  public String getServiceId()
  {
    return serviceId;
  }

  public void setEnglishInfo(String englishInfo)
  {
    this.englishInfo = englishInfo;
  }

  public void setReady(boolean ready)
  {
    this.ready = ready;
  }

  public String getInAppSecret()
  {
    return inAppSecret;
  }

  public void setLocalInfo(String localInfo)
  {
    this.localInfo = localInfo;
  }

  public void setSubscription(boolean subscription)
  {
    this.subscription = subscription;
  }

  public String getName()
  {
    return name;
  }

  public void setEnglishLegal(String englishLegal)
  {
    this.englishLegal = englishLegal;
  }

  public boolean isVirtualCreditSales()
  {
    return virtualCreditSales;
  }

  public void setLocalLegal(String localLegal)
  {
    this.localLegal = localLegal;
  }

  public String getEnglishInfo()
  {
    return englishInfo;
  }

  public void setCcbEncKey(String ccbEncKey)
  {
    this.ccbEncKey = ccbEncKey;
  }

  public String getLocalInfo()
  {
    return localInfo;
  }

  public void setVat(String vat)
  {
    this.vat = vat;
  }

  public String getEnglishLegal()
  {
    return englishLegal;
  }

  public void setConfirmationText(String confirmationText)
  {
    this.confirmationText = confirmationText;
  }

  public String getLocalLegal()
  {
    return localLegal;
  }

  public void setCreditName(String creditName)
  {
    this.creditName = creditName;
  }

  public int getPriceCount()
  {
    return this.prices.size();
  }

  public void setEnglishPending(String englishPending)
  {
    this.englishPending = englishPending;
  }

  public int getDcbActionCount()
  {
    return this.dcbActions.size();
  }

  public void setLocalPending(String localPending)
  {
    this.localPending = localPending;
  }

  /**
   * Removes and returns the oldest queued action, or null once the queue is empty, so each action
   * is handed out only once.
   */
  public Action pollDcbAction()
  {
    return (Action) this.dcbActions.poll();
  }

  public void setConfirmationHtml(String confirmationHtml)
  {
    this.confirmationHtml = confirmationHtml;
  }

  /**
   * A CCB action takes precedence: with one set the result is 4 whatever dcbMode is; otherwise
   * dcbMode is returned as is, e.g. 0 when never set. HttpAction.execute compares this with 4
   * before applying a payment code from the server.
   */
  public int getFlowType()
  {
    if (this.ccbAction != null)
      return 4;
    
    return this.dcbMode;
  }

  public void setFooterLinkText(String footerLinkText)
  {
    this.footerLinkText = footerLinkText;
  }

  public String getVat()
  {
    return vat;
  }

  public void setFooterLinkUrl(String footerLinkUrl)
  {
    this.footerLinkUrl = footerLinkUrl;
  }

  public String getConfirmationText()
  {
    return confirmationText;
  }

  public void setFooter(String footer)
  {
    this.footer = footer;
  }

  public void setSubscriptionPeriod(String subscriptionPeriod)
  {
    this.subscriptionPeriod = subscriptionPeriod;
  }

  public void clearPrices()
  {
    prices.clear();
  }

  /**
   * Appends ", " after each price and then cuts the last two characters, so two options print as
   * {a, b}. The cut runs only for a non-empty list, which keeps it from removing the opening brace
   * and leaves an empty list as {}.
   */
  @Override
  public String toString()
  {
    StringBuilder pricesBuilder = new StringBuilder();
    pricesBuilder.append('{');
    for (PaymentOption option : (ArrayList<PaymentOption>)prices)
    {
      pricesBuilder.append(option.toString()).append(", ");
    }
    if (!prices.isEmpty())
      pricesBuilder.delete(pricesBuilder.length()-2, pricesBuilder.length());
    pricesBuilder.append('}');
    
    return "MpService [inAppSecret=" + inAppSecret + ", englishInfo="
        + englishInfo + ", englishLegal=" + englishLegal + ", serviceId="
        + serviceId + ", localInfo=" + localInfo + ", localLegal=" + localLegal
        + ", name=" + name + ", prices=" + pricesBuilder.toString() + ", supportEmail="
        + supportEmail + ", supportPhone=" + supportPhone + ", supportWebsite="
        + supportWebsite + ", vat=" + vat + ", virtualCreditSales="
        + virtualCreditSales + "]";
  }

  public long getTimeout()
  {
    return timeout;
  }

  public String getEnglishPending()
  {
    return englishPending;
  }

  public String getLocalPending()
  {
    return localPending;
  }

  public Action getDcbCancelAction()
  {
    return dcbCancelAction;
  }

  public String getConfirmationHtml()
  {
    return confirmationHtml;
  }

  public String getFooter()
  {
    return footer;
  }
}
