/*
 * Maps one fixed-width RUA record of 1128 bytes to typed Java properties and back. The FIELDS
 * table gives each field's position, width, name, informat and format: an 8-byte identifier, then
 * 66 eight-byte RB numbers, 32 one-byte indicators, character fields from 2 to 30 bytes wide, and
 * three 80-byte UTF8X fields. The byte-array constructors decode every field from the input,
 * starting at a caller-given offset, through one private parse method per field, and each parse
 * method hands its value to the public setter. Each setter keeps the value in a field and
 * re-encodes it into the inherited buffer at a position counted from zero, so the fields and
 * buffer stay in step. refreshBuffer runs every setter again.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.formats.FormatRB;
import com.ralnoro.finserv.client.messaging.formats.FormatUTF8X;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatRB;
import com.ralnoro.finserv.client.messaging.informats.InformatUTF8X;

/**
 * RUA segment type. The inherited buffer and encoding are used by every parse and set method. The
 * parse and set methods hardcode the same positions and widths as FIELDS instead of reading the
 * table, so a layout change must be made in FIELDS, the parse method and the setter together.
 */
public class RUASegment extends Segment {

	/**
	 * Acronym that identifies this segment type.
	 */
	public static final String ACRONYM = "RUA";
	
	/**
	 * Default version of the metadata for this segment. 
	 */
	public static final String ID_VERSION = "01071002";

	/**
	 * Length in bytes when this segment is encoded into a buffer.
	 */
    public static final int LENGTH = 1128;

    /**
     * Record structure of the segment. Each string gives the field's
     * position in the buffer, length, name, informat, and format.
     */
    public static final String[] FIELDS = {
			"0,8,rua_seg_id_version,$CHAR8.,$CHAR8.",
			"8,8,rua_numeric_001,RB8.0,RB8.0",
			"16,8,rua_numeric_002,RB8.0,RB8.0",
			"24,8,rua_numeric_003,RB8.0,RB8.0",
			"32,8,rua_numeric_004,RB8.0,RB8.0",
			"40,8,rua_numeric_005,RB8.0,RB8.0",
			"48,8,rua_numeric_006,RB8.0,RB8.0",
			"56,8,rua_numeric_007,RB8.0,RB8.0",
			"64,8,rua_numeric_008,RB8.0,RB8.0",
			"72,8,rua_numeric_009,RB8.0,RB8.0",
			"80,8,rua_numeric_010,RB8.0,RB8.0",
			"88,8,rua_numeric_011,RB8.0,RB8.0",
			"96,8,rua_numeric_012,RB8.0,RB8.0",
			"104,8,rua_numeric_013,RB8.0,RB8.0",
			"112,8,rua_numeric_014,RB8.0,RB8.0",
			"120,8,rua_numeric_015,RB8.0,RB8.0",
			"128,8,rua_numeric_016,RB8.0,RB8.0",
			"136,8,rua_numeric_017,RB8.0,RB8.0",
			"144,8,rua_numeric_018,RB8.0,RB8.0",
			"152,8,rua_numeric_019,RB8.0,RB8.0",
			"160,8,rua_numeric_020,RB8.0,RB8.0",
			"168,8,rua_numeric_021,RB8.0,RB8.0",
			"176,8,rua_numeric_022,RB8.0,RB8.0",
			"184,8,rua_numeric_023,RB8.0,RB8.0",
			"192,8,rua_numeric_024,RB8.0,RB8.0",
			"200,8,rua_numeric_025,RB8.0,RB8.0",
			"208,8,rua_numeric_026,RB8.0,RB8.0",
			"216,8,rua_numeric_027,RB8.0,RB8.0",
			"224,8,rua_numeric_028,RB8.0,RB8.0",
			"232,8,rua_numeric_029,RB8.0,RB8.0",
			"240,8,rua_numeric_030,RB8.0,RB8.0",
			"248,8,rua_numeric_031,RB8.0,RB8.0",
			"256,8,rua_numeric_032,RB8.0,RB8.0",
			"264,8,rua_numeric_033,RB8.0,RB8.0",
			"272,8,rua_numeric_034,RB8.0,RB8.0",
			"280,8,rua_numeric_035,RB8.0,RB8.0",
			"288,8,rua_numeric_036,RB8.0,RB8.0",
			"296,8,rua_numeric_037,RB8.0,RB8.0",
			"304,8,rua_numeric_038,RB8.0,RB8.0",
			"312,8,rua_numeric_039,RB8.0,RB8.0",
			"320,8,rua_numeric_040,RB8.0,RB8.0",
			"328,8,rua_numeric_041,RB8.0,RB8.0",
			"336,8,rua_numeric_042,RB8.0,RB8.0",
			"344,8,rua_numeric_043,RB8.0,RB8.0",
			"352,8,rua_numeric_044,RB8.0,RB8.0",
			"360,8,rua_numeric_045,RB8.0,RB8.0",
			"368,8,rua_numeric_046,RB8.0,RB8.0",
			"376,8,rua_numeric_047,RB8.0,RB8.0",
			"384,8,rua_numeric_048,RB8.0,RB8.0",
			"392,8,rua_numeric_049,RB8.0,RB8.0",
			"400,8,rua_numeric_050,RB8.0,RB8.0",
			"408,8,rua_numeric_051,RB8.0,RB8.0",
			"416,8,rua_numeric_052,RB8.0,RB8.0",
			"424,8,rua_numeric_053,RB8.0,RB8.0",
			"432,8,rua_numeric_054,RB8.0,RB8.0",
			"440,8,rua_numeric_055,RB8.0,RB8.0",
			"448,8,rua_numeric_056,RB8.0,RB8.0",
			"456,8,rua_numeric_057,RB8.0,RB8.0",
			"464,8,rua_numeric_058,RB8.0,RB8.0",
			"472,8,rua_numeric_059,RB8.0,RB8.0",
			"480,8,rua_numeric_060,RB8.0,RB8.0",
			"488,8,rua_numeric_061,RB8.0,RB8.0",
			"496,8,rua_numeric_062,RB8.0,RB8.0",
			"504,8,rua_numeric_063,RB8.0,RB8.0",
			"512,8,rua_numeric_064,RB8.0,RB8.0",
			"520,8,rua_numeric_065,RB8.0,RB8.0",
			"528,8,rua_numeric_066,RB8.0,RB8.0",
			"536,1,rua_ind_001,$CHAR1.,$CHAR1.",
			"537,1,rua_ind_002,$CHAR1.,$CHAR1.",
			"538,1,rua_ind_003,$CHAR1.,$CHAR1.",
			"539,1,rua_ind_004,$CHAR1.,$CHAR1.",
			"540,1,rua_ind_005,$CHAR1.,$CHAR1.",
			"541,1,rua_ind_006,$CHAR1.,$CHAR1.",
			"542,1,rua_ind_007,$CHAR1.,$CHAR1.",
			"543,1,rua_ind_008,$CHAR1.,$CHAR1.",
			"544,1,rua_ind_009,$CHAR1.,$CHAR1.",
			"545,1,rua_ind_010,$CHAR1.,$CHAR1.",
			"546,1,rua_ind_011,$CHAR1.,$CHAR1.",
			"547,1,rua_ind_012,$CHAR1.,$CHAR1.",
			"548,1,rua_ind_013,$CHAR1.,$CHAR1.",
			"549,1,rua_ind_014,$CHAR1.,$CHAR1.",
			"550,1,rua_ind_015,$CHAR1.,$CHAR1.",
			"551,1,rua_ind_016,$CHAR1.,$CHAR1.",
			"552,1,rua_ind_017,$CHAR1.,$CHAR1.",
			"553,1,rua_ind_018,$CHAR1.,$CHAR1.",
			"554,1,rua_ind_019,$CHAR1.,$CHAR1.",
			"555,1,rua_ind_020,$CHAR1.,$CHAR1.",
			"556,1,rua_ind_021,$CHAR1.,$CHAR1.",
			"557,1,rua_ind_022,$CHAR1.,$CHAR1.",
			"558,1,rua_ind_023,$CHAR1.,$CHAR1.",
			"559,1,rua_ind_024,$CHAR1.,$CHAR1.",
			"560,1,rua_ind_025,$CHAR1.,$CHAR1.",
			"561,1,rua_ind_026,$CHAR1.,$CHAR1.",
			"562,1,rua_ind_027,$CHAR1.,$CHAR1.",
			"563,1,rua_ind_028,$CHAR1.,$CHAR1.",
			"564,1,rua_ind_029,$CHAR1.,$CHAR1.",
			"565,1,rua_ind_030,$CHAR1.,$CHAR1.",
			"566,1,rua_ind_031,$CHAR1.,$CHAR1.",
			"567,1,rua_ind_032,$CHAR1.,$CHAR1.",
			"568,2,rua_2byte_string_001,$CHAR2.,$CHAR2.",
			"570,2,rua_2byte_string_002,$CHAR2.,$CHAR2.",
			"572,2,rua_2byte_string_003,$CHAR2.,$CHAR2.",
			"574,2,rua_2byte_string_004,$CHAR2.,$CHAR2.",
			"576,2,rua_2byte_string_005,$CHAR2.,$CHAR2.",
			"578,2,rua_2byte_string_006,$CHAR2.,$CHAR2.",
			"580,2,rua_2byte_string_007,$CHAR2.,$CHAR2.",
			"582,2,rua_2byte_string_008,$CHAR2.,$CHAR2.",
			"584,3,rua_3byte_string_001,$CHAR3.,$CHAR3.",
			"587,3,rua_3byte_string_002,$CHAR3.,$CHAR3.",
			"590,3,rua_3byte_string_003,$CHAR3.,$CHAR3.",
			"593,3,rua_3byte_string_004,$CHAR3.,$CHAR3.",
			"596,3,rua_3byte_string_005,$CHAR3.,$CHAR3.",
			"599,3,rua_3byte_string_006,$CHAR3.,$CHAR3.",
			"602,3,rua_3byte_string_007,$CHAR3.,$CHAR3.",
			"605,3,rua_3byte_string_008,$CHAR3.,$CHAR3.",
			"608,4,rua_4byte_string_001,$CHAR4.,$CHAR4.",
			"612,4,rua_4byte_string_002,$CHAR4.,$CHAR4.",
			"616,4,rua_4byte_string_003,$CHAR4.,$CHAR4.",
			"620,4,rua_4byte_string_004,$CHAR4.,$CHAR4.",
			"624,8,rua_8byte_string_001,$CHAR8.,$CHAR8.",
			"632,8,rua_8byte_string_002,$CHAR8.,$CHAR8.",
			"640,8,rua_8byte_string_003,$CHAR8.,$CHAR8.",
			"648,10,rua_10byte_string_001,$CHAR10.,$CHAR10.",
			"658,10,rua_10byte_string_002,$CHAR10.,$CHAR10.",
			"668,10,rua_10byte_string_003,$CHAR10.,$CHAR10.",
			"678,10,rua_10byte_string_004,$CHAR10.,$CHAR10.",
			"688,10,rua_10byte_string_005,$CHAR10.,$CHAR10.",
			"698,10,rua_10byte_string_006,$CHAR10.,$CHAR10.",
			"708,10,rua_10byte_string_007,$CHAR10.,$CHAR10.",
			"718,10,rua_10byte_string_008,$CHAR10.,$CHAR10.",
			"728,20,rua_20byte_string_001,$CHAR20.,$CHAR20.",
			"748,20,rua_20byte_string_002,$CHAR20.,$CHAR20.",
			"768,20,rua_20byte_string_003,$CHAR20.,$CHAR20.",
			"788,20,rua_20byte_string_004,$CHAR20.,$CHAR20.",
			"808,20,rua_20byte_string_005,$CHAR20.,$CHAR20.",
			"828,30,rua_30byte_string_001,$CHAR30.,$CHAR30.",
			"858,30,rua_30byte_string_002,$CHAR30.,$CHAR30.",
			"888,80,rua_80byte_nls_string_001,$UTF8X80.,$UTF8X80.",
			"968,80,rua_80byte_nls_string_002,$UTF8X80.,$UTF8X80.",
			"1048,80,rua_80byte_nls_string_003,$UTF8X80.,$UTF8X80.",
    };
    
	/**
	 * RB value for bytes 8 to 15. It stays null until it is set or parsed.
	 */
	private Double numeric001;

	/**
	 * RB value, bytes 16 to 23.
	 */
	private Double numeric002;

	/**
	 * RB value, bytes 24 to 31.
	 */
	private Double numeric003;

	/**
	 * RB value, bytes 32 to 39.
	 */
	private Double numeric004;

	/**
	 * RB value, bytes 40 to 47.
	 */
	private Double numeric005;

	/**
	 * RB value, bytes 48 to 55.
	 */
	private Double numeric006;

	/**
	 * RB value, bytes 56 to 63.
	 */
	private Double numeric007;

	/**
	 * RB value, bytes 64 to 71.
	 */
	private Double numeric008;

	/**
	 * RB value, bytes 72 to 79.
	 */
	private Double numeric009;

	/**
	 * RB value, bytes 80 to 87.
	 */
	private Double numeric010;

	/**
	 * RB value, bytes 88 to 95.
	 */
	private Double numeric011;

	/**
	 * RB value, bytes 96 to 103.
	 */
	private Double numeric012;

	/**
	 * RB value, bytes 104 to 111.
	 */
	private Double numeric013;

	/**
	 * RB value, bytes 112 to 119.
	 */
	private Double numeric014;

	/**
	 * RB value, bytes 120 to 127.
	 */
	private Double numeric015;

	/**
	 * RB value, bytes 128 to 135.
	 */
	private Double numeric016;

	/**
	 * RB value, bytes 136 to 143.
	 */
	private Double numeric017;

	/**
	 * RB value, bytes 144 to 151.
	 */
	private Double numeric018;

	/**
	 * RB value, bytes 152 to 159.
	 */
	private Double numeric019;

	/**
	 * RB value, bytes 160 to 167.
	 */
	private Double numeric020;

