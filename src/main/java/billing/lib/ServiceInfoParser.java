package billing.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mp.lib.model.PaymentService;
import mp.lib.model.SimInfo;

/**
 * Reads the offline service XML, which holds one small-XML response per operator:
 * <pre>
 * &lt;offline_services&gt;
 *     &lt;operator mcc="244" mnc="5"&gt;&lt;mobile_inapp_response ...&gt;...&lt;/mobile_inapp_response&gt;&lt;/operator&gt;
 *     &lt;operator&gt;...the response for any other SIM...&lt;/operator&gt;
 * &lt;/offline_services&gt;
 * </pre>
 * and parses the response of the SIM's operator with ServiceResponseParser.
 */
public final class ServiceInfoParser {
    private static final Pattern OPERATOR = Pattern.compile(
            "<operator(?:\\s+mcc=\"(\\d+)\"\\s+mnc=\"(\\d+)\")?\\s*>(.*?)</operator>", Pattern.DOTALL);

    private final String serviceId;
    private final String secret;
    private final SimInfo simInfo;

    public ServiceInfoParser(String serviceId, String secret, SimInfo simInfo) {
        this.serviceId = serviceId;
        this.secret = secret;
        this.simInfo = simInfo;
    }

    public PaymentService parse(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String response = null;
        Matcher matcher = OPERATOR.matcher(out.toString("UTF-8"));
        while (matcher.find()) {
            if (matcher.group(1) == null) {
                response = response != null ? response : matcher.group(3);
            } else if (Integer.parseInt(matcher.group(1)) == simInfo.getMajorValue()
                    && Integer.parseInt(matcher.group(2)) == simInfo.getMinorValue()) {
                response = matcher.group(3);
                break;
            }
        }
        if (response == null) {
            throw new ServiceException(true, -2, "No offline service for this operator.");
        }
        return new ServiceResponseParser(null, serviceId, secret)
                .parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
    }
}
