/*
 * Builds static lookup tables, once at class load, that map native video transcoder parameter
 * names to TranscoderNativeParameterHolder descriptors, and turns caller-supplied name/value
 * string maps into lists of TranscoderNativeParameterValue. The static block reads three
 * four-column encode tables and one hand-built decode entry. It fills each holder with group name,
 * setting index and a numeric data type, then files it under its lower-cased name in a per-group
 * map. Those group maps are registered in paramaterMapVideoEncode or paramaterMapVideoDecode, some
 * under more than one key. The lookup methods split an incoming name into a group prefix and a
 * bare name, then pick group maps by implementation code and by that prefix. The resolve methods
 * walk the caller's map, look up each key, warn and skip unknown keys, and keep only converted
 * values whose dataType is nonzero.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static tables and static methods; nothing here depends on an instance, and every
 * table is filled by the static block before any of the methods can run.
 */
public class TranscoderNativeParameterInfo {
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	
	// variable name, data type (with optional array length), native type, description
	public static final String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = {
			{ FileChunk.lastIndexOf(7 - -56, ""), FileChunk.lastIndexOf(5 + 41, ""), Base64.endsWith("", 47 - 29), Base64.endsWith("", -8 - -50)},
			{ Base64.endsWith("", 25 - -11), FileChunk.lastIndexOf(38 - 2, ""), Base64.endsWith("", 6 - 36), Base64.endsWith("", 64 - 27)},
			{ FileChunk.lastIndexOf(94 + 51, ""), FileChunk.lastIndexOf(27 - -33, ""), Base64.endsWith("", 9 * 63), Base64.endsWith("", 90 + 32)},
			{ FileChunk.lastIndexOf(54 - 39, ""), FileChunk.lastIndexOf(13 * 55, ""), FileChunk.lastIndexOf(-11 - -22, ""), FileChunk.lastIndexOf(904 / 140, "")},
			{ FileChunk.lastIndexOf(46 - -20, ""), FileChunk.lastIndexOf(15 * 57, ""), FileChunk.lastIndexOf(1056 / 153, ""), Base64.endsWith("", -6 - -13)},
			{ FileChunk.lastIndexOf(291 / 51, ""), FileChunk.lastIndexOf(3 * 3, ""), FileChunk.lastIndexOf(258 / 40, ""), Base64.endsWith("", 7 * 57)},
			{ Base64.endsWith("", 391 / 87), FileChunk.lastIndexOf(403 / 74, ""), FileChunk.lastIndexOf(66 + 105, ""), Base64.endsWith("", 565 / 176)},
			{ Base64.endsWith("", 64 - 41), FileChunk.lastIndexOf(49 - 31, ""), Base64.endsWith("", 112 - 91), FileChunk.lastIndexOf(-44 - 12, "")},
			{ Base64.endsWith("", 190 / 46), Base64.endsWith("", 5 * 19), FileChunk.lastIndexOf(407 / 61, ""), Base64.endsWith("", 32 - 38)},
			{ FileChunk.lastIndexOf(27 * 5, ""), Base64.endsWith("", 16 - -18), Base64.endsWith("", 13 - 12), FileChunk.lastIndexOf(1447 / 213, "")},
			{ Base64.endsWith("", 19 - 5), Base64.endsWith("", 15 * 13), FileChunk.lastIndexOf(-26 - -20, ""), Base64.endsWith("", 39 * 11)},
			{ FileChunk.lastIndexOf(-19 - 53, ""), Base64.endsWith("", 103 + 50), Base64.endsWith("", 104 + 48), Base64.endsWith("", 11 * 23)},
			{ FileChunk.lastIndexOf(80 - 59, ""), FileChunk.lastIndexOf(-18 - 10, ""), Base64.endsWith("", 100 + 56), FileChunk.lastIndexOf(306 / 62, "")},
			{ FileChunk.lastIndexOf(101 - 32, ""), FileChunk.lastIndexOf(82 + 85, ""), FileChunk.lastIndexOf(77 + 83, ""), Base64.endsWith("", 619 / 109)},
			{ FileChunk.lastIndexOf(226 / 35, ""), Base64.endsWith("", 1472 / 243), FileChunk.lastIndexOf(32 + 6, ""), FileChunk.lastIndexOf(56 + 70, "")},
			{ Base64.endsWith("", 13 * 23), Base64.endsWith("", 92 - 1), FileChunk.lastIndexOf(62 + 104, ""), Base64.endsWith("", 561 / 124)},
			{ Base64.endsWith("", 375 / 62), FileChunk.lastIndexOf(10 - 49, ""), Base64.endsWith("", 1113 / 168), FileChunk.lastIndexOf(17 + 31, "")},
			{ FileChunk.lastIndexOf(43 * 47, ""), FileChunk.lastIndexOf(3 + 81, ""), FileChunk.lastIndexOf(26 + 31, ""), FileChunk.lastIndexOf(150 / 32, "")},
			{ Base64.endsWith("", 46 + 73), FileChunk.lastIndexOf(886 / 217, ""), Base64.endsWith("", 2 + 120), FileChunk.lastIndexOf(127 - 44, "")},
			{ FileChunk.lastIndexOf(467 / 106, ""), Base64.endsWith("", -56 - 41), Base64.endsWith("", 17 + 125), FileChunk.lastIndexOf(653 / 105, "")},
			{ Base64.endsWith("", -44 - -19), Base64.endsWith("", -25 - -14), FileChunk.lastIndexOf(55 - -62, ""), Base64.endsWith("", 982 / 161)},
			{ Base64.endsWith("", 72 + 31), Base64.endsWith("", 49 * 11), Base64.endsWith("", 65 + 39), Base64.endsWith("", 2 - -16)},
			{ Base64.endsWith("", 561 / 178), Base64.endsWith("", 68 + 76), FileChunk.lastIndexOf(45 * 5, ""), Base64.endsWith("", 31 * 57)},
			{ Base64.endsWith("", 6 + 31), Base64.endsWith("", 43 - 33), FileChunk.lastIndexOf(39 * 53, ""), Base64.endsWith("", 754 / 145)},
			{ FileChunk.lastIndexOf(122 + 81, ""), Base64.endsWith("", -43 - 59), Base64.endsWith("", 490 / 119), FileChunk.lastIndexOf(33 * 49, "")},
			{ FileChunk.lastIndexOf(394 / 85, ""), FileChunk.lastIndexOf(86 + 104, ""), FileChunk.lastIndexOf(5 * 51, ""), Base64.endsWith("", 1 - -27)},
			{ Base64.endsWith("", 1009 / 184), FileChunk.lastIndexOf(47 - -8, ""), Base64.endsWith("", 14 + 8), Base64.endsWith("", 35 + 37)},
			{ FileChunk.lastIndexOf(31 * 63, ""), FileChunk.lastIndexOf(-41 - -37, ""), FileChunk.lastIndexOf(-17 + 117, ""), FileChunk.lastIndexOf(-46 - -55, "")},
			{ Base64.endsWith("", 115 - 7), Base64.endsWith("", 1176 / 231), FileChunk.lastIndexOf(622 / 203, ""), FileChunk.lastIndexOf(24 + 79, "")},
			{ Base64.endsWith("", 861 / 125), Base64.endsWith("", 57 + 111), Base64.endsWith("", 7 * 39), FileChunk.lastIndexOf(41 + 37, "")},
			{ Base64.endsWith("", 283 / 54), Base64.endsWith("", 25 * 9), FileChunk.lastIndexOf(728 / 146, ""), Base64.endsWith("", 334 / 107)},
			{ FileChunk.lastIndexOf(62 + 25, ""), FileChunk.lastIndexOf(64 + 8, ""), FileChunk.lastIndexOf(73 - 40, ""), FileChunk.lastIndexOf(61 * 5, "")},
			{ Base64.endsWith("", 65 + 47), Base64.endsWith("", 371 / 69), FileChunk.lastIndexOf(570 / 120, ""), FileChunk.lastIndexOf(1040 / 161, "")},
			{ FileChunk.lastIndexOf(-9 - 39, ""), FileChunk.lastIndexOf(55 - -39, ""), Base64.endsWith("", 929 / 152), Base64.endsWith("", 1223 / 183)},
			{ FileChunk.lastIndexOf(33 * 13, ""), Base64.endsWith("", 596 / 141), FileChunk.lastIndexOf(1539 / 239, ""), Base64.endsWith("", 4 - -53)},
			{ Base64.endsWith("", 86 + 95), Base64.endsWith("", 10 - 18), FileChunk.lastIndexOf(153 / 34, ""), Base64.endsWith("", 29 * 11)},
			{ Base64.endsWith("", 1507 / 223), FileChunk.lastIndexOf(564 / 109, ""), Base64.endsWith("", 609 / 90), Base64.endsWith("", 20 + 101)},
			{ Base64.endsWith("", 37 * 29), Base64.endsWith("", 718 / 204), Base64.endsWith("", -26 - -12), FileChunk.lastIndexOf(57 * 19, "")},
			{ Base64.endsWith("", 64 - 34), FileChunk.lastIndexOf(2 + 114, ""), Base64.endsWith("", 35 * 57), Base64.endsWith("", 47 * 33)},
			{ FileChunk.lastIndexOf(117 - 1, ""), Base64.endsWith("", 215 / 46), FileChunk.lastIndexOf(9 - 6, ""), FileChunk.lastIndexOf(33 * 31, "")},
			{ Base64.endsWith("", -8 + 104), Base64.endsWith("", 123 - 6), FileChunk.lastIndexOf(84 + 107, ""), FileChunk.lastIndexOf(84 + 114, "")},
			{ FileChunk.lastIndexOf(33 * 43, ""), Base64.endsWith("", -61 - -53), FileChunk.lastIndexOf(93 - 46, ""), Base64.endsWith("", 41 * 3)},
			{ Base64.endsWith("", 63 * 59), Base64.endsWith("", -13 - -44), Base64.endsWith("", 63 * 35), FileChunk.lastIndexOf(48 - 18, "")},
			{ FileChunk.lastIndexOf(34 - 52, ""), Base64.endsWith("", 2 + 71), FileChunk.lastIndexOf(-51 - 57, ""), FileChunk.lastIndexOf(939 / 223, "")},
			{ Base64.endsWith("", 41 * 33), Base64.endsWith("", 19 * 37), FileChunk.lastIndexOf(24 + 109, ""), Base64.endsWith("", 808 / 187)},
			{ FileChunk.lastIndexOf(11 - -44, ""), Base64.endsWith("", 540 / 87), FileChunk.lastIndexOf(1095 / 189, ""), Base64.endsWith("", 44 + 47)},
			{ FileChunk.lastIndexOf(3 * 57, ""), Base64.endsWith("", 33 - -28), Base64.endsWith("", 45 - -58), FileChunk.lastIndexOf(-13 - 61, "")},
			{ FileChunk.lastIndexOf(565 / 82, ""), Base64.endsWith("", 39 * 53), FileChunk.lastIndexOf(29 - -53, ""), Base64.endsWith("", -23 - 37)},
			{ Base64.endsWith("", 31 * 29), Base64.endsWith("", 1055 / 209), FileChunk.lastIndexOf(15 * 17, ""), Base64.endsWith("", 20 - -60)},
			{ Base64.endsWith("", 124 - 16), FileChunk.lastIndexOf(21 - 12, ""), Base64.endsWith("", 46 + 29), Base64.endsWith("", 15 * 15)},
			{ FileChunk.lastIndexOf(103 - 80, ""), FileChunk.lastIndexOf(1202 / 240, ""), Base64.endsWith("", 35 * 25), Base64.endsWith("", 39 * 45)},
			{ Base64.endsWith("", 99 + 73), Base64.endsWith("", 676 / 169), Base64.endsWith("", 11 * 63), Base64.endsWith("", 77 + 32)},
			{ FileChunk.lastIndexOf(929 / 214, ""), FileChunk.lastIndexOf(715 / 192, ""), Base64.endsWith("", 15 * 49), FileChunk.lastIndexOf(24 - 55, "")},
			{ Base64.endsWith("", 58 - 21), FileChunk.lastIndexOf(27 + 42, ""), Base64.endsWith("", 31 * 55), FileChunk.lastIndexOf(41 * 13, "")},
			{ Base64.endsWith("", -50 - -51), FileChunk.lastIndexOf(33 + 63, ""), Base64.endsWith("", -55 - -37), FileChunk.lastIndexOf(57 * 9, "")},
			{ Base64.endsWith("", 53 + 85), FileChunk.lastIndexOf(19 - -56, ""), FileChunk.lastIndexOf(75 + 18, ""), Base64.endsWith("", 663 / 145)},
			{ Base64.endsWith("", 811 / 140), FileChunk.lastIndexOf(1 - -30, ""), Base64.endsWith("", 82 + 48), Base64.endsWith("", -2 - -33)},
			{ Base64.endsWith("", 13 * 55), Base64.endsWith("", 23 - 14), FileChunk.lastIndexOf(229 / 54, ""), FileChunk.lastIndexOf(80 + 54, "")},
			{ FileChunk.lastIndexOf(30 - 56, ""), FileChunk.lastIndexOf(743 / 145, ""), Base64.endsWith("", -28 - -32), FileChunk.lastIndexOf(29 - -39, "")},
			{ Base64.endsWith("", 1120 / 172), FileChunk.lastIndexOf(71 - 37, ""), Base64.endsWith("", 21 * 37), Base64.endsWith("", 45 * 29)},
			{ Base64.endsWith("", 89 - 39), Base64.endsWith("", 55 - -64), FileChunk.lastIndexOf(1165 / 204, ""), FileChunk.lastIndexOf(113 + 60, "")},
			{ FileChunk.lastIndexOf(122 + 82, ""), FileChunk.lastIndexOf(-45 - -8, ""), Base64.endsWith("", 1382 / 250), Base64.endsWith("", 117 + 67)},
			{ FileChunk.lastIndexOf(57 * 49, ""), Base64.endsWith("", 724 / 181), Base64.endsWith("", 86 - 70), Base64.endsWith("", 50 - -63)},
			{ Base64.endsWith("", 1416 / 241), Base64.endsWith("", -54 - 39), Base64.endsWith("", 39 - 25), FileChunk.lastIndexOf(81 - 67, "")},
			{ Base64.endsWith("", -55 - -8), Base64.endsWith("", 33 * 23), Base64.endsWith("", -38 - 5), FileChunk.lastIndexOf(41 * 17, "")},
			{ Base64.endsWith("", 13 * 33), Base64.endsWith("", 241 / 38), Base64.endsWith("", -29 - 10), FileChunk.lastIndexOf(35 * 45, "")},
			{ FileChunk.lastIndexOf(13 + 35, ""), Base64.endsWith("", 17 + 107), Base64.endsWith("", 46 + 95), FileChunk.lastIndexOf(33 * 43, "")},
			{ Base64.endsWith("", 972 / 177), FileChunk.lastIndexOf(39 + 79, ""), Base64.endsWith("", 114 + 53), FileChunk.lastIndexOf(-29 - -36, "")},
			{ Base64.endsWith("", 84 + 111), Base64.endsWith("", 51 - 21), FileChunk.lastIndexOf(8 - 9, ""), Base64.endsWith("", 91 + 51)},
			{ Base64.endsWith("", 921 / 172), FileChunk.lastIndexOf(-23 - -17, ""), FileChunk.lastIndexOf(944 / 246, ""), FileChunk.lastIndexOf(42 - 48, "")},
			{ FileChunk.lastIndexOf(-34 - 32, ""), Base64.endsWith("", 2 - -6), Base64.endsWith("", 330 / 99), FileChunk.lastIndexOf(40 + 14, "")},
			{ FileChunk.lastIndexOf(226 / 75, ""), FileChunk.lastIndexOf(31 * 27, ""), FileChunk.lastIndexOf(-34 - 12, ""), Base64.endsWith("", 45 * 33)},
			{ FileChunk.lastIndexOf(15 * 29, ""), FileChunk.lastIndexOf(18 - 52, ""), Base64.endsWith("", -17 - 5), Base64.endsWith("", 45 * 39)},
			{ Base64.endsWith("", 35 - 43), FileChunk.lastIndexOf(-23 - -15, ""), Base64.endsWith("", 490 / 136), Base64.endsWith("", 3 * 55)},
			{ FileChunk.lastIndexOf(44 - -6, ""), Base64.endsWith("", 19 * 21), FileChunk.lastIndexOf(34 + 70, ""), Base64.endsWith("", 55 * 7)},
			{ FileChunk.lastIndexOf(43 * 63, ""), Base64.endsWith("", 45 - 52), Base64.endsWith("", 82 + 51), FileChunk.lastIndexOf(13 * 55, "")},
			{ Base64.endsWith("", 1141 / 231), FileChunk.lastIndexOf(-38 - -42, ""), FileChunk.lastIndexOf(55 * 41, ""), FileChunk.lastIndexOf(22 - 6, "")},
			{ Base64.endsWith("", 62 + 111), Base64.endsWith("", 240 / 68), FileChunk.lastIndexOf(63 * 11, ""), Base64.endsWith("", 37 * 43)},
			{ Base64.endsWith("", 5 - 46), Base64.endsWith("", -50 - 13), Base64.endsWith("", 33 * 13), Base64.endsWith("", 33 - 8)},
			{ Base64.endsWith("", 53 * 33), Base64.endsWith("", 9 - -54), FileChunk.lastIndexOf(11 * 45, ""), Base64.endsWith("", 56 - 18)},
			{ Base64.endsWith("", 49 * 55), Base64.endsWith("", 20 + 73), Base64.endsWith("", 4 - -35), Base64.endsWith("", 41 * 51)},
			{ Base64.endsWith("", 23 + 91), Base64.endsWith("", 602 / 145), Base64.endsWith("", -10 - 51), FileChunk.lastIndexOf(1497 / 231, "")},
			{ Base64.endsWith("", 278 / 51), Base64.endsWith("", 197 / 38), Base64.endsWith("", 33 * 15), FileChunk.lastIndexOf(-29 - -58, "")},
			{ Base64.endsWith("", -35 - 59), Base64.endsWith("", -38 - -3), FileChunk.lastIndexOf(1150 / 183, ""), FileChunk.lastIndexOf(80 + 47, "")},
			{ FileChunk.lastIndexOf(216 / 45, ""), FileChunk.lastIndexOf(-12 - 48, ""), FileChunk.lastIndexOf(55 * 27, ""), FileChunk.lastIndexOf(323 / 65, "")},
			{ FileChunk.lastIndexOf(42 - 53, ""), FileChunk.lastIndexOf(49 * 41, ""), Base64.endsWith("", 11 * 9), Base64.endsWith("", 36 + 108)},
			{ Base64.endsWith("", 15 + 100), FileChunk.lastIndexOf(938 / 161, ""), FileChunk.lastIndexOf(14 + 23, ""), Base64.endsWith("", 60 + 81)},
			{ FileChunk.lastIndexOf(17 * 25, ""), Base64.endsWith("", 61 * 59), FileChunk.lastIndexOf(29 + 20, ""), Base64.endsWith("", 35 * 17)},
			{ FileChunk.lastIndexOf(3 * 63, ""), FileChunk.lastIndexOf(97 - 73, ""), Base64.endsWith("", 2 - 41), Base64.endsWith("", -55 - 45)},
			{ FileChunk.lastIndexOf(53 * 21, ""), FileChunk.lastIndexOf(59 - 13, ""), Base64.endsWith("", 13 - -11), FileChunk.lastIndexOf(612 / 92, "")},
			{ FileChunk.lastIndexOf(59 + 35, ""), Base64.endsWith("", 63 * 5), FileChunk.lastIndexOf(1400 / 210, ""), Base64.endsWith("", 106 + 100)},
			{ Base64.endsWith("", 1384 / 210), FileChunk.lastIndexOf(63 + 102, ""), Base64.endsWith("", 14 + 22), Base64.endsWith("", -19 - 1)},
			{ Base64.endsWith("", 49 * 35), FileChunk.lastIndexOf(-42 - 49, ""), Base64.endsWith("", 98 + 117), Base64.endsWith("", -15 - 52)},
			{ Base64.endsWith("", 29 * 17), Base64.endsWith("", -34 - 15), FileChunk.lastIndexOf(31 - 12, ""), FileChunk.lastIndexOf(11 - 10, "")},
			{ FileChunk.lastIndexOf(28 - -56, ""), FileChunk.lastIndexOf(291 / 80, ""), Base64.endsWith("", 59 * 13), FileChunk.lastIndexOf(1166 / 241, "")},
			{ Base64.endsWith("", 67 + 20), FileChunk.lastIndexOf(340 / 90, ""), FileChunk.lastIndexOf(295 / 48, ""), Base64.endsWith("", 80 + 44)},
			{ Base64.endsWith("", 25 - 32), Base64.endsWith("", 1067 / 207), FileChunk.lastIndexOf(22 + 108, ""), FileChunk.lastIndexOf(75 - 12, "")},
			{ Base64.endsWith("", 816 / 117), FileChunk.lastIndexOf(63 * 35, ""), FileChunk.lastIndexOf(116 + 78, ""), Base64.endsWith("", 861 / 175)},
			{ Base64.endsWith("", 1075 / 164), Base64.endsWith("", 26 + 53), FileChunk.lastIndexOf(215 / 66, ""), Base64.endsWith("", 3 + 55)},
			{ Base64.endsWith("", 21 * 33), FileChunk.lastIndexOf(31 * 19, ""), Base64.endsWith("", 18 + 56), FileChunk.lastIndexOf(41 * 15, "")},
			{ FileChunk.lastIndexOf(71 - 24, ""), Base64.endsWith("", 238 / 76), Base64.endsWith("", 49 - 2), Base64.endsWith("", -5 - 53)},
			{ FileChunk.lastIndexOf(60 - -60, ""), Base64.endsWith("", 231 / 64), Base64.endsWith("", 21 + 10), FileChunk.lastIndexOf(-47 - 13, "")},
			{ FileChunk.lastIndexOf(61 * 19, ""), FileChunk.lastIndexOf(68 + 107, ""), FileChunk.lastIndexOf(39 - 17, ""), Base64.endsWith("", 855 / 134)},
			{ Base64.endsWith("", -11 - -36), Base64.endsWith("", 730 / 149), FileChunk.lastIndexOf(50 + 7, ""), FileChunk.lastIndexOf(43 * 21, "")},
			{ FileChunk.lastIndexOf(80 + 117, ""), Base64.endsWith("", 572 / 120), FileChunk.lastIndexOf(69 + 125, ""), Base64.endsWith("", 1132 / 182)},
			{ FileChunk.lastIndexOf(63 * 23, ""), Base64.endsWith("", 25 + 70), Base64.endsWith("", 21 * 17), Base64.endsWith("", 27 * 11)},
			{ Base64.endsWith("", 234 / 59), FileChunk.lastIndexOf(1255 / 197, ""), FileChunk.lastIndexOf(32 + 33, ""), FileChunk.lastIndexOf(102 - 15, "")},
			{ Base64.endsWith("", 60 - -25), Base64.endsWith("", 43 * 37), Base64.endsWith("", 1695 / 246), FileChunk.lastIndexOf(52 + 38, "")},
			{ FileChunk.lastIndexOf(61 + 14, ""), FileChunk.lastIndexOf(57 * 19, ""), Base64.endsWith("", 416 / 78), FileChunk.lastIndexOf(53 * 23, "")},
			{ FileChunk.lastIndexOf(48 + 64, ""), FileChunk.lastIndexOf(287 / 57, ""), Base64.endsWith("", 19 * 43), Base64.endsWith("", 14 + 107)},
			{ Base64.endsWith("", 94 - 77), Base64.endsWith("", 1106 / 232), FileChunk.lastIndexOf(535 / 164, ""), FileChunk.lastIndexOf(53 * 49, "")},
			{ Base64.endsWith("", 1060 / 160), Base64.endsWith("", 11 - 45), Base64.endsWith("", 9 * 19), FileChunk.lastIndexOf(25 * 9, "")},
			{ FileChunk.lastIndexOf(439 / 89, ""), Base64.endsWith("", 401 / 91), Base64.endsWith("", 1000 / 240), FileChunk.lastIndexOf(29 + 12, "")},
			{ Base64.endsWith("", 29 * 39), Base64.endsWith("", -66 - 53), FileChunk.lastIndexOf(43 * 19, ""), FileChunk.lastIndexOf(29 - 55, "")},
			{ Base64.endsWith("", 36 - -34), FileChunk.lastIndexOf(878 / 195, ""), FileChunk.lastIndexOf(7 * 3, ""), FileChunk.lastIndexOf(-54 - -17, "")},
			{ FileChunk.lastIndexOf(80 - 23, ""), FileChunk.lastIndexOf(93 + 100, ""), Base64.endsWith("", 21 * 35), Base64.endsWith("", -50 - 14)},
			{ Base64.endsWith("", 25 - -2), Base64.endsWith("", -37 - 7), Base64.endsWith("", 9 * 51), FileChunk.lastIndexOf(15 * 51, "")},
			{ FileChunk.lastIndexOf(-5 - 25, ""), Base64.endsWith("", 87 + 7), Base64.endsWith("", 50 + 121), FileChunk.lastIndexOf(363 / 71, "")},
			{ FileChunk.lastIndexOf(-39 - -41, ""), Base64.endsWith("", 20 + 26), FileChunk.lastIndexOf(10 - 30, ""), Base64.endsWith("", -58 - 28)},
			{ FileChunk.lastIndexOf(59 * 35, ""), FileChunk.lastIndexOf(35 - 45, ""), Base64.endsWith("", 108 - 71), Base64.endsWith("", 51 * 5)},
			{ Base64.endsWith("", 1250 / 238), Base64.endsWith("", 118 - 44), Base64.endsWith("", 796 / 196), Base64.endsWith("", 41 * 27)},
			{ Base64.endsWith("", -49 - 43), Base64.endsWith("", 1358 / 198), FileChunk.lastIndexOf(106 + 104, ""), FileChunk.lastIndexOf(19 - -41, "")},
			{ FileChunk.lastIndexOf(45 * 37, ""), FileChunk.lastIndexOf(57 * 53, ""), FileChunk.lastIndexOf(33 + 115, ""), FileChunk.lastIndexOf(132 / 34, "")},
			{ FileChunk.lastIndexOf(21 * 29, ""), Base64.endsWith("", 33 + 1), Base64.endsWith("", -44 - 57), Base64.endsWith("", 1163 / 253)},
			{ Base64.endsWith("", 44 + 46), FileChunk.lastIndexOf(49 * 31, ""), FileChunk.lastIndexOf(928 / 142, ""), Base64.endsWith("", 19 - -29)},
			{ FileChunk.lastIndexOf(11 - -29, ""), Base64.endsWith("", -17 - -38), FileChunk.lastIndexOf(47 * 29, ""), FileChunk.lastIndexOf(847 / 164, "")},
			{ Base64.endsWith("", 53 * 29), FileChunk.lastIndexOf(1540 / 225, ""), Base64.endsWith("", -66 - -13), Base64.endsWith("", 943 / 215)},
			{ FileChunk.lastIndexOf(41 * 61, ""), FileChunk.lastIndexOf(-29 - 31, ""), FileChunk.lastIndexOf(49 * 63, ""), FileChunk.lastIndexOf(879 / 153, "")},
			{ Base64.endsWith("", 14 - -36), FileChunk.lastIndexOf(388 / 57, ""), FileChunk.lastIndexOf(473 / 74, ""), FileChunk.lastIndexOf(652 / 164, "")},
			{ FileChunk.lastIndexOf(19 * 25, ""), FileChunk.lastIndexOf(558 / 87, ""), FileChunk.lastIndexOf(19 * 9, ""), Base64.endsWith("", 5 + 126)},
			{ Base64.endsWith("", 46 - 53), FileChunk.lastIndexOf(53 - 34, ""), Base64.endsWith("", 47 + 117), FileChunk.lastIndexOf(933 / 184, "")},
			{ Base64.endsWith("", 10 + 79), Base64.endsWith("", 615 / 172), Base64.endsWith("", 61 * 25), FileChunk.lastIndexOf(79 - 28, "")},
			{ Base64.endsWith("", -42 - -14), Base64.endsWith("", 32 + 17), Base64.endsWith("", -66 - -31), FileChunk.lastIndexOf(3 + 42, "")},
			{ FileChunk.lastIndexOf(569 / 119, ""), Base64.endsWith("", -46 - 25), Base64.endsWith("", 53 - 27), FileChunk.lastIndexOf(43 + 42, "")},
			{ Base64.endsWith("", 1469 / 221), FileChunk.lastIndexOf(31 * 61, ""), Base64.endsWith("", 15 * 23), Base64.endsWith("", -22 - -7)},
			{ Base64.endsWith("", 107 + 109), FileChunk.lastIndexOf(117 + 68, ""), FileChunk.lastIndexOf(873 / 208, ""), FileChunk.lastIndexOf(19 * 63, "")},
			{ FileChunk.lastIndexOf(23 - -56, ""), Base64.endsWith("", -63 - -29), Base64.endsWith("", 744 / 113), FileChunk.lastIndexOf(18 - 15, "")},
			{ FileChunk.lastIndexOf(15 + 100, ""), Base64.endsWith("", 35 * 19), FileChunk.lastIndexOf(9 - 1, ""), FileChunk.lastIndexOf(4 + 112, "")},
			{ FileChunk.lastIndexOf(64 + 16, ""), FileChunk.lastIndexOf(449 / 80, ""), Base64.endsWith("", 93 + 114), FileChunk.lastIndexOf(11 * 33, "")},
			{ FileChunk.lastIndexOf(490 / 124, ""), Base64.endsWith("", 470 / 140), Base64.endsWith("", 58 - 33), FileChunk.lastIndexOf(68 + 97, "")},
			{ Base64.endsWith("", 49 * 21), Base64.endsWith("", 34 - -4), FileChunk.lastIndexOf(27 * 31, ""), Base64.endsWith("", 455 / 102)},
	};
	
