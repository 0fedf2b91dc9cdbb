/*
 * Turns the server's XML service response into the PaymentService created at construction. parse
 * checks the root's version and status and hands the service element to parseService. parseService
 * walks the country, prices, operator, text and billing sections with nested loops and fills the
 * service through setters. Each loop below the document level stops at the first END_TAG or
 * END_DOCUMENT it meets, so every handler leaves the parser on the closing tag of the element it
 * handled, and unknown elements go through logUnexpectedTag. Failures found here come out as
 * ServiceException, except IOException, which passes through unchanged.
 */
package billing.lib;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import mp.Statistics;
import mp.lib.model.Action;
import mp.lib.model.PaymentOption;
import mp.lib.model.PaymentService;
import mp.lib.model.Widget;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ServiceResponseParser {

    /**
     * parse fills and returns this same instance rather than a new one.
     */
    private PaymentService service;

    /**
     * Passed on to MoAction.parseAction when billing actions are read.
     */
    private Context context;

    /**
     * The root's version attribute must equal one of these, ignoring case. For example, "8.0"
     * passes, while "8" or a missing attribute fails with code -6 and a message listing these
     * joined by commas.
     */
    private static final String[] supportedVersions = new String[]{"6.0", "7.0", "8.0", "9.0"};

    public ServiceResponseParser(final Context context, final String serviceId,
            final String inAppSecret) {
        this.service = new PaymentService(serviceId, inAppSecret);
        this.context = context;
    }

    /**
     * This method does the actual parsing of the XML from inputstream.
     *
     * @param inputStream InputStream with xml document.
     * @return PaymentService object which describes serviceresponse from server.
     */
    public final PaymentService parse(final InputStream inputStream) throws ServiceException {
        try {
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser detect the encoding itself.
            parser.setInput(inputStream, null);
            int event = parser.getEventType();
            // Other top-level start tags are logged and skipped whole; the root is handled in
            // place.
            while (event != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("mobile_inapp_response")) {
                        // XML format check for version
                        String version = parser.getAttributeValue(null, "version");
                        boolean supported = false;
                        for (String s : supportedVersions) {
                            if (s.equalsIgnoreCase(version)) {
                                supported = true;
                                break;
                            }
                        }
                        if (!supported) {
                            throw new ServiceException(true, -6, "small XML has version=" + version + ", supported=" + TextUtils.join(",", supportedVersions));
                        }
                        // The loop variable changes only in the else branch. After a handler
                        // leaves the parser on a closing tag, the next pass sees a non-START_TAG
                        // event type and advances with next(). When next() lands on the root's own
                        // END_TAG, the loop ends.
                        int mobileInAppResponseEvent = parser.next();
                        while (mobileInAppResponseEvent != XmlPullParser.END_TAG &&
                                mobileInAppResponseEvent != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("status")) {
                                    // A missing or non-numeric code makes parseInt throw
                                    // NumberFormatException, which the generic catch turns into
                                    // code -5. A nonzero code aborts with that code and the
                                    // server's message.
                                    Integer statusCode = Integer.parseInt(parser.getAttributeValue(null, "code"));
                                    String statusMessage = parser.getAttributeValue(null, "message");
                                    if (statusCode != 0) {
                                        throw new ServiceException(true, statusCode, statusMessage);
                                    }
                                } else if (parser.getName().equalsIgnoreCase("service")) {
                                    // parseService returns on the service's END_TAG; continue lets
                                    // the else branch advance past it.
                                    parseService(parser);
                                    continue;
                                } else if (parser.getName().equalsIgnoreCase("widget")) {
                                    // The flag is kept in a static field, with true passed as the
                                    // default when the attribute is absent.
                                    Widget.enabled = MoAction.parseBooleanAttribute(parser, "enabled", true);
                                } else {
                                    logUnexpectedTag(parser, "readMobileInappResponse");
                                    // logUnexpectedTag has already skipped the element, so
                                    // skipping again would swallow the next closing tag.
                                    continue;
                                }
                                // Reached only for status and widget, whose content is not read.
                                skipElement(parser);
                            } else {
                                mobileInAppResponseEvent = parser.next();
                            }
                        }
                    } else {
                        logUnexpectedTag(parser, "readDocument");
                    }
                }
                event = parser.next();
            }
            // Runs only after the whole document has been read.
            service.validate();
            return service;
        } catch (ServiceException e) {
            // Rethrown as is, so the generic catch below does not rewrap it as code -5.
            throw e;
        } catch (Exception e) {
            if (e instanceof IOException) {
                // the method declares no exceptions, so the IOException is passed on unchecked
                throw ServiceResponseParser.<RuntimeException>sneakyThrow(e);
            }
            // Other failures, such as XmlPullParserException or NumberFormatException, become code
            // -5 carrying the exception's message.
            throw new ServiceException(false, -5, "reason: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Expects the parser on the service START_TAG and returns on its END_TAG. The pending-text
     * flag is set before the id check, so it is applied even when the id does not match.
     */
    private void parseService(final XmlPullParser parser) throws IOException, XmlPullParserException {
        int event;
        String id = parser.getAttributeValue(null, "id");
        service.setEnablePendingText(!MoAction.parseBooleanAttribute(parser, "pending_text_disabled", false));
        // A missing id attribute makes equals fail, so the response is rejected with code -3.
        if (service.getServiceId().equals(id)) {
            service.setSandbox(MoAction.parseBooleanAttribute(parser, "isSandbox", false));
            Statistics.addParam("sandbox", service.isSandbox());
            service.setSubscription(MoAction.parseBooleanAttribute(parser, "isSubscription", false));
            // Children that only carry attributes fall through to skipElement at the bottom.
            // Children whose content is walked here end on their own END_TAG and use continue,
            // because skipping from a closing tag would swallow the following sibling or the
            // service's closing tag.
            while (true) {
                event = parser.next();
                if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                    return;
                }
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    if (parser.getName().equalsIgnoreCase("country")) {

                        // Boolean.parseBoolean is true only for "true" in any case; an absent
                        // attribute gives false.
                        boolean vcs = Boolean.parseBoolean(parser.getAttributeValue(null, "virtual_credit_sales"));
                        service.setVirtualCreditSales(vcs);
                        service.setCreditName(parser.getAttributeValue(null, "virtual_credit_name"));
                        service.setVat(parser.getAttributeValue(null, "vat"));
                        service.setTimeout(MoAction.parseLongAttribute(parser, "timeout"));

                    } else if (parser.getName().equalsIgnoreCase("prices")) {
                        // Ends on the prices END_TAG, hence the continue after the loop.
                        while (true) {
                            event = parser.next();
                            if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                                break;
                            }
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("price")) {

                                    // This is set for every price, so with several price elements
                                    // the last unit wins.
                                    service.setSubscriptionPeriod(parser.getAttributeValue(null, "unit"));

                                    // Each price element gets a fresh option, which is added to
                                    // the service at 644 once its children have been read.
                                    PaymentOption option = new PaymentOption();
                                    option.setAmount(parser.getAttributeValue(null, "amount"));
                                    option.setCurrency(parser.getAttributeValue(null, "currency"));
                                    option.setCode(parser.getAttributeValue(null, "code"));
                                    option.setVatIncluded(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));
                                    option.setDisplay(parser.getAttributeValue(null, "display"));

                                    while (true) {
                                        event = parser.next();
                                        if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                                            break;
                                        }

                                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                                            if (parser.getName().equalsIgnoreCase("message_profile")) {
                                                option.setShortcode(parser.getAttributeValue(null, "shortcode"));
                                                option.setKeyword(parser.getAttributeValue(null, "keyword"));

                                                // Reads the confirmation_profile patterns and ends
                                                // on the message_profile END_TAG, hence the continue
                                                // below.
                                                while (true) {
                                                    event = parser.next();
                                                    if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                                                        break;
                                                    }
                                                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                        if (parser.getName().equalsIgnoreCase("confirmation_profile")) {
                                                            option.setDisplayPattern(parser.getAttributeValue(null, "failed_pattern"));
                                                            option.setCreditsPattern(parser.getAttributeValue(null, "confirmation_pattern"));
                                                        } else {
                                                            logUnexpectedTag(parser, "readMessageProfile");
                                                            continue;
                                                        }
                                                        skipElement(parser);
                                                    }
                                                }
                                                continue;
                                            } else if (parser.getName().equalsIgnoreCase("credits")) {
                                                option.setCreditsAmount(parser.getAttributeValue(null, "amount"));
                                                option.setCreditsNameValue(parser.getAttributeValue(null, "name"));
                                                option.setCreditsDisplay(parser.getAttributeValue(null, "display"));
                                                option.setOptInCode(parser.getAttributeValue(null, "description"));
                                                // The multiplier attribute defaults to true when
                                                // absent.
                                                option.setConvertCredits(MoAction.parseBooleanAttribute(parser, "multiplier", true));
                                            } else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                                                option.setOptInShortcode(parser.getAttributeValue(null, "shortcode"));
                                                option.setOptInKeyword(parser.getAttributeValue(null, "keyword"));
                                                option.setOptInMtPattern(parser.getAttributeValue(null, "mt_pattern"));
                                                option.setOptInPattern(parser.getAttributeValue(null, "mo_pattern"));
                                                // The optional attribute's value goes to
                                                // setRecurring; an absent attribute gives false.
                                                option.setRecurring(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
                                            }
                                            else if (parser.getName().equalsIgnoreCase("product"))
                                            {
                                                option.setProductName(parser.getAttributeValue(null, "name"));
                                            }
                                            else {
                                                logUnexpectedTag(parser, "readPrice");
                                                continue;
                                            }
                                            skipElement(parser);
                                        }
                                    }
                                    // A price with no children is still added, with only its own
                                    // attributes set.
                                    service.addPrice(option);
                                } else {
                                    // logUnexpectedTag skips the element, so the loop's next()
                                    // reads the following sibling.
                                    logUnexpectedTag(parser, "readPrices");
                                }
                            }
                        }
                        continue;
                    }
                    else if (parser.getName().equalsIgnoreCase("operator")) {
                        // The billing type maps "dcb" to mode 1 and "web" to mode 3, ignoring
                        // case. Any other value, including a missing one, gives mode 0 and is
                        // recorded as "MO" for "mo" and as "MT" otherwise.
                        final String billingType = parser.getAttributeValue(null, "billing_type");
                        String billingValue;
                        if ("dcb".equalsIgnoreCase(billingType)) {
                            billingValue = "dcb";
                            service.setDcbMode(1);
                        } else if ("web".equalsIgnoreCase(billingType)) {
                            billingValue = "web";
                            service.setDcbMode(3);
                        } else {
                            billingValue = "mo".equalsIgnoreCase(billingType) ? "MO" : "MT";
                            service.setDcbMode(0);
                        }
                        Statistics.addParam("billing type", billingValue);
                        event = parser.next();
                        // Only the last confirmation element's reverse_buttons counts. With none
                        // present, false is passed to setReady once the operator element closes.
                        boolean reverse = false;
                        while ((event != XmlPullParser.END_TAG && (event != XmlPullParser.END_DOCUMENT))) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("confirmation_html")) {
                                    reverse = MoAction.parseBooleanAttribute(parser, "reverse_buttons", false);
                                    // nextText leaves the parser on the child's END_TAG, and the
                                    // next() below moves past it.
                                    service.setConfirmationHtml(parser.nextText());

                                } else if (parser.getName().equalsIgnoreCase("confirmation_text")) {
                                    reverse = MoAction.parseBooleanAttribute(parser, "reverse_buttons", false);
                                    service.setConfirmationText(parser.nextText());

                                } else {
                                    logUnexpectedTag(parser, "readOperator");
                                }
                            }
                            event = parser.next();
                        }
                        service.setReady(reverse);
                        continue;

                    } else if (parser.getName().equalsIgnoreCase("support")) {

                        service.setSupportWebsite(parser.getAttributeValue(null, "website"));
                        service.setSupportPhone(parser.getAttributeValue(null, "phone"));
                        service.setSupportEmail(parser.getAttributeValue(null, "email"));

                    } else if (parser.getName().equalsIgnoreCase("info_text")) {
                        // Each local or english child is read with nextText; other children are
                        // logged and skipped. The loop ends on the info_text closing tag.
                        while (true) {
                            event = parser.next();
                            if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                                break;
                            }
                            else if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("local")) {
                                    service.setLocalInfo(parser.nextText());
                                } else if (parser.getName().equalsIgnoreCase("english")) {
                                    service.setEnglishInfo(parser.nextText());
                                } else {
                                    logUnexpectedTag(parser, "readInfoText");
                                }
                            }
                        }
                        continue;
                    } else if (parser.getName().equalsIgnoreCase("legal_text")) {
                        while (true) {
                            event = parser.next();
                            if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                                break;
                            }
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("local")) {
                                    service.setLocalLegal(parser.nextText());
                                } else if (parser.getName().equalsIgnoreCase("english")) {
                                    service.setEnglishLegal(parser.nextText());
                                } else {
                                    logUnexpectedTag(parser, "readLegalText");
                                }
                            }
                        }
                        continue;
                    } else if (parser.getName().equalsIgnoreCase("pending_text")) {
                        while (true) {
                            event = parser.next();
                            if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                                break;
                            }
                            // other tags are stepped into without a warning
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("local")) {
                                    service.setLocalPending(parser.nextText());
                                } else if (parser.getName().equalsIgnoreCase("english")) {
                                    service.setEnglishPending(parser.nextText());
                                }
                            }
                        }
                        continue;
                    } else if (parser.getName().equalsIgnoreCase("footer_text")) {
                        // nextText ends on this element's END_TAG, so continue replaces the skip
                        // at the bottom.
                        service.setFooter(parser.nextText());
                        continue;
                    } else if (parser.getName().equalsIgnoreCase("footer_link")) {
                        service.setFooterLinkText(parser.getAttributeValue(null, "title"));
                        service.setFooterLinkUrl(parser.getAttributeValue(null, "url"));
                    } else if (parser.getName().equalsIgnoreCase("direct_carrier_billing")) {
                        while (true) {
                            event = parser.next();
                            if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                                break;
                            }
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("action")) {
                                    // Actions are parsed with mode argument 1, and a null result
                                    // is dropped rather than added.
                                    Action action = MoAction.parseAction(context, service, parser, 1);
                                    if (action != null) {
                                        service.addDcbAction(action);
                                    }
                                } else {
                                    logUnexpectedTag(parser, "readDirectCarrierBilling");
                                }
                            }
                        }
                        continue;
                    } else if (parser.getName().equalsIgnoreCase("cc_billing")) {
                        for (; ; ) {
                            event = parser.next();
                            if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                                break;
                            }
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("encryption")) {
                                    String enabledText = parser.getAttributeValue(null, "enabled");
                                    // Stays false unless the attribute is present and reads
                                    // "true".
                                    boolean enabled = false;
                                    if (enabledText != null) {
                                        enabled = Boolean.parseBoolean(enabledText);
                                    }
                                    service.setCcbEncEnabled(enabled);
                                    while (true) {
                                        event = parser.next();
                                        if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                                            break;
                                        }
                                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                                            if (parser.getName().equalsIgnoreCase("key")) {
                                                // Each key child replaces the previously stored key.
                                                service.setCcbEncKey(parser.nextText());
                                            } else {
                                                logUnexpectedTag(parser, "readCreditCardBillingEncryption");
                                            }
                                        }
                                    }
                                } else if (parser.getName().equalsIgnoreCase("action")) {
                                    Action action = MoAction.parseAction(context, service, parser, 3);
                                    // Stored even when null, and a later action element replaces
                                    // an earlier one.
                                    service.setCcbAction(action);
                                } else {
                                    logUnexpectedTag(parser, "readCreditCardBilling");
                                }
                            }
                        }
                        continue;
                    } else {
                        logUnexpectedTag(parser, "readService");
                        continue;
                    }
                    skipElement(parser);
                }
            }
        } else {
            throw new ServiceException(true, -3, "Service ID does not match the one received from server. discarding.");
        }
    }

    /**
     * Writes two warnings and then skips the element, so a caller must not skip it again.
     */
    private static void logUnexpectedTag(final XmlPullParser parser, final String function) throws IOException, XmlPullParserException {
        ErrorReporter.warn("Unexpected tag " + parser.getName() + " at " + function);
        ErrorReporter.warn(parser.getPositionDescription());
        skipElement(parser);
    }

    /**
     * It tracks no depth and stops at the next END_TAG, so it consumes a whole element only when
     * that element has no child elements.
     */
    static void skipElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.next();
        while (event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next();
        }
    }
}
