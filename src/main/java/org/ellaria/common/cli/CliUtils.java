/*
 * URL-encodes a value as UTF-8 form data, so a space becomes a plus sign.
 */
package org.ellaria.common.cli;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class CliUtils
{
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