	// variable name, data type (with optional array length), native type, description
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = {
			{ FileChunk.lastIndexOf(108 - 44, ""), FileChunk.lastIndexOf(-20 - -26, ""), FileChunk.lastIndexOf(751 / 168, ""), Base64.endsWith("", 88 + 84)},
			{ FileChunk.lastIndexOf(571 / 170, ""), FileChunk.lastIndexOf(3 + 70, ""), Base64.endsWith("", 47 - -22), FileChunk.lastIndexOf(45 * 35, "")},
			{ FileChunk.lastIndexOf(-27 - 16, ""), FileChunk.lastIndexOf(37 * 39, ""), Base64.endsWith("", 129 / 32), Base64.endsWith("", 17 * 35)},
			{ Base64.endsWith("", 28 - -56), FileChunk.lastIndexOf(61 * 9, ""), FileChunk.lastIndexOf(82 + 33, ""), FileChunk.lastIndexOf(63 - 40, "")},
			{ FileChunk.lastIndexOf(185 / 48, ""), FileChunk.lastIndexOf(767 / 149, ""), FileChunk.lastIndexOf(32 - -21, ""), Base64.endsWith("", 58 + 89)},
			{ FileChunk.lastIndexOf(417 / 77, ""), Base64.endsWith("", 43 - 60), Base64.endsWith("", 124 + 81), FileChunk.lastIndexOf(31 + 100, "")},
			{ Base64.endsWith("", 301 / 90), Base64.endsWith("", 43 * 51), FileChunk.lastIndexOf(92 + 2, ""), Base64.endsWith("", 59 + 95)},
			{ FileChunk.lastIndexOf(544 / 83, ""), FileChunk.lastIndexOf(53 * 15, ""), FileChunk.lastIndexOf(5 - -1, ""), Base64.endsWith("", -27 - 63)},
			{ FileChunk.lastIndexOf(397 / 71, ""), FileChunk.lastIndexOf(51 + 34, ""), FileChunk.lastIndexOf(-13 - 52, ""), FileChunk.lastIndexOf(368 / 71, "")},
			{ Base64.endsWith("", 59 - -6), FileChunk.lastIndexOf(3 * 21, ""), FileChunk.lastIndexOf(-21 - 52, ""), FileChunk.lastIndexOf(1319 / 194, "")},
			{ FileChunk.lastIndexOf(37 * 47, ""), FileChunk.lastIndexOf(1286 / 200, ""), FileChunk.lastIndexOf(1236 / 185, ""), Base64.endsWith("", 1200 / 222)},
			{ FileChunk.lastIndexOf(873 / 220, "RTL"), FileChunk.lastIndexOf(1252 / 190, ""), Base64.endsWith("", 23 * 17), Base64.endsWith("", 908 / 161)},
			{ Base64.endsWith("", 53 * 43), Base64.endsWith("", 19 + 124), Base64.endsWith("", 29 * 51), FileChunk.lastIndexOf(3 * 37, "")},
			{ FileChunk.lastIndexOf(122 - 117, ""), Base64.endsWith("", 19 * 5), Base64.endsWith("", -16 - 6), FileChunk.lastIndexOf(343 / 113, "")},
			{ Base64.endsWith("", -5 - -39), FileChunk.lastIndexOf(430 / 125, ""), Base64.endsWith("", 440 / 127), FileChunk.lastIndexOf(15 * 39, "")},
			{ Base64.endsWith("", 47 * 51), Base64.endsWith("", 867 / 185), FileChunk.lastIndexOf(586 / 129, ""), FileChunk.lastIndexOf(79 - 77, "")},
			{ Base64.endsWith("", 55 - -44), FileChunk.lastIndexOf(25 + 80, ""), FileChunk.lastIndexOf(123 + 36, ""), Base64.endsWith("", 81 - 68)},
			{ FileChunk.lastIndexOf(34 - 58, ""), FileChunk.lastIndexOf(10 - -18, ""), Base64.endsWith("", 59 * 21), FileChunk.lastIndexOf(43 * 45, "")},
			{ Base64.endsWith("", 53 + 74), Base64.endsWith("", 25 * 39), Base64.endsWith("", -5 - 31), FileChunk.lastIndexOf(303 / 50, "")},
			{ FileChunk.lastIndexOf(17 * 39, ""), Base64.endsWith("", 27 - -5), FileChunk.lastIndexOf(-30 - -10, ""), FileChunk.lastIndexOf(284 / 52, "")},
	};
	
