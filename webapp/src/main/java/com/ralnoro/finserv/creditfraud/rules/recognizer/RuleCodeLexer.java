package com.ralnoro.finserv.creditfraud.rules.recognizer;

import java.util.ArrayList;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.DFA;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

public class RuleCodeLexer extends Lexer {
    public static final int T29 = 29;
    public static final int T70 = 70;
    public static final int T74 = 74;
    public static final int T85 = 85;
    public static final int SAS_FORMAT = 13;
    public static final int DATETIME = 17;
    public static final int T32 = 32;
    public static final int DATE = 16;
    public static final int T81 = 81;
    public static final int LOCAL_VARIABLE = 4;
    public static final int T41 = 41;
    public static final int T62 = 62;
    public static final int T68 = 68;
    public static final int T73 = 73;
    public static final int T84 = 84;
    public static final int T33 = 33;
    public static final int T78 = 78;
    public static final int WS = 23;
    public static final int LIST_VARIABLE = 11;
    public static final int T42 = 42;
    public static final int T96 = 96;
    public static final int T71 = 71;
    public static final int T72 = 72;
    public static final int T94 = 94;
    public static final int T76 = 76;
    public static final int TIME = 18;
    public static final int T75 = 75;
    public static final int T89 = 89;
    public static final int T67 = 67;
    public static final int RIGHT_PARENTHESIS = 8;
    public static final int T31 = 31;
    public static final int T60 = 60;
    public static final int T82 = 82;
    public static final int T100 = 100;
    public static final int T49 = 49;
    public static final int IDENTIFIER = 7;
    public static final int T30 = 30;
    public static final int HEX = 15;
    public static final int T79 = 79;
    public static final int ACTION_MAC = 9;
    public static final int T36 = 36;
    public static final int T58 = 58;
    public static final int T93 = 93;
    public static final int T35 = 35;
    public static final int T83 = 83;
    public static final int T61 = 61;
    public static final int T45 = 45;
    public static final int T34 = 34;
    public static final int T101 = 101;
    public static final int T64 = 64;
    public static final int T25 = 25;
    public static final int T91 = 91;
    public static final int T37 = 37;
    public static final int T86 = 86;
    public static final int T26 = 26;
    public static final int ARRAY_ELEMENTS = 21;
    public static final int SET_MAC = 5;
    public static final int T51 = 51;
    public static final int T46 = 46;
    public static final int ANY_FIRE_MAC = 20;
    public static final int T77 = 77;
    public static final int T38 = 38;
    public static final int T69 = 69;
    public static final int T39 = 39;
    public static final int T44 = 44;
    public static final int T55 = 55;
    public static final int RULE_ID = 19;
    public static final int T95 = 95;
    public static final int LEFT_PARENTHESIS = 6;
    public static final int T50 = 50;
    public static final int SAS_FORMAT_OR_INFORMAT = 12;
    public static final int T92 = 92;
    public static final int T43 = 43;
    public static final int T28 = 28;
    public static final int T40 = 40;
    public static final int T66 = 66;
    public static final int T88 = 88;
    public static final int STR = 10;
    public static final int T63 = 63;
    public static final int T57 = 57;
    public static final int T65 = 65;
    public static final int T98 = 98;
    public static final int T56 = 56;
    public static final int T87 = 87;
    public static final int T80 = 80;
    public static final int SAS_INFORMAT = 22;
    public static final int T59 = 59;
    public static final int T97 = 97;
    public static final int T48 = 48;
    public static final int T54 = 54;
    public static final int EOF = -1;
    public static final int T47 = 47;
    public static final int NUM = 14;
    public static final int Tokens = 102;
    public static final int T53 = 53;
    public static final int T99 = 99;
    public static final int C_COMMENT = 24;
    public static final int T27 = 27;
    public static final int T52 = 52;
    public static final int T90 = 90;

    // collection for various messages
    ArrayList messages = new ArrayList();

    // testing message level
    int testMsgLevel = 0;

    public ArrayList getMessages() {
        return messages;
    }

    /// <summary>
    /// Sets the testing message level.
    /// </summary>
    /// <param name="testMsgLevel"></param>
    public void setTestMsgLevel(int testMsgLevel) {
        this.testMsgLevel = testMsgLevel;
    }

    /// <summary>
    /// Adds the errorMessage to the messages collection
    /// </summary>
    /// <param name="errorMessage"></param>
    public void emitErrorMessage(String errorMessage) {
        messages.add(errorMessage);
    }

    /// <summary>
    /// If the symbol after the current one is the expected type, the error is reported, the current
    /// symbol is skipped and the expected one consumed. Otherwise element recovery is tried and the
    /// exception is rethrown when that fails.
    /// </summary>
    /// <param name="input"></param>
    /// <param name="e"></param>
    /// <param name="ttype"></param>
    /// <param name="follow"></param>
    public void recoverFromMismatchedToken(IntStream input, RecognitionException e, int ttype, BitSet follow) throws RecognitionException {
        if (input.LA(2) == ttype) {
            // report error
            reportError(e);

            // begin resync
            beginResync();

            // skip the unexpected symbol
            input.consume();

            // end resync
            endResync();

            // consume the expected symbol
            input.consume();

            return;
        }


        // otherwise try to recover from the mismatched element
        if (!recoverFromMismatchedElement(input, e, follow)) {
            throw e;
        }


    }

    @Override
    public String getErrorMessage(RecognitionException e, String[] tokenNames) {
        String msg = null;
        if (!(e instanceof MismatchedTokenException) && e instanceof NoViableAltException) {
            NoViableAltException nvae = (NoViableAltException) e;
            msg = "character is invalid or used out of proper order: " + getCharErrorDisplay(e.c);
        } else {
            msg = super.getErrorMessage(e, tokenNames);
        }
        return msg;
    }


    public RuleCodeLexer() {
    }


    public RuleCodeLexer(CharStream input) {
        super(input);
    }


    public String getGrammarFileName() {
        return "C:\\dev\\f2rapt32\\sas.finserv.creditfraud.rules\\Source\\Java\\com\\ralnoro\\finserv\\creditfraud\\rules\\recognizer\\RuleCode.g";
    }