	/**
	 * RB value, bytes 168 to 175.
	 */
	private Double numeric021;

	/**
	 * RB value, bytes 176 to 183.
	 */
	private Double numeric022;

	/**
	 * RB value, bytes 184 to 191.
	 */
	private Double numeric023;

	/**
	 * RB value, bytes 192 to 199.
	 */
	private Double numeric024;

	/**
	 * RB value, bytes 200 to 207.
	 */
	private Double numeric025;

	/**
	 * RB value, bytes 208 to 215.
	 */
	private Double numeric026;

	/**
	 * RB value, bytes 216 to 223.
	 */
	private Double numeric027;

	/**
	 * RB value, bytes 224 to 231.
	 */
	private Double numeric028;

	/**
	 * RB value, bytes 232 to 239.
	 */
	private Double numeric029;

	/**
	 * RB value, bytes 240 to 247.
	 */
	private Double numeric030;

	/**
	 * RB value, bytes 248 to 255.
	 */
	private Double numeric031;

	/**
	 * RB value, bytes 256 to 263.
	 */
	private Double numeric032;

	/**
	 * RB value, bytes 264 to 271.
	 */
	private Double numeric033;

	/**
	 * RB value, bytes 272 to 279.
	 */
	private Double numeric034;

	/**
	 * RB value, bytes 280 to 287.
	 */
	private Double numeric035;

	/**
	 * RB value, bytes 288 to 295.
	 */
	private Double numeric036;

	/**
	 * RB value, bytes 296 to 303.
	 */
	private Double numeric037;

	/**
	 * RB value, bytes 304 to 311.
	 */
	private Double numeric038;

	/**
	 * RB value, bytes 312 to 319.
	 */
	private Double numeric039;

	/**
	 * RB value, bytes 320 to 327.
	 */
	private Double numeric040;

	/**
	 * RB value, bytes 328 to 335.
	 */
	private Double numeric041;

	/**
	 * RB value, bytes 336 to 343.
	 */
	private Double numeric042;

	/**
	 * RB value, bytes 344 to 351.
	 */
	private Double numeric043;

	/**
	 * RB value, bytes 352 to 359.
	 */
	private Double numeric044;

	/**
	 * RB value, bytes 360 to 367.
	 */
	private Double numeric045;

	/**
	 * RB value, bytes 368 to 375.
	 */
	private Double numeric046;

	/**
	 * RB value, bytes 376 to 383.
	 */
	private Double numeric047;

	/**
	 * RB value, bytes 384 to 391.
	 */
	private Double numeric048;

	/**
	 * RB value, bytes 392 to 399.
	 */
	private Double numeric049;

	/**
	 * RB value, bytes 400 to 407.
	 */
	private Double numeric050;

	/**
	 * RB value, bytes 408 to 415.
	 */
	private Double numeric051;

	/**
	 * RB value, bytes 416 to 423.
	 */
	private Double numeric052;

	/**
	 * RB value, bytes 424 to 431.
	 */
	private Double numeric053;

	/**
	 * RB value, bytes 432 to 439.
	 */
	private Double numeric054;

	/**
	 * RB value, bytes 440 to 447.
	 */
	private Double numeric055;

	/**
	 * RB value, bytes 448 to 455.
	 */
	private Double numeric056;

	/**
	 * RB value, bytes 456 to 463.
	 */
	private Double numeric057;

	/**
	 * RB value, bytes 464 to 471.
	 */
	private Double numeric058;

	/**
	 * RB value, bytes 472 to 479.
	 */
	private Double numeric059;

	/**
	 * RB value, bytes 480 to 487.
	 */
	private Double numeric060;

	/**
	 * RB value, bytes 488 to 495.
	 */
	private Double numeric061;

	/**
	 * RB value, bytes 496 to 503.
	 */
	private Double numeric062;

	/**
	 * RB value, bytes 504 to 511.
	 */
	private Double numeric063;

	/**
	 * RB value, bytes 512 to 519.
	 */
	private Double numeric064;

	/**
	 * RB value, bytes 520 to 527.
	 */
	private Double numeric065;

	/**
	 * RB value, bytes 528 to 535. This is the last of the 66 numbers, since 8 + 66 × 8 = 536.
	 */
	private Double numeric066;

	/**
	 * One-byte CHAR indicator at byte 536. Indicators take one byte each, through byte 567.
	 */
	private String ind001;

	/**
	 * One-byte CHAR indicator, byte 537.
	 */
	private String ind002;

	/**
	 * One-byte CHAR indicator, byte 538.
	 */
	private String ind003;

	/**
	 * One-byte CHAR indicator, byte 539.
	 */
	private String ind004;

	/**
	 * One-byte CHAR indicator, byte 540.
	 */
	private String ind005;

	/**
	 * One-byte CHAR indicator, byte 541.
	 */
	private String ind006;

	/**
	 * One-byte CHAR indicator, byte 542.
	 */
	private String ind007;

	/**
	 * One-byte CHAR indicator, byte 543.
	 */
	private String ind008;

	/**
	 * One-byte CHAR indicator, byte 544.
	 */
	private String ind009;

	/**
	 * One-byte CHAR indicator, byte 545.
	 */
	private String ind010;

	/**
	 * One-byte CHAR indicator, byte 546.
	 */
	private String ind011;

	/**
	 * One-byte CHAR indicator, byte 547.
	 */
	private String ind012;

	/**
	 * One-byte CHAR indicator, byte 548.
	 */
	private String ind013;

	/**
	 * One-byte CHAR indicator, byte 549.
	 */
	private String ind014;

	/**
	 * One-byte CHAR indicator, byte 550.
	 */
	private String ind015;

	/**
	 * One-byte CHAR indicator, byte 551.
	 */
	private String ind016;

	/**
	 * One-byte CHAR indicator, byte 552.
	 */
	private String ind017;

	/**
	 * One-byte CHAR indicator, byte 553.
	 */
	private String ind018;

	/**
	 * One-byte CHAR indicator, byte 554.
	 */
	private String ind019;

	/**
	 * One-byte CHAR indicator, byte 555.
	 */
	private String ind020;

	/**
	 * One-byte CHAR indicator, byte 556.
	 */
	private String ind021;

	/**
	 * One-byte CHAR indicator, byte 557.
	 */
	private String ind022;

	/**
	 * One-byte CHAR indicator, byte 558.
	 */
	private String ind023;

	/**
	 * One-byte CHAR indicator, byte 559.
	 */
	private String ind024;

	/**
	 * One-byte CHAR indicator, byte 560.
	 */
	private String ind025;

	/**
	 * One-byte CHAR indicator, byte 561.
	 */
	private String ind026;

	/**
	 * One-byte CHAR indicator, byte 562.
	 */
	private String ind027;

	/**
	 * One-byte CHAR indicator, byte 563.
	 */
	private String ind028;

	/**
	 * One-byte CHAR indicator, byte 564.
	 */
	private String ind029;

	/**
	 * One-byte CHAR indicator, byte 565.
	 */
	private String ind030;

	/**
	 * One-byte CHAR indicator, byte 566.
	 */
	private String ind031;

	/**
	 * One-byte CHAR indicator, byte 567.
	 */
	private String ind032;

	/**
	 * CHAR text, bytes 568 to 569.
	 */
	private String rua2byteString001;

	/**
	 * CHAR text, bytes 570 to 571.
	 */
	private String rua2byteString002;

	/**
	 * CHAR text, bytes 572 to 573.
	 */
	private String rua2byteString003;

	/**
	 * CHAR text, bytes 574 to 575.
	 */
	private String rua2byteString004;

	/**
	 * CHAR text, bytes 576 to 577.
	 */
	private String rua2byteString005;

	/**
	 * CHAR text, bytes 578 to 579.
	 */
	private String rua2byteString006;

	/**
	 * CHAR text, bytes 580 to 581.
	 */
	private String rua2byteString007;

	/**
	 * CHAR text, bytes 582 to 583.
	 */
	private String rua2byteString008;

	/**
	 * CHAR text, bytes 584 to 586.
	 */
	private String rua3byteString001;

	/**
	 * CHAR text, bytes 587 to 589.
	 */
	private String rua3byteString002;

	/**
	 * CHAR text, bytes 590 to 592.
	 */
	private String rua3byteString003;

	/**
	 * CHAR text, bytes 593 to 595.
	 */
	private String rua3byteString004;

	/**
	 * CHAR text, bytes 596 to 598.
	 */
	private String rua3byteString005;

	/**
	 * CHAR text, bytes 599 to 601.
	 */
	private String rua3byteString006;

	/**
	 * CHAR text, bytes 602 to 604.
	 */
	private String rua3byteString007;

	/**
	 * CHAR text, bytes 605 to 607.
	 */
	private String rua3byteString008;

	/**
	 * CHAR text, bytes 608 to 611.
	 */
	private String rua4byteString001;

	/**
	 * CHAR text, bytes 612 to 615.
	 */
	private String rua4byteString002;

	/**
	 * CHAR text, bytes 616 to 619.
	 */
	private String rua4byteString003;

	/**
	 * CHAR text, bytes 620 to 623.
	 */
	private String rua4byteString004;

	/**
	 * CHAR text, bytes 624 to 631.
	 */
	private String rua8byteString001;

	/**
	 * CHAR text, bytes 632 to 639.
	 */
	private String rua8byteString002;

	/**
	 * CHAR text, bytes 640 to 647.
	 */
	private String rua8byteString003;

	/**
	 * CHAR text, bytes 648 to 657.
	 */
	private String rua10byteString001;

	/**
	 * CHAR text, bytes 658 to 667.
	 */
	private String rua10byteString002;

	/**
	 * CHAR text, bytes 668 to 677.
	 */
	private String rua10byteString003;

	/**
	 * CHAR text, bytes 678 to 687.
	 */
	private String rua10byteString004;

	/**
	 * CHAR text, bytes 688 to 697.
	 */
	private String rua10byteString005;

	/**
	 * CHAR text, bytes 698 to 707.
	 */
	private String rua10byteString006;

	/**
	 * CHAR text, bytes 708 to 717.
	 */
	private String rua10byteString007;

	/**
	 * CHAR text, bytes 718 to 727.
	 */
	private String rua10byteString008;

	/**
	 * CHAR text, bytes 728 to 747.
	 */
	private String rua20byteString001;

	/**
	 * CHAR text, bytes 748 to 767.
	 */
	private String rua20byteString002;

	/**
	 * CHAR text, bytes 768 to 787.
	 */
	private String rua20byteString003;

	/**
	 * CHAR text, bytes 788 to 807.
	 */
	private String rua20byteString004;

	/**
	 * CHAR text, bytes 808 to 827.
	 */
	private String rua20byteString005;

	/**
	 * CHAR text, bytes 828 to 857.
	 */
	private String rua30byteString001;

	/**
	 * CHAR text, bytes 858 to 887.
	 */
	private String rua30byteString002;

	/**
	 * UTF8X text, bytes 888 to 967. Unlike the CHAR fields, it is encoded without the segment's
	 * encoding.
	 */
	private String rua80byteNlsString001;

	/**
	 * UTF8X text, bytes 968 to 1047.
	 */
	private String rua80byteNlsString002;

	/**
	 * UTF8X text, bytes 1048 to 1127. It ends exactly at LENGTH, since 1048 + 80 = 1128.
	 */
	private String rua80byteNlsString003;

    
    /**
     * Builds an empty segment that uses Encoding.ASCII. Every typed field stays null until it is
     * set.
     */
    public RUASegment() {
    	this(Encoding.ASCII);
    }