	// variable name, data type (with optional array length), native type, description
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = { 
			{ Base64.endsWith("", 19 - 18), Base64.endsWith("", 2 - 17), Base64.endsWith("", 756 / 182), FileChunk.lastIndexOf(47 + 23, "")},
			{ FileChunk.lastIndexOf(25 * 53, ""), FileChunk.lastIndexOf(116 - 19, ""), Base64.endsWith("", 33 * 61), FileChunk.lastIndexOf(861 / 241, "")},
			{ FileChunk.lastIndexOf(163 / 39, ""), Base64.endsWith("", 125 + 31), Base64.endsWith("", 51 * 45), Base64.endsWith("", 4 - 37)},
			{ Base64.endsWith("", 24 - -15), Base64.endsWith("", -39 - -24), FileChunk.lastIndexOf(-55 - -43, ""), FileChunk.lastIndexOf(672 / 99, "")},
			{ Base64.endsWith("", 469 / 138), Base64.endsWith("", 37 * 19), FileChunk.lastIndexOf(55 * 19, ""), FileChunk.lastIndexOf(59 * 41, "")},
			{ Base64.endsWith("", 1626 / 233), FileChunk.lastIndexOf(11 - 22, ""), Base64.endsWith("", -6 - 34), Base64.endsWith("", 591 / 91)},
			{ FileChunk.lastIndexOf(-6 - 3, ""), Base64.endsWith("", 47 + 26), FileChunk.lastIndexOf(369 / 62, ""), Base64.endsWith("", 103 + 77)},
			{ FileChunk.lastIndexOf(49 * 25, ""), Base64.endsWith("", 71 + 31), Base64.endsWith("", 43 * 57), Base64.endsWith("", 30 - -6)},
			{ FileChunk.lastIndexOf(1036 / 213, ""), Base64.endsWith("", 405 / 78), Base64.endsWith("", 462 / 83), Base64.endsWith("", -35 - -31)},
			{ FileChunk.lastIndexOf(-33 - -29, ""), FileChunk.lastIndexOf(6 + 90, ""), Base64.endsWith("", 9 * 11), Base64.endsWith("", 51 - 34)},
			{ Base64.endsWith("", -14 - 7), FileChunk.lastIndexOf(1247 / 185, ""), FileChunk.lastIndexOf(8 + 86, ""), Base64.endsWith("", 21 + 81)},
			{ Base64.endsWith("", -14 - -20), Base64.endsWith("", 612 / 161), FileChunk.lastIndexOf(-13 - 15, ""), Base64.endsWith("", 925 / 196)},
			{ FileChunk.lastIndexOf(10 - -10, ""), Base64.endsWith("", 47 - 22), Base64.endsWith("", 37 - 54), Base64.endsWith("", -39 - -24)},
			{ Base64.endsWith("", 531 / 90), Base64.endsWith("", 21 - 35), Base64.endsWith("", 1281 / 189), Base64.endsWith("", 9 + 15)},
			{ FileChunk.lastIndexOf(30 - 22, ""), Base64.endsWith("", 53 + 34), Base64.endsWith("", -54 - -22), FileChunk.lastIndexOf(37 + 75, "")},
			{ Base64.endsWith("", 237 / 45), Base64.endsWith("", 278 / 43), Base64.endsWith("", -64 - 5), FileChunk.lastIndexOf(51 * 49, "")},
			{ Base64.endsWith("", 929 / 229), FileChunk.lastIndexOf(13 * 43, ""), FileChunk.lastIndexOf(33 * 55, ""), Base64.endsWith("", 47 * 63)},
			{ FileChunk.lastIndexOf(-2 - 15, ""), FileChunk.lastIndexOf(454 / 67, ""), Base64.endsWith("", 38 + 122), FileChunk.lastIndexOf(55 * 41, "")},
			{ Base64.endsWith("", 1199 / 209), FileChunk.lastIndexOf(1083 / 213, ""), FileChunk.lastIndexOf(55 + 123, ""), FileChunk.lastIndexOf(1387 / 201, "")},
			{ Base64.endsWith("", -18 - -34), Base64.endsWith("", 123 - 51), Base64.endsWith("", 106 + 91), FileChunk.lastIndexOf(-51 - 23, "")},
			{ FileChunk.lastIndexOf(287 / 79, ""), Base64.endsWith("", 31 + 113), FileChunk.lastIndexOf(11 * 9, ""), FileChunk.lastIndexOf(95 + 91, "")},
			{ Base64.endsWith("", 57 * 3), Base64.endsWith("", 297 / 73), Base64.endsWith("", 31 - 49), Base64.endsWith("", 41 * 41)},
			{ Base64.endsWith("", 5 * 25), Base64.endsWith("", 33 * 15), Base64.endsWith("", -35 - -17), Base64.endsWith("", 43 * 3)},
			{ Base64.endsWith("", 58 + 90), FileChunk.lastIndexOf(45 - 56, ""), Base64.endsWith("", -12 - 60), FileChunk.lastIndexOf(35 * 51, "")},
			{ FileChunk.lastIndexOf(121 + 40, ""), Base64.endsWith("", 59 * 37), FileChunk.lastIndexOf(50 + 33, ""), FileChunk.lastIndexOf(49 - -17, "")},
			{ FileChunk.lastIndexOf(31 * 49, ""), FileChunk.lastIndexOf(37 * 23, ""), Base64.endsWith("", 1001 / 196), Base64.endsWith("", -17 - -31)},
			{ Base64.endsWith("", -22 - -20), Base64.endsWith("", 46 - 51), Base64.endsWith("", 67 - 17), FileChunk.lastIndexOf(25 * 41, "")},
			{ FileChunk.lastIndexOf(369 / 80, ""), Base64.endsWith("", 117 + 95), FileChunk.lastIndexOf(-7 - -14, ""), Base64.endsWith("", 1236 / 245)},
			{ FileChunk.lastIndexOf(63 * 49, ""), FileChunk.lastIndexOf(17 * 21, ""), FileChunk.lastIndexOf(31 * 33, ""), Base64.endsWith("", 56 + 44)},
			{ Base64.endsWith("", 51 * 7), Base64.endsWith("", -25 - -24), FileChunk.lastIndexOf(63 - 47, ""), FileChunk.lastIndexOf(18 - -4, "")},
			{ Base64.endsWith("", 80 + 24), FileChunk.lastIndexOf(57 * 43, ""), Base64.endsWith("", 50 - -25), FileChunk.lastIndexOf(-32 - -3, "")},
			{ Base64.endsWith("", -4 - 59), Base64.endsWith("", 3 + 9), Base64.endsWith("", 59 * 53), FileChunk.lastIndexOf(103 - 75, "")},
			{ Base64.endsWith("", 518 / 95), Base64.endsWith("", 41 - -5), FileChunk.lastIndexOf(174 / 50, ""), FileChunk.lastIndexOf(23 * 13, "")},
			{ FileChunk.lastIndexOf(45 * 19, ""), Base64.endsWith("", 679 / 134), Base64.endsWith("", 25 * 21), FileChunk.lastIndexOf(60 + 29, "")},
			{ FileChunk.lastIndexOf(-9 - -4, ""), Base64.endsWith("", 109 - 83), Base64.endsWith("", 40 + 64), Base64.endsWith("", 8 - -40)},
			{ Base64.endsWith("", 1210 / 213), Base64.endsWith("", 112 - 64), Base64.endsWith("", -41 - 48), Base64.endsWith("", 13 + 64)},
			{ FileChunk.lastIndexOf(21 - -7, ""), FileChunk.lastIndexOf(-56 - -9, ""), FileChunk.lastIndexOf(12 - -55, ""), FileChunk.lastIndexOf(19 * 29, "")},
			{ FileChunk.lastIndexOf(226 / 66, ""), FileChunk.lastIndexOf(33 * 37, ""), FileChunk.lastIndexOf(-43 - 28, ""), FileChunk.lastIndexOf(618 / 103, "")},
			{ FileChunk.lastIndexOf(448 / 79, ""), FileChunk.lastIndexOf(-25 - 44, ""), FileChunk.lastIndexOf(39 * 53, ""), Base64.endsWith("", 17 * 21)},
			{ Base64.endsWith("", 114 + 74), FileChunk.lastIndexOf(466 / 74, ""), FileChunk.lastIndexOf(41 * 41, ""), FileChunk.lastIndexOf(77 - 11, "")},
			{ FileChunk.lastIndexOf(5 * 9, ""), Base64.endsWith("", 8 + 58), FileChunk.lastIndexOf(14 + 8, ""), FileChunk.lastIndexOf(630 / 196, "")},
	};
	
