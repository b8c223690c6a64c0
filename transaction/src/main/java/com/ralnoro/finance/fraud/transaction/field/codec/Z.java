package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;

/**
 * Numeric field codec that fills with the zero character (usually ascii '0')
 * instead of blanks(ascii ' ')
 *
 */
public final class Z extends NumericTextFieldCodec {

    Z(int w, int d) {
        super(w, d);
    }

    @Override
    protected byte fillByteFor(Encoding encoding) {
        return encoding.zero;
    }

}