	/**
	 * Passes ID_VERSION, ACRONYM, LENGTH and the encoding to Segment. No field is decoded here, so
	 * every property starts as null.
	 */
	public RUASegment(Encoding encoding) {
		super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

	/**
	 * Decodes a record that starts at index 0 of buffer. The array must hold at least LENGTH,
	 * 1128, bytes.
	 */
	public RUASegment(byte[] buffer, Encoding encoding) {
		this(buffer, 0, encoding);
	}

	/**
	 * Decodes the record held in buffer[offset] through buffer[offset+1127]. If buffer is null, or
	 * shorter than offset+1128, System.arraycopy throws at the first field that falls out of
	 * range, and the constructor fails. Bytes offset to offset+7, the identifier slot, are never
	 * read here.
	 */
	public RUASegment(byte[] buffer, int offset, Encoding encoding) {
		// Chaining runs first, so Segment has the encoding and length before any parse call
		// decodes with encoding or a setter writes into buffer.
		this(encoding);
		// Numbers come first, at bytes 8 to 535. No two fields' byte ranges overlap, so the order
		// of the calls below does not change the result.
		parseNumeric001(buffer, offset);
		parseNumeric002(buffer, offset);
		parseNumeric003(buffer, offset);
		parseNumeric004(buffer, offset);
		parseNumeric005(buffer, offset);
		parseNumeric006(buffer, offset);
		parseNumeric007(buffer, offset);
		parseNumeric008(buffer, offset);
		parseNumeric009(buffer, offset);
		parseNumeric010(buffer, offset);
		parseNumeric011(buffer, offset);
		parseNumeric012(buffer, offset);
		parseNumeric013(buffer, offset);
		parseNumeric014(buffer, offset);
		parseNumeric015(buffer, offset);
		parseNumeric016(buffer, offset);
		parseNumeric017(buffer, offset);
		parseNumeric018(buffer, offset);
		parseNumeric019(buffer, offset);
		parseNumeric020(buffer, offset);
		parseNumeric021(buffer, offset);
		parseNumeric022(buffer, offset);
		parseNumeric023(buffer, offset);
		parseNumeric024(buffer, offset);
		parseNumeric025(buffer, offset);
		parseNumeric026(buffer, offset);
		parseNumeric027(buffer, offset);
		parseNumeric028(buffer, offset);
		parseNumeric029(buffer, offset);
		parseNumeric030(buffer, offset);
		parseNumeric031(buffer, offset);
		parseNumeric032(buffer, offset);
		parseNumeric033(buffer, offset);
		parseNumeric034(buffer, offset);
		parseNumeric035(buffer, offset);
		parseNumeric036(buffer, offset);
		parseNumeric037(buffer, offset);
		parseNumeric038(buffer, offset);
		parseNumeric039(buffer, offset);
		parseNumeric040(buffer, offset);
		parseNumeric041(buffer, offset);
		parseNumeric042(buffer, offset);
		parseNumeric043(buffer, offset);
		parseNumeric044(buffer, offset);
		parseNumeric045(buffer, offset);
		parseNumeric046(buffer, offset);
		parseNumeric047(buffer, offset);
		parseNumeric048(buffer, offset);
		parseNumeric049(buffer, offset);
		parseNumeric050(buffer, offset);
		parseNumeric051(buffer, offset);
		parseNumeric052(buffer, offset);
		parseNumeric053(buffer, offset);
		parseNumeric054(buffer, offset);
		parseNumeric055(buffer, offset);
		parseNumeric056(buffer, offset);
		parseNumeric057(buffer, offset);
		parseNumeric058(buffer, offset);
		parseNumeric059(buffer, offset);
		parseNumeric060(buffer, offset);
		parseNumeric061(buffer, offset);
		parseNumeric062(buffer, offset);
		parseNumeric063(buffer, offset);
		parseNumeric064(buffer, offset);
		parseNumeric065(buffer, offset);
		parseNumeric066(buffer, offset);
		// Indicators fill bytes 536 to 567, one byte each.
		parseInd001(buffer, offset);
		parseInd002(buffer, offset);
		parseInd003(buffer, offset);
		parseInd004(buffer, offset);
		parseInd005(buffer, offset);
		parseInd006(buffer, offset);
		parseInd007(buffer, offset);
		parseInd008(buffer, offset);
		parseInd009(buffer, offset);
		parseInd010(buffer, offset);
		parseInd011(buffer, offset);
		parseInd012(buffer, offset);
		parseInd013(buffer, offset);
		parseInd014(buffer, offset);
		parseInd015(buffer, offset);
		parseInd016(buffer, offset);
		parseInd017(buffer, offset);
		parseInd018(buffer, offset);
		parseInd019(buffer, offset);
		parseInd020(buffer, offset);
		parseInd021(buffer, offset);
		parseInd022(buffer, offset);
		parseInd023(buffer, offset);
		parseInd024(buffer, offset);
		parseInd025(buffer, offset);
		parseInd026(buffer, offset);
		parseInd027(buffer, offset);
		parseInd028(buffer, offset);
		parseInd029(buffer, offset);
		parseInd030(buffer, offset);
		parseInd031(buffer, offset);
		parseInd032(buffer, offset);
		// Character fields of widths 2, 3, 4, 8, 10, 20 and 30 fill bytes 568 to 887.
		parseRua2byteString001(buffer, offset);
		parseRua2byteString002(buffer, offset);
		parseRua2byteString003(buffer, offset);
		parseRua2byteString004(buffer, offset);
		parseRua2byteString005(buffer, offset);
		parseRua2byteString006(buffer, offset);
		parseRua2byteString007(buffer, offset);
		parseRua2byteString008(buffer, offset);
		parseRua3byteString001(buffer, offset);
		parseRua3byteString002(buffer, offset);
		parseRua3byteString003(buffer, offset);
		parseRua3byteString004(buffer, offset);
		parseRua3byteString005(buffer, offset);
		parseRua3byteString006(buffer, offset);
		parseRua3byteString007(buffer, offset);
		parseRua3byteString008(buffer, offset);
		parseRua4byteString001(buffer, offset);
		parseRua4byteString002(buffer, offset);
		parseRua4byteString003(buffer, offset);
		parseRua4byteString004(buffer, offset);
		parseRua8byteString001(buffer, offset);
		parseRua8byteString002(buffer, offset);
		parseRua8byteString003(buffer, offset);
		parseRua10byteString001(buffer, offset);
		parseRua10byteString002(buffer, offset);
		parseRua10byteString003(buffer, offset);
		parseRua10byteString004(buffer, offset);
		parseRua10byteString005(buffer, offset);
		parseRua10byteString006(buffer, offset);
		parseRua10byteString007(buffer, offset);
		parseRua10byteString008(buffer, offset);
		parseRua20byteString001(buffer, offset);
		parseRua20byteString002(buffer, offset);
		parseRua20byteString003(buffer, offset);
		parseRua20byteString004(buffer, offset);
		parseRua20byteString005(buffer, offset);
		parseRua30byteString001(buffer, offset);
		parseRua30byteString002(buffer, offset);
		// The three UTF8X fields fill bytes 888 to 1127.
		parseRua80byteNlsString001(buffer, offset);
		parseRua80byteNlsString002(buffer, offset);
		parseRua80byteNlsString003(buffer, offset);
}

	/**
	 * Decodes the RB number at input bytes offset+8 to offset+15. With offset 40 it reads indexes
	 * 48 to 55.
	 */
	private void parseNumeric001(byte[] buffer, int offset) {
        // A fresh 8-byte array holds only this field's bytes for the informat.
        byte[] input = new byte[8];
    	// The source index is 8+offset; the copy starts at index 0 of input.
    	System.arraycopy(buffer, 8 + offset, input, 0, 8);
	    // The RB informat uses the segment's encoding, and its result is passed on unchanged.
	    Double value = InformatRB.parse(input, encoding);
	    // Going through the setter also re-encodes the value into this segment's own buffer at
	    // bytes 8 to 15, not at offset+8.
	    setNumeric001(value);
        
    }

	/**
	 * Decodes RB bytes offset+16 to offset+23 into setNumeric002.
	 */
	private void parseNumeric002(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 16 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric002(value);
        
    }

	/**
	 * Decodes RB bytes offset+24 to offset+31 into setNumeric003.
	 */
	private void parseNumeric003(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 24 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric003(value);
        
    }

	/**
	 * Decodes RB bytes offset+32 to offset+39 into setNumeric004.
	 */
	private void parseNumeric004(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 32 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric004(value);
        
    }

	/**
	 * Decodes RB bytes offset+40 to offset+47 into setNumeric005.
	 */
	private void parseNumeric005(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 40 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric005(value);
        
    }

	/**
	 * Decodes RB bytes offset+48 to offset+55 into setNumeric006.
	 */
	private void parseNumeric006(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 48 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric006(value);
        
    }

	/**
	 * Decodes RB bytes offset+56 to offset+63 into setNumeric007.
	 */
	private void parseNumeric007(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 56 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric007(value);
        
    }

	/**
	 * Decodes RB bytes offset+64 to offset+71 into setNumeric008.
	 */
	private void parseNumeric008(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 64 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric008(value);
        
    }

	/**
	 * Decodes RB bytes offset+72 to offset+79 into setNumeric009.
	 */
	private void parseNumeric009(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 72 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric009(value);
        
    }

	/**
	 * Decodes RB bytes offset+80 to offset+87 into setNumeric010.
	 */
	private void parseNumeric010(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 80 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric010(value);
        
    }

	/**
	 * Decodes RB bytes offset+88 to offset+95 into setNumeric011.
	 */
	private void parseNumeric011(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 88 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric011(value);
        
    }

	/**
	 * Decodes RB bytes offset+96 to offset+103 into setNumeric012.
	 */
	private void parseNumeric012(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 96 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric012(value);
        
    }

	/**
	 * Decodes RB bytes offset+104 to offset+111 into setNumeric013.
	 */
	private void parseNumeric013(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 104 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric013(value);
        
    }

	/**
	 * Decodes RB bytes offset+112 to offset+119 into setNumeric014.
	 */
	private void parseNumeric014(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 112 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric014(value);
        
    }

	/**
	 * Decodes RB bytes offset+120 to offset+127 into setNumeric015.
	 */
	private void parseNumeric015(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 120 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric015(value);
        
    }

	/**
	 * Decodes RB bytes offset+128 to offset+135 into setNumeric016.
	 */
	private void parseNumeric016(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 128 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric016(value);
        
    }

	/**
	 * Decodes RB bytes offset+136 to offset+143 into setNumeric017.
	 */
	private void parseNumeric017(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 136 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric017(value);
        
    }

	/**
	 * Decodes RB bytes offset+144 to offset+151 into setNumeric018.
	 */
	private void parseNumeric018(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 144 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric018(value);
        
    }

	/**
	 * Decodes RB bytes offset+152 to offset+159 into setNumeric019.
	 */
	private void parseNumeric019(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 152 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric019(value);
        
    }

	/**
	 * Decodes RB bytes offset+160 to offset+167 into setNumeric020.
	 */
	private void parseNumeric020(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 160 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric020(value);
        
    }

	/**
	 * Decodes RB bytes offset+168 to offset+175 into setNumeric021.
	 */
	private void parseNumeric021(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 168 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric021(value);
        
    }

	/**
	 * Decodes RB bytes offset+176 to offset+183 into setNumeric022.
	 */
	private void parseNumeric022(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 176 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric022(value);
        
    }

	/**
	 * Decodes RB bytes offset+184 to offset+191 into setNumeric023.
	 */
	private void parseNumeric023(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 184 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric023(value);
        
    }

	/**
	 * Decodes RB bytes offset+192 to offset+199 into setNumeric024.
	 */
	private void parseNumeric024(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 192 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric024(value);
        
    }

	/**
	 * Decodes RB bytes offset+200 to offset+207 into setNumeric025.
	 */
	private void parseNumeric025(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 200 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric025(value);
        
    }

	/**
	 * Decodes RB bytes offset+208 to offset+215 into setNumeric026.
	 */
	private void parseNumeric026(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 208 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric026(value);
        
    }

	/**
	 * Decodes RB bytes offset+216 to offset+223 into setNumeric027.
	 */
	private void parseNumeric027(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 216 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric027(value);
        
    }

	/**
	 * Decodes RB bytes offset+224 to offset+231 into setNumeric028.
	 */
	private void parseNumeric028(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 224 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric028(value);
        
    }

	/**
	 * Decodes RB bytes offset+232 to offset+239 into setNumeric029.
	 */
	private void parseNumeric029(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 232 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric029(value);
        
    }

	/**
	 * Decodes RB bytes offset+240 to offset+247 into setNumeric030.
	 */
	private void parseNumeric030(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 240 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric030(value);
        
    }

	/**
	 * Decodes RB bytes offset+248 to offset+255 into setNumeric031.
	 */
	private void parseNumeric031(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 248 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric031(value);
        
    }

	/**
	 * Decodes RB bytes offset+256 to offset+263 into setNumeric032.
	 */
	private void parseNumeric032(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 256 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric032(value);
        
    }

	/**
	 * Decodes RB bytes offset+264 to offset+271 into setNumeric033. With offset 1128 it reads
	 * indexes 1392 to 1399.
	 */
	private void parseNumeric033(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 264 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric033(value);
        
    }

	/**
	 * Decodes RB bytes offset+272 to offset+279 into setNumeric034.
	 */
	private void parseNumeric034(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 272 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric034(value);
        
    }

	/**
	 * Decodes RB bytes offset+280 to offset+287 into setNumeric035.
	 */
	private void parseNumeric035(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 280 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric035(value);
        
    }

	/**
	 * Decodes RB bytes offset+288 to offset+295 into setNumeric036.
	 */
	private void parseNumeric036(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 288 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric036(value);
        
    }

	/**
	 * Decodes RB bytes offset+296 to offset+303 into setNumeric037.
	 */
	private void parseNumeric037(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 296 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric037(value);
        
    }

	/**
	 * Decodes RB bytes offset+304 to offset+311 into setNumeric038.
	 */
	private void parseNumeric038(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 304 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric038(value);
        
    }

	/**
	 * Decodes RB bytes offset+312 to offset+319 into setNumeric039.
	 */
	private void parseNumeric039(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 312 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric039(value);
        
    }

	/**
	 * Decodes RB bytes offset+320 to offset+327 into setNumeric040.
	 */
	private void parseNumeric040(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 320 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric040(value);
        
    }

	/**
	 * Decodes RB bytes offset+328 to offset+335 into setNumeric041.
	 */
	private void parseNumeric041(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 328 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric041(value);
        
    }

	/**
	 * Decodes RB bytes offset+336 to offset+343 into setNumeric042.
	 */
	private void parseNumeric042(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 336 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric042(value);
        
    }

	/**
	 * Decodes RB bytes offset+344 to offset+351 into setNumeric043.
	 */
	private void parseNumeric043(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 344 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric043(value);
        
    }

	/**
	 * Decodes RB bytes offset+352 to offset+359 into setNumeric044.
	 */
	private void parseNumeric044(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 352 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric044(value);
        
    }

	/**
	 * Decodes RB bytes offset+360 to offset+367 into setNumeric045.
	 */
	private void parseNumeric045(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 360 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric045(value);
        
    }

	/**
	 * Decodes RB bytes offset+368 to offset+375 into setNumeric046.
	 */
	private void parseNumeric046(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 368 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric046(value);
        
    }

	/**
	 * Decodes RB bytes offset+376 to offset+383 into setNumeric047.
	 */
	private void parseNumeric047(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 376 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric047(value);
        
    }

	/**
	 * Decodes RB bytes offset+384 to offset+391 into setNumeric048.
	 */
	private void parseNumeric048(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 384 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric048(value);
        
    }

	/**
	 * Decodes RB bytes offset+392 to offset+399 into setNumeric049.
	 */
	private void parseNumeric049(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 392 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric049(value);
        
    }

	/**
	 * Decodes RB bytes offset+400 to offset+407 into setNumeric050.
	 */
	private void parseNumeric050(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 400 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric050(value);
        
    }

	/**
	 * Decodes RB bytes offset+408 to offset+415 into setNumeric051.
	 */
	private void parseNumeric051(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 408 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric051(value);
        
    }

	/**
	 * Decodes RB bytes offset+416 to offset+423 into setNumeric052.
	 */
	private void parseNumeric052(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 416 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric052(value);
        
    }

	/**
	 * Decodes RB bytes offset+424 to offset+431 into setNumeric053.
	 */
	private void parseNumeric053(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 424 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric053(value);
        
    }

	/**
	 * Decodes RB bytes offset+432 to offset+439 into setNumeric054.
	 */
	private void parseNumeric054(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 432 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric054(value);
        
    }

	/**
	 * Decodes RB bytes offset+440 to offset+447 into setNumeric055.
	 */
	private void parseNumeric055(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 440 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric055(value);
        
    }

	/**
	 * Decodes RB bytes offset+448 to offset+455 into setNumeric056.
	 */
	private void parseNumeric056(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 448 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric056(value);
        
    }

	/**
	 * Decodes RB bytes offset+456 to offset+463 into setNumeric057.
	 */
	private void parseNumeric057(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 456 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric057(value);
        
    }

	/**
	 * Decodes RB bytes offset+464 to offset+471 into setNumeric058.
	 */
	private void parseNumeric058(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 464 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric058(value);
        
    }

	/**
	 * Decodes RB bytes offset+472 to offset+479 into setNumeric059.
	 */
	private void parseNumeric059(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 472 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric059(value);
        
    }

	/**
	 * Decodes RB bytes offset+480 to offset+487 into setNumeric060.
	 */
	private void parseNumeric060(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 480 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric060(value);
        
    }

	/**
	 * Decodes RB bytes offset+488 to offset+495 into setNumeric061.
	 */
	private void parseNumeric061(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 488 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric061(value);
        
    }

	/**
	 * Decodes RB bytes offset+496 to offset+503 into setNumeric062.
	 */
	private void parseNumeric062(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 496 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric062(value);
        
    }

	/**
	 * Decodes RB bytes offset+504 to offset+511 into setNumeric063.
	 */
	private void parseNumeric063(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 504 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric063(value);
        
    }

	/**
	 * Decodes RB bytes offset+512 to offset+519 into setNumeric064.
	 */
	private void parseNumeric064(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 512 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric064(value);
        
    }

	/**
	 * Decodes RB bytes offset+520 to offset+527 into setNumeric065.
	 */
	private void parseNumeric065(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 520 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric065(value);
        
    }

	/**
	 * Decodes RB bytes offset+528 to offset+535 into setNumeric066, the last number before the
	 * indicators.
	 */
	private void parseNumeric066(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 528 + offset, input, 0, 8);
	    Double value = InformatRB.parse(input, encoding);
	    setNumeric066(value);
        
    }