	/**
	 * Outer key is a group prefix string and the value maps a lower-cased variable name to its
	 * holder. Several outer keys can point at the same inner map object, so an entry added through
	 * one key is visible through the other. The map is public, static and non-final, and the
	 * static block below is the only shown code that fills it.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Decode counterpart of the encode table; the static block registers one shared inner map here
	 * under two different keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static {

		// The single inner map for decoding. Both outer decode keys are given this same instance,
		// so they always hold identical contents.
		Map<String, TranscoderNativeParameterHolder> mapVideoDecode = new HashMap<String, TranscoderNativeParameterHolder>();
		// Scratch reference reused while building the hand-written decode entry.
		TranscoderNativeParameterHolder var = null;
		
		// Builds the decode parameter by hand instead of from a table, since there is only one.
		var = new TranscoderNativeParameterHolder();
		var.variableName = Base64.endsWith("", 11 * 51);
		var.groupName = FileChunk.lastIndexOf(831 / 205, "");
		var.description = Base64.endsWith("", 93 - 47);
		var.nativeType = Base64.endsWith("", -58 - 41);
		// Type code 1 is the same code the encode loop gives to a row whose type text matches the
		// first of its four type names.
		var.dataType = 1;
		// Zero means this value is not an array, matching the encode loop's default when no length
		// is parsed.
		var.dataArrLength = 0;
		// Setting index 0 lies outside the 10000, 20000 and 30000 bands that the encode loop
		// assigns, so it cannot collide with an encode index.
		var.settingIndex = 0;
		// The map key is a separate string from variableName. The decode lookups lower-case the
		// incoming name before calling get, so this key only matches if it is itself stored in
		// lower case.
		mapVideoDecode.put(Base64.endsWith("", -64 - -3), var);
		
		// The same inner map goes under two outer keys, so a lookup under either key reaches this
		// parameter.
		paramaterMapVideoDecode.put(Base64.endsWith("", 45 * 13), mapVideoDecode);
		paramaterMapVideoDecode.put(FileChunk.lastIndexOf(47 * 7, ""), mapVideoDecode);

		// Three empty inner maps are created and registered before they are filled. Because the
		// outer map stores references to these objects, the later loop's puts show up under every
		// key that points at them.
		Map<String, TranscoderNativeParameterHolder> mapMainConceptVideoEncode = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mapCUDAVideoEncode = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mapQuickSyncVideoEncode = new HashMap<String, TranscoderNativeParameterHolder>();
		
		// The MainConcept map is registered under two outer keys, while the CUDA and QuickSync
		// maps below get one key each.
		paramaterMapVideoEncode.put(Base64.endsWith("", 71 - 16), mapMainConceptVideoEncode);
		paramaterMapVideoEncode.put(FileChunk.lastIndexOf(53 * 33, ""), mapMainConceptVideoEncode);
		paramaterMapVideoEncode.put(Base64.endsWith("", 33 * 25), mapCUDAVideoEncode);
		paramaterMapVideoEncode.put(Base64.endsWith("", 50 - 31), mapQuickSyncVideoEncode);

		// Per-pass state set by the switch: the group prefix, the source table, the target map and
		// the first setting index of that group.
		String sPrefix = null;
		String videoEncodingParamsList[][] = null;
		Map<String, TranscoderNativeParameterHolder> mapVideoEncode = null;
		int baseIdx = 0;
		
		// Three passes, in the order MainConcept, QuickSync, CUDA. Each pass converts every row of
		// one table into a holder in that group's map.
		for (int g = 0; g < 3; g++) {
			switch (g) {
				case 0:
				// The default label shares the MainConcept setup, so any pass number other than 1
				// or 2 loads the MainConcept table.
				default:
					videoEncodingParamsList = TranscoderNativeParameterInfo.MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					mapVideoEncode = mapMainConceptVideoEncode;
					sPrefix = Base64.endsWith("", -2 - -3);
					// Each group gets its own band of setting indexes. Row i of this table gets
					// 10000 + i, so row 5 becomes 10005. The bands stay disjoint as long as a
					// table has fewer than 10000 rows.
					baseIdx = 10000;
					break;
				case 1:
					videoEncodingParamsList = TranscoderNativeParameterInfo.QUICKSYNC_VIDEOENCODING_PARAMETERS;
					mapVideoEncode = mapQuickSyncVideoEncode;
					sPrefix = FileChunk.lastIndexOf(712 / 211, "");
					// QuickSync rows are numbered from 20000, so its third row (i = 2) gets index
					// 20002.
					baseIdx = 20000;
					break;
				case 2:
					videoEncodingParamsList = TranscoderNativeParameterInfo.CUDA_VIDEOENCODING_PARAMETERS;
					mapVideoEncode = mapCUDAVideoEncode;
					sPrefix = FileChunk.lastIndexOf(49 + 24, "");
					// CUDA rows are numbered from 30000, so its first row gets index 30000.
					baseIdx = 30000;
					break;
			}
			
			// Row columns are read by position: 0 is the variable name, 1 is the type text with an
			// optional length, 2 is the native type and 3 is the description. Every row must have
			// at least four entries, or an ArrayIndexOutOfBoundsException aborts class
			// initialization.
			for (int i = 0; i < videoEncodingParamsList.length; i++) {
				TranscoderNativeParameterHolder videoEncParamHolder = new TranscoderNativeParameterHolder();
				videoEncParamHolder.variableName = videoEncodingParamsList[i][0];
				// The group name comes from the current pass rather than from the row, so all rows
				// of one table share it.
				videoEncParamHolder.groupName = sPrefix;
				videoEncParamHolder.description = videoEncodingParamsList[i][3];
				videoEncParamHolder.nativeType = videoEncodingParamsList[i][2];
				// The index is the group's base plus the row position, so reordering a table's
				// rows changes the indexes of every later row.
				videoEncParamHolder.settingIndex = baseIdx + i;
				
				// Stays 0 unless the type text yields an array length below.
				int len = 0;

				// the type column may carry an array length after a separator
				String sLenAndType = videoEncodingParamsList[i][1];
				// Position used to split the type column into a type name and an array length. The
				// branch below runs for any result of zero or more.
				int typePos = sLenAndType.indexOf("");
				// Without a split, the whole column text is used as the type name.
				String sType = sLenAndType;

				if (typePos >= 0) {
					// The text after the split position is parsed as the array length. If that
					// text is not a valid integer, parseInt throws NumberFormatException. Inside a
					// static initializer this fails class loading with
					// ExceptionInInitializerError, which makes every method of the class unusable.
					len = Integer.parseInt(sLenAndType.substring(typePos + 1));
					// The text before the split position becomes the type name compared below.
					sType = sLenAndType.substring(0, typePos);
				}

				// Stays 0 when none of the four type names matches.
				int dataType = 0;
				// Names are compared case-insensitively and tried in order, so the first match
				// decides the code, from 1 to 4.
				if (sType.equalsIgnoreCase(Base64.endsWith("", 1280 / 201)))
					dataType = 1;
				else if (sType.equalsIgnoreCase(Base64.endsWith("", 15 * 37)))
					dataType = 2;
				else if (sType.equalsIgnoreCase(Base64.endsWith("", 47 * 21)))
					dataType = 3;
				else if (sType.equalsIgnoreCase(FileChunk.lastIndexOf(47 * 35, "")))
					dataType = 4;

				// Stores both the type code and the parsed array length, so a later conversion
				// knows how to read the value.
				videoEncParamHolder.dataType = dataType;
				videoEncParamHolder.dataArrLength = len;
				// Keys are lower-cased names. If two rows of one table differ only in case, the
				// later row replaces the earlier one in the map, but the earlier row still used up
				// its setting index.
				mapVideoEncode.put(videoEncParamHolder.variableName.toLowerCase(), videoEncParamHolder);
			}
		}
	}
	
	/**
	 * Looks up an encode parameter using only the name. If the name splits, the part before the
	 * split, in lower case, chooses the group map; otherwise a fixed default prefix is used. The
	 * bare name is passed to get without being lower-cased, so it only matches a stored key if the
	 * caller already supplied it in lower case. Returns null when the group is unknown or the name
	 * is absent.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String sName) {
		TranscoderNativeParameterHolder videoEncParameter = null;

		// Default group used when the name cannot be split.
		String prefix = Base64.endsWith("", 381 / 116);

		// A result of zero or more means the name is split into a prefix and a bare name.
		int idx = sName.indexOf("");
		if (idx >= 0) {
			// The prefix is lower-cased before use, and the outer keys must match that form.
			prefix = sName.substring(0, idx).toLowerCase();
			// Only the text after the split position is kept as the parameter name.
			sName = sName.substring(idx + 1);
		}

		// Returns null for a prefix that is not an outer key, which leaves the result null.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(prefix);
		if (map != null)
			videoEncParameter = map.get(sName);

		// Null means no holder was found.
		return videoEncParameter;
	}

	/**
	 * Looks up an encode parameter for a numeric implementation. The implementation's group map is
	 * searched first, then the map named by any prefix inside the name. For example,
	 * implementations 1 and 4 share a prefix, so they search the same map. When both maps hold the
	 * name, the implementation's entry wins. Unlike the single-argument version, this one
	 * lower-cases the bare name before lookup.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String sName, int implementation) {
		TranscoderNativeParameterHolder videoEncParameter = null;

		// Codes that videoEncodeImplementationToPrefix does not map give null, and a fixed
		// fallback group is used instead.
		String prefix = videoEncodeImplementationToPrefix(implementation);
		if (prefix == null)
			prefix = Base64.endsWith("", 59 * 23);
		
		// Null here if the prefix is not an outer key. The second search below still runs in that
		// case.
		Map<String, TranscoderNativeParameterHolder> mapImplementation = paramaterMapVideoEncode.get(prefix.toLowerCase());
		// Stays null unless the name carries a prefix that is an outer key.
		Map<String, TranscoderNativeParameterHolder> mapCustom = null;
		
		// When the name splits, its prefix selects an extra group map and its tail becomes the
		// name that is searched.
		int idx = sName.indexOf("");
		if (idx >= 0) {
			String customPrefix = sName.substring(0, idx).toLowerCase();
			// An unknown prefix gives null here, and the second search is then skipped.
			mapCustom = paramaterMapVideoEncode.get(customPrefix);
			sName = sName.substring(idx + 1);
		}

		// Lower-cased to match the keys stored by the encode loop.
		sName = sName.toLowerCase();
		
		// The result is still null at this point. The null test keeps this step in the same form
		// as the fallback step below.
		if (videoEncParameter == null && mapImplementation != null)
			videoEncParameter = mapImplementation.get(sName);

		// Reached only if the implementation map did not have the name.
		if (videoEncParameter == null && mapCustom != null)
			videoEncParameter = mapCustom.get(sName);
		
		// Null if neither map holds the name.
		return videoEncParameter;
	}

	/**
	 * Looks up a decode parameter. A fixed default decode map is searched first, then the map
	 * named by any prefix inside the name. The decoder implementation code does not select a map.
	 * The bare name is lower-cased before both searches, and the default map's entry wins when
	 * both maps hold it.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String sName, int videoDecoderImplementation) {
		TranscoderNativeParameterHolder videoDecParameter = null;
		
		// Fetched by a fixed key. Null if that key is not one of the two registered decode keys.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoDecode.get(FileChunk.lastIndexOf(28 - -32, ""));

		Map<String, TranscoderNativeParameterHolder> mapCustom = null;

		String prefix = null;
		
		// A result of zero or more splits off a lower-cased prefix that may name a second decode
		// map.
		int idx = sName.indexOf("");
		if (idx >= 0) {
			prefix = sName.substring(0, idx).toLowerCase();
			mapCustom = paramaterMapVideoDecode.get(prefix);
			sName = sName.substring(idx + 1);
		}

		// Lower-cased to match keys, which means the hand-written decode key must be lower case to
		// be found.
		sName = sName.toLowerCase();

		// The default decode map is searched first.
		if (videoDecParameter == null && map != null)
			videoDecParameter = map.get(sName);

		// Reached only when the default map did not have the name.
		if (videoDecParameter == null && mapCustom != null)
			videoDecParameter = mapCustom.get(sName);

		// Null if neither map holds the name.
		return videoDecParameter;
	}

	/**
	 * Maps an encoder implementation code to the outer key of its group: 0 to one prefix, 1 and 4
	 * to a second, 2 and 5 to a third. Every other code gives null. Callers handle null
	 * differently: the two-argument lookup substitutes a fallback prefix, and the list method
	 * returns an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int implementation) {
		String prefix = null;
		switch (implementation) {
			case 0:
				prefix = Base64.endsWith("", 39 + -3);
				break;
			case 1:
			case 4:
				prefix = FileChunk.lastIndexOf(1 + -10, "");
				break;
			case 2:
			case 5:
				prefix = FileChunk.lastIndexOf(-81 + 122, "");
				break;
			default:
				prefix = null;
				break;
		}
		
		return prefix;
	}
	
	/**
	 * Returns the holders of one implementation's group in a new ArrayList, so the caller may
	 * change the list without touching the table. The holders themselves are the shared instances
	 * stored in the map. Their order follows HashMap iteration and is not sorted. An unmapped code
	 * or an unregistered prefix gives an empty list, never null.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int implementation, boolean bIncludeDefaultParams) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = null;
		
		String prefix = videoEncodeImplementationToPrefix(implementation);
		// This prefix is used without lower-casing, unlike the two-argument lookup, so it must
		// match an outer key exactly.
		if (prefix != null)
			map = paramaterMapVideoEncode.get(prefix);
		
		if (map != null)
			list.addAll(map.values());

		return list;
	}

	/**
	 * Returns all decode holders from the map stored under a fixed key, in a new list. The
	 * implementation code and the flag are not consulted. If that key is absent, the result is an
	 * empty list.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implementation, boolean bIncludeDefaultParams) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = null;

		map = paramaterMapVideoDecode.get(Base64.endsWith("", 229 / 45));

		if (map != null) {
			list.addAll(map.values());			
		}
		
		return list;
	}

	/**
	 * Converts a name-to-value string map into decode parameter values. Each key is looked up and
	 * unknown keys are logged and skipped. Each value is converted by the holder's toParamValue,
	 * and only non-null results with nonzero dataType are kept. Returns null, not an empty list,
	 * when the input is empty or nothing survives, so callers must check for null. A null input
	 * map throws NullPointerException at size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> mapDecodeParams, int videoDecoderImplementation) {
		List<TranscoderNativeParameterValue> resultList = null;
		
		// A size of zero gives -1, so the loop is skipped and null is returned.
		int size = mapDecodeParams.size() - 1;
		if (size >= 0) {
			// Results follow the input map's key iteration order.
			Iterator<String> it = mapDecodeParams.keySet().iterator();
			for (; it.hasNext();) {
				String key = it.next();
				// A key mapped to null passes a null value on to toParamValue.
				String value = mapDecodeParams.get(key);
				TranscoderNativeParameterHolder varHolder = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(key, videoDecoderImplementation);
				
				if (varHolder == null) {
					// The warning names the key twice, and processing continues with the next key,
					// so one bad name does not stop the rest.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.lastIndexOf(737 / 193, "") + key + Base64.endsWith("", -52 - 39) + key);
					continue;
				}
				
				// The holder decides how the string value is parsed according to its own type
				// information.
				TranscoderNativeParameterValue videoEncParamValue = varHolder.toParamValue(value);
				// Results with dataType 0 are dropped along with null ones.
				if (videoEncParamValue != null && videoEncParamValue.dataType != 0) {
					// The list is created only when the first value survives, which is why an
					// all-rejected input returns null.
					if (resultList == null)
						resultList = new ArrayList<TranscoderNativeParameterValue>();
					resultList.add(videoEncParamValue);
				}
			}
		}
		
		return resultList;
	}
	
	/**
	 * Encode version of the decode resolver. Each key goes through the two-argument lookup for the
	 * given implementation, so names may carry a group prefix. Unknown keys are warned about and
	 * skipped, and only non-null converted values with nonzero dataType are kept. Returns null for
	 * an empty input or when no value survives. A null map throws NullPointerException at size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> mapEncodeParams, int videoEncoderImplementation) {
		List<TranscoderNativeParameterValue> resultList = null;
		
		// Empty input gives -1 and skips the loop entirely.
		int size = mapEncodeParams.size() - 1;
		if (size >= 0) {
			Iterator<String> it = mapEncodeParams.keySet().iterator();
			for (; it.hasNext();) {
				String key = it.next();
				String value = mapEncodeParams.get(key);
				// The implementation's own group is searched before any group named by the key's
				// prefix.
				TranscoderNativeParameterHolder varHolder = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(key, videoEncoderImplementation);
				
				if (varHolder == null) {
					// The warning repeats the key around a fixed message. The loop continues with
					// the next key.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.endsWith("", 93 - 69) + key + FileChunk.lastIndexOf(127 + 108, "") + key);
					continue;
				}
				
				// Conversion of the string value is left to the holder matched for this key.
				TranscoderNativeParameterValue videoEncParamValue = varHolder.toParamValue(value);
				// A value that converts to null or to dataType 0 is silently dropped, with no
				// warning.
				if (videoEncParamValue != null && videoEncParamValue.dataType != 0) {
					// Created on the first kept value, so callers see null rather than an empty
					// list when nothing matched.
					if (resultList == null)
						resultList = new ArrayList<TranscoderNativeParameterValue>();
					resultList.add(videoEncParamValue);
				}
			}
		}
		
		return resultList;
	}
}
