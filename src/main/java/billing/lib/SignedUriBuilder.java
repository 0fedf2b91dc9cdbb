/*
 * Builds a Uri whose query parameters are sorted case-insensitively by key and, when a secret is
 * set, adds a trailing sig parameter. That value is MoAction.md5Hex applied to every key=value
 * pair joined with no separators, followed by the secret. For example, params b=2 and A=1 with
 * secret s hash "A=1b=2s". Keys that differ only by case share one entry, and each build call
 * appends the parameters to the wrapped builder.
 */
package billing.lib;

import android.net.Uri;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class SignedUriBuilder {
    private Uri.Builder builder;
    private boolean signed;
    private String secret;
    /**
     * Case-insensitive ordering fixes the signing order regardless of insertion order.
     */
    private TreeMap params = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    public SignedUriBuilder() {
        builder = new Uri.Builder();
    }

    public SignedUriBuilder(Uri.Builder builder) {
        this.builder = builder;
    }

    public final Uri build() {
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            builder.appendQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }
        if (signed) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                stringBuilder.append((String) entry.getKey());
                stringBuilder.append('=');
                stringBuilder.append((String) entry.getValue());
            }
            stringBuilder.append(secret);
            String signatureKeys = stringBuilder.toString();
            // sig is not itself in params, so it is excluded from the signed text.
            builder.appendQueryParameter("sig", MoAction.md5Hex(signatureKeys));
        }
        return builder.build();
    }

    public final SignedUriBuilder appendPath(String path) {
        builder.appendEncodedPath(path);
        return this;
    }

    public final SignedUriBuilder param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public final SignedUriBuilder signWith(String secret) {
        signed = true;
        this.secret = secret;
        return this;
    }
}