	/**
	 * Copies the single byte at offset+536 and decodes it with the CHAR informat under the
	 * segment's encoding. With offset 0 that is index 536.
	 */
	private void parseInd001(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 536 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd001(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+537 into setInd002.
	 */
	private void parseInd002(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 537 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd002(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+538 into setInd003.
	 */
	private void parseInd003(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 538 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd003(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+539 into setInd004.
	 */
	private void parseInd004(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 539 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd004(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+540 into setInd005.
	 */
	private void parseInd005(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 540 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd005(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+541 into setInd006.
	 */
	private void parseInd006(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 541 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd006(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+542 into setInd007.
	 */
	private void parseInd007(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 542 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd007(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+543 into setInd008.
	 */
	private void parseInd008(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 543 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd008(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+544 into setInd009.
	 */
	private void parseInd009(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 544 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd009(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+545 into setInd010.
	 */
	private void parseInd010(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 545 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd010(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+546 into setInd011.
	 */
	private void parseInd011(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 546 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd011(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+547 into setInd012.
	 */
	private void parseInd012(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 547 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd012(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+548 into setInd013.
	 */
	private void parseInd013(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 548 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd013(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+549 into setInd014.
	 */
	private void parseInd014(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 549 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd014(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+550 into setInd015.
	 */
	private void parseInd015(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 550 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd015(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+551 into setInd016.
	 */
	private void parseInd016(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 551 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd016(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+552 into setInd017.
	 */
	private void parseInd017(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 552 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd017(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+553 into setInd018.
	 */
	private void parseInd018(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 553 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd018(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+554 into setInd019.
	 */
	private void parseInd019(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 554 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd019(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+555 into setInd020.
	 */
	private void parseInd020(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 555 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd020(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+556 into setInd021.
	 */
	private void parseInd021(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 556 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd021(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+557 into setInd022.
	 */
	private void parseInd022(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 557 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd022(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+558 into setInd023.
	 */
	private void parseInd023(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 558 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd023(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+559 into setInd024.
	 */
	private void parseInd024(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 559 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd024(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+560 into setInd025.
	 */
	private void parseInd025(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 560 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd025(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+561 into setInd026.
	 */
	private void parseInd026(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 561 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd026(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+562 into setInd027.
	 */
	private void parseInd027(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 562 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd027(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+563 into setInd028.
	 */
	private void parseInd028(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 563 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd028(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+564 into setInd029.
	 */
	private void parseInd029(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 564 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd029(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+565 into setInd030.
	 */
	private void parseInd030(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 565 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd030(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+566 into setInd031.
	 */
	private void parseInd031(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 566 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd031(value);
        
    }

	/**
	 * Decodes the CHAR byte at offset+567 into setInd032, the last indicator.
	 */
	private void parseInd032(byte[] buffer, int offset) {
        byte[] input = new byte[1];
    	System.arraycopy(buffer, 567 + offset, input, 0, 1);
	    String value = InformatCHAR.parse(input, encoding);
	    setInd032(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+568 to offset+569. With offset 100 it reads indexes 668 and 669.
	 */
	private void parseRua2byteString001(byte[] buffer, int offset) {
        byte[] input = new byte[2];
    	System.arraycopy(buffer, 568 + offset, input, 0, 2);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua2byteString001(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+570 to offset+571 into setRua2byteString002.
	 */
	private void parseRua2byteString002(byte[] buffer, int offset) {
        byte[] input = new byte[2];
    	System.arraycopy(buffer, 570 + offset, input, 0, 2);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua2byteString002(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+572 to offset+573 into setRua2byteString003.
	 */
	private void parseRua2byteString003(byte[] buffer, int offset) {
        byte[] input = new byte[2];
    	System.arraycopy(buffer, 572 + offset, input, 0, 2);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua2byteString003(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+574 to offset+575 into setRua2byteString004.
	 */
	private void parseRua2byteString004(byte[] buffer, int offset) {
        byte[] input = new byte[2];
    	System.arraycopy(buffer, 574 + offset, input, 0, 2);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua2byteString004(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+576 to offset+577 into setRua2byteString005.
	 */
	private void parseRua2byteString005(byte[] buffer, int offset) {
        byte[] input = new byte[2];
    	System.arraycopy(buffer, 576 + offset, input, 0, 2);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua2byteString005(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+578 to offset+579 into setRua2byteString006.
	 */
	private void parseRua2byteString006(byte[] buffer, int offset) {
        byte[] input = new byte[2];
    	System.arraycopy(buffer, 578 + offset, input, 0, 2);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua2byteString006(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+580 to offset+581 into setRua2byteString007.
	 */
	private void parseRua2byteString007(byte[] buffer, int offset) {
        byte[] input = new byte[2];
    	System.arraycopy(buffer, 580 + offset, input, 0, 2);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua2byteString007(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+582 to offset+583 into setRua2byteString008.
	 */
	private void parseRua2byteString008(byte[] buffer, int offset) {
        byte[] input = new byte[2];
    	System.arraycopy(buffer, 582 + offset, input, 0, 2);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua2byteString008(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+584 to offset+586, the first 3-byte field, since 568 + 8 × 2 =
	 * 584.
	 */
	private void parseRua3byteString001(byte[] buffer, int offset) {
        byte[] input = new byte[3];
    	System.arraycopy(buffer, 584 + offset, input, 0, 3);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua3byteString001(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+587 to offset+589 into setRua3byteString002.
	 */
	private void parseRua3byteString002(byte[] buffer, int offset) {
        byte[] input = new byte[3];
    	System.arraycopy(buffer, 587 + offset, input, 0, 3);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua3byteString002(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+590 to offset+592 into setRua3byteString003.
	 */
	private void parseRua3byteString003(byte[] buffer, int offset) {
        byte[] input = new byte[3];
    	System.arraycopy(buffer, 590 + offset, input, 0, 3);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua3byteString003(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+593 to offset+595 into setRua3byteString004.
	 */
	private void parseRua3byteString004(byte[] buffer, int offset) {
        byte[] input = new byte[3];
    	System.arraycopy(buffer, 593 + offset, input, 0, 3);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua3byteString004(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+596 to offset+598 into setRua3byteString005.
	 */
	private void parseRua3byteString005(byte[] buffer, int offset) {
        byte[] input = new byte[3];
    	System.arraycopy(buffer, 596 + offset, input, 0, 3);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua3byteString005(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+599 to offset+601 into setRua3byteString006.
	 */
	private void parseRua3byteString006(byte[] buffer, int offset) {
        byte[] input = new byte[3];
    	System.arraycopy(buffer, 599 + offset, input, 0, 3);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua3byteString006(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+602 to offset+604 into setRua3byteString007.
	 */
	private void parseRua3byteString007(byte[] buffer, int offset) {
        byte[] input = new byte[3];
    	System.arraycopy(buffer, 602 + offset, input, 0, 3);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua3byteString007(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+605 to offset+607 into setRua3byteString008.
	 */
	private void parseRua3byteString008(byte[] buffer, int offset) {
        byte[] input = new byte[3];
    	System.arraycopy(buffer, 605 + offset, input, 0, 3);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua3byteString008(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+608 to offset+611, the first 4-byte field, since 584 + 8 × 3 =
	 * 608.
	 */
	private void parseRua4byteString001(byte[] buffer, int offset) {
        byte[] input = new byte[4];
    	System.arraycopy(buffer, 608 + offset, input, 0, 4);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua4byteString001(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+612 to offset+615 into setRua4byteString002.
	 */
	private void parseRua4byteString002(byte[] buffer, int offset) {
        byte[] input = new byte[4];
    	System.arraycopy(buffer, 612 + offset, input, 0, 4);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua4byteString002(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+616 to offset+619 into setRua4byteString003.
	 */
	private void parseRua4byteString003(byte[] buffer, int offset) {
        byte[] input = new byte[4];
    	System.arraycopy(buffer, 616 + offset, input, 0, 4);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua4byteString003(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+620 to offset+623 into setRua4byteString004.
	 */
	private void parseRua4byteString004(byte[] buffer, int offset) {
        byte[] input = new byte[4];
    	System.arraycopy(buffer, 620 + offset, input, 0, 4);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua4byteString004(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+624 to offset+631. Though 8 bytes wide like the numbers, this
	 * field uses the CHAR informat, not RB.
	 */
	private void parseRua8byteString001(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 624 + offset, input, 0, 8);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua8byteString001(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+632 to offset+639 into setRua8byteString002.
	 */
	private void parseRua8byteString002(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 632 + offset, input, 0, 8);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua8byteString002(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+640 to offset+647 into setRua8byteString003.
	 */
	private void parseRua8byteString003(byte[] buffer, int offset) {
        byte[] input = new byte[8];
    	System.arraycopy(buffer, 640 + offset, input, 0, 8);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua8byteString003(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+648 to offset+657 into setRua10byteString001.
	 */
	private void parseRua10byteString001(byte[] buffer, int offset) {
        byte[] input = new byte[10];
    	System.arraycopy(buffer, 648 + offset, input, 0, 10);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua10byteString001(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+658 to offset+667 into setRua10byteString002.
	 */
	private void parseRua10byteString002(byte[] buffer, int offset) {
        byte[] input = new byte[10];
    	System.arraycopy(buffer, 658 + offset, input, 0, 10);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua10byteString002(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+668 to offset+677 into setRua10byteString003.
	 */
	private void parseRua10byteString003(byte[] buffer, int offset) {
        byte[] input = new byte[10];
    	System.arraycopy(buffer, 668 + offset, input, 0, 10);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua10byteString003(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+678 to offset+687 into setRua10byteString004.
	 */
	private void parseRua10byteString004(byte[] buffer, int offset) {
        byte[] input = new byte[10];
    	System.arraycopy(buffer, 678 + offset, input, 0, 10);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua10byteString004(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+688 to offset+697 into setRua10byteString005.
	 */
	private void parseRua10byteString005(byte[] buffer, int offset) {
        byte[] input = new byte[10];
    	System.arraycopy(buffer, 688 + offset, input, 0, 10);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua10byteString005(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+698 to offset+707 into setRua10byteString006.
	 */
	private void parseRua10byteString006(byte[] buffer, int offset) {
        byte[] input = new byte[10];
    	System.arraycopy(buffer, 698 + offset, input, 0, 10);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua10byteString006(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+708 to offset+717 into setRua10byteString007.
	 */
	private void parseRua10byteString007(byte[] buffer, int offset) {
        byte[] input = new byte[10];
    	System.arraycopy(buffer, 708 + offset, input, 0, 10);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua10byteString007(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+718 to offset+727 into setRua10byteString008.
	 */
	private void parseRua10byteString008(byte[] buffer, int offset) {
        byte[] input = new byte[10];
    	System.arraycopy(buffer, 718 + offset, input, 0, 10);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua10byteString008(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+728 to offset+747 into setRua20byteString001.
	 */
	private void parseRua20byteString001(byte[] buffer, int offset) {
        byte[] input = new byte[20];
    	System.arraycopy(buffer, 728 + offset, input, 0, 20);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua20byteString001(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+748 to offset+767 into setRua20byteString002.
	 */
	private void parseRua20byteString002(byte[] buffer, int offset) {
        byte[] input = new byte[20];
    	System.arraycopy(buffer, 748 + offset, input, 0, 20);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua20byteString002(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+768 to offset+787 into setRua20byteString003.
	 */
	private void parseRua20byteString003(byte[] buffer, int offset) {
        byte[] input = new byte[20];
    	System.arraycopy(buffer, 768 + offset, input, 0, 20);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua20byteString003(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+788 to offset+807 into setRua20byteString004.
	 */
	private void parseRua20byteString004(byte[] buffer, int offset) {
        byte[] input = new byte[20];
    	System.arraycopy(buffer, 788 + offset, input, 0, 20);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua20byteString004(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+808 to offset+827 into setRua20byteString005.
	 */
	private void parseRua20byteString005(byte[] buffer, int offset) {
        byte[] input = new byte[20];
    	System.arraycopy(buffer, 808 + offset, input, 0, 20);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua20byteString005(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+828 to offset+857 into setRua30byteString001.
	 */
	private void parseRua30byteString001(byte[] buffer, int offset) {
        byte[] input = new byte[30];
    	System.arraycopy(buffer, 828 + offset, input, 0, 30);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua30byteString001(value);
        
    }

	/**
	 * Decodes CHAR bytes offset+858 to offset+887 into setRua30byteString002.
	 */
	private void parseRua30byteString002(byte[] buffer, int offset) {
        byte[] input = new byte[30];
    	System.arraycopy(buffer, 858 + offset, input, 0, 30);
	    String value = InformatCHAR.parse(input, encoding);
	    setRua30byteString002(value);
        
    }

	/**
	 * Decodes the 80 bytes at offset+888 to offset+967 with the UTF8X informat.
	 */
	private void parseRua80byteNlsString001(byte[] buffer, int offset) {
        byte[] input = new byte[80];
    	System.arraycopy(buffer, 888 + offset, input, 0, 80);
	    // No encoding is passed, so the segment's encoding does not affect this field, unlike the
	    // CHAR and RB fields.
	    String value = InformatUTF8X.parse(input);
	    setRua80byteNlsString001(value);
        
    }

	/**
	 * Decodes UTF8X bytes offset+968 to offset+1047 into setRua80byteNlsString002, with no
	 * encoding.
	 */
	private void parseRua80byteNlsString002(byte[] buffer, int offset) {
        byte[] input = new byte[80];
    	System.arraycopy(buffer, 968 + offset, input, 0, 80);
	    String value = InformatUTF8X.parse(input);
	    setRua80byteNlsString002(value);
        
    }

	/**
	 * Decodes UTF8X bytes offset+1048 to offset+1127 into setRua80byteNlsString003. This is the
	 * highest index read, so it sets the offset+1128 length requirement.
	 */
	private void parseRua80byteNlsString003(byte[] buffer, int offset) {
        byte[] input = new byte[80];
    	System.arraycopy(buffer, 1048 + offset, input, 0, 80);
	    String value = InformatUTF8X.parse(input);
	    setRua80byteNlsString003(value);
        
    }

	/**
	 * Re-encodes each of the 139 stored values into its byte range by calling its setter with the
	 * current field value and encoding. The ranges do not overlap, so the call order does not
	 * change the result. Bytes 0 to 7 are not written here.
	 */
	@Override
	protected void refreshBuffer() {
		// Numbers first; a null field is passed to FormatRB as it is.
		setNumeric001(this.numeric001);
		setNumeric002(this.numeric002);
		setNumeric003(this.numeric003);
		setNumeric004(this.numeric004);
		setNumeric005(this.numeric005);
		setNumeric006(this.numeric006);
		setNumeric007(this.numeric007);
		setNumeric008(this.numeric008);
		setNumeric009(this.numeric009);
		setNumeric010(this.numeric010);
		setNumeric011(this.numeric011);
		setNumeric012(this.numeric012);
		setNumeric013(this.numeric013);
		setNumeric014(this.numeric014);
		setNumeric015(this.numeric015);
		setNumeric016(this.numeric016);
		setNumeric017(this.numeric017);
		setNumeric018(this.numeric018);
		setNumeric019(this.numeric019);
		setNumeric020(this.numeric020);
		setNumeric021(this.numeric021);
		setNumeric022(this.numeric022);
		setNumeric023(this.numeric023);
		setNumeric024(this.numeric024);
		setNumeric025(this.numeric025);
		setNumeric026(this.numeric026);
		setNumeric027(this.numeric027);
		setNumeric028(this.numeric028);
		setNumeric029(this.numeric029);
		setNumeric030(this.numeric030);
		setNumeric031(this.numeric031);
		setNumeric032(this.numeric032);
		setNumeric033(this.numeric033);
		setNumeric034(this.numeric034);
		setNumeric035(this.numeric035);
		setNumeric036(this.numeric036);
		setNumeric037(this.numeric037);
		setNumeric038(this.numeric038);
		setNumeric039(this.numeric039);
		setNumeric040(this.numeric040);
		setNumeric041(this.numeric041);
		setNumeric042(this.numeric042);
		setNumeric043(this.numeric043);
		setNumeric044(this.numeric044);
		setNumeric045(this.numeric045);
		setNumeric046(this.numeric046);
		setNumeric047(this.numeric047);
		setNumeric048(this.numeric048);
		setNumeric049(this.numeric049);
		setNumeric050(this.numeric050);
		setNumeric051(this.numeric051);
		setNumeric052(this.numeric052);
		setNumeric053(this.numeric053);
		setNumeric054(this.numeric054);
		setNumeric055(this.numeric055);
		setNumeric056(this.numeric056);
		setNumeric057(this.numeric057);
		setNumeric058(this.numeric058);
		setNumeric059(this.numeric059);
		setNumeric060(this.numeric060);
		setNumeric061(this.numeric061);
		setNumeric062(this.numeric062);
		setNumeric063(this.numeric063);
		setNumeric064(this.numeric064);
		setNumeric065(this.numeric065);
		setNumeric066(this.numeric066);
		// Indicators next, one byte each at 536 to 567.
		setInd001(this.ind001);
		setInd002(this.ind002);
		setInd003(this.ind003);
		setInd004(this.ind004);
		setInd005(this.ind005);
		setInd006(this.ind006);
		setInd007(this.ind007);
		setInd008(this.ind008);
		setInd009(this.ind009);
		setInd010(this.ind010);
		setInd011(this.ind011);
		setInd012(this.ind012);
		setInd013(this.ind013);
		setInd014(this.ind014);
		setInd015(this.ind015);
		setInd016(this.ind016);
		setInd017(this.ind017);
		setInd018(this.ind018);
		setInd019(this.ind019);
		setInd020(this.ind020);
		setInd021(this.ind021);
		setInd022(this.ind022);
		setInd023(this.ind023);
		setInd024(this.ind024);
		setInd025(this.ind025);
		setInd026(this.ind026);
		setInd027(this.ind027);
		setInd028(this.ind028);
		setInd029(this.ind029);
		setInd030(this.ind030);
		setInd031(this.ind031);
		setInd032(this.ind032);
		// CHAR text fields, bytes 568 to 887.
		setRua2byteString001(this.rua2byteString001);
		setRua2byteString002(this.rua2byteString002);
		setRua2byteString003(this.rua2byteString003);
		setRua2byteString004(this.rua2byteString004);
		setRua2byteString005(this.rua2byteString005);
		setRua2byteString006(this.rua2byteString006);
		setRua2byteString007(this.rua2byteString007);
		setRua2byteString008(this.rua2byteString008);
		setRua3byteString001(this.rua3byteString001);
		setRua3byteString002(this.rua3byteString002);
		setRua3byteString003(this.rua3byteString003);
		setRua3byteString004(this.rua3byteString004);
		setRua3byteString005(this.rua3byteString005);
		setRua3byteString006(this.rua3byteString006);
		setRua3byteString007(this.rua3byteString007);
		setRua3byteString008(this.rua3byteString008);
		setRua4byteString001(this.rua4byteString001);
		setRua4byteString002(this.rua4byteString002);
		setRua4byteString003(this.rua4byteString003);
		setRua4byteString004(this.rua4byteString004);
		setRua8byteString001(this.rua8byteString001);
		setRua8byteString002(this.rua8byteString002);
		setRua8byteString003(this.rua8byteString003);
		setRua10byteString001(this.rua10byteString001);
		setRua10byteString002(this.rua10byteString002);
		setRua10byteString003(this.rua10byteString003);
		setRua10byteString004(this.rua10byteString004);
		setRua10byteString005(this.rua10byteString005);
		setRua10byteString006(this.rua10byteString006);
		setRua10byteString007(this.rua10byteString007);
		setRua10byteString008(this.rua10byteString008);
		setRua20byteString001(this.rua20byteString001);
		setRua20byteString002(this.rua20byteString002);
		setRua20byteString003(this.rua20byteString003);
		setRua20byteString004(this.rua20byteString004);
		setRua20byteString005(this.rua20byteString005);
		setRua30byteString001(this.rua30byteString001);
		setRua30byteString002(this.rua30byteString002);
		// UTF8X fields last; these ignore the encoding.
		setRua80byteNlsString001(this.rua80byteNlsString001);
		setRua80byteNlsString002(this.rua80byteNlsString002);
		setRua80byteNlsString003(this.rua80byteNlsString003);
	}

	/**
	 * Returns the stored number. It is not re-read from buffer, so only a setter or parsing
	 * changes it; the other getters work the same way.
	 */
	public Double getNumeric001() {
		return numeric001;
	}

	/**
	 * Keeps the number, then writes its RB form into buffer bytes 8 to 15.
	 */
	public void setNumeric001(Double numeric001) {
		this.numeric001 = numeric001;
		// Formatting goes through the getter, which returns the value just stored, with the
		// segment's encoding.
		byte[] value = FormatRB.format(getNumeric001(), encoding); 
		// Exactly 8 bytes are copied to a fixed position with no offset, so FormatRB must return
		// at least 8 bytes.
		System.arraycopy(value, 0, buffer, 8, 8);
	}
	
	public Double getNumeric002() {
		return numeric002;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 16 to 23.
	 */
	public void setNumeric002(Double numeric002) {
		this.numeric002 = numeric002;
		byte[] value = FormatRB.format(getNumeric002(), encoding); 
		System.arraycopy(value, 0, buffer, 16, 8);
	}
	
	public Double getNumeric003() {
		return numeric003;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 24 to 31.
	 */
	public void setNumeric003(Double numeric003) {
		this.numeric003 = numeric003;
		byte[] value = FormatRB.format(getNumeric003(), encoding); 
		System.arraycopy(value, 0, buffer, 24, 8);
	}
	
	public Double getNumeric004() {
		return numeric004;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 32 to 39.
	 */
	public void setNumeric004(Double numeric004) {
		this.numeric004 = numeric004;
		byte[] value = FormatRB.format(getNumeric004(), encoding); 
		System.arraycopy(value, 0, buffer, 32, 8);
	}
	
	public Double getNumeric005() {
		return numeric005;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 40 to 47.
	 */
	public void setNumeric005(Double numeric005) {
		this.numeric005 = numeric005;
		byte[] value = FormatRB.format(getNumeric005(), encoding); 
		System.arraycopy(value, 0, buffer, 40, 8);
	}
	
	public Double getNumeric006() {
		return numeric006;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 48 to 55.
	 */
	public void setNumeric006(Double numeric006) {
		this.numeric006 = numeric006;
		byte[] value = FormatRB.format(getNumeric006(), encoding); 
		System.arraycopy(value, 0, buffer, 48, 8);
	}
	
	public Double getNumeric007() {
		return numeric007;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 56 to 63.
	 */
	public void setNumeric007(Double numeric007) {
		this.numeric007 = numeric007;
		byte[] value = FormatRB.format(getNumeric007(), encoding); 
		System.arraycopy(value, 0, buffer, 56, 8);
	}
	
	public Double getNumeric008() {
		return numeric008;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 64 to 71.
	 */
	public void setNumeric008(Double numeric008) {
		this.numeric008 = numeric008;
		byte[] value = FormatRB.format(getNumeric008(), encoding); 
		System.arraycopy(value, 0, buffer, 64, 8);
	}
	
	public Double getNumeric009() {
		return numeric009;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 72 to 79.
	 */
	public void setNumeric009(Double numeric009) {
		this.numeric009 = numeric009;
		byte[] value = FormatRB.format(getNumeric009(), encoding); 
		System.arraycopy(value, 0, buffer, 72, 8);
	}
	
	public Double getNumeric010() {
		return numeric010;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 80 to 87.
	 */
	public void setNumeric010(Double numeric010) {
		this.numeric010 = numeric010;
		byte[] value = FormatRB.format(getNumeric010(), encoding); 
		System.arraycopy(value, 0, buffer, 80, 8);
	}
	
	public Double getNumeric011() {
		return numeric011;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 88 to 95.
	 */
	public void setNumeric011(Double numeric011) {
		this.numeric011 = numeric011;
		byte[] value = FormatRB.format(getNumeric011(), encoding); 
		System.arraycopy(value, 0, buffer, 88, 8);
	}
	
	public Double getNumeric012() {
		return numeric012;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 96 to 103.
	 */
	public void setNumeric012(Double numeric012) {
		this.numeric012 = numeric012;
		byte[] value = FormatRB.format(getNumeric012(), encoding); 
		System.arraycopy(value, 0, buffer, 96, 8);
	}
	
	public Double getNumeric013() {
		return numeric013;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 104 to 111.
	 */
	public void setNumeric013(Double numeric013) {
		this.numeric013 = numeric013;
		byte[] value = FormatRB.format(getNumeric013(), encoding); 
		System.arraycopy(value, 0, buffer, 104, 8);
	}
	
	public Double getNumeric014() {
		return numeric014;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 112 to 119.
	 */
	public void setNumeric014(Double numeric014) {
		this.numeric014 = numeric014;
		byte[] value = FormatRB.format(getNumeric014(), encoding); 
		System.arraycopy(value, 0, buffer, 112, 8);
	}
	
	public Double getNumeric015() {
		return numeric015;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 120 to 127.
	 */
	public void setNumeric015(Double numeric015) {
		this.numeric015 = numeric015;
		byte[] value = FormatRB.format(getNumeric015(), encoding); 
		System.arraycopy(value, 0, buffer, 120, 8);
	}
	
	public Double getNumeric016() {
		return numeric016;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 128 to 135.
	 */
	public void setNumeric016(Double numeric016) {
		this.numeric016 = numeric016;
		byte[] value = FormatRB.format(getNumeric016(), encoding); 
		System.arraycopy(value, 0, buffer, 128, 8);
	}
	
	public Double getNumeric017() {
		return numeric017;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 136 to 143.
	 */
	public void setNumeric017(Double numeric017) {
		this.numeric017 = numeric017;
		byte[] value = FormatRB.format(getNumeric017(), encoding); 
		System.arraycopy(value, 0, buffer, 136, 8);
	}
	
	public Double getNumeric018() {
		return numeric018;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 144 to 151.
	 */
	public void setNumeric018(Double numeric018) {
		this.numeric018 = numeric018;
		byte[] value = FormatRB.format(getNumeric018(), encoding); 
		System.arraycopy(value, 0, buffer, 144, 8);
	}
	
	public Double getNumeric019() {
		return numeric019;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 152 to 159.
	 */
	public void setNumeric019(Double numeric019) {
		this.numeric019 = numeric019;
		byte[] value = FormatRB.format(getNumeric019(), encoding); 
		System.arraycopy(value, 0, buffer, 152, 8);
	}
	
	public Double getNumeric020() {
		return numeric020;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 160 to 167.
	 */
	public void setNumeric020(Double numeric020) {
		this.numeric020 = numeric020;
		byte[] value = FormatRB.format(getNumeric020(), encoding); 
		System.arraycopy(value, 0, buffer, 160, 8);
	}
	
	public Double getNumeric021() {
		return numeric021;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 168 to 175.
	 */
	public void setNumeric021(Double numeric021) {
		this.numeric021 = numeric021;
		byte[] value = FormatRB.format(getNumeric021(), encoding); 
		System.arraycopy(value, 0, buffer, 168, 8);
	}
	
	public Double getNumeric022() {
		return numeric022;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 176 to 183.
	 */
	public void setNumeric022(Double numeric022) {
		this.numeric022 = numeric022;
		byte[] value = FormatRB.format(getNumeric022(), encoding); 
		System.arraycopy(value, 0, buffer, 176, 8);
	}
	
	public Double getNumeric023() {
		return numeric023;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 184 to 191.
	 */
	public void setNumeric023(Double numeric023) {
		this.numeric023 = numeric023;
		byte[] value = FormatRB.format(getNumeric023(), encoding); 
		System.arraycopy(value, 0, buffer, 184, 8);
	}
	
	public Double getNumeric024() {
		return numeric024;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 192 to 199.
	 */
	public void setNumeric024(Double numeric024) {
		this.numeric024 = numeric024;
		byte[] value = FormatRB.format(getNumeric024(), encoding); 
		System.arraycopy(value, 0, buffer, 192, 8);
	}
	
	public Double getNumeric025() {
		return numeric025;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 200 to 207.
	 */
	public void setNumeric025(Double numeric025) {
		this.numeric025 = numeric025;
		byte[] value = FormatRB.format(getNumeric025(), encoding); 
		System.arraycopy(value, 0, buffer, 200, 8);
	}
	
	public Double getNumeric026() {
		return numeric026;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 208 to 215.
	 */
	public void setNumeric026(Double numeric026) {
		this.numeric026 = numeric026;
		byte[] value = FormatRB.format(getNumeric026(), encoding); 
		System.arraycopy(value, 0, buffer, 208, 8);
	}
	
	public Double getNumeric027() {
		return numeric027;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 216 to 223.
	 */
	public void setNumeric027(Double numeric027) {
		this.numeric027 = numeric027;
		byte[] value = FormatRB.format(getNumeric027(), encoding); 
		System.arraycopy(value, 0, buffer, 216, 8);
	}
	
	public Double getNumeric028() {
		return numeric028;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 224 to 231.
	 */
	public void setNumeric028(Double numeric028) {
		this.numeric028 = numeric028;
		byte[] value = FormatRB.format(getNumeric028(), encoding); 
		System.arraycopy(value, 0, buffer, 224, 8);
	}
	
	public Double getNumeric029() {
		return numeric029;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 232 to 239.
	 */
	public void setNumeric029(Double numeric029) {
		this.numeric029 = numeric029;
		byte[] value = FormatRB.format(getNumeric029(), encoding); 
		System.arraycopy(value, 0, buffer, 232, 8);
	}
	
	public Double getNumeric030() {
		return numeric030;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 240 to 247.
	 */
	public void setNumeric030(Double numeric030) {
		this.numeric030 = numeric030;
		byte[] value = FormatRB.format(getNumeric030(), encoding); 
		System.arraycopy(value, 0, buffer, 240, 8);
	}
	
	public Double getNumeric031() {
		return numeric031;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 248 to 255.
	 */
	public void setNumeric031(Double numeric031) {
		this.numeric031 = numeric031;
		byte[] value = FormatRB.format(getNumeric031(), encoding); 
		System.arraycopy(value, 0, buffer, 248, 8);
	}
	
	public Double getNumeric032() {
		return numeric032;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 256 to 263.
	 */
	public void setNumeric032(Double numeric032) {
		this.numeric032 = numeric032;
		byte[] value = FormatRB.format(getNumeric032(), encoding); 
		System.arraycopy(value, 0, buffer, 256, 8);
	}
	
	public Double getNumeric033() {
		return numeric033;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 264 to 271.
	 */
	public void setNumeric033(Double numeric033) {
		this.numeric033 = numeric033;
		byte[] value = FormatRB.format(getNumeric033(), encoding); 
		System.arraycopy(value, 0, buffer, 264, 8);
	}
	
	public Double getNumeric034() {
		return numeric034;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 272 to 279.
	 */
	public void setNumeric034(Double numeric034) {
		this.numeric034 = numeric034;
		byte[] value = FormatRB.format(getNumeric034(), encoding); 
		System.arraycopy(value, 0, buffer, 272, 8);
	}
	
	public Double getNumeric035() {
		return numeric035;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 280 to 287.
	 */
	public void setNumeric035(Double numeric035) {
		this.numeric035 = numeric035;
		byte[] value = FormatRB.format(getNumeric035(), encoding); 
		System.arraycopy(value, 0, buffer, 280, 8);
	}
	
	public Double getNumeric036() {
		return numeric036;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 288 to 295.
	 */
	public void setNumeric036(Double numeric036) {
		this.numeric036 = numeric036;
		byte[] value = FormatRB.format(getNumeric036(), encoding); 
		System.arraycopy(value, 0, buffer, 288, 8);
	}
	
	public Double getNumeric037() {
		return numeric037;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 296 to 303.
	 */
	public void setNumeric037(Double numeric037) {
		this.numeric037 = numeric037;
		byte[] value = FormatRB.format(getNumeric037(), encoding); 
		System.arraycopy(value, 0, buffer, 296, 8);
	}
	
	public Double getNumeric038() {
		return numeric038;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 304 to 311.
	 */
	public void setNumeric038(Double numeric038) {
		this.numeric038 = numeric038;
		byte[] value = FormatRB.format(getNumeric038(), encoding); 
		System.arraycopy(value, 0, buffer, 304, 8);
	}
	
	public Double getNumeric039() {
		return numeric039;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 312 to 319.
	 */
	public void setNumeric039(Double numeric039) {
		this.numeric039 = numeric039;
		byte[] value = FormatRB.format(getNumeric039(), encoding); 
		System.arraycopy(value, 0, buffer, 312, 8);
	}
	
	public Double getNumeric040() {
		return numeric040;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 320 to 327.
	 */
	public void setNumeric040(Double numeric040) {
		this.numeric040 = numeric040;
		byte[] value = FormatRB.format(getNumeric040(), encoding); 
		System.arraycopy(value, 0, buffer, 320, 8);
	}
	
	public Double getNumeric041() {
		return numeric041;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 328 to 335.
	 */
	public void setNumeric041(Double numeric041) {
		this.numeric041 = numeric041;
		byte[] value = FormatRB.format(getNumeric041(), encoding); 
		System.arraycopy(value, 0, buffer, 328, 8);
	}
	
	public Double getNumeric042() {
		return numeric042;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 336 to 343.
	 */
	public void setNumeric042(Double numeric042) {
		this.numeric042 = numeric042;
		byte[] value = FormatRB.format(getNumeric042(), encoding); 
		System.arraycopy(value, 0, buffer, 336, 8);
	}
	
	public Double getNumeric043() {
		return numeric043;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 344 to 351.
	 */
	public void setNumeric043(Double numeric043) {
		this.numeric043 = numeric043;
		byte[] value = FormatRB.format(getNumeric043(), encoding); 
		System.arraycopy(value, 0, buffer, 344, 8);
	}
	
	public Double getNumeric044() {
		return numeric044;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 352 to 359.
	 */
	public void setNumeric044(Double numeric044) {
		this.numeric044 = numeric044;
		byte[] value = FormatRB.format(getNumeric044(), encoding); 
		System.arraycopy(value, 0, buffer, 352, 8);
	}
	
	public Double getNumeric045() {
		return numeric045;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 360 to 367.
	 */
	public void setNumeric045(Double numeric045) {
		this.numeric045 = numeric045;
		byte[] value = FormatRB.format(getNumeric045(), encoding); 
		System.arraycopy(value, 0, buffer, 360, 8);
	}
	
	public Double getNumeric046() {
		return numeric046;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 368 to 375.
	 */
	public void setNumeric046(Double numeric046) {
		this.numeric046 = numeric046;
		byte[] value = FormatRB.format(getNumeric046(), encoding); 
		System.arraycopy(value, 0, buffer, 368, 8);
	}
	
	public Double getNumeric047() {
		return numeric047;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 376 to 383.
	 */
	public void setNumeric047(Double numeric047) {
		this.numeric047 = numeric047;
		byte[] value = FormatRB.format(getNumeric047(), encoding); 
		System.arraycopy(value, 0, buffer, 376, 8);
	}
	
	public Double getNumeric048() {
		return numeric048;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 384 to 391.
	 */
	public void setNumeric048(Double numeric048) {
		this.numeric048 = numeric048;
		byte[] value = FormatRB.format(getNumeric048(), encoding); 
		System.arraycopy(value, 0, buffer, 384, 8);
	}
	
	public Double getNumeric049() {
		return numeric049;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 392 to 399.
	 */
	public void setNumeric049(Double numeric049) {
		this.numeric049 = numeric049;
		byte[] value = FormatRB.format(getNumeric049(), encoding); 
		System.arraycopy(value, 0, buffer, 392, 8);
	}
	
	public Double getNumeric050() {
		return numeric050;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 400 to 407.
	 */
	public void setNumeric050(Double numeric050) {
		this.numeric050 = numeric050;
		byte[] value = FormatRB.format(getNumeric050(), encoding); 
		System.arraycopy(value, 0, buffer, 400, 8);
	}
	
	public Double getNumeric051() {
		return numeric051;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 408 to 415.
	 */
	public void setNumeric051(Double numeric051) {
		this.numeric051 = numeric051;
		byte[] value = FormatRB.format(getNumeric051(), encoding); 
		System.arraycopy(value, 0, buffer, 408, 8);
	}
	
	public Double getNumeric052() {
		return numeric052;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 416 to 423.
	 */
	public void setNumeric052(Double numeric052) {
		this.numeric052 = numeric052;
		byte[] value = FormatRB.format(getNumeric052(), encoding); 
		System.arraycopy(value, 0, buffer, 416, 8);
	}
	
	public Double getNumeric053() {
		return numeric053;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 424 to 431.
	 */
	public void setNumeric053(Double numeric053) {
		this.numeric053 = numeric053;
		byte[] value = FormatRB.format(getNumeric053(), encoding); 
		System.arraycopy(value, 0, buffer, 424, 8);
	}
	
	public Double getNumeric054() {
		return numeric054;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 432 to 439.
	 */
	public void setNumeric054(Double numeric054) {
		this.numeric054 = numeric054;
		byte[] value = FormatRB.format(getNumeric054(), encoding); 
		System.arraycopy(value, 0, buffer, 432, 8);
	}
	
	public Double getNumeric055() {
		return numeric055;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 440 to 447.
	 */
	public void setNumeric055(Double numeric055) {
		this.numeric055= numeric055;
		byte[] value = FormatRB.format(getNumeric055(), encoding); 
		System.arraycopy(value, 0, buffer, 440, 8);
	}
	
	public Double getNumeric056() {
		return numeric056;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 448 to 455.
	 */
	public void setNumeric056(Double numeric056) {
		this.numeric056 = numeric056;
		byte[] value = FormatRB.format(getNumeric056(), encoding); 
		System.arraycopy(value, 0, buffer, 448, 8);
	}
	
	public Double getNumeric057() {
		return numeric057;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 456 to 463.
	 */
	public void setNumeric057(Double numeric057) {
		this.numeric057 = numeric057;
		byte[] value = FormatRB.format(getNumeric057(), encoding); 
		System.arraycopy(value, 0, buffer, 456, 8);
	}
	
	public Double getNumeric058() {
		return numeric058;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 464 to 471.
	 */
	public void setNumeric058(Double numeric058) {
		this.numeric058 = numeric058;
		byte[] value = FormatRB.format(getNumeric058(), encoding); 
		System.arraycopy(value, 0, buffer, 464, 8);
	}
	
	public Double getNumeric059() {
		return numeric059;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 472 to 479.
	 */
	public void setNumeric059(Double numeric059) {
		this.numeric059 = numeric059;
		byte[] value = FormatRB.format(getNumeric059(), encoding); 
		System.arraycopy(value, 0, buffer, 472, 8);
	}
	
	public Double getNumeric060() {
		return numeric060;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 480 to 487.
	 */
	public void setNumeric060(Double numeric060) {
		this.numeric060 = numeric060;
		byte[] value = FormatRB.format(getNumeric060(), encoding); 
		System.arraycopy(value, 0, buffer, 480, 8);
	}
	
	public Double getNumeric061() {
		return numeric061;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 488 to 495.
	 */
	public void setNumeric061(Double numeric061) {
		this.numeric061 = numeric061;
		byte[] value = FormatRB.format(getNumeric061(), encoding); 
		System.arraycopy(value, 0, buffer, 488, 8);
	}
	
	public Double getNumeric062() {
		return numeric062;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 496 to 503.
	 */
	public void setNumeric062(Double numeric062) {
		this.numeric062 = numeric062;
		byte[] value = FormatRB.format(getNumeric062(), encoding); 
		System.arraycopy(value, 0, buffer, 496, 8);
	}
	
	public Double getNumeric063() {
		return numeric063;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 504 to 511.
	 */
	public void setNumeric063(Double numeric063) {
		this.numeric063 = numeric063;
		byte[] value = FormatRB.format(getNumeric063(), encoding); 
		System.arraycopy(value, 0, buffer, 504, 8);
	}
	
	public Double getNumeric064() {
		return numeric064;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 512 to 519.
	 */
	public void setNumeric064(Double numeric064) {
		this.numeric064 = numeric064;
		byte[] value = FormatRB.format(getNumeric064(), encoding); 
		System.arraycopy(value, 0, buffer, 512, 8);
	}
	
	public Double getNumeric065() {
		return numeric065;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 520 to 527.
	 */
	public void setNumeric065(Double numeric065) {
		this.numeric065 = numeric065;
		byte[] value = FormatRB.format(getNumeric065(), encoding); 
		System.arraycopy(value, 0, buffer, 520, 8);
	}
	
	public Double getNumeric066() {
		return numeric066;
	}

	/**
	 * Keeps the number and writes its 8 RB bytes to buffer 528 to 535.
	 */
	public void setNumeric066(Double numeric066) {
		this.numeric066 = numeric066;
		byte[] value = FormatRB.format(getNumeric066(), encoding); 
		System.arraycopy(value, 0, buffer, 528, 8);
	}
	
	public String getInd001() {
		return ind001;
	}

	/**
	 * Keeps the indicator and writes its CHAR form to buffer byte 536.
	 */
	public void setInd001(String ind001) {
		this.ind001 = ind001;
		// The width argument 1 matches the single byte copied below.
		byte[] value = FormatCHAR.format(getInd001(), 1, encoding); 
		// Only value[0] reaches the buffer; the arraycopy needs value to hold at least one byte.
		System.arraycopy(value, 0, buffer, 536, 1);
	}
	
	public String getInd002() {
		return ind002;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 537.
	 */
	public void setInd002(String ind002) {
		this.ind002 = ind002;
		byte[] value = FormatCHAR.format(getInd002(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 537, 1);
	}
	
	public String getInd003() {
		return ind003;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 538.
	 */
	public void setInd003(String ind003) {
		this.ind003 = ind003;
		byte[] value = FormatCHAR.format(getInd003(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 538, 1);
	}
	
	public String getInd004() {
		return ind004;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 539.
	 */
	public void setInd004(String ind004) {
		this.ind004 = ind004;
		byte[] value = FormatCHAR.format(getInd004(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 539, 1);
	}
	
	public String getInd005() {
		return ind005;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 540.
	 */
	public void setInd005(String ind005) {
		this.ind005 = ind005;
		byte[] value = FormatCHAR.format(getInd005(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 540, 1);
	}
	
	public String getInd006() {
		return ind006;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 541.
	 */
	public void setInd006(String ind006) {
		this.ind006 = ind006;
		byte[] value = FormatCHAR.format(getInd006(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 541, 1);
	}
	
	public String getInd007() {
		return ind007;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 542.
	 */
	public void setInd007(String ind007) {
		this.ind007 = ind007;
		byte[] value = FormatCHAR.format(getInd007(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 542, 1);
	}
	
	public String getInd008() {
		return ind008;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 543.
	 */
	public void setInd008(String ind008) {
		this.ind008 = ind008;
		byte[] value = FormatCHAR.format(getInd008(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 543, 1);
	}
	
	public String getInd009() {
		return ind009;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 544.
	 */
	public void setInd009(String ind009) {
		this.ind009 = ind009;
		byte[] value = FormatCHAR.format(getInd009(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 544, 1);
	}
	
	public String getInd010() {
		return ind010;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 545.
	 */
	public void setInd010(String ind010) {
		this.ind010 = ind010;
		byte[] value = FormatCHAR.format(getInd010(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 545, 1);
	}
	
	public String getInd011() {
		return ind011;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 546.
	 */
	public void setInd011(String ind011) {
		this.ind011 = ind011;
		byte[] value = FormatCHAR.format(getInd011(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 546, 1);
	}
	
	public String getInd012() {
		return ind012;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 547.
	 */
	public void setInd012(String ind012) {
		this.ind012 = ind012;
		byte[] value = FormatCHAR.format(getInd012(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 547, 1);
	}
	
	public String getInd013() {
		return ind013;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 548.
	 */
	public void setInd013(String ind013) {
		this.ind013 = ind013;
		byte[] value = FormatCHAR.format(getInd013(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 548, 1);
	}
	
	public String getInd014() {
		return ind014;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 549.
	 */
	public void setInd014(String ind014) {
		this.ind014 = ind014;
		byte[] value = FormatCHAR.format(getInd014(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 549, 1);
	}
	
	public String getInd015() {
		return ind015;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 550.
	 */
	public void setInd015(String ind015) {
		this.ind015 = ind015;
		byte[] value = FormatCHAR.format(getInd015(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 550, 1);
	}
	
	public String getInd016() {
		return ind016;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 551.
	 */
	public void setInd016(String ind016) {
		this.ind016 = ind016;
		byte[] value = FormatCHAR.format(getInd016(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 551, 1);
	}
	
	public String getInd017() {
		return ind017;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 552.
	 */
	public void setInd017(String ind017) {
		this.ind017 = ind017;
		byte[] value = FormatCHAR.format(getInd017(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 552, 1);
	}
	
	public String getInd018() {
		return ind018;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 553.
	 */
	public void setInd018(String ind018) {
		this.ind018 = ind018;
		byte[] value = FormatCHAR.format(getInd018(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 553, 1);
	}
	
	public String getInd019() {
		return ind019;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 554.
	 */
	public void setInd019(String ind019) {
		this.ind019 = ind019;
		byte[] value = FormatCHAR.format(getInd019(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 554, 1);
	}
	
	public String getInd020() {
		return ind020;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 555.
	 */
	public void setInd020(String ind020) {
		this.ind020 = ind020;
		byte[] value = FormatCHAR.format(getInd020(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 555, 1);
	}
	
	public String getInd021() {
		return ind021;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 556.
	 */
	public void setInd021(String ind021) {
		this.ind021 = ind021;
		byte[] value = FormatCHAR.format(getInd021(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 556, 1);
	}
	
	public String getInd022() {
		return ind022;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 557.
	 */
	public void setInd022(String ind022) {
		this.ind022 = ind022;
		byte[] value = FormatCHAR.format(getInd022(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 557, 1);
	}
	
	public String getInd023() {
		return ind023;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 558.
	 */
	public void setInd023(String ind023) {
		this.ind023 = ind023;
		byte[] value = FormatCHAR.format(getInd023(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 558, 1);
	}
	
	public String getInd024() {
		return ind024;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 559.
	 */
	public void setInd024(String ind024) {
		this.ind024 = ind024;
		byte[] value = FormatCHAR.format(getInd024(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 559, 1);
	}
	
	public String getInd025() {
		return ind025;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 560.
	 */
	public void setInd025(String ind025) {
		this.ind025 = ind025;
		byte[] value = FormatCHAR.format(getInd025(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 560, 1);
	}
	
	public String getInd026() {
		return ind026;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 561.
	 */
	public void setInd026(String ind026) {
		this.ind026 = ind026;
		byte[] value = FormatCHAR.format(getInd026(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 561, 1);
	}
	
	public String getInd027() {
		return ind027;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 562.
	 */
	public void setInd027(String ind027) {
		this.ind027 = ind027;
		byte[] value = FormatCHAR.format(getInd027(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 562, 1);
	}
	
	public String getInd028() {
		return ind028;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 563.
	 */
	public void setInd028(String ind028) {
		this.ind028 = ind028;
		byte[] value = FormatCHAR.format(getInd028(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 563, 1);
	}
	
	public String getInd029() {
		return ind029;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 564.
	 */
	public void setInd029(String ind029) {
		this.ind029 = ind029;
		byte[] value = FormatCHAR.format(getInd029(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 564, 1);
	}
	
	public String getInd030() {
		return ind030;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 565.
	 */
	public void setInd030(String ind030) {
		this.ind030 = ind030;
		byte[] value = FormatCHAR.format(getInd030(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 565, 1);
	}
	
	public String getInd031() {
		return ind031;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 566.
	 */
	public void setInd031(String ind031) {
		this.ind031 = ind031;
		byte[] value = FormatCHAR.format(getInd031(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 566, 1);
	}
	
	public String getInd032() {
		return ind032;
	}

	/**
	 * Keeps the indicator; its 1-byte CHAR form goes to buffer byte 567.
	 */
	public void setInd032(String ind032) {
		this.ind032 = ind032;
		byte[] value = FormatCHAR.format(getInd032(), 1, encoding); 
		System.arraycopy(value, 0, buffer, 567, 1);
	}
	
	public String getRua2byteString001() {
		return rua2byteString001;
	}

	/**
	 * Keeps the text and writes its 2-byte CHAR form to buffer 568 to 569. The width passed to
	 * FormatCHAR and the copy length must both stay 2.
	 */
	public void setRua2byteString001(String rua2byteString001) {
		this.rua2byteString001 = rua2byteString001;
		byte[] value = FormatCHAR.format(getRua2byteString001(), 2, encoding); 
		System.arraycopy(value, 0, buffer, 568, 2);
	}
	
	public String getRua2byteString002() {
		return rua2byteString002;
	}

	/**
	 * Keeps the text; 2 CHAR bytes go to buffer 570 to 571.
	 */
	public void setRua2byteString002(String rua2byteString002) {
		this.rua2byteString002 = rua2byteString002;
		byte[] value = FormatCHAR.format(getRua2byteString002(), 2, encoding); 
		System.arraycopy(value, 0, buffer, 570, 2);
	}
	
	public String getRua2byteString003() {
		return rua2byteString003;
	}

	/**
	 * Keeps the text; 2 CHAR bytes go to buffer 572 to 573.
	 */
	public void setRua2byteString003(String rua2byteString003) {
		this.rua2byteString003 = rua2byteString003;
		byte[] value = FormatCHAR.format(getRua2byteString003(), 2, encoding); 
		System.arraycopy(value, 0, buffer, 572, 2);
	}
	
	public String getRua2byteString004() {
		return rua2byteString004;
	}

	/**
	 * Keeps the text; 2 CHAR bytes go to buffer 574 to 575.
	 */
	public void setRua2byteString004(String rua2byteString004) {
		this.rua2byteString004 = rua2byteString004;
		byte[] value = FormatCHAR.format(getRua2byteString004(), 2, encoding); 
		System.arraycopy(value, 0, buffer, 574, 2);
	}
	
	public String getRua2byteString005() {
		return rua2byteString005;
	}

	/**
	 * Keeps the text; 2 CHAR bytes go to buffer 576 to 577.
	 */
	public void setRua2byteString005(String rua2byteString005) {
		this.rua2byteString005 = rua2byteString005;
		byte[] value = FormatCHAR.format(getRua2byteString005(), 2, encoding); 
		System.arraycopy(value, 0, buffer, 576, 2);
	}
	
	public String getRua2byteString006() {
		return rua2byteString006;
	}

	/**
	 * Keeps the text; 2 CHAR bytes go to buffer 578 to 579.
	 */
	public void setRua2byteString006(String rua2byteString006) {
		this.rua2byteString006 = rua2byteString006;
		byte[] value = FormatCHAR.format(getRua2byteString006(), 2, encoding); 
		System.arraycopy(value, 0, buffer, 578, 2);
	}
	
	public String getRua2byteString007() {
		return rua2byteString007;
	}

	/**
	 * Keeps the text; 2 CHAR bytes go to buffer 580 to 581.
	 */
	public void setRua2byteString007(String rua2byteString007) {
		this.rua2byteString007 = rua2byteString007;
		byte[] value = FormatCHAR.format(getRua2byteString007(), 2, encoding); 
		System.arraycopy(value, 0, buffer, 580, 2);
	}
	
	public String getRua2byteString008() {
		return rua2byteString008;
	}

	/**
	 * Keeps the text; 2 CHAR bytes go to buffer 582 to 583.
	 */
	public void setRua2byteString008(String rua2byteString008) {
		this.rua2byteString008 = rua2byteString008;
		byte[] value = FormatCHAR.format(getRua2byteString008(), 2, encoding); 
		System.arraycopy(value, 0, buffer, 582, 2);
	}
	
	public String getRua3byteString001() {
		return rua3byteString001;
	}

	/**
	 * Keeps the text; 3 CHAR bytes go to buffer 584 to 586.
	 */
	public void setRua3byteString001(String rua3byteString001) {
		this.rua3byteString001 = rua3byteString001;
		byte[] value = FormatCHAR.format(getRua3byteString001(), 3, encoding); 
		System.arraycopy(value, 0, buffer, 584, 3);
	}
	
	public String getRua3byteString002() {
		return rua3byteString002;
	}

	/**
	 * Keeps the text; 3 CHAR bytes go to buffer 587 to 589.
	 */
	public void setRua3byteString002(String rua3byteString002) {
		this.rua3byteString002 = rua3byteString002;
		byte[] value = FormatCHAR.format(getRua3byteString002(), 3, encoding); 
		System.arraycopy(value, 0, buffer, 587, 3);
	}
	
	public String getRua3byteString003() {
		return rua3byteString003;
	}

	/**
	 * Keeps the text; 3 CHAR bytes go to buffer 590 to 592.
	 */
	public void setRua3byteString003(String rua3byteString003) {
		this.rua3byteString003 = rua3byteString003;
		byte[] value = FormatCHAR.format(getRua3byteString003(), 3, encoding); 
		System.arraycopy(value, 0, buffer, 590, 3);
	}
	
	public String getRua3byteString004() {
		return rua3byteString004;
	}

	/**
	 * Keeps the text; 3 CHAR bytes go to buffer 593 to 595.
	 */
	public void setRua3byteString004(String rua3byteString004) {
		this.rua3byteString004 = rua3byteString004;
		byte[] value = FormatCHAR.format(getRua3byteString004(), 3, encoding); 
		System.arraycopy(value, 0, buffer, 593, 3);
	}
	
	public String getRua3byteString005() {
		return rua3byteString005;
	}

	/**
	 * Keeps the text; 3 CHAR bytes go to buffer 596 to 598.
	 */
	public void setRua3byteString005(String rua3byteString005) {
		this.rua3byteString005 = rua3byteString005;
		byte[] value = FormatCHAR.format(getRua3byteString005(), 3, encoding); 
		System.arraycopy(value, 0, buffer, 596, 3);
	}
	
	public String getRua3byteString006() {
		return rua3byteString006;
	}

	/**
	 * Keeps the text; 3 CHAR bytes go to buffer 599 to 601.
	 */
	public void setRua3byteString006(String rua3byteString006) {
		this.rua3byteString006 = rua3byteString006;
		byte[] value = FormatCHAR.format(getRua3byteString006(), 3, encoding); 
		System.arraycopy(value, 0, buffer, 599, 3);
	}
	
	public String getRua3byteString007() {
		return rua3byteString007;
	}

	/**
	 * Keeps the text; 3 CHAR bytes go to buffer 602 to 604.
	 */
	public void setRua3byteString007(String rua3byteString007) {
		this.rua3byteString007 = rua3byteString007;
		byte[] value = FormatCHAR.format(getRua3byteString007(), 3, encoding); 
		System.arraycopy(value, 0, buffer, 602, 3);
	}
	
	public String getRua3byteString008() {
		return rua3byteString008;
	}

	/**
	 * Keeps the text; 3 CHAR bytes go to buffer 605 to 607.
	 */
	public void setRua3byteString008(String rua3byteString008) {
		this.rua3byteString008 = rua3byteString008;
		byte[] value = FormatCHAR.format(getRua3byteString008(), 3, encoding); 
		System.arraycopy(value, 0, buffer, 605, 3);
	}
	
	public String getRua4byteString001() {
		return rua4byteString001;
	}

	/**
	 * Keeps the text; 4 CHAR bytes go to buffer 608 to 611.
	 */
	public void setRua4byteString001(String rua4byteString001) {
		this.rua4byteString001 = rua4byteString001;
		byte[] value = FormatCHAR.format(getRua4byteString001(), 4, encoding); 
		System.arraycopy(value, 0, buffer, 608, 4);
	}
	
	public String getRua4byteString002() {
		return rua4byteString002;
	}

	/**
	 * Keeps the text; 4 CHAR bytes go to buffer 612 to 615.
	 */
	public void setRua4byteString002(String rua4byteString002) {
		this.rua4byteString002 = rua4byteString002;
		byte[] value = FormatCHAR.format(getRua4byteString002(), 4, encoding); 
		System.arraycopy(value, 0, buffer, 612, 4);
	}
	
	public String getRua4byteString003() {
		return rua4byteString003;
	}

	/**
	 * Keeps the text; 4 CHAR bytes go to buffer 616 to 619.
	 */
	public void setRua4byteString003(String rua4byteString003) {
		this.rua4byteString003 = rua4byteString003;
		byte[] value = FormatCHAR.format(getRua4byteString003(), 4, encoding); 
		System.arraycopy(value, 0, buffer, 616, 4);
	}
	
	public String getRua4byteString004() {
		return rua4byteString004;
	}

	/**
	 * Keeps the text; 4 CHAR bytes go to buffer 620 to 623.
	 */
	public void setRua4byteString004(String rua4byteString004) {
		this.rua4byteString004 = rua4byteString004;
		byte[] value = FormatCHAR.format(getRua4byteString004(), 4, encoding); 
		System.arraycopy(value, 0, buffer, 620, 4);
	}
	
	public String getRua8byteString001() {
		return rua8byteString001;
	}

	/**
	 * Keeps the text; 8 CHAR bytes go to buffer 624 to 631.
	 */
	public void setRua8byteString001(String rua8byteString001) {
		this.rua8byteString001 = rua8byteString001;
		byte[] value = FormatCHAR.format(getRua8byteString001(), 8, encoding); 
		System.arraycopy(value, 0, buffer, 624, 8);
	}
	
	public String getRua8byteString002() {
		return rua8byteString002;
	}

	/**
	 * Keeps the text; 8 CHAR bytes go to buffer 632 to 639.
	 */
	public void setRua8byteString002(String rua8byteString002) {
		this.rua8byteString002 = rua8byteString002;
		byte[] value = FormatCHAR.format(getRua8byteString002(), 8, encoding); 
		System.arraycopy(value, 0, buffer, 632, 8);
	}
	
	public String getRua8byteString003() {
		return rua8byteString003;
	}

	/**
	 * Keeps the text; 8 CHAR bytes go to buffer 640 to 647.
	 */
	public void setRua8byteString003(String rua8byteString003) {
		this.rua8byteString003 = rua8byteString003;
		byte[] value = FormatCHAR.format(getRua8byteString003(), 8, encoding); 
		System.arraycopy(value, 0, buffer, 640, 8);
	}
	
	public String getRua10byteString001() {
		return rua10byteString001;
	}

	/**
	 * Keeps the text; 10 CHAR bytes go to buffer 648 to 657.
	 */
	public void setRua10byteString001(String rua10byteString001) {
		this.rua10byteString001 = rua10byteString001;
		byte[] value = FormatCHAR.format(getRua10byteString001(), 10, encoding); 
		System.arraycopy(value, 0, buffer, 648, 10);
	}
	
	public String getRua10byteString002() {
		return rua10byteString002;
	}

	/**
	 * Keeps the text; 10 CHAR bytes go to buffer 658 to 667.
	 */
	public void setRua10byteString002(String rua10byteString002) {
		this.rua10byteString002 = rua10byteString002;
		byte[] value = FormatCHAR.format(getRua10byteString002(), 10, encoding); 
		System.arraycopy(value, 0, buffer, 658, 10);
	}
	
	public String getRua10byteString003() {
		return rua10byteString003;
	}

	/**
	 * Keeps the text; 10 CHAR bytes go to buffer 668 to 677.
	 */
	public void setRua10byteString003(String rua10byteString003) {
		this.rua10byteString003 = rua10byteString003;
		byte[] value = FormatCHAR.format(getRua10byteString003(), 10, encoding); 
		System.arraycopy(value, 0, buffer, 668, 10);
	}
	
	public String getRua10byteString004() {
		return rua10byteString004;
	}

	/**
	 * Keeps the text; 10 CHAR bytes go to buffer 678 to 687.
	 */
	public void setRua10byteString004(String rua10byteString004) {
		this.rua10byteString004 = rua10byteString004;
		byte[] value = FormatCHAR.format(getRua10byteString004(), 10, encoding); 
		System.arraycopy(value, 0, buffer, 678, 10);
	}
	
	public String getRua10byteString005() {
		return rua10byteString005;
	}

	/**
	 * Keeps the text; 10 CHAR bytes go to buffer 688 to 697.
	 */
	public void setRua10byteString005(String rua10byteString005) {
		this.rua10byteString005 = rua10byteString005;
		byte[] value = FormatCHAR.format(getRua10byteString005(), 10, encoding); 
		System.arraycopy(value, 0, buffer, 688, 10);
	}
	
	public String getRua10byteString006() {
		return rua10byteString006;
	}

	/**
	 * Keeps the text; 10 CHAR bytes go to buffer 698 to 707.
	 */
	public void setRua10byteString006(String rua10byteString006) {
		this.rua10byteString006 = rua10byteString006;
		byte[] value = FormatCHAR.format(getRua10byteString006(), 10, encoding); 
		System.arraycopy(value, 0, buffer, 698, 10);
	}
	
	public String getRua10byteString007() {
		return rua10byteString007;
	}

	/**
	 * Keeps the text; 10 CHAR bytes go to buffer 708 to 717.
	 */
	public void setRua10byteString007(String rua10byteString007) {
		this.rua10byteString007 = rua10byteString007;
		byte[] value = FormatCHAR.format(getRua10byteString007(), 10, encoding); 
		System.arraycopy(value, 0, buffer, 708, 10);
	}
	
	public String getRua10byteString008() {
		return rua10byteString008;
	}

	/**
	 * Keeps the text; 10 CHAR bytes go to buffer 718 to 727.
	 */
	public void setRua10byteString008(String rua10byteString008) {
		this.rua10byteString008 = rua10byteString008;
		byte[] value = FormatCHAR.format(getRua10byteString008(), 10, encoding); 
		System.arraycopy(value, 0, buffer, 718, 10);
	}
	
	public String getRua20byteString001() {
		return rua20byteString001;
	}

	/**
	 * Keeps the text; 20 CHAR bytes go to buffer 728 to 747.
	 */
	public void setRua20byteString001(String rua20byteString001) {
		this.rua20byteString001 = rua20byteString001;
		byte[] value = FormatCHAR.format(getRua20byteString001(), 20, encoding); 
		System.arraycopy(value, 0, buffer, 728, 20);
	}
	
	public String getRua20byteString002() {
		return rua20byteString002;
	}

	/**
	 * Keeps the text; 20 CHAR bytes go to buffer 748 to 767.
	 */
	public void setRua20byteString002(String rua20byteString002) {
		this.rua20byteString002 = rua20byteString002;
		byte[] value = FormatCHAR.format(getRua20byteString002(), 20, encoding); 
		System.arraycopy(value, 0, buffer, 748, 20);
	}
	
	public String getRua20byteString003() {
		return rua20byteString003;
	}

	/**
	 * Keeps the text; 20 CHAR bytes go to buffer 768 to 787.
	 */
	public void setRua20byteString003(String rua20byteString003) {
		this.rua20byteString003 = rua20byteString003;
		byte[] value = FormatCHAR.format(getRua20byteString003(), 20, encoding); 
		System.arraycopy(value, 0, buffer, 768, 20);
	}
	
	public String getRua20byteString004() {
		return rua20byteString004;
	}

	/**
	 * Keeps the text; 20 CHAR bytes go to buffer 788 to 807.
	 */
	public void setRua20byteString004(String rua20byteString004) {
		this.rua20byteString004 = rua20byteString004;
		byte[] value = FormatCHAR.format(getRua20byteString004(), 20, encoding); 
		System.arraycopy(value, 0, buffer, 788, 20);
	}
	
	public String getRua20byteString005() {
		return rua20byteString005;
	}

	/**
	 * Keeps the text; 20 CHAR bytes go to buffer 808 to 827.
	 */
	public void setRua20byteString005(String rua20byteString005) {
		this.rua20byteString005 = rua20byteString005;
		byte[] value = FormatCHAR.format(getRua20byteString005(), 20, encoding); 
		System.arraycopy(value, 0, buffer, 808, 20);
	}
	
	public String getRua30byteString001() {
		return rua30byteString001;
	}

	/**
	 * Keeps the text; 30 CHAR bytes go to buffer 828 to 857.
	 */
	public void setRua30byteString001(String rua30byteString001) {
		this.rua30byteString001 = rua30byteString001;
		byte[] value = FormatCHAR.format(getRua30byteString001(), 30, encoding); 
		System.arraycopy(value, 0, buffer, 828, 30);
	}
	
	public String getRua30byteString002() {
		return rua30byteString002;
	}

	/**
	 * Keeps the text; 30 CHAR bytes go to buffer 858 to 887.
	 */
	public void setRua30byteString002(String rua30byteString002) {
		this.rua30byteString002 = rua30byteString002;
		byte[] value = FormatCHAR.format(getRua30byteString002(), 30, encoding); 
		System.arraycopy(value, 0, buffer, 858, 30);
	}
	
	public String getRua80byteNlsString001() {
		return rua80byteNlsString001;
	}

	/**
	 * Keeps the text and writes its UTF8X form, formatted to 80 bytes, into buffer 888 to 967.
	 */
	public void setRua80byteNlsString001(String rua80byteNlsString001) {
		this.rua80byteNlsString001 = rua80byteNlsString001;
		// FormatUTF8X takes no encoding, so this field's bytes do not depend on the segment's
		// encoding.
		byte[] value = FormatUTF8X.format(getRua80byteNlsString001(), 80); 
		System.arraycopy(value, 0, buffer, 888, 80);
	}
	
	public String getRua80byteNlsString002() {
		return rua80byteNlsString002;
	}

	/**
	 * Keeps the text; its 80 UTF8X bytes go to buffer 968 to 1047.
	 */
	public void setRua80byteNlsString002(String rua80byteNlsString002) {
		this.rua80byteNlsString002 = rua80byteNlsString002;
		byte[] value = FormatUTF8X.format(getRua80byteNlsString002(), 80); 
		System.arraycopy(value, 0, buffer, 968, 80);
	}
	
	public String getRua80byteNlsString003() {
		return rua80byteNlsString003;
	}

	/**
	 * Keeps the text; its 80 UTF8X bytes go to buffer 1048 to 1127, the end of the segment.
	 */
	public void setRua80byteNlsString003(String rua80byteNlsString003) {
		this.rua80byteNlsString003 = rua80byteNlsString003;
		byte[] value = FormatUTF8X.format(getRua80byteNlsString003(), 80); 
		System.arraycopy(value, 0, buffer, 1048, 80);
	}
	
	/**
	 * The sort key is the getIndex value of RUA in Transaction.SEGMENT_TYPES, so this segment
	 * sorts wherever that value places it.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.RUA.getIndex();
	}
	/**
	 * Reports RUA as this segment's type, the same constant getSortOrder takes its index from.
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.RUA;
	}		
}
