/*
 * Parses and formats dates in GMT with three fixed SimpleDateFormat patterns: ISO 8601 with and
 * without milliseconds, and RFC 1123. SimpleDateFormat keeps mutable state and is not thread-safe,
 * so each method locks the one formatter it uses, letting a single instance serve several threads.
 */
package com.a.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public final class HttpDates {
    private SimpleDateFormat isoFormat;
    private SimpleDateFormat isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Locale.US keeps weekday and month names in English regardless of the device locale.
     */
    private SimpleDateFormat rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    public HttpDates() {
        this.isoMillisFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        this.rfc1123Format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        this.isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        this.isoFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    /**
     * Tries the millisecond pattern first; a value with no fraction fails it and is parsed by the
     * seconds pattern, and a failure there propagates as ParseException.
     */
    public final Date parseIsoDate(String str) throws ParseException {
        Date parse;
        try {
            synchronized (this.isoMillisFormat) {
                parse = this.isoMillisFormat.parse(str);
            }
        } catch (ParseException e) {
            synchronized (this.isoFormat) {
                parse = this.isoFormat.parse(str);
            }
        }
        return parse;
    }

    public final Date parseRfc1123Date(String str) throws ParseException {
        Date parse;
        synchronized (this.rfc1123Format) {
            parse = this.rfc1123Format.parse(str);
        }
        return parse;
    }

    public final String formatRfc1123Date(Date date) {
        String format;
        synchronized (this.rfc1123Format) {
            format = this.rfc1123Format.format(date);
        }
        return format;
    }
}