    // $ANTLR start "T25"
    public final void mT25() throws RecognitionException {
        try {
            int _type = T25;
            {
                match('=');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T25"

    // $ANTLR start "T26"
    public final void mT26() throws RecognitionException {
        try {
            int _type = T26;
            {
                match(';');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T26"

    // $ANTLR start "T27"
    public final void mT27() throws RecognitionException {
        try {
            int _type = T27;
            {
                match(',');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T27"

    // $ANTLR start "T28"
    public final void mT28() throws RecognitionException {
        try {
            int _type = T28;
            {
                match("do");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T28"

    // $ANTLR start "T29"
    public final void mT29() throws RecognitionException {
        try {
            int _type = T29;
            {
                match("end");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T29"

    // $ANTLR start "T30"
    public final void mT30() throws RecognitionException {
        try {
            int _type = T30;
            {
                match("over");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T30"

    // $ANTLR start "T31"
    public final void mT31() throws RecognitionException {
        try {
            int _type = T31;
            {
                match("while");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T31"

    // $ANTLR start "T32"
    public final void mT32() throws RecognitionException {
        try {
            int _type = T32;
            {
                match("until");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T32"

    // $ANTLR start "T33"
    public final void mT33() throws RecognitionException {
        try {
            int _type = T33;
            {
                match("to");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T33"

    // $ANTLR start "T34"
    public final void mT34() throws RecognitionException {
        try {
            int _type = T34;
            {
                match("by");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T34"

    // $ANTLR start "T35"
    public final void mT35() throws RecognitionException {
        try {
            int _type = T35;
            {
                match("leave");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T35"

    // $ANTLR start "T36"
    public final void mT36() throws RecognitionException {
        try {
            int _type = T36;
            {
                match("continue");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T36"

    // $ANTLR start "T37"
    public final void mT37() throws RecognitionException {
        try {
            int _type = T37;
            {
                match("if");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T37"

    // $ANTLR start "T38"
    public final void mT38() throws RecognitionException {
        try {
            int _type = T38;
            {
                match("then");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T38"

    // $ANTLR start "T39"
    public final void mT39() throws RecognitionException {
        try {
            int _type = T39;
            {
                match("else");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T39"

    // $ANTLR start "T40"
    public final void mT40() throws RecognitionException {
        try {
            int _type = T40;
            {
                match("select");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T40"

    // $ANTLR start "T41"
    public final void mT41() throws RecognitionException {
        try {
            int _type = T41;
            {
                match("when");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T41"

    // $ANTLR start "T42"
    public final void mT42() throws RecognitionException {
        try {
            int _type = T42;
            {
                match("otherwise");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T42"

    // $ANTLR start "T43"
    public final void mT43() throws RecognitionException {
        try {
            int _type = T43;
            {
                match("putlog");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T43"

    // $ANTLR start "T44"
    public final void mT44() throws RecognitionException {
        try {
            int _type = T44;
            {
                match("%declarearray");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T44"

    // $ANTLR start "T45"
    public final void mT45() throws RecognitionException {
        try {
            int _type = T45;
            {
                match('-');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T45"

    // $ANTLR start "T46"
    public final void mT46() throws RecognitionException {
        try {
            int _type = T46;
            {
                match("%shifthistoryarray");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T46"

    // $ANTLR start "T47"
    public final void mT47() throws RecognitionException {
        try {
            int _type = T47;
            {
                match("tran_date");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T47"

    // $ANTLR start "T48"
    public final void mT48() throws RecognitionException {
        try {
            int _type = T48;
            {
                match("tran_time");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T48"

    // $ANTLR start "T49"
    public final void mT49() throws RecognitionException {
        try {
            int _type = T49;
            {
                match("%action_highlight_where");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T49"

    // $ANTLR start "T50"
    public final void mT50() throws RecognitionException {
        try {
            int _type = T50;
            {
                match("highlight_id");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T50"

    // $ANTLR start "T51"
    public final void mT51() throws RecognitionException {
        try {
            int _type = T51;
            {
                match("highlight_where");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T51"

    // $ANTLR start "T52"
    public final void mT52() throws RecognitionException {
        try {
            int _type = T52;
            {
                match("link_id");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T52"

    // $ANTLR start "T53"
    public final void mT53() throws RecognitionException {
        try {
            int _type = T53;
            {
                match("link_where");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T53"

    // $ANTLR start "T54"
    public final void mT54() throws RecognitionException {
        try {
            int _type = T54;
            {
                match("format");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T54"

    // $ANTLR start "T55"
    public final void mT55() throws RecognitionException {
        try {
            int _type = T55;
            {
                match("%rul_warn");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T55"

    // $ANTLR start "T56"
    public final void mT56() throws RecognitionException {
        try {
            int _type = T56;
            {
                match("%sic");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T56"

    // $ANTLR start "T57"
    public final void mT57() throws RecognitionException {
        try {
            int _type = T57;
            {
                match("attrib");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T57"

    // $ANTLR start "T58"
    public final void mT58() throws RecognitionException {
        try {
            int _type = T58;
            {
                match("length=");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T58"

    // $ANTLR start "T59"
    public final void mT59() throws RecognitionException {
        try {
            int _type = T59;
            {
                match('$');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T59"

    // $ANTLR start "T60"
    public final void mT60() throws RecognitionException {
        try {
            int _type = T60;
            {
                match('&');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T60"

    // $ANTLR start "T61"
    public final void mT61() throws RecognitionException {
        try {
            int _type = T61;
            {
                match("and");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T61"

    // $ANTLR start "T62"
    public final void mT62() throws RecognitionException {
        try {
            int _type = T62;
            {
                match('|');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T62"

    // $ANTLR start "T63"
    public final void mT63() throws RecognitionException {
        try {
            int _type = T63;
            {
                match("or");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T63"

    // $ANTLR start "T64"
    public final void mT64() throws RecognitionException {
        try {
            int _type = T64;
            {
                match("not");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T64"

    // $ANTLR start "T65"
    public final void mT65() throws RecognitionException {
        try {
            int _type = T65;
            {
                match('~');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T65"

    // $ANTLR start "T66"
    public final void mT66() throws RecognitionException {
        try {
            int _type = T66;
            {
                match('<');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T66"

    // $ANTLR start "T67"
    public final void mT67() throws RecognitionException {
        try {
            int _type = T67;
            {
                match("<=");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T67"

    // $ANTLR start "T68"
    public final void mT68() throws RecognitionException {
        try {
            int _type = T68;
            {
                match(">=");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T68"

    // $ANTLR start "T69"
    public final void mT69() throws RecognitionException {
        try {
            int _type = T69;
            {
                match('>');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T69"

    // $ANTLR start "T70"
    public final void mT70() throws RecognitionException {
        try {
            int _type = T70;
            {
                match("lt");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T70"

    // $ANTLR start "T71"
    public final void mT71() throws RecognitionException {
        try {
            int _type = T71;
            {
                match("le");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T71"

    // $ANTLR start "T72"
    public final void mT72() throws RecognitionException {
        try {
            int _type = T72;
            {
                match("eq");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T72"

    // $ANTLR start "T73"
    public final void mT73() throws RecognitionException {
        try {
            int _type = T73;
            {
                match("ge");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T73"

    // $ANTLR start "T74"
    public final void mT74() throws RecognitionException {
        try {
            int _type = T74;
            {
                match("gt");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T74"

    // $ANTLR start "T75"
    public final void mT75() throws RecognitionException {
        try {
            int _type = T75;
            {
                match("ne");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T75"

    // $ANTLR start "T76"
    public final void mT76() throws RecognitionException {
        try {
            int _type = T76;
            {
                match("eq:");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T76"

    // $ANTLR start "T77"
    public final void mT77() throws RecognitionException {
        try {
            int _type = T77;
            {
                match("ne:");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T77"

    // $ANTLR start "T78"
    public final void mT78() throws RecognitionException {
        try {
            int _type = T78;
            {
                match("=:");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T78"

    // $ANTLR start "T79"
    public final void mT79() throws RecognitionException {
        try {
            int _type = T79;
            {
                match("in");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T79"

    // $ANTLR start "T80"
    public final void mT80() throws RecognitionException {
        try {
            int _type = T80;
            {
                match("in:");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T80"

    // $ANTLR start "T81"
    public final void mT81() throws RecognitionException {
        try {
            int _type = T81;
            {
                match("||");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T81"

    // $ANTLR start "T82"
    public final void mT82() throws RecognitionException {
        try {
            int _type = T82;
            {
                match('+');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T82"

    // $ANTLR start "T83"
    public final void mT83() throws RecognitionException {
        try {
            int _type = T83;
            {
                match('*');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T83"

    // $ANTLR start "T84"
    public final void mT84() throws RecognitionException {
        try {
            int _type = T84;
            {
                match('/');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T84"

    // $ANTLR start "T85"
    public final void mT85() throws RecognitionException {
        try {
            int _type = T85;
            {
                match("**");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T85"

    // $ANTLR start "T86"
    public final void mT86() throws RecognitionException {
        try {
            int _type = T86;
            {
                match("%get");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T86"

    // $ANTLR start "T87"
    public final void mT87() throws RecognitionException {
        try {
            int _type = T87;
            {
                match("%hasrulefired");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T87"

    // $ANTLR start "T88"
    public final void mT88() throws RecognitionException {
        try {
            int _type = T88;
            {
                match("sum");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T88"

    // $ANTLR start "T89"
    public final void mT89() throws RecognitionException {
        try {
            int _type = T89;
            {
                match("input");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T89"

    // $ANTLR start "T90"
    public final void mT90() throws RecognitionException {
        try {
            int _type = T90;
            {
                match("??");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T90"

    // $ANTLR start "T91"
    public final void mT91() throws RecognitionException {
        try {
            int _type = T91;
            {
                match("put");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T91"

    // $ANTLR start "T92"
    public final void mT92() throws RecognitionException {
        try {
            int _type = T92;
            {
                match("hbound");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T92"

    // $ANTLR start "T93"
    public final void mT93() throws RecognitionException {
        try {
            int _type = T93;
            {
                match("lbound");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T93"

    // $ANTLR start "T94"
    public final void mT94() throws RecognitionException {
        try {
            int _type = T94;
            {
                match("%indexarray");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T94"

    // $ANTLR start "T95"
    public final void mT95() throws RecognitionException {
        try {
            int _type = T95;
            {
                match("of");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T95"

    // $ANTLR start "T96"
    public final void mT96() throws RecognitionException {
        try {
            int _type = T96;
            {
                match('{');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T96"

    // $ANTLR start "T97"
    public final void mT97() throws RecognitionException {
        try {
            int _type = T97;
            {
                match('}');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T97"

    // $ANTLR start "T98"
    public final void mT98() throws RecognitionException {
        try {
            int _type = T98;
            {
                match("%value");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T98"

    // $ANTLR start "T99"
    public final void mT99() throws RecognitionException {
        try {
            int _type = T99;
            {
                match("%lookup");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T99"

    // $ANTLR start "T100"
    public final void mT100() throws RecognitionException {
        try {
            int _type = T100;
            {
                match("%listcontains");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T100"

    // $ANTLR start "T101"
    public final void mT101() throws RecognitionException {
        try {
            int _type = T101;
            {
                match("%listvalues");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "T101"

    // $ANTLR start "IDENTIFIER"
    public final void mIDENTIFIER() throws RecognitionException {
        try {
            int _type = IDENTIFIER;
            {
                if (input.LA(1) == '_'
                        || (input.LA(1) >= 'a' && input.LA(1) <= 'z')) {
                    input.consume();

                } else {
                    MismatchedSetException mse = new MismatchedSetException(null, input);
                    recover(mse);
                    throw mse;
                }

                loop1:
                while (true) {
                    int alt1 = 2;
                    int LA1_0 = input.LA(1);

                    if (((LA1_0 >= '0' && LA1_0 <= '9') || LA1_0 == '_'
                            || (LA1_0 >= 'a' && LA1_0 <= 'z'))) {
                        alt1 = 1;
                    }


                    switch (alt1) {
                        case 1:
                        {
                            if ((input.LA(1) >= '0' && input.LA(1) <= '9') || input.LA(1) == '_'
                                    || (input.LA(1) >= 'a' && input.LA(1) <= 'z')) {
                                input.consume();

                            } else {
                                MismatchedSetException mse = new MismatchedSetException(null, input);
                                recover(mse);
                                throw mse;
                            }


                        }
                        break;

                        default:
                            break loop1;
                    }
                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "IDENTIFIER"

    // $ANTLR start "LOCAL_VARIABLE"
    public final void mLOCAL_VARIABLE() throws RecognitionException {
        try {
            int _type = LOCAL_VARIABLE;
            {
                match("&rule.");

                int cnt2 = 0;
                loop2:
                while (true) {
                    int alt2 = 2;
                    int LA2_0 = input.LA(1);

                    if (((LA2_0 >= '0' && LA2_0 <= '9') || LA2_0 == '_'
                            || (LA2_0 >= 'a' && LA2_0 <= 'z'))) {
                        alt2 = 1;
                    }


                    switch (alt2) {
                        case 1:
                        {
                            if ((input.LA(1) >= '0' && input.LA(1) <= '9') || input.LA(1) == '_'
                                    || (input.LA(1) >= 'a' && input.LA(1) <= 'z')) {
                                input.consume();

                            } else {
                                MismatchedSetException mse = new MismatchedSetException(null, input);
                                recover(mse);
                                throw mse;
                            }


                        }
                        break;

                        default:
                            if (cnt2 >= 1) {
                                break loop2;
                            }
                            EarlyExitException eee = new EarlyExitException(2, input);
                            throw eee;
                    }
                    cnt2++;
                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "LOCAL_VARIABLE"

    // $ANTLR start "LIST_VARIABLE"
    public final void mLIST_VARIABLE() throws RecognitionException {
        try {
            int _type = LIST_VARIABLE;
            {
                match("&listvalue.");

                int cnt3 = 0;
                loop3:
                while (true) {
                    int alt3 = 2;
                    int LA3_0 = input.LA(1);

                    if (((LA3_0 >= '0' && LA3_0 <= '9') || LA3_0 == '_'
                            || (LA3_0 >= 'a' && LA3_0 <= 'z'))) {
                        alt3 = 1;
                    }


                    switch (alt3) {
                        case 1:
                        {
                            if ((input.LA(1) >= '0' && input.LA(1) <= '9') || input.LA(1) == '_'
                                    || (input.LA(1) >= 'a' && input.LA(1) <= 'z')) {
                                input.consume();

                            } else {
                                MismatchedSetException mse = new MismatchedSetException(null, input);
                                recover(mse);
                                throw mse;
                            }


                        }
                        break;

                        default:
                            if (cnt3 >= 1) {
                                break loop3;
                            }
                            EarlyExitException eee = new EarlyExitException(3, input);
                            throw eee;
                    }
                    cnt3++;
                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "LIST_VARIABLE"

    // $ANTLR start "ARRAY_ELEMENTS"
    public final void mARRAY_ELEMENTS() throws RecognitionException {
        try {
            int _type = ARRAY_ELEMENTS;
            {
                match("&&&rule.");

                int cnt4 = 0;
                loop4:
                while (true) {
                    int alt4 = 2;
                    int LA4_0 = input.LA(1);

                    if (((LA4_0 >= '0' && LA4_0 <= '9') || LA4_0 == '_'
                            || (LA4_0 >= 'a' && LA4_0 <= 'z'))) {
                        alt4 = 1;
                    }


                    switch (alt4) {
                        case 1:
                        {
                            if ((input.LA(1) >= '0' && input.LA(1) <= '9') || input.LA(1) == '_'
                                    || (input.LA(1) >= 'a' && input.LA(1) <= 'z')) {
                                input.consume();

                            } else {
                                MismatchedSetException mse = new MismatchedSetException(null, input);
                                recover(mse);
                                throw mse;
                            }


                        }
                        break;

                        default:
                            if (cnt4 >= 1) {
                                break loop4;
                            }
                            EarlyExitException eee = new EarlyExitException(4, input);
                            throw eee;
                    }
                    cnt4++;
                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "ARRAY_ELEMENTS"

    // $ANTLR start "ACTION_MAC"
    public final void mACTION_MAC() throws RecognitionException {
        try {
            int _type = ACTION_MAC;
            {
                match("%action_");

                int cnt5 = 0;
                loop5:
                while (true) {
                    int alt5 = 2;
                    int LA5_0 = input.LA(1);

                    if ((LA5_0 == '_' || (LA5_0 >= 'a' && LA5_0 <= 'z'))) {
                        alt5 = 1;
                    }


                    switch (alt5) {
                        case 1:
                        {
                            if (input.LA(1) == '_'
                                    || (input.LA(1) >= 'a' && input.LA(1) <= 'z')) {
                                input.consume();

                            } else {
                                MismatchedSetException mse = new MismatchedSetException(null, input);
                                recover(mse);
                                throw mse;
                            }


                        }
                        break;

                        default:
                            if (cnt5 >= 1) {
                                break loop5;
                            }
                            EarlyExitException eee = new EarlyExitException(5, input);
                            throw eee;
                    }
                    cnt5++;
                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "ACTION_MAC"

    // $ANTLR start "SET_MAC"
    public final void mSET_MAC() throws RecognitionException {
        try {
            int _type = SET_MAC;
            {
                match("%set");


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "SET_MAC"

    // $ANTLR start "ANY_FIRE_MAC"
    public final void mANY_FIRE_MAC() throws RecognitionException {
        try {
            int _type = ANY_FIRE_MAC;
            int alt6 = 3;
            {
                int LA6_0 = input.LA(1);

                if ((LA6_0 == '%')) {
                    int LA6_1 = input.LA(2);

                    if ((LA6_1 == 'h')) {
                        int LA6_2 = input.LA(3);

                        if ((LA6_2 == 'a')) {
                            int LA6_3 = input.LA(4);

                            if ((LA6_3 == 's')) {
                                int LA6_4 = input.LA(5);

                                if ((LA6_4 == 'a')) {
                                    int LA6_5 = input.LA(6);

                                    if ((LA6_5 == 'n')) {
                                        int LA6_6 = input.LA(7);

                                        if ((LA6_6 == 'y')) {
                                            switch (input.LA(8)) {
                                                case 'v': {
                                                    alt6 = 1;
                                                }
                                                break;
                                                case 'a': {
                                                    alt6 = 2;
                                                }
                                                break;
                                                case 'q': {
                                                    alt6 = 3;
                                                }
                                                break;
                                                default:
                                                    NoViableAltException nvae =
                                                            new NoViableAltException("2173:24: ( '%hasanyvariablerulefired' | '%hasanyauthorizationrulefired' | '%hasanyqueuerulefired' )", 6, 7, input);

                                                    throw nvae;
                                            }

                                        } else {
                                            NoViableAltException nvae =
                                                    new NoViableAltException("2173:24: ( '%hasanyvariablerulefired' | '%hasanyauthorizationrulefired' | '%hasanyqueuerulefired' )", 6, 6, input);

                                            throw nvae;
                                        }
                                    } else {
                                        NoViableAltException nvae =
                                                new NoViableAltException("2173:24: ( '%hasanyvariablerulefired' | '%hasanyauthorizationrulefired' | '%hasanyqueuerulefired' )", 6, 5, input);

                                        throw nvae;
                                    }
                                } else {
                                    NoViableAltException nvae =
                                            new NoViableAltException("2173:24: ( '%hasanyvariablerulefired' | '%hasanyauthorizationrulefired' | '%hasanyqueuerulefired' )", 6, 4, input);

                                    throw nvae;
                                }
                            } else {
                                NoViableAltException nvae =
                                        new NoViableAltException("2173:24: ( '%hasanyvariablerulefired' | '%hasanyauthorizationrulefired' | '%hasanyqueuerulefired' )", 6, 3, input);

                                throw nvae;
                            }
                        } else {
                            NoViableAltException nvae =
                                    new NoViableAltException("2173:24: ( '%hasanyvariablerulefired' | '%hasanyauthorizationrulefired' | '%hasanyqueuerulefired' )", 6, 2, input);

                            throw nvae;
                        }
                    } else {
                        NoViableAltException nvae =
                                new NoViableAltException("2173:24: ( '%hasanyvariablerulefired' | '%hasanyauthorizationrulefired' | '%hasanyqueuerulefired' )", 6, 1, input);

                        throw nvae;
                    }
                } else {
                    NoViableAltException nvae =
                            new NoViableAltException("2173:24: ( '%hasanyvariablerulefired' | '%hasanyauthorizationrulefired' | '%hasanyqueuerulefired' )", 6, 0, input);

                    throw nvae;
                }
            }
            switch (alt6) {
                case 1:
                {
                    match("%hasanyvariablerulefired");


                }
                break;
                case 2:
                {
                    match("%hasanyauthorizationrulefired");


                }
                break;
                case 3:
                {
                    match("%hasanyqueuerulefired");


                }
                break;

            }
            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "ANY_FIRE_MAC"

    // $ANTLR start "SAS_FORMAT_OR_INFORMAT"
    public final void mSAS_FORMAT_OR_INFORMAT() throws RecognitionException {
        try {
            int _type = SAS_FORMAT_OR_INFORMAT;
            int alt7 = 20;
            switch (input.LA(1)) {
                case 'b': {
                    alt7 = 1;
                }
                break;
                case 'd': {
                    int LA7_2 = input.LA(2);

                    if ((LA7_2 == 'a')) {
                        int LA7_12 = input.LA(3);

                        if ((LA7_12 == 't')) {
                            int LA7_17 = input.LA(4);

                            if ((LA7_17 == 'e')) {
                                switch (input.LA(5)) {
                                    case '.': {
                                        alt7 = 6;
                                    }
                                    break;
                                    case '9': {
                                        alt7 = 7;
                                    }
                                    break;
                                    case 't': {
                                        int LA7_26 = input.LA(6);

                                        if ((LA7_26 == 'i')) {
                                            int LA7_31 = input.LA(7);

                                            if ((LA7_31 == 'm')) {
                                                int LA7_36 = input.LA(8);

                                                if ((LA7_36 == 'e')) {
                                                    switch (input.LA(9)) {
                                                        case '.': {
                                                            alt7 = 2;
                                                        }
                                                        break;
                                                        case '1': {
                                                            alt7 = 3;
                                                        }
                                                        break;
                                                        case '2': {
                                                            alt7 = 4;
                                                        }
                                                        break;
                                                        default:
                                                            NoViableAltException nvae =
                                                                    new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 39, input);

                                                            throw nvae;
                                                    }

                                                } else {
                                                    NoViableAltException nvae =
                                                            new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 36, input);

                                                    throw nvae;
                                                }
                                            } else {
                                                NoViableAltException nvae =
                                                        new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 31, input);

                                                throw nvae;
                                            }
                                        } else {
                                            NoViableAltException nvae =
                                                    new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 26, input);

                                            throw nvae;
                                        }
                                    }
                                    break;
                                    default:
                                        NoViableAltException nvae =
                                                new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 21, input);

                                        throw nvae;
                                }

                            } else {
                                NoViableAltException nvae =
                                        new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 17, input);

                                throw nvae;
                            }
                        } else {
                            NoViableAltException nvae =
                                    new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 12, input);

                            throw nvae;
                        }
                    } else if ((LA7_2 == 'o')) {
                        alt7 = 17;
                    } else {
                        NoViableAltException nvae =
                                new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 2, input);

                        throw nvae;
                    }
                }
                break;
                case 'm': {
                    alt7 = 8;
                }
                break;
                case 'y': {
                    alt7 = 9;
                }
                break;
                case 'c': {
                    alt7 = 10;
                }
                break;
                case 's': {
                    int LA7_7 = input.LA(2);

                    if ((LA7_7 == '3')) {
                        int LA7_14 = input.LA(3);

                        if ((LA7_14 == '7')) {
                            int LA7_18 = input.LA(4);

                            if ((LA7_18 == '0')) {
                                int LA7_22 = input.LA(5);

                                if ((LA7_22 == 'f')) {
                                    int LA7_28 = input.LA(6);

                                    if ((LA7_28 == 'p')) {
                                        int LA7_32 = input.LA(7);

                                        if ((LA7_32 == 'i')) {
                                            int LA7_37 = input.LA(8);

                                            if ((LA7_37 == 'b')) {
                                                switch (input.LA(9)) {
                                                    case '8': {
                                                        alt7 = 13;
                                                    }
                                                    break;
                                                    case '2': {
                                                        alt7 = 11;
                                                    }
                                                    break;
                                                    case '4': {
                                                        alt7 = 12;
                                                    }
                                                    break;
                                                    default:
                                                        NoViableAltException nvae =
                                                                new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 40, input);

                                                        throw nvae;
                                                }

                                            } else {
                                                NoViableAltException nvae =
                                                        new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 37, input);

                                                throw nvae;
                                            }
                                        } else {
                                            NoViableAltException nvae =
                                                    new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 32, input);

                                            throw nvae;
                                        }
                                    } else {
                                        NoViableAltException nvae =
                                                new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 28, input);

                                        throw nvae;
                                    }
                                } else {
                                    NoViableAltException nvae =
                                            new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 22, input);

                                    throw nvae;
                                }
                            } else {
                                NoViableAltException nvae =
                                        new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 18, input);

                                throw nvae;
                            }
                        } else {
                            NoViableAltException nvae =
                                    new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 14, input);

                            throw nvae;
                        }
                    } else {
                        NoViableAltException nvae =
                                new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 7, input);

                        throw nvae;
                    }
                }
                break;
                case 't': {
                    alt7 = 5;
                }
                break;
                case 'p': {
                    int LA7_9 = input.LA(2);

                    if ((LA7_9 == 'e')) {
                        int LA7_15 = input.LA(3);

                        if ((LA7_15 == 'r')) {
                            int LA7_19 = input.LA(4);

                            if ((LA7_19 == 'c')) {
                                int LA7_23 = input.LA(5);

                                if ((LA7_23 == 'e')) {
                                    int LA7_29 = input.LA(6);

                                    if ((LA7_29 == 'n')) {
                                        int LA7_33 = input.LA(7);

                                        if ((LA7_33 == 't')) {
                                            int LA7_38 = input.LA(8);

                                            if ((LA7_38 == '8')) {
                                                alt7 = 15;
                                            } else if ((LA7_38 == '9')) {
                                                alt7 = 16;
                                            } else {
                                                NoViableAltException nvae =
                                                        new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 38, input);

                                                throw nvae;
                                            }
                                        } else {
                                            NoViableAltException nvae =
                                                    new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 33, input);

                                            throw nvae;
                                        }
                                    } else {
                                        NoViableAltException nvae =
                                                new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 29, input);

                                        throw nvae;
                                    }
                                } else {
                                    NoViableAltException nvae =
                                            new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 23, input);

                                    throw nvae;
                                }
                            } else {
                                NoViableAltException nvae =
                                        new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 19, input);

                                throw nvae;
                            }
                        } else {
                            NoViableAltException nvae =
                                    new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 15, input);

                            throw nvae;
                        }
                    } else {
                        NoViableAltException nvae =
                                new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 9, input);

                        throw nvae;
                    }
                }
                break;
                case 'w': {
                    int LA7_11 = input.LA(2);

                    if ((LA7_11 == 'o')) {
                        int LA7_16 = input.LA(3);

                        if ((LA7_16 == 'r')) {
                            int LA7_20 = input.LA(4);

                            if ((LA7_20 == 'd')) {
                                int LA7_24 = input.LA(5);

                                if ((LA7_24 == 's')) {
                                    int LA7_30 = input.LA(6);

                                    if ((LA7_30 == '2')) {
                                        alt7 = 20;
                                    } else if ((LA7_30 == '.')) {
                                        alt7 = 19;
                                    } else {
                                        NoViableAltException nvae =
                                                new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 30, input);

                                        throw nvae;
                                    }
                                } else {
                                    NoViableAltException nvae =
                                            new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 24, input);

                                    throw nvae;
                                }
                            } else {
                                NoViableAltException nvae =
                                        new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 20, input);

                                throw nvae;
                            }
                        } else {
                            NoViableAltException nvae =
                                    new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 16, input);

                            throw nvae;
                        }
                    } else {
                        NoViableAltException nvae =
                                new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 11, input);

                        throw nvae;
                    }
                }
                break;
                case 'h': {
                    alt7 = 14;
                }
                break;
                case 'n': {
                    alt7 = 18;
                }
                break;
                default:
                    NoViableAltException nvae =
                            new NoViableAltException("2178:27: ( 'best.' | 'datetime.' | 'datetime19.2' | 'datetime21.2' | 'time.' | 'date.' | 'date9.' | 'mmddyy10.' | 'yymmdd10.' | 'comma.' | 's370fpib2.' | 's370fpib4.' | 's370fpib8.' | 'hex.' | 'percent8.1' | 'percent9.2' | 'dollar10.2' | 'nlmny18.2' | 'words.' | 'words200.' )", 7, 0, input);

                    throw nvae;
            }

            switch (alt7) {
                case 1:
                {
                    match("best.");


                }
                break;
                case 2:
                {
                    match("datetime.");


                }
                break;
                case 3:
                {
                    match("datetime19.2");


                }
                break;
                case 4:
                {
                    match("datetime21.2");


                }
                break;
                case 5:
                {
                    match("time.");


                }
                break;
                case 6:
                {
                    match("date.");


                }
                break;
                case 7:
                {
                    match("date9.");


                }
                break;
                case 8:
                {
                    match("mmddyy10.");


                }
                break;
                case 9:
                {
                    match("yymmdd10.");


                }
                break;
                case 10:
                {
                    match("comma.");


                }
                break;
                case 11:
                {
                    match("s370fpib2.");


                }
                break;
                case 12:
                {
                    match("s370fpib4.");


                }
                break;
                case 13:
                {
                    match("s370fpib8.");


                }
                break;
                case 14:
                {
                    match("hex.");


                }
                break;
                case 15:
                {
                    match("percent8.1");


                }
                break;
                case 16:
                {
                    match("percent9.2");


                }
                break;
                case 17:
                {
                    match("dollar10.2");


                }
                break;
                case 18:
                {
                    match("nlmny18.2");


                }
                break;
                case 19:
                {
                    match("words.");


                }
                break;
                case 20:
                {
                    match("words200.");


                }
                break;

            }
            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "SAS_FORMAT_OR_INFORMAT"

    // $ANTLR start "SAS_FORMAT"
    public final void mSAS_FORMAT() throws RecognitionException {
        try {
            int _type = SAS_FORMAT;
            int alt8 = 5;
            {
                int LA8_0 = input.LA(1);

                if ((LA8_0 == 'w')) {
                    alt8 = 1;
                } else if ((LA8_0 == 'z')) {
                    int LA8_2 = input.LA(2);

                    if ((LA8_2 == '8')) {
                        alt8 = 2;
                    } else if ((LA8_2 == '4')) {
                        alt8 = 3;
                    } else if ((LA8_2 == '3')) {
                        alt8 = 4;
                    } else if ((LA8_2 == '2')) {
                        alt8 = 5;
                    } else {
                        NoViableAltException nvae =
                                new NoViableAltException("2179:24: ( 'worddate.' | 'z8.' | 'z4.' | 'z3.' | 'z2.' )", 8, 2, input);

                        throw nvae;
                    }
                } else {
                    NoViableAltException nvae =
                            new NoViableAltException("2179:24: ( 'worddate.' | 'z8.' | 'z4.' | 'z3.' | 'z2.' )", 8, 0, input);

                    throw nvae;
                }
            }
            switch (alt8) {
                case 1:
                {
                    match("worddate.");


                }
                break;
                case 2:
                {
                    match("z8.");


                }
                break;
                case 3:
                {
                    match("z4.");


                }
                break;
                case 4:
                {
                    match("z3.");


                }
                break;
                case 5:
                {
                    match("z2.");


                }
                break;

            }
            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "SAS_FORMAT"

    // $ANTLR start "SAS_INFORMAT"
    public final void mSAS_INFORMAT() throws RecognitionException {
        try {
            int _type = SAS_INFORMAT;
            int alt9 = 3;
            {
                int LA9_0 = input.LA(1);

                if ((LA9_0 == 'a')) {
                    int LA9_1 = input.LA(2);

                    if ((LA9_1 == 'n')) {
                        int LA9_2 = input.LA(3);

                        if ((LA9_2 == 'y')) {
                            int LA9_3 = input.LA(4);

                            if ((LA9_3 == 'd')) {
                                int LA9_4 = input.LA(5);

                                if ((LA9_4 == 't')) {
                                    int LA9_5 = input.LA(6);

                                    if ((LA9_5 == 'd')) {
                                        int LA9_6 = input.LA(7);

                                        if ((LA9_6 == 't')) {
                                            int LA9_8 = input.LA(8);

                                            if ((LA9_8 == 'e')) {
                                                alt9 = 1;
                                            } else if ((LA9_8 == 'm')) {
                                                alt9 = 2;
                                            } else {
                                                NoViableAltException nvae =
                                                        new NoViableAltException("2180:24: ( 'anydtdte.' | 'anydtdtm.' | 'anydttme.' )", 9, 8, input);

                                                throw nvae;
                                            }
                                        } else {
                                            NoViableAltException nvae =
                                                    new NoViableAltException("2180:24: ( 'anydtdte.' | 'anydtdtm.' | 'anydttme.' )", 9, 6, input);

                                            throw nvae;
                                        }
                                    } else if ((LA9_5 == 't')) {
                                        alt9 = 3;
                                    } else {
                                        NoViableAltException nvae =
                                                new NoViableAltException("2180:24: ( 'anydtdte.' | 'anydtdtm.' | 'anydttme.' )", 9, 5, input);

                                        throw nvae;
                                    }
                                } else {
                                    NoViableAltException nvae =
                                            new NoViableAltException("2180:24: ( 'anydtdte.' | 'anydtdtm.' | 'anydttme.' )", 9, 4, input);

                                    throw nvae;
                                }
                            } else {
                                NoViableAltException nvae =
                                        new NoViableAltException("2180:24: ( 'anydtdte.' | 'anydtdtm.' | 'anydttme.' )", 9, 3, input);

                                throw nvae;
                            }
                        } else {
                            NoViableAltException nvae =
                                    new NoViableAltException("2180:24: ( 'anydtdte.' | 'anydtdtm.' | 'anydttme.' )", 9, 2, input);

                            throw nvae;
                        }
                    } else {
                        NoViableAltException nvae =
                                new NoViableAltException("2180:24: ( 'anydtdte.' | 'anydtdtm.' | 'anydttme.' )", 9, 1, input);

                        throw nvae;
                    }
                } else {
                    NoViableAltException nvae =
                            new NoViableAltException("2180:24: ( 'anydtdte.' | 'anydtdtm.' | 'anydttme.' )", 9, 0, input);

                    throw nvae;
                }
            }
            switch (alt9) {
                case 1:
                {
                    match("anydtdte.");


                }
                break;
                case 2:
                {
                    match("anydtdtm.");


                }
                break;
                case 3:
                {
                    match("anydttme.");


                }
                break;

            }
            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "SAS_INFORMAT"

    // $ANTLR start "RULE_ID"
    // '#' ( 'a' | 'q' | 'v' )? ( '0' .. '9' )+
    public final void mRULE_ID() throws RecognitionException {
        try {
            int _type = RULE_ID;
            {
                match('#');
                int alt10 = 2;
                int LA10_0 = input.LA(1);

                if (((LA10_0 >= 'a' && LA10_0 <= 'a') || LA10_0 == 'q' || LA10_0 == 'v')) {
                    alt10 = 1;
                }
                switch (alt10) {
                    case 1:
                    {
                        if ((input.LA(1) >= 'a' && input.LA(1) <= 'a') || input.LA(1) == 'q'
                                || input.LA(1) == 'v') {
                            input.consume();

                        } else {
                            MismatchedSetException mse = new MismatchedSetException(null, input);
                            recover(mse);
                            throw mse;
                        }


                    }
                    break;

                }


                {
                    int cnt11 = 0;
                    loop11:
                    while (true) {
                        int alt11 = 2;
                        int LA11_0 = input.LA(1);

                        if (((LA11_0 >= '0' && LA11_0 <= '9'))) {
                            alt11 = 1;
                        }


                        switch (alt11) {
                            case 1:
                            {
                                matchRange('0', '9');

                            }
                            break;

                            default:
                                if (cnt11 >= 1) {
                                    break loop11;
                                }
                                EarlyExitException eee = new EarlyExitException(11, input);
                                throw eee;
                        }
                        cnt11++;
                    }


                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "RULE_ID"

    // $ANTLR start "STR"
    public final void mSTR() throws RecognitionException {
        try {
            int _type = STR;
            {
                {
                    match('\'');
                    // doubled quotes inside the literal are an escaped quote
                    loop12:
                    while (true) {
                        int alt12 = 3;
                        int LA12_0 = input.LA(1);

                        if ((LA12_0 == '\'')) {
                            int LA12_1 = input.LA(2);

                            if ((LA12_1 == '\'')) {
                                alt12 = 1;
                            }


                        } else if (((LA12_0 >= '\u0000' && LA12_0 <= '&') || (LA12_0 >= '(' && LA12_0 <= '\uFFFE'))) {
                            alt12 = 2;
                        }

                        switch (alt12) {
                            case 1:
                            {
                                match("''");


                            }
                            break;
                            case 2:
                            {
                                if ((input.LA(1) >= '\u0000' && input.LA(1) <= '&')
                                        || (input.LA(1) >= '(' && input.LA(1) <= '\uFFFE')) {
                                    input.consume();

                                } else {
                                    MismatchedSetException mse = new MismatchedSetException(null, input);
                                    recover(mse);
                                    throw mse;
                                }


                            }
                            break;

                            default:
                                break loop12;
                        }
                    }

                    match('\'');

                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "STR"

    // $ANTLR start "NUM"
    public final void mNUM() throws RecognitionException {
        try {
            int _type = NUM;
            {
                {
                    int alt16 = 2;
                    int LA16_0 = input.LA(1);

                    if (((LA16_0 >= '0' && LA16_0 <= '9'))) {
                        alt16 = 1;
                    } else if ((LA16_0 == '.')) {
                        alt16 = 2;
                    } else {
                        NoViableAltException nvae =
                                new NoViableAltException("2185:24: ( ( '0' .. '9' )+ ( ( '.' ) ( '0' .. '9' )* )? | '.' )", 16, 0, input);

                        throw nvae;
                    }

                    switch (alt16) {
                        case 1:
                        {
                            int cnt13 = 0;
                            loop13:
                            while (true) {
                                int alt13 = 2;
                                int LA13_0 = input.LA(1);

                                if (((LA13_0 >= '0' && LA13_0 <= '9'))) {
                                    alt13 = 1;
                                }


                                switch (alt13) {
                                    case 1:
                                    {
                                        matchRange('0', '9');

                                    }
                                    break;

                                    default:
                                        if (cnt13 >= 1) {
                                            break loop13;
                                        }
                                        EarlyExitException eee = new EarlyExitException(13, input);
                                        throw eee;
                                }
                                cnt13++;
                            }

                            int alt15 = 2;
                            int LA15_0 = input.LA(1);

                            if ((LA15_0 == '.')) {
                                alt15 = 1;
                            }
                            switch (alt15) {
                                case 1:
                                {
                                    {
                                        match('.');

                                    }


                                    loop14:
                                    while (true) {
                                        int alt14 = 2;
                                        int LA14_0 = input.LA(1);

                                        if (((LA14_0 >= '0' && LA14_0 <= '9'))) {
                                            alt14 = 1;
                                        }


                                        switch (alt14) {
                                            case 1:
                                            {
                                                matchRange('0', '9');

                                            }
                                            break;

                                            default:
                                                break loop14;
                                        }
                                    }


                                }
                                break;

                            }


                        }
                        break;
                        case 2:
                        {
                            match('.');

                        }
                        break;

                    }
                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "NUM"

    // $ANTLR start "DATE"
    public final void mDATE() throws RecognitionException {
        try {
            int _type = DATE;
            {
                {
                    match('\'');
                    loop17:
                    while (true) {
                        int alt17 = 3;
                        int LA17_0 = input.LA(1);

                        if ((LA17_0 == '\'')) {
                            int LA17_1 = input.LA(2);

                            if ((LA17_1 == '\'')) {
                                alt17 = 1;
                            }


                        } else if (((LA17_0 >= '\u0000' && LA17_0 <= '&') || (LA17_0 >= '(' && LA17_0 <= '\uFFFE'))) {
                            alt17 = 2;
                        }

                        switch (alt17) {
                            case 1:
                            {
                                match("''");


                            }
                            break;
                            case 2:
                            {
                                if ((input.LA(1) >= '\u0000' && input.LA(1) <= '&')
                                        || (input.LA(1) >= '(' && input.LA(1) <= '\uFFFE')) {
                                    input.consume();

                                } else {
                                    MismatchedSetException mse = new MismatchedSetException(null, input);
                                    recover(mse);
                                    throw mse;
                                }


                            }
                            break;

                            default:
                                break loop17;
                        }
                    }

                    match("'d");


                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "DATE"

    // $ANTLR start "TIME"
    public final void mTIME() throws RecognitionException {
        try {
            int _type = TIME;
            {
                {
                    match('\'');
                    loop18:
                    while (true) {
                        int alt18 = 3;
                        int LA18_0 = input.LA(1);

                        if ((LA18_0 == '\'')) {
                            int LA18_1 = input.LA(2);

                            if ((LA18_1 == '\'')) {
                                alt18 = 1;
                            }


                        } else if (((LA18_0 >= '\u0000' && LA18_0 <= '&') || (LA18_0 >= '(' && LA18_0 <= '\uFFFE'))) {
                            alt18 = 2;
                        }

                        switch (alt18) {
                            case 1:
                            {
                                match("''");


                            }
                            break;
                            case 2:
                            {
                                if ((input.LA(1) >= '\u0000' && input.LA(1) <= '&')
                                        || (input.LA(1) >= '(' && input.LA(1) <= '\uFFFE')) {
                                    input.consume();

                                } else {
                                    MismatchedSetException mse = new MismatchedSetException(null, input);
                                    recover(mse);
                                    throw mse;
                                }


                            }
                            break;

                            default:
                                break loop18;
                        }
                    }

                    match("'t");


                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "TIME"

    // $ANTLR start "HEX"
    public final void mHEX() throws RecognitionException {
        try {
            int _type = HEX;
            {
                {
                    match('\'');
                    loop19:
                    while (true) {
                        int alt19 = 3;
                        int LA19_0 = input.LA(1);

                        if ((LA19_0 == '\'')) {
                            int LA19_1 = input.LA(2);

                            if ((LA19_1 == '\'')) {
                                alt19 = 1;
                            }


                        } else if (((LA19_0 >= '\u0000' && LA19_0 <= '&') || (LA19_0 >= '(' && LA19_0 <= '\uFFFE'))) {
                            alt19 = 2;
                        }

                        switch (alt19) {
                            case 1:
                            {
                                match("''");


                            }
                            break;
                            case 2:
                            {
                                if ((input.LA(1) >= '\u0000' && input.LA(1) <= '&')
                                        || (input.LA(1) >= '(' && input.LA(1) <= '\uFFFE')) {
                                    input.consume();

                                } else {
                                    MismatchedSetException mse = new MismatchedSetException(null, input);
                                    recover(mse);
                                    throw mse;
                                }


                            }
                            break;

                            default:
                                break loop19;
                        }
                    }

                    match("'x");


                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "HEX"

    // $ANTLR start "DATETIME"
    public final void mDATETIME() throws RecognitionException {
        try {
            int _type = DATETIME;
            {
                {
                    match('\'');
                    loop20:
                    while (true) {
                        int alt20 = 3;
                        int LA20_0 = input.LA(1);

                        if ((LA20_0 == '\'')) {
                            int LA20_1 = input.LA(2);

                            if ((LA20_1 == '\'')) {
                                alt20 = 1;
                            }


                        } else if (((LA20_0 >= '\u0000' && LA20_0 <= '&') || (LA20_0 >= '(' && LA20_0 <= '\uFFFE'))) {
                            alt20 = 2;
                        }

                        switch (alt20) {
                            case 1:
                            {
                                match("''");


                            }
                            break;
                            case 2:
                            {
                                if ((input.LA(1) >= '\u0000' && input.LA(1) <= '&')
                                        || (input.LA(1) >= '(' && input.LA(1) <= '\uFFFE')) {
                                    input.consume();

                                } else {
                                    MismatchedSetException mse = new MismatchedSetException(null, input);
                                    recover(mse);
                                    throw mse;
                                }


                            }
                            break;

                            default:
                                break loop20;
                        }
                    }

                    match("'dt");


                }


            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "DATETIME"

    // $ANTLR start "LEFT_PARENTHESIS"
    public final void mLEFT_PARENTHESIS() throws RecognitionException {
        try {
            int _type = LEFT_PARENTHESIS;
            {
                match('(');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "LEFT_PARENTHESIS"

    // $ANTLR start "RIGHT_PARENTHESIS"
    public final void mRIGHT_PARENTHESIS() throws RecognitionException {
        try {
            int _type = RIGHT_PARENTHESIS;
            {
                match(')');

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "RIGHT_PARENTHESIS"

    // $ANTLR start "WS"
    public final void mWS() throws RecognitionException {
        try {
            int _type = WS;
            {
                {
                    int cnt21 = 0;
                    loop21:
                    while (true) {
                        int alt21 = 2;
                        int LA21_0 = input.LA(1);

                        if (((LA21_0 >= '\t' && LA21_0 <= '\n') || LA21_0 == '\r' || LA21_0 == ' ')) {
                            alt21 = 1;
                        }


                        switch (alt21) {
                            case 1:
                            {
                                if ((input.LA(1) >= '\t' && input.LA(1) <= '\n') || input.LA(1) == '\r'
                                        || input.LA(1) == ' ') {
                                    input.consume();

                                } else {
                                    MismatchedSetException mse = new MismatchedSetException(null, input);
                                    recover(mse);
                                    throw mse;
                                }


                            }
                            break;

                            default:
                                if (cnt21 >= 1) {
                                    break loop21;
                                }
                                EarlyExitException eee = new EarlyExitException(21, input);
                                throw eee;
                        }
                        cnt21++;
                    }


                }


                skip();

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "WS"

    // $ANTLR start "C_COMMENT"
    public final void mC_COMMENT() throws RecognitionException {
        try {
            int _type = C_COMMENT;
            {
                match("/*");

                loop22:
                while (true) {
                    int alt22 = 2;
                    int LA22_0 = input.LA(1);

                    if ((LA22_0 == '*')) {
                        int LA22_1 = input.LA(2);

                        if ((LA22_1 == '/')) {
                            alt22 = 2;
                        } else if (((LA22_1 >= '\u0000' && LA22_1 <= '.') || (LA22_1 >= '0' && LA22_1 <= '\uFFFE'))) {
                            alt22 = 1;
                        }


                    } else if (((LA22_0 >= '\u0000' && LA22_0 <= ')') || (LA22_0 >= '+' && LA22_0 <= '\uFFFE'))) {
                        alt22 = 1;
                    }


                    switch (alt22) {
                        case 1:
                        {
                            matchAny();

                        }
                        break;

                        default:
                            break loop22;
                    }
                }

                match("*/");


                skip();

            }

            this.type = _type;
        } finally {
        }
    }
    // $ANTLR end "C_COMMENT"

    public void mTokens() throws RecognitionException {
        int alt23 = 98;
        alt23 = dfa23.predict(input);
        switch (alt23) {
            case 1:
            {
                mT25();

            }
            break;
            case 2:
            {
                mT26();

            }
            break;
            case 3:
            {
                mT27();

            }
            break;
            case 4:
            {
                mT28();

            }
            break;
            case 5:
            {
                mT29();

            }
            break;
            case 6:
            {
                mT30();

            }
            break;
            case 7:
            {
                mT31();

            }
            break;
            case 8:
            {
                mT32();

            }
            break;
            case 9:
            {
                mT33();

            }
            break;
            case 10:
            {
                mT34();

            }
            break;
            case 11:
            {
                mT35();

            }
            break;
            case 12:
            {
                mT36();

            }
            break;
            case 13:
            {
                mT37();

            }
            break;
            case 14:
            {
                mT38();

            }
            break;
            case 15:
            {
                mT39();

            }
            break;
            case 16:
            {
                mT40();

            }
            break;
            case 17:
            {
                mT41();

            }
            break;
            case 18:
            {
                mT42();

            }
            break;
            case 19:
            {
                mT43();

            }
            break;
            case 20:
            {
                mT44();

            }
            break;
            case 21:
            {
                mT45();

            }
            break;
            case 22:
            {
                mT46();

            }
            break;
            case 23:
            {
                mT47();

            }
            break;
            case 24:
            {
                mT48();

            }
            break;
            case 25:
            {
                mT49();

            }
            break;
            case 26:
            {
                mT50();

            }
            break;
            case 27:
            {
                mT51();

            }
            break;
            case 28:
            {
                mT52();

            }
            break;
            case 29:
            {
                mT53();

            }
            break;
            case 30:
            {
                mT54();

            }
            break;
            case 31:
            {
                mT55();

            }
            break;
            case 32:
            {
                mT56();

            }
            break;
            case 33:
            {
                mT57();

            }
            break;
            case 34:
            {
                mT58();

            }
            break;
            case 35:
            {
                mT59();

            }
            break;
            case 36:
            {
                mT60();

            }
            break;
            case 37:
            {
                mT61();

            }
            break;
            case 38:
            {
                mT62();

            }
            break;
            case 39:
            {
                mT63();

            }
            break;
            case 40:
            {
                mT64();

            }
            break;
            case 41:
            {
                mT65();

            }
            break;
            case 42:
            {
                mT66();

            }
            break;
            case 43:
            {
                mT67();

            }
            break;
            case 44:
            {
                mT68();

            }
            break;
            case 45:
            {
                mT69();

            }
            break;
            case 46:
            {
                mT70();

            }
            break;
            case 47:
            {
                mT71();

            }
            break;
            case 48:
            {
                mT72();

            }
            break;
            case 49:
            {
                mT73();

            }
            break;
            case 50:
            {
                mT74();

            }
            break;
            case 51:
            {
                mT75();

            }
            break;
            case 52:
            {
                mT76();

            }
            break;
            case 53:
            {
                mT77();

            }
            break;
            case 54:
            {
                mT78();

            }
            break;
            case 55:
            {
                mT79();

            }
            break;
            case 56:
            {
                mT80();

            }
            break;
            case 57:
            {
                mT81();

            }
            break;
            case 58:
            {
                mT82();

            }
            break;
            case 59:
            {
                mT83();

            }
            break;
            case 60:
            {
                mT84();

            }
            break;
            case 61:
            {
                mT85();

            }
            break;
            case 62:
            {
                mT86();

            }
            break;
            case 63:
            {
                mT87();

            }
            break;
            case 64:
            {
                mT88();

            }
            break;
            case 65:
            {
                mT89();

            }
            break;
            case 66:
            {
                mT90();

            }
            break;
            case 67:
            {
                mT91();

            }
            break;
            case 68:
            {
                mT92();

            }
            break;
            case 69:
            {
                mT93();

            }
            break;
            case 70:
            {
                mT94();

            }
            break;
            case 71:
            {
                mT95();

            }
            break;
            case 72:
            {
                mT96();

            }
            break;
            case 73:
            {
                mT97();

            }
            break;
            case 74:
            {
                mT98();

            }
            break;
            case 75:
            {
                mT99();

            }
            break;
            case 76:
            {
                mT100();

            }
            break;
            case 77:
            {
                mT101();

            }
            break;
            case 78:
            {
                mIDENTIFIER();

            }
            break;
            case 79:
            {
                mLOCAL_VARIABLE();

            }
            break;
            case 80:
            {
                mLIST_VARIABLE();

            }
            break;
            case 81:
            {
                mARRAY_ELEMENTS();

            }
            break;
            case 82:
            {
                mACTION_MAC();

            }
            break;
            case 83:
            {
                mSET_MAC();

            }
            break;
            case 84:
            {
                mANY_FIRE_MAC();

            }
            break;
            case 85:
            {
                mSAS_FORMAT_OR_INFORMAT();

            }
            break;
            case 86:
            {
                mSAS_FORMAT();

            }
            break;
            case 87:
            {
                mSAS_INFORMAT();

            }
            break;
            case 88:
            {
                mRULE_ID();

            }
            break;
            case 89:
            {
                mSTR();

            }
            break;
            case 90:
            {
                mNUM();

            }
            break;
            case 91:
            {
                mDATE();

            }
            break;
            case 92:
            {
                mTIME();

            }
            break;
            case 93:
            {
                mHEX();

            }
            break;
            case 94:
            {
                mDATETIME();

            }
            break;
            case 95:
            {
                mLEFT_PARENTHESIS();

            }
            break;
            case 96:
            {
                mRIGHT_PARENTHESIS();

            }
            break;
            case 97:
            {
                mWS();

            }
            break;
            case 98:
            {
                mC_COMMENT();

            }
            break;

        }

    }


    protected DFA23 dfa23 = new DFA23(this);
    static final String DFA23_eotS = "\u0001\uffff\u0001.\u0002\uffff\f&\u0002\uffff\u0003&\u0001\uffff\u0001_\u0001a\u0001&\u0001\uffff\u0001f\u0001h\u0001&\u0001\uffff\u0001l\u0001n\u0003\uffff\u0003&\t\uffff\u0001&\u0001y\u0001{\u0002&\u0001~\u0001&\u0001\u0080\u0006&\u0001\u0088\u0001&\u0001\u008a\u0001&\u0001\u008c\u0001\u008f\u0003&\u0001\u0094\u0001\u0097\u0005&\t\uffff\u0006&\u0006\uffff\u0001\u00ac\u0002&\u0004\uffff\u0001\u00af\u0001\u00b0\u0004\uffff\u0006&\u0001\u00b8\u0001\uffff\u0002&\u0003\uffff\u0001&\u0001\u00bc\u0001\uffff\u0001&\u0001\uffff\u0007&\u0001\uffff\u0001&\u0001\uffff\u0001&\u0001\uffff\u0002&\u0001\uffff\u0004&\u0002\uffff\u0001&\u0001\uffff\u0001&\u0001\u00cf\u0001&\u0001\u00d2\u0001&\u0007\uffff\u0005&\u0001\u00dc\u0001&\u0002\uffff\u0001&\u0001\u00df\u0002\uffff\u0002&\u0004\uffff\u0001\u00e3\u0001\uffff\u0002&\u0001\u00e7\u0001\uffff\u0001&\u0001\u00e9\u0001&\u0001\u00eb\u0004&\u0001\u00f0\t&\u0001\uffff\u0002&\u0001\uffff\u0001&\u0004\uffff\u0004&\u0001\uffff\u0002&\u0001\uffff\u0002&\u0002\uffff\u0003&\u0001\uffff\u0001&\u0001\uffff\u0001\u010b\u0001\uffff\u0002&\u0001\u010e\u0001&\u0001\uffff\u0001\u0111\u0005&\u0001\u0117\u0004&\u0004\uffff\u000b&\u0001\uffff\u0002&\u0001\uffff\u0002&\u0001\uffff\u0003&\u0001\u0132\u0001&\u0001\uffff\u0001&\u0001\u0135\u0001\u0136\u0001&\u0003\uffff\u0001\u0139\u0001&\u0001\u013b\u0002&\u0001\u013e\n&\u0001\uffff\u0001&\u0001\u014a\u0001\uffff\u0002&\u0002\uffff\u0001&\u0002\uffff\u0001&\u0001\uffff\u0002&\u0001\uffff\u000b&\u0001\uffff\u0001\u015c\u0003&\u0001\uffff\b&\u0001\u0166\u0001\u0167\u0001\u0168\u0001&\u0001\uffff\u0003&\u0001\u0161\u0001\uffff\u0001&\u0001\uffff\u0002&\u0003\uffff\u0001\u016c\u0001\u0161\u0001&\u0001\uffff\u0001\u0161\u0002&\u0001\u0161\u0001\u0174\u0001&\u0001\u0161\u0001\uffff\u0001&\u0001\u0161\u0001&\u0001\u0161\u0001\u017b\u0001\u0161\u0001\uffff\u0006\u0161\u0001\u0183\u0001\uffff";
    static final String DFA23_eofS = "\u0184\uffff";
    static final String DFA23_minS = "\u0001\t\u0001:\u0002\uffff\u0001a\u0001l\u0001f\u0001h\u0001n\u0001h\u0001e\u0001b\u0001o\u0001f\u00013\u0001e\u0001a\u0001\uffff\u0001b\u0001o\u0001n\u0001\uffff\u0001&\u0001|\u0001e\u0001\uffff\u0002=\u0001e\u0001\uffff\u0002*\u0003\uffff\u0001m\u0001y\u00012\u0002\uffff\u0001\0\u0006\uffff\u0001t\u00020\u0001s\u0001d\u00010\u0001h\u00010\u0002e\u0001r\u0001t\u0001a\u0001m\u00010\u0001e\u00010\u0001s\u00020\u0001n\u0001o\u0001m\u00020\u00017\u0001m\u0001l\u0001t\u0001r\u0001e\u0001a\u0001i\u0004\uffff\u0001c\u0001\uffff\u0001x\u0001o\u0001g\u0001r\u0001d\u0001t\u0006\uffff\u00010\u0001m\u0001t\u0004\uffff\u00020\u0004\uffff\u0001d\u0001m\u0004.\u0001'\u0001\0\u0001e\u0001l\u0003\uffff\u0001e\u00010\u0001\uffff\u0001e\u0001\uffff\u0001r\u0001l\u0001n\u0001d\u0001i\u0001n\u0001e\u0001\uffff\u0001n\u0001\uffff\u0001t\u0001\uffff\u0001v\u0001g\u0001\uffff\u0001k\u0001u\u0001m\u0001t\u0002\uffff\u0001u\u0001\uffff\u00020\u0001e\u00010\u0001c\u0003\uffff\u0002s\u0001\uffff\u0001t\u0001.\u0001u\u0001h\u0001m\u0001d\u00010\u0001r\u0002\uffff\u0001n\u00010\u0002\uffff\u0001d\u0001m\u0001\uffff\u0001\0\u0002\uffff\u0001t\u0001\uffff\u0001.\u0001a\u00010\u0001\uffff\u0001r\u00010\u0001e\u00010\u0001d\u0001l\u0001_\u0001.\u00010\u0001.\u0001e\u0001t\u0001_\u0001n\u0001a\u0001i\u0001t\u0001f\u0001\uffff\u0001c\u0001o\u0001\uffff\u0001e\u0001a\u0001t\u0001i\u0001\uffff\u0001n\u0001l\u0001a\u0001t\u0001\uffff\u0001i\u0001y\u0001\uffff\u0001y\u0001d\u0002\uffff\u0001.\u0001i\u0001r\u0001\uffff\u0001w\u0001\uffff\u00010\u0001\uffff\u0001.\u0001a\u00010\u0001d\u0001\uffff\u00010\u0001h\u0001i\u0001d\u0001.\u0001n\u00010\u0001p\u0001t\u0001g\u0001n\u0002\uffff\u0001c\u0001o\u0001d\u0001i\u0001t\u0001d\u0001b\u00011\u0001y\u0001d\u0001m\u00011\u0001i\u0001\uffff\u00010\u0001t\u0001\uffff\u0001a\u0001i\u0001\uffff\u0001=\u0001h\u0001d\u00010\u0001u\u0001\uffff\u0001i\u00020\u0001t\u0002\uffff\u0001n\u00010\u0001g\u00010\u0001m\u0001t\u00010\u00018\u00021\u0001e\u00010\u0001s\u00010\u0001e\u0001t\u0001m\u0001\uffff\u0001e\u00010\u0001\uffff\u0001e\u0001b\u0002\uffff\u00018\u0001_\u0001\uffff\u0001h\u0001\uffff\u0002e\u0001\uffff\u0001.\u00020\u0002.\u0001e\u0002.\u0002e\u0001r\u0001\uffff\u00010\u00012\u0002.\u0001_\u0001t\u0005.\u00011\u00019\u00030\u0001e\u0001\uffff\u0003.\u0001i\u0001\uffff\u0001_\u0001\uffff\u0002.\u0003\uffff\u00010\u0001g\u0001i\u0001\uffff\u0001h\u0001d\u0001h\u0001l\u00010\u0001e\u0001i\u0001\uffff\u0001r\u0001g\u0001e\u0001h\u00010\u0001t\u0001\uffff\u0001_\u0001w\u0001h\u0001e\u0001r\u0001e\u0001_\u0001\uffff";
    static final String DFA23_maxS = "\u0001~\u0001:\u0002\uffff\u0001o\u0001q\u0001v\u0001o\u0001n\u0001r\u0001y\u0001t\u0001o\u0001n\u0002u\u0001v\u0001\uffff\u0001i\u0001o\u0001t\u0001\uffff\u0001r\u0001|\u0001o\u0001\uffff\u0002=\u0001t\u0001\uffff\u0002*\u0003\uffff\u0001m\u0001y\u00018\u0002\uffff\u0001\ufffe\u0006\uffff\u0001t\u0002z\u0001s\u0001d\u0001z\u0001h\u0001z\u0001e\u0001i\u0001r\u0001t\u0001a\u0001m\u0001z\u0001e\u0001z\u0001s\u0002z\u0001n\u0001o\u0001n\u0002z\u00017\u0001m\u0001l\u0001t\u0001r\u0001i\u0001a\u0001o\u0004\uffff\u0001c\u0001\uffff\u0001x\u0001o\u0001g\u0001r\u0001y\u0001t\u0006\uffff\u0001z\u0001m\u0001t\u0004\uffff\u0002z\u0004\uffff\u0001d\u0001m\u0004.\u0001x\u0001\ufffe\u0001e\u0001l\u0003\uffff\u0001e\u0001z\u0001\uffff\u0001e\u0001\uffff\u0001r\u0001l\u0001n\u0001d\u0001i\u0001n\u0001e\u0001\uffff\u0001n\u0001\uffff\u0001t\u0001\uffff\u0001v\u0001g\u0001\uffff\u0001k\u0001u\u0001m\u0001t\u0002\uffff\u0001u\u0001\uffff\u00010\u0001z\u0001e\u0001z\u0001c\u0003\uffff\u0002s\u0001\uffff\u0001t\u0001.\u0001u\u0001h\u0001m\u0001d\u0001z\u0001r\u0002\uffff\u0001n\u0001z\u0002\uffff\u0001d\u0001m\u0001\uffff\u0001\ufffe\u0002\uffff\u0001t\u0001\uffff\u0001t\u0001a\u0001z\u0001\uffff\u0001r\u0001z\u0001e\u0001z\u0001s\u0001l\u0001_\u0001.\u0001z\u0001.\u0001e\u0001t\u0001_\u0001n\u0001a\u0001i\u0001t\u0001f\u0001\uffff\u0001c\u0001o\u0001\uffff\u0001e\u0001r\u0001t\u0001i\u0001\uffff\u0001n\u0001l\u0001a\u0001t\u0001\uffff\u0001i\u0001y\u0001\uffff\u0001y\u0001d\u0002\uffff\u0001.\u0001i\u0001r\u0001\uffff\u0001w\u0001\uffff\u0001z\u0001\uffff\u00012\u0001a\u0001z\u0001t\u0001\uffff\u0001z\u0001h\u0001w\u0001d\u0001.\u0001n\u0001z\u0001p\u0001t\u0001g\u0001n\u0002\uffff\u0001v\u0001o\u0001d\u0001i\u0002t\u0001b\u00011\u0001y\u0001d\u0001m\u00011\u0001i\u0001\uffff\u00010\u0001t\u0001\uffff\u0001a\u0001i\u0001\uffff\u0001=\u0001h\u0001d\u0001z\u0001u\u0001\uffff\u0001i\u0002z\u0001t\u0002\uffff\u0001n\u0001z\u0001g\u0001z\u0001m\u0001t\u0001z\u00018\u00021\u0001e\u00010\u0001s\u00010\u0001e\u0001t\u0001m\u0001\uffff\u0001e\u0001z\u0001\uffff\u0001e\u0001b\u0002\uffff\u00019\u0001_\u0001\uffff\u0001h\u0001\uffff\u0001e\u0001m\u0001\uffff\u0001.\u00020\u00012\u0001.\u0001e\u0002.\u0002e\u0001r\u0001\uffff\u0001z\u00018\u0002.\u0001z\u0001t\u0005.\u00011\u00019\u0003z\u0001e\u0001\uffff\u0003.\u0001i\u0001\uffff\u0001_\u0001\uffff\u0002.\u0003\uffff\u0001z\u0001g\u0001w\u0001\uffff\u0001h\u0001d\u0001h\u0001l\u0001z\u0001e\u0001i\u0001\uffff\u0001r\u0001g\u0001e\u0001h\u0001z\u0001t\u0001\uffff\u0001_\u0001w\u0001h\u0001e\u0001r\u0001e\u0001z\u0001\uffff";
    static final String DFA23_acceptS = "\u0002\uffff\u0001\u0002\u0001\u0003\r\uffff\u0001\u0015\u0003\uffff\u0001#\u0003\uffff\u0001)\u0003\uffff\u0001:\u0002\uffff\u0001B\u0001H\u0001I\u0003\uffff\u0001N\u0001X\u0001\uffff\u0001Z\u0001_\u0001`\u0001a\u00016\u0001\u0001!\uffff\u0001J\u0001\u001f\u0001\u0014\u0001>\u0001\uffff\u0001F\u0006\uffff\u0001P\u0001Q\u0001O\u0001$\u00019\u0001&\u0003\uffff\u0001+\u0001*\u0001,\u0001-\u0002\uffff\u0001=\u0001;\u0001b\u0001<\n\uffff\u0001\u0004\u00014\u00010\u0002\uffff\u0001'\u0001\uffff\u0001G\u0007\uffff\u0001\t\u0001\uffff\u0001\n\u0001\uffff\u0001.\u0002\uffff\u0001/\u0004\uffff\u0001\r\u00018\u0001\uffff\u00017\u0005\uffff\u0001\u0016\u0001 \u0001S\u0002\uffff\u0001K\b\uffff\u00015\u00013\u0002\uffff\u00012\u00011\u0002\uffff\u0001V\u0001\uffff\u0001]\u0001\\\u0001\uffff\u0001Y\u0003\uffff\u0001\u0005\u0012\uffff\u0001@\u0002\uffff\u0001C\u0004\uffff\u0001U\u0004\uffff\u0001%\u0002\uffff\u0001(\u0002\uffff\u0001^\u0001[\u0003\uffff\u0001\u000f\u0001\uffff\u0001\u0006\u0001\uffff\u0001\u0011\u0004\uffff\u0001\u000e\u000b\uffff\u0001T\u0001?\r\uffff\u0001\u0007\u0002\uffff\u0001\b\u0002\uffff\u0001\u000b\u0005\uffff\u0001A\u0004\uffff\u0001M\u0001L\u0011\uffff\u0001\"\u0002\uffff\u0001E\u0002\uffff\u0001\u0010\u0001\u0013\u0002\uffff\u0001D\u0001\uffff\u0001\u001e\u0002\uffff\u0001!\u000b\uffff\u0001\u001c\u0011\uffff\u0001\f\u0004\uffff\u0001R\u0001\uffff\u0001W\u0002\uffff\u0001\u0012\u0001\u0017\u0001\u0018\u0003\uffff\u0001\u001d\u0007\uffff\u0001\u001a\u0006\uffff\u0001\u001b\u0007\uffff\u0001\u0019";
    static final String DFA23_specialS = "\u0184\uffff}>";
    static final String[] DFA23_transitionS = {"\u0002,\u0002\uffff\u0001,\u0012\uffff\u0001,\u0002\uffff\u0001'\u0001\u0015\u0001\u0010\u0001\u0016\u0001(\u0001*\u0001+\u0001\u001e\u0001\u001d\u0001\u0003\u0001\u0011\u0001)\u0001\u001f\n)\u0001\uffff\u0001\u0002\u0001\u001a\u0001\u0001\u0001\u001b\u0001 \u001f\uffff\u0001&\u0001\uffff\u0001\u0014\u0001\n\u0001\f\u0001\u0004\u0001\u0005\u0001\u0013\u0001\u001c\u0001\u0012\u0001\r\u0002&\u0001\u000b\u0001#\u0001\u0018\u0001\u0006\u0001\u000f\u0002&\u0001\u000e\u0001\t\u0001\b\u0001&\u0001\u0007\u0001&\u0001$\u0001%\u0001!\u0001\u0017\u0001\"\u0001\u0019",
            "\u0001-", "", "", "\u0001/\r\uffff\u00010", "\u00012\u0001\uffff\u00013\u0002\uffff\u00011",
            "\u00016\u000b\uffff\u00014\u0001\uffff\u00015\u0001\uffff\u00017", "\u00018\u0006\uffff\u00019", "\u0001:",
            "\u0001>\u0001<\u0005\uffff\u0001=\u0002\uffff\u0001;", "\u0001@\u0013\uffff\u0001?",
            "\u0001D\u0002\uffff\u0001B\u0003\uffff\u0001C\n\uffff\u0001A", "\u0001E", "\u0001F\u0007\uffff\u0001G",
            "\u0001H1\uffff\u0001J\u000f\uffff\u0001I", "\u0001L\u000f\uffff\u0001K",
            "\u0001T\u0002\uffff\u0001R\u0002\uffff\u0001S\u0001N\u0001U\u0002\uffff\u0001O\u0005\uffff\u0001Q\u0001M\u0002\uffff\u0001P",
            "", "\u0001W\u0002\uffff\u0001V\u0003\uffff\u0001X", "\u0001Y", "\u0001Z\u0005\uffff\u0001[", "",
            "\u0001]E\uffff\u0001\\\u0005\uffff\u0001^", "\u0001`", "\u0001b\u0006\uffff\u0001c\u0002\uffff\u0001d", "",
            "\u0001e", "\u0001g", "\u0001j\u000e\uffff\u0001i", "", "\u0001k", "\u0001m", "", "", "", "\u0001o",
            "\u0001p", "\u0001s\u0001t\u0001r\u0003\uffff\u0001q", "", "", "'v\u0001u\uffd7v", "", "", "", "", "", "",
            "\u0001w", "\n&%\uffff\u0001&\u0001\uffff\u000b&\u0001x\u000e&",
            "\n&\u0001z$\uffff\u0001&\u0001\uffff\u001a&", "\u0001|", "\u0001}", "\n&%\uffff\u0001&\u0001\uffff\u001a&",
            "\u0001\u007f", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u0081",
            "\u0001\u0083\u0003\uffff\u0001\u0082", "\u0001\u0084", "\u0001\u0085", "\u0001\u0086", "\u0001\u0087",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u0089", "\n&%\uffff\u0001&\u0001\uffff\u001a&",
            "\u0001\u008b", "\n&%\uffff\u0001&\u0001\uffff\u001a&",
            "\n&%\uffff\u0001&\u0001\uffff\u0001\u008d\f&\u0001\u008e\f&", "\u0001\u0090", "\u0001\u0091",
            "\u0001\u0092\u0001\u0093", "\n&%\uffff\u0001&\u0001\uffff\u001a&",
            "\n&\u0001\u0095$\uffff\u0001&\u0001\uffff\u000f&\u0001\u0096\n&", "\u0001\u0098", "\u0001\u0099",
            "\u0001\u009a", "\u0001\u009b", "\u0001\u009c", "\u0001\u009f\u0002\uffff\u0001\u009d\u0001\u009e",
            "\u0001\u00a0", "\u0001\u00a1\u0005\uffff\u0001\u00a2", "", "", "", "", "\u0001\u00a3", "", "\u0001\u00a4",
            "\u0001\u00a5", "\u0001\u00a6", "\u0001\u00a7", "\u0001\u00a9\u0014\uffff\u0001\u00a8", "\u0001\u00aa", "",
            "", "", "", "", "", "\n&\u0001\u00ab$\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u00ad", "\u0001\u00ae", "",
            "", "", "", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "", "", "", "",
            "\u0001\u00b1", "\u0001\u00b2", "\u0001\u00b3", "\u0001\u00b3", "\u0001\u00b3", "\u0001\u00b3",
            "\u0001\u00b4<\uffff\u0001\u00b7\u000f\uffff\u0001\u00b6\u0003\uffff\u0001\u00b5", "'v\u0001u\uffd7v",
            "\u0001\u00b9", "\u0001\u00ba", "", "", "", "\u0001\u00bb", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "",
            "\u0001\u00bd", "", "\u0001\u00be", "\u0001\u00bf", "\u0001\u00c0", "\u0001\u00c1", "\u0001\u00c2",
            "\u0001\u00c3", "\u0001\u00c4", "", "\u0001\u00c5", "", "\u0001\u00c6", "", "\u0001\u00c7", "\u0001\u00c8",
            "", "\u0001\u00c9", "\u0001\u00ca", "\u0001\u00cb", "\u0001\u00cc", "", "", "\u0001\u00cd", "",
            "\u0001\u00ce", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u00d0",
            "\n&%\uffff\u0001&\u0001\uffff\u000b&\u0001\u00d1\u000e&", "\u0001\u00d3", "", "", "", "\u0001\u00d4",
            "\u0001\u00d5", "", "\u0001\u00d6", "\u0001\u00d7", "\u0001\u00d8", "\u0001\u00d9", "\u0001\u00da",
            "\u0001\u00db", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u00dd", "", "", "\u0001\u00de",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "", "", "\u0001\u00e0", "\u0001\u00e1", "", "'v\u0001u\uffd7v", "",
            "", "\u0001\u00e2", "", "\u0001\u00d7\n\uffff\u0001\u00e4:\uffff\u0001\u00e5", "\u0001\u00e6",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "", "\u0001\u00e8", "\n&%\uffff\u0001&\u0001\uffff\u001a&",
            "\u0001\u00ea", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u00ed\u000e\uffff\u0001\u00ec",
            "\u0001\u00ee", "\u0001\u00ef", "\u0001\u00d7", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u00d7",
            "\u0001\u00f1", "\u0001\u00f2", "\u0001\u00f3", "\u0001\u00f4", "\u0001\u00f5", "\u0001\u00f6",
            "\u0001\u00f7", "\u0001\u00f8", "", "\u0001\u00f9", "\u0001\u00fa", "", "\u0001\u00fb",
            "\u0001\u00fc\u0010\uffff\u0001\u00fd", "\u0001\u00fe", "\u0001\u00ff", "", "\u0001\u0100", "\u0001\u0101",
            "\u0001\u0102", "\u0001\u0103", "", "\u0001\u0104", "\u0001\u0105", "", "\u0001\u0106", "\u0001\u0107", "",
            "", "\u0001\u00d7", "\u0001\u0108", "\u0001\u0109", "", "\u0001\u010a", "",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "", "\u0001\u00d7\u0003\uffff\u0001\u010c", "\u0001\u010d",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u010f\u000f\uffff\u0001\u0110", "",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u0112", "\u0001\u0114\r\uffff\u0001\u0113", "\u0001\u0115",
            "\u0001\u00d7", "\u0001\u0116", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u0118", "\u0001\u0119",
            "\u0001\u011a", "\u0001\u011b", "", "", "\u0001\u011d\u0012\uffff\u0001\u011c", "\u0001\u011e",
            "\u0001\u011f", "\u0001\u0120", "\u0001\u0121", "\u0001\u0123\u000f\uffff\u0001\u0122", "\u0001\u0124",
            "\u0001\u0125", "\u0001\u0126", "\u0001\u0127", "\u0001\u0128", "\u0001\u0129", "\u0001\u012a", "",
            "\u0001\u012b", "\u0001\u012c", "", "\u0001\u012d", "\u0001\u012e", "", "\u0001\u012f", "\u0001\u0130",
            "\u0001\u0131", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u0133", "", "\u0001\u0134",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u0137", "", "",
            "\u0001\u0138", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u013a",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u013c", "\u0001\u013d",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u013f", "\u0001\u0140", "\u0001\u0141", "\u0001\u0142",
            "\u0001\u0143", "\u0001\u0144", "\u0001\u0145", "\u0001\u0146", "\u0001\u0147", "\u0001\u0148", "",
            "\u0001\u0149", "\n&%\uffff\u0001&\u0001\uffff\u001a&", "", "\u0001\u014b", "\u0001\u014c", "", "",
            "\u0001\u014e\u0001\u014d", "\u0001\u014f", "", "\u0001\u0150", "", "\u0001\u0151",
            "\u0001\u0153\u0007\uffff\u0001\u0152", "", "\u0001\u00d7", "\u0001\u0154", "\u0001\u0155",
            "\u0001\u00d7\u0002\uffff\u0001\u0157\u0001\u0156", "\u0001\u00d7", "\u0001\u0158", "\u0001\u00d7",
            "\u0001\u00b3", "\u0001\u0159", "\u0001\u015a", "\u0001\u015b", "", "\n&%\uffff\u0001&\u0001\uffff\u001a&",
            "\u0001\u015f\u0001\uffff\u0001\u015d\u0003\uffff\u0001\u015e", "\u0001\u00d7", "\u0001\u00d7",
            "\u0001\u0161\u0001\uffff\u0007\u0161\u0001\u0160\u0012\u0161", "\u0001\u0162", "\u0001\u0163",
            "\u0001\u0163", "\u0001\u0163", "\u0001\u00d7", "\u0001\u00d7", "\u0001\u0164", "\u0001\u0165",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\n&%\uffff\u0001&\u0001\uffff\u001a&",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u0169", "", "\u0001\u00d7", "\u0001\u00d7", "\u0001\u00d7",
            "\u0001\u016a", "", "\u0001\u016b", "", "\u0001\u00d7", "\u0001\u00d7", "", "", "",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u016d", "\u0001\u016e\r\uffff\u0001\u016f", "",
            "\u0001\u0170", "\u0001\u0171", "\u0001\u0172", "\u0001\u0173", "\n&%\uffff\u0001&\u0001\uffff\u001a&",
            "\u0001\u0175", "\u0001\u0176", "", "\u0001\u0177", "\u0001\u0178", "\u0001\u0179", "\u0001\u017a",
            "\n&%\uffff\u0001&\u0001\uffff\u001a&", "\u0001\u017c", "", "\u0001\u017d", "\u0001\u017e", "\u0001\u017f",
            "\u0001\u0180", "\u0001\u0181", "\u0001\u0182", "\u0001\u0161\u0001\uffff\u001a\u0161", ""};

    static final short[] DFA23_eot = DFA.unpackEncodedString(DFA23_eotS);
    static final short[] DFA23_eof = DFA.unpackEncodedString(DFA23_eofS);
    static final char[] DFA23_min = DFA.unpackEncodedStringToUnsignedChars(DFA23_minS);
    static final char[] DFA23_max = DFA.unpackEncodedStringToUnsignedChars(DFA23_maxS);
    static final short[] DFA23_accept = DFA.unpackEncodedString(DFA23_acceptS);
    static final short[] DFA23_special = DFA.unpackEncodedString(DFA23_specialS);
    static final short[][] DFA23_transition;

    static {
        int numStates = DFA23_transitionS.length;
        DFA23_transition = new short[numStates][];
        for (int i=0; i<numStates; i++) {
            DFA23_transition[i] = DFA.unpackEncodedString(DFA23_transitionS[i]);
        }
    }

    class DFA23 extends DFA {

        public DFA23(BaseRecognizer recognizer) {
            this.recognizer = recognizer;
            this.decisionNumber = 23;
            this.eot = DFA23_eot;
            this.eof = DFA23_eof;
            this.min = DFA23_min;
            this.max = DFA23_max;
            this.accept = DFA23_accept;
            this.special = DFA23_special;
            this.transition = DFA23_transition;
        }
        public String getDescription() {
            return "1:1: Tokens : ( T25 | T26 | T27 | T28 | T29 | T30 | T31 | T32 | T33 | T34 | T35 | T36 | T37 | T38 | T39 | T40 | T41 | T42 | T43 | T44 | T45 | T46 | T47 | T48 | T49 | T50 | T51 | T52 | T53 | T54 | T55 | T56 | T57 | T58 | T59 | T60 | T61 | T62 | T63 | T64 | T65 | T66 | T67 | T68 | T69 | T70 | T71 | T72 | T73 | T74 | T75 | T76 | T77 | T78 | T79 | T80 | T81 | T82 | T83 | T84 | T85 | T86 | T87 | T88 | T89 | T90 | T91 | T92 | T93 | T94 | T95 | T96 | T97 | T98 | T99 | T100 | T101 | IDENTIFIER | LOCAL_VARIABLE | LIST_VARIABLE | ARRAY_ELEMENTS | ACTION_MAC | SET_MAC | ANY_FIRE_MAC | SAS_FORMAT_OR_INFORMAT | SAS_FORMAT | SAS_INFORMAT | RULE_ID | STR | NUM | DATE | TIME | HEX | DATETIME | LEFT_PARENTHESIS | RIGHT_PARENTHESIS | WS | C_COMMENT );";
        }
    }

}
