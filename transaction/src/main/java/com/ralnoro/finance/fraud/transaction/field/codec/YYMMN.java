/*
 * Converts between epoch milliseconds and a fixed-width text field of year then month: a two-digit
 * year at width 4 or a four-digit year at width 6. Decoding sets the day to the first of the month
 * and widens two-digit years with a pivot taken once from the two-digit-year cutoff property.
 * Encoding drops the century at width 4.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.SystemProperty;

import java.util.Calendar;

/**
 * Year and month, as {@code yyMM} or {@code yyyyMM}.
 *
 */
public class YYMMN extends TimeFieldCodec {
    
    private static int YY;
    private static int CENTURY1;
    private static int CENTURY2;
    static {
        // With a cutoff of 1950, YY is 50, CENTURY1 is 1900 and CENTURY2 is 2000.
        int cutoff = SystemProperty.TWO_DIGIT_YEAR_CUTOFF.intValue();
        YY = cutoff % 100;
        CENTURY1 = cutoff - YY;
        CENTURY2 = CENTURY1 + 100;
    }

    private static final int toFourDigitYear(int yy) {
        // Years at or above YY go to the cutoff's century and the rest go to the next one, so with
        // a cutoff of 1950, 75 gives 1975 and 20 gives 2020.
        int century = (yy >= YY) ? CENTURY1 : CENTURY2;
        return (yy + century);
    }

    private final int x;

    YYMMN(int w) {
        super((w == 4) ? "yyMM" : "yyyyMM", w, Type.Date);
        assert (w == 4 || w == 6);
        // x is the number of year digits, 2 or 4, and also the offset of the two month digits.
        this.x = w - 2;
    }

    @Override
    public long decodeMilliTime(int offset, byte[] buf, Encoding encoding) {
        final StringBuilder sb = stringBuilder.get();
        encoding.decoder.decodeTrim(sb, buf, offset, w);
        if (sb.length() != w) {
            throw new NumberFormatException(this, sb);
        }
        final Calendar cal = calendar.get();
        int year = decodeInt(sb, 0, x);
        if (w == 4) {
            year = toFourDigitYear(year);
        }
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, decodeInt(sb, x, 2) - 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    @Override
    public void encodeMilliTime(long milliTime, int offset, byte[] buf, Encoding encoding) {
        final Calendar cal = calendar.get();
        cal.setTimeInMillis(milliTime);
        int year = cal.get(Calendar.YEAR);
        if (w == 4) {
            // At width 4 only the last two digits are kept, so 2024 is written as 24.
            year %= 100;
        }
        final byte zero = encoding.zero;
        encode(year, zero, buf, offset, x);
        // Calendar months count from 0, so March (2) is written as 03.
        encode(cal.get(Calendar.MONTH) + 1, zero, buf, offset + x, 2);
    }

}
