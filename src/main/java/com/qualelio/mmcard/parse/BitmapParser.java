/*
 * Reads one or two lines of digits from a bitmap by counting black pixels. getOneLineText and
 * getTwoLineText first call denoise, which whitens coloured pixels, binarises at a
 * brightness-dependent cutoff and removes specks; they then wrap the result in a BitMapInfo whose
 * row-major pixel array every later scan reads. getText trims the area to its widest column run
 * and tallest row run, cuts it into words at blank columns and words into digit boxes, keeps the
 * boxes of the most common height, and matches each box's 3x3 black-pixel ratios against the rows
 * of num_pixels_ratio. The scans overwrite pixels outside each kept region with colours other than
 * Color.BLACK, so each step sees only what earlier steps kept, and the static avg_pixel and
 * BLACK_LIMIT carry state from denoise1 to denoise2. The remaining methods save bitmaps and text
 * to device storage, write a log, and print grid ratios in the table's own literal form.
 */
package com.qualelio.mmcard.parse;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.qualelio.mmcard.scan.CaptureActivity;
import com.qualelio.mmcard.scan.ScanTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance is tied to one bitmap and one CaptureActivity; the activity only supplies the
 * storage root for saveMyBitmap and saveFile through ScanTool.
 */
public class BitmapParser extends BaseBitmapParser{
	private Bitmap bitMap;
	private final CaptureActivity activity;
	/**
	 * getOneLineText and getTwoLineText accept one character fewer than these, 9 and 14, while
	 * isValidResult demands the full 10 and 15.
	 */
	private final static int MIMI_NUM_LEN = 10;
	private final static int MIMI_PWD_LEN = 15;
	/**
	 * Filled only by isValidMargin_test, one bracketed r,g,b triple appended per call.
	 */
	private String margin_log = "";
	/**
	 * Both counters are printed in every log_file prefix as global-second; denoise raises
	 * global_index and zeroes second_index when it rejects an image's brightness.
	 */
	private int global_index = 0;
	private int second_index = 0;
	private int mimi_num_start_y = 0;
	private int mimi_num_end_y = 0;
	private int mimi_pwd_start_y = 0;
	private int mimi_pwd_end_y = 0;
	private int g_digit_min_y = 0;
	private int g_digit_max_y = 0;
	/**
	 * Static, so all instances share it; denoise1 writes it and denoise reads it right
	 * afterwards, and that only holds if one parser runs at a time.
	 */
	private static int avg_pixel = 0;
	/**
	 * BLACK_LIMIT and BLACK_REDUCE_STEP are static and rewritten by getAvailStartPixelAndStep, so
	 * all instances share the last values set; denoise2 thresholds against BLACK_LIMIT, and a
	 * rejected brightness leaves both as they were.
	 */
	private static int BLACK_REDUCE_STEP = 8;
	private static int BLACK_LIMIT = 80;
	/**
	 * Fraction of the height that isBottomClean inspects at the bottom edge; a 100-row image gives
	 * a 3-row band.
	 */
	private final static float SAVE_MARGIN_RATIO = 0.03f;
	private final static int MAX_TRY_TIMES = 1;
	private final static int MAX_RECO_TIMES = 1;
	/**
	 * getText multiplies these by the trimmed text area's own width and height to get the minimum
	 * spans it checks.
	 */
	private final static float MIN_TEXT_SPAN_RATIO_X = 0.4f;
	private final static float MIN_TEXT_SPAN_RATIO_Y = 0.3f;
	/**
	 * Lowest width-to-height ratio a word or digit box may have: a box 40 rows high with only 5
	 * columns is rejected, and a split-off remainder that thin is dropped.
	 */
	private final static float MIN_DIGIT_X_Y_RATIO = 0.15f;
	/**
	 * Boxes narrower than this fraction of their height go to the isNumberOne test in doScanNum
	 * instead of template matching; in get_nums_from_word it is also the lower bound of a
	 * normal-width word.
	 */
	private final static float MIN_DIGIT_X_Y_NOT_1_RATIO = 0.4f;
	/**
	 * Widest ratio for one digit: NumPixelArea rejects wider boxes, and get_nums_from_word cuts
	 * wider words into several boxes, each at most 0.85 of the height.
	 */
	private final static float MAX_DIGIT_X_Y_RATIO = 0.85f;

	/**
	 * Turns the index of the closest num_pixels_ratio row into the character doScanNum reports;
	 * several rows map to the same digit, and every row index needs a key because a missing one
	 * makes get return null before toString is called on it.
	 */
	@SuppressLint("UseSparseArrays")
	Map<Integer, Integer> index_to_value_map = new HashMap<Integer, Integer>();
	
	/**
	 * Each row is a 3x3 grid of black-pixel fractions, outer index the band from the top and inner
	 * index the column from the left, matching the ratio array doScanNum builds; the nearest row
	 * by summed absolute difference wins. getNumberPixelsRatio and its two siblings log grids in
	 * this same literal form.
	 */
	float num_pixels_ratio[][][] = {
		 {{0.13942307f,0.07692308f,0.1298077f},{0.16346154f,0.0f,0.16346154f},{0.1298077f,0.07692308f,0.120192304f}},
		 {{0.07392996f,0.07782101f,0.28404668f},{0.0f,0.0f,0.29182878f},{0.0f,0.0f,0.27237353f}},
		 {{0.11578947f,0.08947369f,0.15263158f},{0.0f,0.06842105f,0.12105263f},{0.19473684f,0.1631579f,0.094736844f}},
		 {{0.12571429f,0.08857143f,0.16571428f},{0.0f,0.08571429f,0.16f},{0.13428572f,0.08857143f,0.15142857f}},
		 {{0.0f,0.12280702f,0.15037593f},{0.117794484f,0.0802005f,0.16541353f},{0.075187966f,0.102756895f,0.18546365f}},
		 {{0.16709511f,0.09768637f,0.07197943f},{0.095115684f,0.07197943f,0.15938303f},{0.12339332f,0.079691514f,0.1336761f}},
		 {{0.12053572f,0.07366072f,0.08928572f},{0.20089285f,0.069196425f,0.125f},{0.12946428f,0.069196425f,0.12276786f}},
		 {{0.14492753f,0.17028986f,0.26811594f},{0.0036231885f,0.20289855f,0.0f},{0.13043478f,0.07971015f,0.0f}},
		 {{0.1328976f,0.069716774f,0.12418301f},{0.13507625f,0.08278867f,0.12200436f},{0.13507625f,0.069716774f,0.1285403f}},
		 {{0.16113745f,0.07109005f,0.109004736f},{0.13033175f,0.06872038f,0.18246445f},{0.09241706f,0.07582939f,0.109004736f}},
		 {{0.13720317f,0.079155676f,0.1292876f},{0.13720317f,0.0f,0.16886544f},{0.15039578f,0.081794195f,0.116094984f}},
		 {{0.0927835f,0.23367697f,0.0f},{0.0f,0.22336769f,0.0f},{0.10996564f,0.2508591f,0.08934708f}},
		 {{0.08280255f,0.10509554f,0.17197452f},{0.0f,0.098726116f,0.10191083f},{0.19745223f,0.14968152f,0.09235669f}},
		 {{0.07467532f,0.09090909f,0.1590909f},{0.051948052f,0.12662338f,0.13636364f},{0.09415584f,0.09090909f,0.17532468f}},
		 {{0.0054054055f,0.14864865f,0.13783784f},{0.11621621f,0.045945946f,0.14054054f},{0.0945946f,0.11891892f,0.1918919f}},
		 {{0.1829653f,0.100946374f,0.07570978f},{0.09148265f,0.07886435f,0.14195584f},{0.08201893f,0.08201893f,0.16403785f}},
		 {{0.12637363f,0.071428575f,0.052197803f},{0.18406594f,0.07692308f,0.12087912f},{0.16208792f,0.071428575f,0.13461539f}},
		 {{0.13385826f,0.12598425f,0.27952754f},{0.0f,0.15748031f,0.07480315f},{0.062992126f,0.16535433f,0.0f}},
		 {{0.13759214f,0.06142506f,0.13267814f},{0.11056511f,0.11056511f,0.1031941f},{0.14987715f,0.06142506f,0.13267814f}},
		 {{0.15176152f,0.07046071f,0.13279133f},{0.13279133f,0.06504065f,0.19241193f},{0.07317073f,0.07859079f,0.10298103f}},
		 {{0.13333334f,0.1037037f,0.12345679f},{0.14814815f,0.0f,0.14814815f},{0.12345679f,0.1037037f,0.11604938f}},
		 {{0.10373444f,0.14107884f,0.21576764f},{0.0f,0.05394191f,0.21576764f},{0.0f,0.05394191f,0.21576764f}},
		 {{0.09264305f,0.098092645f,0.14986376f},{0.049046323f,0.11716621f,0.08446866f},{0.20435968f,0.108991824f,0.09536785f}},
		 {{0.1142132f,0.17512691f,0.12436548f},{0.043147206f,0.11167513f,0.12182741f},{0.10152284f,0.08883249f,0.11928934f}},
		 {{0.028125f,0.146875f,0.0f},{0.190625f,0.08125f,0.1f},{0.1125f,0.15625f,0.184375f}},
		 {{0.20348836f,0.10755814f,0.0872093f},{0.08430233f,0.0872093f,0.13662791f},{0.10465116f,0.0872093f,0.10174418f}},
		 {{0.033333335f,0.13333334f,0.019444445f},{0.19444445f,0.108333334f,0.12777779f},{0.1388889f,0.11111111f,0.13333334f}},
		 {{0.16014235f,0.16014235f,0.25266904f},{0.017793594f,0.18505338f,0.010676157f},{0.12099644f,0.09252669f,0.0f}},
		 {{0.125f,0.09318182f,0.11363637f},{0.106818184f,0.12954545f,0.086363636f},{0.13181818f,0.09090909f,0.122727275f}},
		 {{0.15718158f,0.11111111f,0.13821138f},{0.12195122f,0.11653116f,0.17344174f},{0.02710027f,0.14092141f,0.013550135f}},
		 {{0.13746631f,0.08355795f,0.12938005f},{0.15363881f,0.0f,0.1509434f},{0.12398922f,0.08625337f,0.13477089f}},
		 {{0.072916664f,0.088541664f,0.27604166f},{0.0f,0.0f,0.29166666f},{0.0f,0.0f,0.27083334f}},
		 {{0.12541254f,0.105610564f,0.18151815f},{0.0f,0.07590759f,0.122112215f},{0.16171618f,0.14851485f,0.07920792f}},
		 {{0.10062893f,0.094339624f,0.17295597f},{0.0f,0.07232705f,0.17610063f},{0.12264151f,0.094339624f,0.16666667f}},
		 {{0.0f,0.122023806f,0.16369048f},{0.1279762f,0.035714287f,0.16666667f},{0.104166664f,0.08035714f,0.19940476f}},
		 {{0.14876033f,0.101928376f,0.07713499f},{0.09917355f,0.06887052f,0.15426998f},{0.12396694f,0.08815427f,0.13774104f}},
		 {{0.028248588f,0.1440678f,0.0028248588f},{0.19209039f,0.08192091f,0.13841808f},{0.16101696f,0.098870054f,0.15254237f}},
		 {{0.14754099f,0.13934426f,0.28278688f},{0.0f,0.18442623f,0.024590164f},{0.07377049f,0.14754099f,0.0f}},
		 {{0.11441647f,0.066361554f,0.11670481f},{0.14416476f,0.08237986f,0.13272311f},{0.1395881f,0.075514875f,0.12814645f}},
		 {{0.15642458f,0.09217877f,0.16480447f},{0.15083799f,0.097765364f,0.17039107f},{0.01396648f,0.14804469f,0.005586592f}},
		 {{0.13814956f,0.08491762f,0.11660329f},{0.1495564f,0.0f,0.15335868f},{0.12927757f,0.102661595f,0.12547529f}},
		 {{0.066831686f,0.16336633f,0.16089109f},{0.0f,0.14851485f,0.14851485f},{0.0f,0.16336633f,0.14851485f}},
		 {{0.12730062f,0.09662577f,0.16104294f},{0.013803681f,0.12116564f,0.07668712f},{0.18558282f,0.13496932f,0.082822084f}},
		 {{0.12462006f,0.11246201f,0.15045592f},{0.0045592706f,0.075987846f,0.15805471f},{0.13677812f,0.11094225f,0.12613982f}},
		 {{0.020155039f,0.19844961f,0.07286822f},{0.18449612f,0.13023256f,0.093023255f},{0.06511628f,0.12403101f,0.11162791f}},
		 {{0.15820895f,0.117910445f,0.07014925f},{0.08955224f,0.065671645f,0.14626865f},{0.13134329f,0.10895523f,0.1119403f}},
		 {{0.1350365f,0.1040146f,0.062043797f},{0.16788322f,0.0729927f,0.13321167f},{0.11861314f,0.10583942f,0.10036496f}},
		 {{0.1380368f,0.16871166f,0.24233128f},{0.02607362f,0.15490797f,0.042944785f},{0.12883435f,0.09815951f,0.0f}},
		 {{0.118644066f,0.096610166f,0.1220339f},{0.1220339f,0.0779661f,0.13050847f},{0.11525424f,0.098305084f,0.118644066f}},
		 {{0.14285715f,0.11578947f,0.10225564f},{0.11879699f,0.10526316f,0.1443609f},{0.08571429f,0.09774436f,0.087218046f}},
		 {{0.121681415f,0.10619469f,0.11504425f},{0.17256637f,0.028761063f,0.14159292f},{0.13274336f,0.117256634f,0.06415929f}},
		 {{0.04693141f,0.15884477f,0.20938627f},{0.057761732f,0.15162455f,0.15162455f},{0.0f,0.14801444f,0.07581227f}},
		 {{0.058666665f,0.10666667f,0.18133333f},{0.032f,0.11733333f,0.082666665f},{0.21066667f,0.128f,0.082666665f}},
		 {{0.11286682f,0.11060948f,0.13995485f},{0.0f,0.12866817f,0.13769752f},{0.15124154f,0.12641084f,0.09255079f}},
		 {{0.007915568f,0.113456465f,0.15567282f},{0.16886544f,0.14248021f,0.15567282f},{0.034300793f,0.124010555f,0.09762533f}},
		 {{0.15425532f,0.10106383f,0.095744684f},{0.13297872f,0.108156025f,0.09751773f},{0.09929078f,0.10638298f,0.10460993f}},
		 {{0.115658365f,0.09252669f,0.081850536f},{0.19217081f,0.11209965f,0.08007117f},{0.14412811f,0.104982205f,0.076512456f}},
		 {{0.1423611f,0.18055555f,0.26041666f},{0.048611112f,0.13541667f,0.03125f},{0.2013889f,0.0f,0.0f}},
		 {{0.11516315f,0.09213052f,0.11132438f},{0.15163147f,0.11516315f,0.117082536f},{0.13051823f,0.10556622f,0.061420344f}},
		 {{0.118393235f,0.088794924f,0.14164905f},{0.10782241f,0.10147992f,0.18816067f},{0.063424945f,0.09513742f,0.09513742f}},
		 {{0.12042503f,0.09090909f,0.12396694f},{0.16883117f,0.0f,0.15820543f},{0.116883114f,0.08972845f,0.13105077f}},
		 {{0.041322313f,0.18181819f,0.18842976f},{0.061157025f,0.09256198f,0.18512397f},{0.0f,0.05123967f,0.1983471f}},
		 {{0.11405295f,0.106924646f,0.13747454f},{0.034623217f,0.12830958f,0.09572301f},{0.17617108f,0.10997964f,0.09674134f}},
		 {{0.12101911f,0.10828026f,0.13269639f},{0.0f,0.089171976f,0.1836518f},{0.11571125f,0.10721868f,0.14225054f}},
		 {{0.018599562f,0.1761488f,0.078774616f},{0.17833698f,0.15973742f,0.12363239f},{0.04595186f,0.111597374f,0.10722101f}},
		 {{0.18286814f,0.103946105f,0.089509144f},{0.13955727f,0.10009625f,0.08758421f},{0.08469682f,0.089509144f,0.122232914f}},
		 {{0.14367269f,0.092293054f,0.07802093f},{0.18744053f,0.098001905f,0.06945766f},{0.12749763f,0.08943863f,0.11417697f}},
		 {{0.1380368f,0.16871166f,0.24233128f},{0.02607362f,0.15490797f,0.042944785f},{0.12883435f,0.09815951f,0.0f}},
		 {{0.12798472f,0.09742121f,0.11747851f},{0.12893982f,0.09551098f,0.11747851f},{0.11747851f,0.086914994f,0.11079274f}},
		 {{0.14087513f,0.094983995f,0.1430096f},{0.09178229f,0.09391676f,0.18569905f},{0.034151547f,0.09071505f,0.1248666f}},
		 {{0.148f,0.092f,0.1f},{0.166f,0.006f,0.164f},{0.126f,0.08f,0.118f}},
		 {{0.10819672f,0.22950819f,0.0f},{0.022950819f,0.22950819f,0.0f},{0.09508197f,0.22950819f,0.0852459f}},
		 {{0.12770137f,0.11198428f,0.13752456f},{0.029469548f,0.1237721f,0.09823183f},{0.1827112f,0.1021611f,0.086444005f}},
		 {{0.1106383f,0.121276595f,0.17872341f},{0.0f,0.11914894f,0.11914894f},{0.11914894f,0.10638298f,0.12553191f}},
		 {{0.024590164f,0.16188525f,0.08401639f},{0.20491803f,0.15163934f,0.125f},{0.030737706f,0.094262294f,0.12295082f}},
		 {{0.17977528f,0.08988764f,0.07677902f},{0.14044943f,0.101123594f,0.08988764f},{0.08239701f,0.101123594f,0.13857678f}},
		 {{0.07678245f,0.10786106f,0.07495429f},{0.18647167f,0.100548446f,0.08775137f},{0.12614259f,0.1023766f,0.13711151f}},
		 {{0.126943f,0.15803109f,0.25906736f},{0.038860105f,0.17875648f,0.03626943f},{0.09585492f,0.106217615f,0.0f}},
		 {{0.1163522f,0.0990566f,0.114779875f},{0.121069185f,0.10062893f,0.1399371f},{0.10062893f,0.094339624f,0.11320755f}},
		 {{0.15031646f,0.10759494f,0.13765822f},{0.090189874f,0.099683546f,0.18987341f},{0.06487342f,0.096518986f,0.06329114f}},
		 {{0.13793103f,0.13793103f,0.11494253f},{0.040229887f,0.10344828f,0.057471264f},{0.13793103f,0.13218391f,0.13793103f}},
		 {{0.028391168f,0.16088328f,0.03154574f},{0.23343849f,0.15457413f,0.13880126f},{0.018927446f,0.08832808f,0.14511041f}},
		 {{0.027322404f,0.14754099f,0.09836066f},{0.19672132f,0.14754099f,0.19672132f},{0.0f,0.043715846f,0.1420765f}},
		 {{0.123324394f,0.12600537f,0.1152815f},{0.0f,0.123324394f,0.08310992f},{0.15281501f,0.18230563f,0.09383378f}},
		 {{0.12433155f,0.112299465f,0.09893048f},{0.118983954f,0.13101605f,0.11096257f},{0.09625668f,0.0842246f,0.122994654f}},
		 {{0.14285715f,0.083850935f,0.09006211f},{0.14492753f,0.10248447f,0.12215321f},{0.0942029f,0.0931677f,0.126294f}}};

	/**
	 * The bitmap passed in is replaced by binarised copies in denoise, so this field holds
	 * the cleaned image after the first getOneLineText or getTwoLineText.
	 */
	public BitmapParser(Bitmap bm, CaptureActivity activity) {
		bitMap = bm;
		this.activity = activity;

		// Keys 0 to 79 come in eight runs of ten, each key mapping to itself modulo 10, so the
		// first ten table rows read as 0 to 9, the next ten again as 0 to 9, and so on.
		index_to_value_map.put(0, 0);
		index_to_value_map.put(1, 1);
		index_to_value_map.put(2, 2);
		index_to_value_map.put(3, 3);
		index_to_value_map.put(4, 4);
		index_to_value_map.put(5, 5);
		index_to_value_map.put(6, 6);
		index_to_value_map.put(7, 7);
		index_to_value_map.put(8, 8);
		index_to_value_map.put(9, 9);
		
		index_to_value_map.put(10, 0);
		index_to_value_map.put(11, 1);
		index_to_value_map.put(12, 2);
		index_to_value_map.put(13, 3);
		index_to_value_map.put(14, 4);
		index_to_value_map.put(15, 5);
		index_to_value_map.put(16, 6);
		index_to_value_map.put(17, 7);
		index_to_value_map.put(18, 8);
		index_to_value_map.put(19, 9);
		
		index_to_value_map.put(20, 0);
		index_to_value_map.put(21, 1);
		index_to_value_map.put(22, 2);
		index_to_value_map.put(23, 3);
		index_to_value_map.put(24, 4);
		index_to_value_map.put(25, 5);
		index_to_value_map.put(26, 6);
		index_to_value_map.put(27, 7);
		index_to_value_map.put(28, 8);
		index_to_value_map.put(29, 9);
		
		index_to_value_map.put(30, 0);
		index_to_value_map.put(31, 1);
		index_to_value_map.put(32, 2);
		index_to_value_map.put(33, 3);
		index_to_value_map.put(34, 4);
		index_to_value_map.put(35, 5);
		index_to_value_map.put(36, 6);
		index_to_value_map.put(37, 7);
		index_to_value_map.put(38, 8);
		index_to_value_map.put(39, 9);

		index_to_value_map.put(40, 0);
		index_to_value_map.put(41, 1);
		index_to_value_map.put(42, 2);
		index_to_value_map.put(43, 3);
		index_to_value_map.put(44, 4);
		index_to_value_map.put(45, 5);
		index_to_value_map.put(46, 6);
		index_to_value_map.put(47, 7);
		index_to_value_map.put(48, 8);
		index_to_value_map.put(49, 9);

		index_to_value_map.put(50, 0);
		index_to_value_map.put(51, 1);
		index_to_value_map.put(52, 2);
		index_to_value_map.put(53, 3);
		index_to_value_map.put(54, 4);
		index_to_value_map.put(55, 5);
		index_to_value_map.put(56, 6);
		index_to_value_map.put(57, 7);
		index_to_value_map.put(58, 8);
		index_to_value_map.put(59, 9);

		index_to_value_map.put(60, 0);
		index_to_value_map.put(61, 1);
		index_to_value_map.put(62, 2);
		index_to_value_map.put(63, 3);
		index_to_value_map.put(64, 4);
		index_to_value_map.put(65, 5);
		index_to_value_map.put(66, 6);
		index_to_value_map.put(67, 7);
		index_to_value_map.put(68, 8);
		index_to_value_map.put(69, 9);

		index_to_value_map.put(70, 0);
		index_to_value_map.put(71, 1);
		index_to_value_map.put(72, 2);
		index_to_value_map.put(73, 3);
		index_to_value_map.put(74, 4);
		index_to_value_map.put(75, 5);
		index_to_value_map.put(76, 6);
		index_to_value_map.put(77, 7);
		index_to_value_map.put(78, 8);
		index_to_value_map.put(79, 9);

		// Rows 80 to 85 do not follow the modulo-10 pattern, so their values are set one by one
		// here.
		index_to_value_map.put(80, 2);
		index_to_value_map.put(81, 4);
		index_to_value_map.put(82, 4);
		index_to_value_map.put(83, 2);
		index_to_value_map.put(84, 8);
		index_to_value_map.put(85, 8);
	}

	/**
	 * Writes the bitmap as a PNG named bitName under the scanimage folder of the activity's
	 * storage root, creating the folder if needed. The stream is opened without append, so an
	 * existing file of that name is overwritten; if it cannot be opened the stack trace is printed
	 * and nothing is written.
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap) {
		File file = new File(ScanTool.getRootFilePathHeader(activity)
				+ "/scanimage/");
		if (!file.exists()) {
			file.mkdirs();
		}

		File f = new File(ScanTool.getRootFilePathHeader(activity)
				+ "/scanimage/" + bitName + ".png");
		// A failure to pre-create the file is ignored; the FileOutputStream below creates it too,
		// and its failure is the one that stops the method.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// PNG is lossless, so the quality value of 100 has no effect; flush and close errors are
		// only printed, never thrown.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Treats a pixel as light background when its red, green and blue sum to at least 180,
	 * ignoring alpha: (60,60,60) sums to 180 and passes, (59,60,60) does not.
	 */
	boolean isValidMargin(int pixel) {
	
		int red = (pixel & 0xFF0000) >> 16;
		int green = (pixel & 0xFF00) >> 8;
		int blue = (pixel & 0xFF) >> 0;
		return (red + green + blue) >= 180;
	}
	
	/**
	 * Lower threshold (150), and it also appends each pixel's channels to margin_log. The length is
	 * checked before appending, so margin_log can exceed 10000 by one entry.
	 */
	boolean isValidMargin_test(int pixel) {
	
		int red = (pixel & 0xFF0000) >> 16;
		int green = (pixel & 0xFF00) >> 8;
		int blue = (pixel & 0xFF) >> 0;

		if (margin_log.length() < 10000) {
			margin_log += "[";
			margin_log += ((pixel & 0xFF0000) >> 16);
			margin_log += ",";
			margin_log += ((pixel & 0xFF00) >> 8);
			margin_log += ",";
			margin_log += ((pixel & 0xFF) >> 0);
			margin_log += "]";
		}
		
		return (red + green + blue) >= 150;
	}

	/**
	 * Appends content to FileName.txt at the activity's storage root; append mode means repeated
	 * calls accumulate, and the bytes use the platform default charset. An open failure prints the
	 * stack trace and returns; write, flush and close failures are printed and the method carries
	 * on.
	 */
	public void saveFile(String FileName, String content) {

		File f = new File(ScanTool.getRootFilePathHeader(activity) + "/"
				+ FileName + ".txt");

		try {
			f.createNewFile();
		} catch (IOException e) {
		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			fOut.write(content.getBytes());
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dumps every pixel's r,g,b to 123.txt column by column: each column becomes one string of one
	 * line per row, top row first, appended with one saveFile call, so a bitmap W columns wide
	 * costs W file opens.
	 */
	void record_bitmap(Bitmap bmp)
	{
		int height = bmp.getHeight();// 获取原始图片高度
		int width = bmp.getWidth();// 获取原始图片宽度

		int[] pixels = new int[width * height];
		String[] lines = new String[width];

		for (int i1 = 0; i1 < width; i1++) {
			lines[i1] = "";
		}
		
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		// The size guard comes after getPixels; with zero width the lines array is empty and
		// nothing is written.
		if (height > 0 && width > 0)
			for (int j1 = 0; j1 < width; j1++) {
				for (int i1 = 0; i1 < height; i1++) {

					int grey = pixels[width * i1 + j1];
					int red = ((grey & 0x00FF0000) >> 16);
					int green = ((grey & 0x0000FF00) >> 8);
					int blue = (grey & 0x000000FF);

					lines[j1] += "[";
					lines[j1] += red;
					lines[j1] += ",";
					lines[j1] += green;
					lines[j1] += ",";
					lines[j1] += blue;
					lines[j1] += "]";
					lines[j1] += "\n";
				}
				saveFile("123", lines[j1]);
			}
	}
	
	/**
	 * Reports whether the bottom band, SAVE_MARGIN_RATIO of the height, holds at most one pixel
	 * that fails isValidMargin. Images too short for a band of at least one row, or narrower than
	 * twice the band, report not clean.
	 */
	boolean isBottomClean(Bitmap bmp) {

		boolean bottom_is_clean = false;

		int height = bmp.getHeight();// 获取原始图片高度
		int width = bmp.getWidth();// 获取原始图片宽度

		if (height > 0 && width > 0) {

			// 保存底端区域割取比例
			int save_margin = (int) (height * SAVE_MARGIN_RATIO);
			// With the int truncation the band is empty below 34 rows: 33 × 0.03 is about 0.99 and
			// casts to 0, while 34 gives 1.
			if (save_margin > 0 && save_margin * 2 <= height
					&& save_margin * 2 <= width) {

				int[] pixels = new int[width * height];

				bmp.getPixels(pixels, 0, width, 0, 0, width, height);

				int invalid_cnt = 0;

				// i walks upward from the last row and covers exactly save_margin rows, e.g. rows
				// 99, 98 and 97 for a 100-row image.
				for (int i = height - 1; i > height - save_margin - 1; i--) {
					for (int j = 0; j < width; j++) {

						if (isValidMargin(pixels[width * i + j]) == false) {

							invalid_cnt++;
						}
					}
				}

				// One dark pixel is tolerated; two or more make the band dirty.
				if (invalid_cnt <= 1) {

					bottom_is_clean = true;
				}
			}
		}

		return bottom_is_clean;
	}
	
	/**
	 * Prefixes Content with a timestamp and the global_index-second_index pair and appends it as
	 * one line to the log text file through saveFile. The pattern uses hh, a 12-hour clock with no
	 * AM/PM marker, so morning and afternoon times print alike.
	 */
	@SuppressLint("SimpleDateFormat")
	void log_file(String Content)
	{
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd   hh:mm:ss");
		String date = sDateFormat.format(new Date());
		Content = "[" + date + "] [" + global_index + "-" + second_index + "] " + Content + "\n";
		
		saveFile("tesseract_log", Content);
	}
	
	/**
	 * Maps the mean grey of the kept pixels to a black cutoff and step by its tens digit: a mean
	 * of 95 falls in case 9 and sets BLACK_LIMIT 55 and BLACK_REDUCE_STEP 10. Means from 50 to 189
	 * are accepted; anything else is logged and returns false, leaving both statics unchanged. The
	 * cutoff never drops as the mean rises, from 25 at the dark end to 105 at the light end.
	 */
	Boolean getAvailStartPixelAndStep(int avg_pixel){
		
		boolean isAvail = true;
		switch(avg_pixel / 10)
		{
	        case 5: BLACK_LIMIT = 25; BLACK_REDUCE_STEP = 5; break;
	        case 6: BLACK_LIMIT = 30; BLACK_REDUCE_STEP = 6; break;
	        case 7: BLACK_LIMIT = 40; BLACK_REDUCE_STEP = 7; break;
	        case 8: BLACK_LIMIT = 50; BLACK_REDUCE_STEP = 8; break;
	        case 9: BLACK_LIMIT = 55; BLACK_REDUCE_STEP = 10; break;
	        case 10: BLACK_LIMIT = 65; BLACK_REDUCE_STEP = 12; break;
	        case 11: BLACK_LIMIT = 75; BLACK_REDUCE_STEP = 18; break;
	        case 12: BLACK_LIMIT = 80; BLACK_REDUCE_STEP = 20; break;
	        case 13: BLACK_LIMIT = 100; BLACK_REDUCE_STEP = 10; break;
	        case 14: BLACK_LIMIT = 105; BLACK_REDUCE_STEP = 8; break;
	        // Cases 15 to 17 fall through to 18, so means 150 to 189 all get the same settings as
	        // case 14.
	        case 15: ;
	        case 16: ;
	        case 17: ;
	        case 18: BLACK_LIMIT = 105; BLACK_REDUCE_STEP = 8; break;
	        default:BitmapParser2.logd("invalid avg_pixel:" + avg_pixel); isAvail = false; break;
		}
		
		return isAvail;
	}
	
	/**
	 * Logs black pixel counts per column and per row.
	 */
	void printInfo(Bitmap bmp)
	{
		int height = bmp.getHeight();// 获取原始图片高度
		int width = bmp.getWidth();// 获取原始图片宽度

		int[] pixels = new int[width * height];
		
		/* save info of x-axis, y-axis */
		int black_cnt_x[] = new int[width];
		int black_cnt_y[] = new int[height];
		
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		
		BitmapParser2.logd("x:");
		for (int i = 0; i < width; i++) 
		{
			for (int j = 0; j <height; j++) 
			{
				// Exact comparison with Color.BLACK, so the counts mean something only on a bitmap
				// already binarised by denoise.
				if(pixels[width * j + i] == Color.BLACK)
				{
					black_cnt_x[i]++;
				}
			}
			BitmapParser2.logd("x:" + black_cnt_x[i]);
		}
		
		BitmapParser2.logd("y:");
		for (int i = 0; i < height; i++) 
		{
			for (int j = 0; j <width; j++) 
			{
				if(pixels[width * i + j] == Color.BLACK)
				{
					black_cnt_y[i]++;
				}
			}
			BitmapParser2.logd("Y:" + black_cnt_y[i]);
		}
	}


	/**
	 * Reads the digits in text_area and returns them joined, or an empty string on any rejection.
	 * It narrows text_area in place and paints over pixels of bitMapInfo outside the kept regions,
	 * so callers see both changes afterwards. Steps: trim columns, trim rows, cut words, cut digit
	 * boxes, keep the largest group of similar-height boxes, classify each with doScanNum, and
	 * accept only if the average match distance of the scored boxes is at most 0.2.
	 */
	private String getText(BitMapInfo bitMapInfo, TextPixelArea text_area)
	{
		int rows = 3, columns = 3;
		String final_result = "";
		
		BitmapParser2.logd("getText text_area.x_start:" + text_area.x_start + ",text_area.x_end:" + text_area.x_end + ",text_area.y_start" + text_area.y_start + ", text_area.y_end" + text_area.y_end); 
		
		// Column gaps wider than 6% of the whole bitmap width end the text run in clean_x_axis; a
		// 500-pixel-wide bitmap allows gaps up to 30 columns.
		float max_charactor_distance = bitMap.getWidth() * 0.06f;
		// Columns are trimmed before rows, so clean_y_axis then scans only the kept column range.
		if(clean_x_axis(bitMapInfo, max_charactor_distance, text_area) == false)
		{
			BitmapParser2.logd("invalid bitMap when clean_x_axis");
			final_result = "";
			return final_result;
		}
		if(clean_y_axis(bitMapInfo, 0, text_area) == false)
		{
			BitmapParser2.logd("invalid bitMap when clean_y_axis");
			final_result = "";
			return final_result;
		}
		
		BitmapParser2.logd("bitMap width:" + bitMap.getWidth() + ",height:" + bitMap.getHeight());
		// Both minimums are fractions of the area's own spans after trimming.
		if(!text_area.isValid((text_area.x_end - text_area.x_start + 1)* MIN_TEXT_SPAN_RATIO_X, (text_area.y_end - text_area.y_start + 1) * MIN_TEXT_SPAN_RATIO_Y))
		{
			BitmapParser2.logd("text_area invalid");
			final_result = "";
			return final_result;
		}
		
		List<WordPixelArea> word_area_list = new ArrayList<WordPixelArea>();
		List<NumPixelArea> num_area_list = new ArrayList<NumPixelArea>();
		
		/* get digit list */
		get_words_from_bitmap(bitMapInfo, text_area, word_area_list);
		BitmapParser2.logd("word_area_list size1 is: " + word_area_list.size());
		
		// Removal shifts later items down, so i only advances when the item stays.
		for(int i = 0; i < word_area_list.size();)
		{
			BitmapParser2.logd("x_start:" + word_area_list.get(i).x_start + ",x_end:" + word_area_list.get(i).x_end + ",y_start:" + word_area_list.get(i).y_start + ",y_end:" + word_area_list.get(i).y_end
					+ "width:" + (word_area_list.get(i).x_end - word_area_list.get(i).x_start + 1) + 
					"height:" + (word_area_list.get(i).y_end - word_area_list.get(i).y_start + 1));
				
			if(!word_area_list.get(i).isValid())
			{
				word_area_list.remove(i);
			}
			else
			{
				i++;
			}
		}
		
		BitmapParser2.logd("word_area_list size2 is: " + word_area_list.size());
		if(0 == word_area_list.size())
		{
			BitmapParser2.logd("size of word_area_list is 0");
			final_result = "";
			return final_result;
		}
		
		// Fails when fewer than two words have a normal digit width, since the cutting width for
		// wide words comes from those words.
		if(get_nums_from_word(bitMapInfo, word_area_list, num_area_list) == false)
		{
			BitmapParser2.logd("invalid num_area_list");
			final_result = "";
			return final_result;
		}
		
		BitmapParser2.logd("num_area_list size1 is: " + num_area_list.size());
		
		for(int i = 0; i < num_area_list.size();)
		{
			if(!num_area_list.get(i).isValid())
			{
				num_area_list.remove(i);
			}
			else
			{
				i++;
			}
		}
		if(0 == num_area_list.size())
		{
			BitmapParser2.logd("size of num_area_list is 0");
			final_result = "";
			return final_result;
		}

		// Boxes are grouped by height: each joins the first group whose first member's height h
		// satisfies 0.8 ≤ height / h ≤ 1.2. If the first group was started by a 40-row box, a
		// 34-row box (0.85) joins it and a 30-row box (0.75) starts a new group.
		ArrayList<ArrayList<NumPixelArea>> total_list = new ArrayList<ArrayList<NumPixelArea>>();
		ArrayList<NumPixelArea> area_list = new ArrayList<NumPixelArea>();
		
		area_list.add(num_area_list.get(0));
		total_list.add(area_list);
		
		for(int i = 1; i < num_area_list.size(); i++)
		{
			int height = num_area_list.get(i).y_end - num_area_list.get(i).y_start + 1;
			BitmapParser2.logd("num_area_list height:" + height);
			int j = 0;
			boolean array_exist = false;

			for(j = 0; j < total_list.size(); j++)
			{
				ArrayList<NumPixelArea> list = total_list.get(j);
				NumPixelArea area = list.get(0);
			
				int h = area.y_end - area.y_start + 1;
			
				if((float)height / h >= 0.8 && (float)height / h <= 1.2)
				{
					list.add(num_area_list.get(i));
					array_exist = true;
					break;
				}
			}
		
			if(!array_exist)
			{
				ArrayList<NumPixelArea> new_area_list = new ArrayList<NumPixelArea>();
				new_area_list.add(num_area_list.get(i));
				total_list.add(new_area_list);
			}
		}
		
		/* get max valid total_list */
		int max_list_cnt = 0, max_list_index = 0;
		// Strict > keeps the earliest of equally large groups.
		for(int i = 0; i < total_list.size(); i++)
		{
			int cnt = total_list.get(i).size();
			if(cnt > max_list_cnt)
			{
				max_list_cnt = cnt;
				max_list_index = i;
			}
		}
		
		BitmapParser2.logd("num_area_list valid count:" + max_list_cnt + ", total count:" + num_area_list.size() + ", sizeof total_list:" + total_list.size());
		
		/* too many invalid area */
		if(num_area_list.size() * 0.6 > max_list_cnt)
		{
			// At least 60% of the boxes must share the winning height: with 10 boxes a group of 6
			// passes and a group of 5 fails.
			BitmapParser2.logd("too many invalid area in num_area_list, valid count:" + max_list_cnt + ", toal count" + num_area_list.size());
			final_result = "";
			return final_result;
		}

		List<NumPixelArea> num_area_list1 = total_list.get(max_list_index);
		
		BitmapParser2.logd("num_area_list size2 is: " + num_area_list1.size());

		float total_confidence = 0;
		int doubt_cnt = 0, scaned_cnt = 0;
		// Every box adds its character, even a poor match; only boxes with a non-zero distance
		// count toward the average, so boxes decided by the narrow-digit path, which report 0, do
		// not.
		for(int i = 0; i < num_area_list1.size(); i++)
		{
			NumScanResult scan_result = doScanNum(bitMapInfo, num_area_list1.get(i), rows, columns);

			final_result = final_result + scan_result.result;
			if(scan_result.confidence != 0)
			{
				scaned_cnt++;
				if(scan_result.confidence > 0.3f)
				{
					doubt_cnt++;
				}
				total_confidence += scan_result.confidence;
			}
		}
		
		// 验证
		
		if(scaned_cnt == 0)
		{
			// Reached when every box was scored 0, for example when all went through the
			// narrow-digit path.
			BitmapParser2.logd("scaned count is 0");
			final_result = "";
			return final_result;
		}
		
		// Distances 0.10, 0.15 and 0.40 average about 0.217 and the whole line is rejected; 0.10,
		// 0.15 and 0.30 average about 0.183 and it is accepted.
		float avg_confidence = total_confidence / scaned_cnt;
		BitmapParser2.logd("avg_confidence:" + avg_confidence);
		if(avg_confidence > 0.2)
		{
			BitmapParser2.logd("scan result not convincable, avg_confidence:" + avg_confidence);
			final_result = "";
			return final_result;
		}
		
		BitmapParser2.logd("scan success final text is: " + final_result);
		
		return final_result;
	}
	
	
	/**
	 * Treats the whole denoised bitmap as one line and returns its digits, or an empty string if
	 * denoise fails or fewer than MIMI_NUM_LEN - 1, that is 9, characters are read. Because
	 * denoise replaces bitMap, a second call starts from the already cleaned image.
	 */
	@Override
	public String getOneLineText()
	{
		String final_result = "";
			
		if(denoise() == false)
		{
			BitmapParser2.logd("releaseSounds failed");
			return final_result;
		}
		
		TextPixelArea text_area = new TextPixelArea(0, bitMap.getWidth() - 1, 0, bitMap.getHeight() - 1);
		
		BitMapInfo bitMapInfo = new BitMapInfo(bitMap);
		
		final_result = getText(bitMapInfo, text_area);
		
		if(final_result.length() < MIMI_NUM_LEN - 1)
		{
			final_result = "";
		}
		
		return final_result;
	}

	/**
	 * Splits the denoised bitmap into an upper band, read into text_mimi, and a lower band, read
	 * into text_pass, and returns both joined by a newline. Both getText calls share one
	 * BitMapInfo, so the split marker row and the colours painted while reading the upper band are
	 * still in the array when the lower band is read. Returns an empty string if denoise, the
	 * split, either band's validity or either length check fails.
	 */
	@Override
	public String getTwoLineText()
	{
		String final_result = "";
			
		if(denoise() == false)
		{
			BitmapParser2.logd("releaseSounds failed");
			return final_result;
		}
		
		TextPixelArea text_area = new TextPixelArea(0, bitMap.getWidth() - 1, 0, bitMap.getHeight() - 1);
		
		BitMapInfo bitMapInfo = new BitMapInfo(bitMap);
		
		bitMapInfo.Print("before split_mimi_pass");
		
		TextPixelArea text_area_mimi = new TextPixelArea(), text_area_pass = new TextPixelArea();
		
		/* separate mimi and pass */
		if(split_mimi_pass(bitMapInfo, text_area, text_area_mimi, text_area_pass) == false)
		{
			BitmapParser2.logd("invalid bitMap when split_mimi_pass");
			final_result = "";
			return final_result;
		}

		// isValid needs each band to span more than one row and more than one column.
		if(text_area_mimi.isValid() && text_area_pass.isValid())
		{
			
			String text_mimi = getText(bitMapInfo, text_area_mimi);
			String text_pass = getText(bitMapInfo, text_area_pass);

			BitmapParser2.logd("getTwoLineText mimi:" + text_mimi + ", pass:" + text_pass);
			// Length floors are 9 for the upper band and 14 for the lower one.
			if(text_mimi.length() >= MIMI_NUM_LEN - 1 && text_pass.length() >= MIMI_PWD_LEN - 1)
			{
				final_result = text_mimi + "\n" + text_pass;
			}
			else
			{
				final_result = "";
				BitmapParser2.logd("getTwoLineText invalid result, mimi:" + text_mimi + ", pass:" + text_pass);
				return final_result;
			}
		}
		else
		{
			BitmapParser2.logd("text_area_mimi or text_area_pass invalid");
			final_result = "";
			return final_result;
		}

		return final_result;
	}

	/* 1  is not valid , so write a function to judge it*/
	boolean isNumberOne(BitMapInfo info, NumPixelArea area)
	{
		// Decides a narrow box is a 1 when at least 60% of its height holds black: a box 50 rows
		// high needs 30 such rows.
		int black_cnt = 0;

		// The loops use exclusive ends, so the bottom row and right column of the box are not
		// examined; a row counts once however many black pixels it has.
		for(int i = area.y_start; i < area.y_end; i++)
		{
			for(int j = area.x_start; j < area.x_end; j++)
			{
				if(info.pixels[i * info.width + j] == Color.BLACK)
				{
					black_cnt++;
					break;
				}
			}
		}

		if(black_cnt >= (area.y_end - area.y_start + 1) * 0.6)
		{
			return true;
		}

		return false;
	}

	/**
	 * Result of one box: result is the character read, possibly empty, and confidence is the
	 * template distance, where lower is better and 0 marks a box decided by isNumberOne rather
	 * than by the table.
	 */
	class NumScanResult{
		public String result;
		public float confidence;
		NumScanResult(String res, float conf)
		{
			result = res;
			confidence = conf;
		}
	}
	
	/**
	 * Classifies one box. Boxes narrower than 0.4 of their height are passed to isNumberOne; the
	 * rest are split into a rows-by-columns grid, each cell's share of the box's black pixels is
	 * computed, and the table row with the smallest summed absolute difference is reported, with
	 * that sum as confidence.
	 */
	NumScanResult doScanNum(BitMapInfo info, NumPixelArea area, int rows, int columns)
	{
		String result = "";
		float confidence = 0;
		
		final int num_width = area.x_end - area.x_start + 1;
		final int num_height = area.y_end - area.y_start + 1;
		BitmapParser2.logd("single number width:" + num_width + ",height:" + num_height + ",ratio:" + (float)num_width / num_height);
		
		/* process the number 1 */
		if((float)num_width / num_height < MIN_DIGIT_X_Y_NOT_1_RATIO)
		{
			BitmapParser2.logd("confidence:0");
			// A box 10 wide and 40 high has ratio 0.25 and is read as 1 or as nothing.
			if(isNumberOne(info, area))
			{
				result = "1";
			}
			else
			{
				result = "";
			}
			return new NumScanResult(result, 0);
		}


		int width[] = new int [columns];
		int ver_start[] = new int[columns];


		int height[] = new int [rows];
		int hor_start[] = new int[rows];

		int total_cnt = 0;

		int cnt[][] = new int[rows][columns];
		float[][] ratio = new float[rows][columns];

		/* get every block width and start pos */
		for (int i = 0; i < columns; i++) {
			// Leftover columns go to the first cells: a 22-wide box gives widths 8, 7 and 7,
			// starting at x_start, x_start + 8 and x_start + 15.
			width[i] = num_width / columns;
		}
		for (int i = 0; i < num_width % columns; i++) {
			width[i]++;
		}

		ver_start[0] = area.x_start;
		for (int i = 1; i < columns; i++)
			ver_start[i] = ver_start[i - 1] + width[i - 1];


		/* get every block height and start pos */
		for (int i = 0; i < rows; i++) {
			// Rows split the same way: 41 rows give bands of 14, 14 and 13.
			height[i] = num_height / rows;
		}
		for (int i = 0; i < num_height % rows; i++) {
			height[i]++;
		}

		hor_start[0] = area.y_start;
		for (int i = 1; i < rows; i++)
			hor_start[i] = hor_start[i - 1] + height[i - 1];

		/* get every block black cnt */
		for (int i = 0; i < rows; i++) {

			for (int j = 0; j < columns; j++) {

				for (int m = hor_start[i]; m < hor_start[i] + height[i]; m++) {
					for (int n = ver_start[j]; n < ver_start[j] + width[j]; n++) {

						/* left up pixel is 0, 0 */
						int pixel_index = m * info.width + n;

						if (info.pixels[pixel_index] == Color.BLACK) {
							cnt[i][j]++;
							total_cnt++;
						}
					}

				}
			}
		}
		
		// Each cell is divided by the box's total, so a grid sums to 1; with no black pixel at
		// all, the 0/0 float division gives NaN in every cell.
		for (int m = 0; m < rows; m++) {
			for (int n = 0; n < columns; n++) {

				ratio[m][n] = (float)cnt[m][n] / total_cnt;
			}
		}
		
		/* get max possibility number */
		int index = 0;
		// Start value 1.0 means a row must differ by less than 1.0 in total to be chosen;
		// otherwise, including when every diff is NaN, index 0 and confidence 1.0 are returned.
		float min_diff = 1.0f;
		
		for(int dict_index = 0; dict_index < num_pixels_ratio.length; dict_index++)
		{
			/* get difference */
			float diff = 0;
			for (int m = 0; m < rows; m++) {
				for (int n = 0; n < columns; n++) {
			
					diff += Math.abs(num_pixels_ratio[dict_index][m][n] - ratio[m][n]);
				}
			}
			
			if(diff < min_diff)
			{
				index = dict_index;
				min_diff = diff;
			}
		}
		
		BitmapParser2.logd("index:" + index + "confidence:" + min_diff + "value:" + index_to_value_map.get(index));
		
		result = index_to_value_map.get(index).toString();
		confidence = min_diff;
		
		return new NumScanResult(result, confidence);
	}

	/**
	 * Returns the decoded file, or null if the file does not exist, cannot be decoded, or decoding
	 * throws; exceptions are swallowed.
	 */
	private Bitmap getDiskBitmap(String pathString)
	{
	    Bitmap bitmap = null;
	    try
	    {
	        File file = new File(pathString);
	        if(file.exists())
	        {
	            bitmap = BitmapFactory.decodeFile(pathString);
	        }
	    } catch (Exception e)
	    {
	    }

	    return bitmap;
	}
	
	/**
	 * The order matters. denoise1 must run first because it sets avg_pixel,
	 * getAvailStartPixelAndStep turns that into BLACK_LIMIT, denoise2 thresholds with it, and
	 * denoise7 only works on the exact black and white values that denoise2 produces.
	 */
	private Boolean denoise() {
		bitMap = denoise1(bitMap);
		// Null means denoise1 found no low-saturation pixel to average.
		if (bitMap == null)
			return false;
		// A mean outside 50 to 189 stops here, and the log counters move so later log lines show a
		// new global index.
		if (getAvailStartPixelAndStep(avg_pixel) == false) {
			BitmapParser2.logd("invalid pmg too dark or too light");
			global_index++;
			second_index = 0;
			return false;
		}

		// denoise2 turns every pixel into exactly Color.BLACK or Color.WHITE, the two values
		// denoise7 and every later scan compare against.
		bitMap = denoise2(bitMap);
		bitMap = denoise7(bitMap);
		
		return true;
	}

	/**
	 * For any scan type, result[0] must be longer than 5 characters. When
	 * CaptureActivity.getScanType() equals "mmcard", the array also needs a second, non-empty
	 * entry, with the first at least MIMI_NUM_LEN and the second at least MIMI_PWD_LEN long.
	 */
	boolean isValidResult(String[] result) {
		String restring0 = result[0];
		
		if (restring0 != null && restring0.length() > 5) {
			if(CaptureActivity.getScanType().equals("mmcard")){
				if (result.length < 2) {
					return false;
				}
				String restring1 = result[1];
				if (restring1 != null && restring1.length() > 0 && restring0.length() >= MIMI_NUM_LEN 
						&& restring1.length() >= MIMI_PWD_LEN) {
					return true;
				} else {
					return false;
				}				
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Whitens coloured pixels and measures the mean grey of the rest. For each pixel the squared
	 * deviations of its channels from their integer mean are summed; above 500 the pixel becomes
	 * white, otherwise it keeps its colour and its mean goes into the average stored in the static
	 * avg_pixel. Returns a new opaque bitmap, or null when no pixel was kept.
	 */
	private Bitmap denoise1(Bitmap bmp) {
		int height = bmp.getHeight();
		int width = bmp.getWidth();

		int[] pixels = new int[width * height];

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		int alpha = 0xFF << 24;
		int total_pixels = 0;
		int calc_cnt = 0;

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {

				int grey = pixels[width * i + j];
				int red = ((grey & 0x00FF0000) >> 16);
				int green = ((grey & 0x0000FF00) >> 8);
				int blue = (grey & 0x000000FF);

				// (200,100,100) has mean 133 and deviations 67, -33 and -33, whose squares sum to
				// 6667, so it becomes white; (100,110,90) has mean 100 and sum 200, so it is kept
				// and adds 100 to the total.
				int avg_color = (red + green + blue) / 3;
				int variance = ((red - avg_color) * (red - avg_color)
						+ (green - avg_color) * (green - avg_color) + (blue - avg_color)
						* (blue - avg_color));

				if (variance > 500) {

					red = 255;
					green = 255;
					blue = 255;
				} else {
					total_pixels += avg_color;
					calc_cnt++;
				}

				// Alpha is forced to 0xFF, so any transparency in the source is dropped.
				grey = alpha | (red << 16) | (green << 8) | blue;
				pixels[width * i + j] = grey;
			}
		}

		Bitmap newBmp = null;
		
		// This check keeps an image whose pixels were all whitened from dividing by zero.
		if (calc_cnt != 0) {
		
			// Truncating integer mean; the int sum holds up to 255 per kept pixel for roughly 8.4
			// million kept pixels.
			avg_pixel = total_pixels / calc_cnt;

			newBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
		}

		return newBmp;
	}

	/**
	 * Binarises around BLACK_LIMIT. A pixel whose channel mean is above the limit becomes white,
	 * and one equal to or below it becomes black; with a limit of 55, a mean of 55 is black and 56
	 * is white. Pixels whitened in denoise1 have a mean of 255, which is above every limit in
	 * the table, so they stay white.
	 */
	private Bitmap denoise2(Bitmap bmp) {
		int height = bmp.getHeight();// 获取原始图片高度
		int width = bmp.getWidth();// 获取原始图片宽度

		int[] pixels = new int[width * height];

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		int alpha = 0xFF << 24;

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {

				int grey = pixels[width * i + j];
				int red = ((grey & 0x00FF0000) >> 16);
				int green = ((grey & 0x0000FF00) >> 8);
				int blue = (grey & 0x000000FF);
				
				int avg_color = (red + green + blue) / 3;
				
				if(avg_color > BLACK_LIMIT)
				{
					red = 255;
					green = 255;
					blue = 255;
				}
				else
				{
					red = 0;
					green = 0;
					blue = 0;
				}
				// With alpha forced to 0xFF the two results equal Color.BLACK and Color.WHITE
				// exactly, which is what the == tests in every later step rely on.
				grey = alpha | (red << 16) | (green << 8) | blue;
				pixels[width * i + j] = grey;
			}
		}

		Bitmap newBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
		return newBmp;
	}
	
	/**
	 * Inclusive rectangle in bitmap coordinates: x_end and y_end are the last column and row
	 * inside, so a width is x_end - x_start + 1. Fields are public and rewritten in place by the
	 * trimming scans.
	 */
	public class PixelArea
	{
		public int x_start;
		public int x_end;
		public int y_start;
		public int y_end;

		public PixelArea(){}

		public PixelArea(int xstart, int xend, int ystart, int yend)
		{
			x_start = xstart;
			x_end = xend;
			y_start = ystart;
			y_end = yend;
		}

		/**
		 * Needs at least two columns and two rows; a default-constructed area, all zeros, is
		 * invalid.
		 */
		Boolean isValid()
		{
			if(x_end - x_start <= 0 || y_end - y_start <= 0)
			{
				return false;
			}

			return true;
		}

		/**
		 * Narrows y_start and y_end to the tallest vertical run of rows holding black within the
		 * area's columns. Blank gaps up to a tenth of the height are bridged; longer ones close
		 * the run. Rows outside the kept run are painted red in these columns, hiding any black
		 * there from later scans. If no row holds black, the area is left unchanged.
		 */
		void horizontalResize(BitMapInfo info)
		{
			int max_word_start = -1, max_word_end = -2;
			int black_start = -1, white_start = -1;
			
			int pixels[] = info.pixels;
			
			for (int i = y_start; i <= y_end; i++) 
			{
				boolean has_black = false;
				for (int j = x_start; j <= x_end; j++) 
				{
					if (pixels[info.width * i + j] == Color.BLACK)
					{
						has_black = true;
						break;
					}
				}
				
				if(has_black == false)
				{
					/* is word's last line */
					if(i >= y_end)
					{
						// The last row is blank: an open run is closed at the row before it, or
						// just before its pending gap if one had started.
						if(black_start != -1)
						{
							if(white_start == -1)
							{
								if(i - black_start > max_word_end - max_word_start + 1)
								{
									max_word_end = i - 1;
									max_word_start = black_start;
								}
							}
							else
							{
								if(white_start - black_start > max_word_end - max_word_start + 1)
								{
									max_word_end = white_start - 1;
									max_word_start = black_start;
								}
							}
						}
						
						break;
					}
					
					// With a 50-row area the gap must exceed 5 rows counted from its first blank
					// row, so the run closes on the seventh consecutive blank row, at white_start
					// + 6, ending at white_start - 1. The closed run replaces the best one only if
					// strictly taller, so ties keep the upper run.
					if(black_start != -1)
					{
						if(white_start != -1)
						{
							/* a white gap taller than a tenth of the area ends the word */
							if(i - white_start > 0.1 * (y_end - y_start + 1))
							{
								if(white_start - black_start > max_word_end - max_word_start + 1)
								{
									max_word_end = white_start - 1;
									max_word_start = black_start;
								}
								black_start = -1;
								white_start = -1;
							}
						}
						else
						{
							white_start = i;
						}
					}
					
					continue;
				}
				
				/* is word's last line */
				if(i >= y_end)
				{
					// The last row has black, so the open run ends on it; comparing i -
					// black_start with end - start is the same height-against-height test as in
					// the blank-row branch.
					if(black_start != -1)
					{
						if(i - black_start > max_word_end - max_word_start)
						{
							max_word_end = i;
							max_word_start = black_start;
						}
					}
					else
					{
						// A black last row with no open run is a one-row run, taken only if
						// nothing or a single row was kept so far.
						if(1 > max_word_end - max_word_start)
						{
							max_word_end = i;
							max_word_start = i;
						}
					}
					
					break;
				}
				
				/* a black line ends the white gap */
				white_start = -1;

				/* start line of word area */
				if(black_start == -1)
				{
					black_start = i;
				}
				
				continue;
			}
			
			BitmapParser2.logd("horizontalResize max_word_start:" + max_word_start + ", max_word_end:" + max_word_end + "y_start:" + y_start + "y_end:" + y_end + "x_start:" + x_start + "x_end:" + x_end);
			// max_word_start stays -1 when no row had black, so the area and pixels are left
			// untouched.
			if(max_word_start <= -1 || max_word_end > y_end)
			{
				BitmapParser2.logd("horizontalResize max_word_end - max_word_start + 1:" + (max_word_end - max_word_start + 1));
				return;
			}
				
			/* write small bar above the word area for debugging */
			for (int j = x_start; j <= x_end; j++) 
			{
				// Red is not Color.BLACK, so black above or below the kept run in these columns is
				// invisible to later scans.
				for (int i = y_start; i < max_word_start; i++) 
				{
					pixels[info.width * i + j] = Color.RED;
				}
			}
					
			/* write small bar under the word area for debugging */
			for (int j = x_start; j <= x_end; j++) 
			{
				for (int i = max_word_end + 1; i <= y_end; i++) 
				{
					pixels[info.width * i + j] = Color.RED;
				}
			}
			
			this.y_start = max_word_start;
			this.y_end = max_word_end;
		}
	};

	/**
	 * Row-major copy of a bitmap's pixels, pixel (x, y) at y * width + x. The scans and trimming
	 * methods read and paint this same array, so it carries the marks of every earlier step.
	 */
	public class BitMapInfo {
		public int height;
		public int width;
		public int[] pixels;

		public BitMapInfo(Bitmap bmp) {
			height = bmp.getHeight();
			width = bmp.getWidth();

			pixels = new int[width * height];

			bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		}

		public void Print(String tag)
		{
			 Bitmap newBmp = Bitmap.createBitmap(width, height,
			 Config.ARGB_8888);
			 newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
		}
	}

	/**
	 * Narrows text_area's rows to the tallest run of rows holding black within its columns. A
	 * single blank row is bridged, but a second blank row in a row closes the run: black rows 10
	 * to 20, blank row 21 and black rows 22 to 30 make one run 10 to 30. Rows outside the kept run
	 * are painted green across the area's columns. Returns false when no row holds black.
	 */
	private  boolean clean_y_axis(BitMapInfo info, float max_charactor_distance, TextPixelArea text_area)
	{
		int black_start = -1, white_start = -1;
		int max_word_start = -1, max_word_end = -2;
		
		int pixels[] = info.pixels;
		
		for (int i = text_area.y_start; i <= text_area.y_end; i++) 
		{
			boolean has_black = false;
			for (int j = text_area.x_start; j <= text_area.x_end; j++) 
			{
				if (pixels[info.width * i + j] == Color.BLACK)
				{
					has_black = true;
					break;
				}
			}
			
			if(has_black == false)
			{
				/* is word's last line */
				if(i >= text_area.y_end)
				{
					if(black_start != -1)
					{
						if(white_start == -1)
						{
							if(i - black_start > max_word_end - max_word_start + 1)
							{
								max_word_end = i - 1;
								max_word_start = black_start;
							}
						}
						else
						{
							if(white_start - black_start > max_word_end - max_word_start + 1)
							{
								max_word_end = white_start - 1;
								max_word_start = black_start;
							}
						}
					}
					
					break;
				}
				
				if(black_start != -1)
				{
					// Second consecutive blank row: the run ends just before the first blank row
					// and replaces the best one only if strictly taller.
					if(white_start != -1)
					{
						if(white_start - black_start > max_word_end - max_word_start + 1)
						{
							max_word_end = white_start - 1;
							max_word_start = black_start;
						}
						black_start = -1;
						white_start = -1;
					}
					else
					{
						white_start = i;
					}
				}
				else
				{
					// A pending gap with no open run is treated as an inconsistent state and fails
					// the whole read.
					if(white_start != -1)
					{
						BitmapParser2.logd("inner error 22");
						return false;
					}
				}
				
				continue;
			}
			
			/* is word's last line */
			if(i >= text_area.y_end)
			{
				if(black_start != -1)
				{
					if(i - black_start > max_word_end - max_word_start)
					{
						max_word_end = i;
						max_word_start = black_start;
					}
				}
				else
				{
					if(1 > max_word_end - max_word_start)
					{
						max_word_end = i;
						max_word_start = i;
					}
				}
				
				break;
			}
			
			/* a black line ends the white gap */
			white_start = -1;

			/* start line of word area */
			if(black_start == -1)
			{
				black_start = i;
			}
			
			continue;
		}
		
		BitmapParser2.logd("clean_y_axis max_word_start:" + max_word_start + ", max_word_end:" + max_word_end + "text_area.y_start:" + text_area.y_start + "text_area.y_end:" + text_area.y_end + "text_area.x_start:" + text_area.x_start + "text_area.x_end:" + text_area.x_end);
		// Fails when no run was found; text_area and the pixels are then untouched.
		if(max_word_start <= -1 || max_word_end > text_area.y_end)
		{
			BitmapParser2.logd("clean_y_axis max_word_end - max_word_start + 1:" + (max_word_end - max_word_start + 1));
			return false;
		}
		else
		{
			/* write small bar above the word area for debugging */
			for (int j = text_area.x_start; j <= text_area.x_end; j++) 
			{
				for (int i = text_area.y_start; i < max_word_start; i++) 
				{
					pixels[info.width * i + j] = Color.GREEN;
				}
			}
			
			/* write small bar under the word area for debugging */
			for (int j = text_area.x_start; j <= text_area.x_end; j++) 
			{
				for (int i = max_word_end + 1; i <= text_area.y_end; i++) 
				{
					pixels[info.width * i + j] = Color.GREEN;
				}
			}

			// Changing text_area here changes the caller's object, which getText goes on to use.
			text_area.y_start = max_word_start;
			text_area.y_end = max_word_end;

			Bitmap newBmp = Bitmap.createBitmap(info.width, info.height,
					Config.ARGB_8888);
			newBmp.setPixels(pixels, 0, info.width, 0, 0, info.width, info.height);
		}
		
		return true;
	}

	/**
	 * Same run search as clean_y_axis but across columns, keeping the widest run and bridging
	 * blank gaps up to max_charactor_distance columns. Columns outside the kept run, within the
	 * area's rows, are painted blue, and text_area's x bounds are narrowed in place. Returns false
	 * when no column holds black.
	 */
	private  boolean clean_x_axis(BitMapInfo info, float max_charactor_distance, TextPixelArea text_area)
	{
		int height = text_area.y_end - text_area.y_start + 1;
		int width = text_area.x_end - text_area.x_start + 1;
		
		int black_start = -1, white_start = -1;
		int max_word_start = -1, max_word_end = -2;
		
		int pixels[] = info.pixels;
		
		for (int j = text_area.x_start; j <= text_area.x_end; j++) 
		{
			boolean has_black = false;
			for (int i = text_area.y_start; i <= text_area.y_end; i++) 
			{
				if (pixels[info.width * i + j] == Color.BLACK)
				{
					has_black = true;
					break;
				}
			}
			
			if(has_black == false)
			{
				/* is word's last line */
				if(j >= text_area.x_end)
				{
					if(black_start != -1)
					{
						if(white_start == -1)
						{
							if(j - black_start > max_word_end - max_word_start + 1)
							{
								max_word_end = j - 1;
								max_word_start = black_start;
							}
						}
						else
						{
							if(white_start - black_start > max_word_end - max_word_start + 1)
							{
								max_word_end = white_start - 1;
								max_word_start = black_start;
							}
						}
					}
					
					break;
				}
				
				if(black_start != -1)
				{
					if(white_start != -1)
					{
						/* a gap wider than max_charactor_distance ends the text */
						if(j - white_start > max_charactor_distance)
						{
							// With a distance of 30 the run closes when j reaches white_start +
							// 31, on the 32nd consecutive blank column, and ends at white_start -
							// 1.
							if(white_start - black_start > max_word_end - max_word_start + 1)
							{
								max_word_end = white_start - 1;
								max_word_start = black_start;
							}
							
							black_start = -1;
							white_start = -1;
						}
					}
					else
					{
						white_start = j;
					}
				}
				else
				{
					if(white_start != -1)
					{
						BitmapParser2.logd("inner error 2");
						return false;
					}
				}
				
				continue;
			}
			
			/* is word's last line */
			if(j >= text_area.x_end)
			{
				if(black_start != -1)
				{
					if(j - black_start > max_word_end - max_word_start)
					{
						max_word_end = j;
						max_word_start = black_start;
					}
				}
				else
				{
					if(1 > max_word_end - max_word_start)
					{
						max_word_end = j;
						max_word_start = j;
					}
				}
				
				break;
			}
			
			/* a black line ends the white gap */
			white_start = -1;
			
			/* start line of word area */
			if(black_start == -1)
			{
				black_start = j;
			}
			
			continue;
		}
		
		BitmapParser2.logd("clean_x_axis width:" + width + ", height:" + height + "max_word_start:" + max_word_start + ", max_word_end:" + max_word_end);
		if(max_word_start <= -1 || max_word_end > text_area.x_end)
		{
			BitmapParser2.logd("clean_x_axis width:" + width + ", height:" + height + "max_word_start:" + max_word_start + ", max_word_end:" + max_word_end);
			return false;
		}
		else
		{
			/* write small bar at the left of text area for debugging */
			for (int i = text_area.y_start; i <= text_area.y_end; i++) 
			{
				for (int j = text_area.x_start; j < max_word_start; j++) 
				{
					pixels[info.width * i + j] = Color.BLUE;
				}
			}
				
			/* write small bar at the right of text area for debugging */
			for (int i = text_area.y_start; i <= text_area.y_end; i++) 
			{
				// Walks left from x_end down to the column after max_word_end, painting everything
				// right of the kept run.
				for (int j = text_area.x_end; j > max_word_end; j--) 
				{
					pixels[info.width * i + j] = Color.BLUE;
				}
			}
			
			
			text_area.x_start = max_word_start;
			text_area.x_end = max_word_end;
	
			Bitmap newBmp = Bitmap.createBitmap(info.width, info.height,
					Config.ARGB_8888);
			newBmp.setPixels(pixels, 0, info.width, 0, 0, info.width, info.height);
		}
		
		return true;
	}


	/**
	 * Two passes over a binarised image with a 3x3 window that includes the pixel itself and is
	 * clipped at the borders. The first removes black specks: a black pixel stays black only if
	 * its window in the source holds at least limit black pixels. The second fills holes: a white
	 * pixel of that result turns black if its window there holds at least limit black pixels.
	 * Reading one array and writing the other keeps each pass independent of scan order.
	 */
	private Bitmap denoise7(Bitmap bmp) {
		int height = bmp.getHeight();// 获取原始图片高度
		int width = bmp.getWidth();// 获取原始图片宽度

		int[] pixels_src = new int[width * height];
		int[] pixels_dst = new int[width * height];

		bmp.getPixels(pixels_src, 0, width, 0, 0, width, height);

		// Threshold shared by both passes; the count includes the centre pixel, so in the first
		// pass a black pixel needs at least three black neighbours.
		int limit = 4;

		for (int i = 0; i < height; i++) {

			for (int j = 0; j < width; j++) {

				// Only exact white is copied straight through; every other value, which after
				// denoise2 is black, is tested.
				if (pixels_src[width * i + j] == Color.WHITE) {

					pixels_dst[width * i + j] = Color.WHITE;
					continue;
				}

				/* black dot detect */
				int black_cnt = 0;

				/* row */
				int row_start = 0 < i - 1 ? i - 1 : 0;
				// Windows are clipped at the edges, so a corner pixel sees only 4 cells and stays
				// black in the first pass only if all 4 are black.
				int row_end = i + 1 < height - 1 ? i + 1 : height - 1;

				/* column */

				for (int m = row_start; m <= row_end; m++) {

					int col_start = 0 < j - 1 ? j - 1 : 0;
					int col_end = j + 1 <= width - 1 ? j + 1 : width - 1;

					for (int n = col_start; n <= col_end; n++) {

						if (pixels_src[m * width + n] == Color.BLACK) {

							black_cnt++;
						}
					}

				}

				// A lone black pixel counts 1 and turns white; a pixel in a 2x2 black block counts
				// 4 and stays.
				if (black_cnt < limit) {

					pixels_dst[width * i + j] = Color.WHITE;
				}

				else {

					pixels_dst[width * i + j] = Color.BLACK;
				}

			}
		}

		// The second pass reads the speck-free result in pixels_dst and writes the final image
		// back into pixels_src, which is no longer needed as input.
		for (int i = 0; i < height; i++) {

			for (int j = 0; j < width; j++) {

				if (pixels_dst[width * i + j] == Color.BLACK) {

					pixels_src[width * i + j] = Color.BLACK;
					continue;
				}

				/* white dot detect */
				int black_cnt = 0;

				/* row */
				int row_start = 0 < i - 1 ? i - 1 : 0;
				int row_end = i + 1 < height - 1 ? i + 1 : height - 1;

				/* column */

				for (int m = row_start; m <= row_end; m++) {

					int col_start = 0 < j - 1 ? j - 1 : 0;
					int col_end = j + 1 <= width - 1 ? j + 1 : width - 1;

					for (int n = col_start; n <= col_end; n++) {

						if (pixels_dst[m * width + n] == Color.BLACK) {

							black_cnt++;
						}
					}

				}

				// A white pixel with at least four black cells in its window, such as a one-pixel
				// hole inside a stroke, becomes black.
				if (black_cnt < limit) {

					pixels_src[width * i + j] = Color.WHITE;
				}

				else {

					pixels_src[width * i + j] = Color.BLACK;
				}

			}
		}

		Bitmap newBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		newBmp.setPixels(pixels_src, 0, width, 0, 0, width, height);
		return newBmp;
	}
	
	/**
	 * Area for a whole line or band of text, passed through getText and narrowed in place by
	 * clean_x_axis and clean_y_axis.
	 */
	public class TextPixelArea extends PixelArea
	{
		public TextPixelArea(){ super();}
		public TextPixelArea(int xstart, int xend, int ystart, int yend)
		{
			super(xstart, xend, ystart, yend);
		}
		
		/**
		 * Passes when the inclusive width is at least min_width and the inclusive height at least
		 * min_height; unlike the inherited isValid, it accepts a single row or column when the
		 * minimums allow.
		 */
		Boolean isValid(float min_width, float min_height)
		{
			BitmapParser2.logd("TextPixelArea:x:" + (x_end - x_start + 1) + " or y:" + (y_end - y_start + 1) + "expect longer than x:" + min_width + " or y:" + min_height);
			
			if(x_end - x_start + 1 < min_width || y_end - y_start + 1 < min_height)
			{
				BitmapParser2.logd("invalid text:x:" + (x_end - x_start + 1) + " or y:" + (y_end - y_start + 1) + "expect longer than x:" + min_width + " or y:" + min_height);
				return false;
			}
			
			return true;
		}
			
	};
	
	/**
	 * One run of black columns cut out by get_words_from_bitmap; it may hold several touching
	 * digits until get_nums_from_word splits it.
	 */
	public class WordPixelArea extends PixelArea
	{
		public WordPixelArea(){ super();}
		public WordPixelArea(int xstart, int xend, int ystart, int yend)
		{
			super(xstart, xend, ystart, yend);
		}


		@Override
		Boolean isValid()
		{
			// Besides the base two-by-two rule, a word must not be too thin for its height: 40
			// rows high with 5 columns is rejected, 10 columns passes.
			if(x_end - x_start <= 0 || y_end - y_start <= 0 || (y_end - y_start + 1) * MIN_DIGIT_X_Y_RATIO > (x_end - x_start + 1))
			{
				BitmapParser2.logd("invalid word,width:" + (x_end - x_start + 1) + ",height:" + (y_end - y_start + 1));
				return false;
			}

			return true;
		}
			
	};
	
	/**
	 * One digit box, as classified by doScanNum.
	 */
	public class  NumPixelArea extends PixelArea
	{
		public  NumPixelArea(int xstart, int xend, int ystart, int yend)
		{
			super(xstart, xend, ystart, yend);
		}


		@Override
		Boolean isValid()
		{
			// Width must lie between 0.15 and 0.85 of the height: a 40-row box passes with 10
			// columns and fails with 5 or with 35.
			if(x_end - x_start <= 0 || y_end - y_start <= 0 || ((y_end - y_start + 1) * MIN_DIGIT_X_Y_RATIO > (x_end - x_start + 1))
			|| ((y_end - y_start + 1) * MAX_DIGIT_X_Y_RATIO < (x_end - x_start + 1)))
			{
				BitmapParser2.logd("invalid number,width:" + (x_end - x_start + 1) + ",height:" + (y_end - y_start + 1));
				return false;
			}

			return true;
		}
			
	};

	/**
	 * Splits text_area into an upper band, area_mimi, and a lower band, area_pass, both spanning
	 * its full columns. Every blank row closes the current run of black rows, and the two tallest
	 * runs are kept, the tallest in the _1 pair. The split row lies midway between the upper run's
	 * end and the lower run's start, whichever of the two is taller. Fails when fewer than two
	 * runs exist.
	 */
	private boolean split_mimi_pass(BitMapInfo info,  TextPixelArea text_area, TextPixelArea area_mimi, TextPixelArea area_pass)
	{


		int height = info.height;// 获取原始图片高度
		int width = info.width;// 获取原始图片宽度
		int pixels[] = info.pixels;

		int black_start = -1;
		int max_word_start_1 = -1, max_word_end_1 = -2;
		int max_word_start_2 = -1, max_word_end_2 = -2;
		
		for (int i = text_area.y_start; i <= text_area.y_end; i++) 
		{
			boolean has_black = false;
			for (int j = text_area.x_start; j <= text_area.x_end; j++) 
			{
				if (pixels[width * i + j] == Color.BLACK)
				{
					has_black = true;
					break;
				}
			}
			
			
			if(has_black == false)
			{
				if(black_start != -1)
				{
					// A taller run demotes the current best to second place; with strict
					// comparisons a run as tall as the best competes only for second place.
					if(i - black_start > max_word_end_1 - max_word_start_1 + 1)
					{
						max_word_end_2 = max_word_end_1;
						max_word_start_2 = max_word_start_1;
						
						max_word_end_1 = i - 1;
						max_word_start_1 = black_start;
					}
					else if(i - black_start > max_word_end_2 - max_word_start_2 + 1)
					{
						max_word_end_2 = i - 1;
						max_word_start_2 = black_start;
					}
					
					black_start = -1;
				}
				
				continue;
			}
			
			/* is word's last line */
			if(i >= text_area.y_end)
			{
				// A black last row closes its run there, or forms a one-row run if none was open;
				// i - black_start against end - start compares the same heights as the blank-row
				// branch.
				if(black_start == -1)
				{
					black_start = i;
				}

				if(i - black_start > max_word_end_1 - max_word_start_1)
				{
					max_word_end_2 = max_word_end_1;
					max_word_start_2 = max_word_start_1;
					
					max_word_end_1 = i;
					max_word_start_1 = black_start;
				}
				else if(i - black_start > max_word_end_2 - max_word_start_2)
				{
					max_word_end_2 = i;
					max_word_start_2 = black_start;
				}
				
				break;
			}

			/* start line of word area */
			if(black_start == -1)
			{
				black_start = i;
			}
			
			continue;
		}
		
		// Both pairs must have been set, which takes two separate runs of black rows.
		if(max_word_start_1 < 0 || max_word_end_1 < 0 || max_word_start_2 < 0 || max_word_end_2 < 0)
		{
			BitmapParser2.logd("invalid mimi_number and mimi_passwd area, max_word_start_1" + max_word_start_1 + ", max_word_end_1" + max_word_end_1
			+ ", max_word_start_2" + max_word_start_2 + ", max_word_end_2" +max_word_end_2);
			return false;
		}
		
		area_mimi.x_start = text_area.x_start;
		area_mimi.x_end = text_area.x_end;
		area_pass.x_start = text_area.x_start;
		area_pass.x_end = text_area.x_end;

		area_mimi.y_start = text_area.y_start;
		// max_word_start_1 > max_word_start_2 means the tallest run is the lower of the two.
		if(max_word_start_1 > max_word_start_2)
		{
			if(max_word_end_2 >= max_word_start_1)
			{
				BitmapParser2.logd("split failed1, max_word_start_1:" + max_word_start_1 + ", max_word_end_1"
				+ max_word_end_1 + ",max_word_start_2" + max_word_start_2
				+ ",max_word_end_2" + max_word_end_2);
				return false;
			}
			else
			{
				// Tallest run rows 60 to 90 and second run rows 10 to 40: the split is (40 + 60) /
				// 2 = 50, so area_mimi ends at row 50 and area_pass starts at row 51.
				area_mimi.y_end = (max_word_end_2 + max_word_start_1) / 2;
				area_pass.y_start = (max_word_end_2 + max_word_start_1) / 2 + 1;
			}
		}
		else
		{
			if(max_word_end_1 >= max_word_start_2)
			{
				BitmapParser2.logd("split failed2, max_word_start_1:" + max_word_start_1 + ", max_word_end_1"
				+ max_word_end_1 + ",max_word_start_2" + max_word_start_2
				+ ",max_word_end_2" + max_word_end_2);
				return false;
			}
			else
			{
				area_mimi.y_end = (max_word_end_1 + max_word_start_2) / 2;
				area_pass.y_start = (max_word_end_1 + max_word_start_2) / 2 + 1;
			}
		}
		area_pass.y_end = text_area.y_end;

		/* mark the split line for debugging */
		for (int j = 0; j < info.width; j++) {
			// The first row of area_pass is painted across the full bitmap width with a colour
			// that is not Color.BLACK, so it reads as blank in both bands' later scans.
			info.pixels[area_pass.y_start * width + j] = 0xff000001;
		}

		Bitmap newBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		newBmp.setPixels(info.pixels, 0, width, 0, 0, width, height);
		
		BitmapParser2.logd("11111111height:" + height + ", width:" + width);
		BitmapParser2.logd("11111111max_word_start_1:" + max_word_start_1 + ", max_word_end_1:" + max_word_end_1);
		BitmapParser2.logd("11111111max_word_start_2:" + max_word_start_2 + ", max_word_end_2:" + max_word_end_2);
		BitmapParser2.logd("11111111area_mimi.y_start:" + area_mimi.y_start + ", area_mimi.y_end:" + area_mimi.y_end);
		BitmapParser2.logd("11111111area_pass.y_start:" + area_pass.y_start + ", area_pass.y_end:" + area_pass.y_end);

		return true;
	}

	/**
	 * Cuts the area into words at blank columns: each run of columns holding black inside the
	 * area's rows becomes a WordPixelArea, narrowed vertically by horizontalResize and added to
	 * list from left to right. Afterwards the columns just left and right of each run are painted
	 * cyan, unless the run starts at column 0 or reaches x_end.
	 */
	private void get_words_from_bitmap(BitMapInfo info, TextPixelArea text_area, List<WordPixelArea> list)
	{
		int width = text_area.x_end - text_area.x_start + 1;
		int height = text_area.y_end - text_area.y_start + 1;

		BitmapParser2.logd("get_words_from_bitmap width:" + width + ", height:" + height);

		// Runs are separated by at least one blank column, so the area's width gives more slots
		// than can ever be filled.
		int num_len[] = new int[width];
		int num_start[] = new int[width];
		int num_end[] = new int[width];
		int num_cnt = 0;

		int in_word = 0;
		int start_pos = -1;

		for (int j = text_area.x_start; j <= text_area.x_end; j++) {

			boolean has_black = false;

			for (int i = text_area.y_start; i <= text_area.y_end; i++) {

				if (info.pixels[info.width * i + j] == Color.BLACK) {
					has_black = true;
					break;
				}
			}

			// A run still open at the last column is closed here, and the scan ends with it; it
			// includes that column only if the column has black.
			if (j == text_area.x_end && in_word == 1) {
				num_start[num_cnt] = start_pos;
				if (has_black == true) {
					num_end[num_cnt] = j;
				} else {
					num_end[num_cnt] = j - 1;
				}
				num_len[num_cnt] = num_end[num_cnt] - num_start[num_cnt] + 1;
				num_cnt++;
				WordPixelArea area = new WordPixelArea();
				area.x_start = start_pos;
				
				if (has_black == true) {
					area.x_end = j;
				} else {
					area.x_end = j - 1;
				}
				
				area.y_start = text_area.y_start;
				area.y_end = text_area.y_end;

				area.horizontalResize(info);
				list.add(area);
				break;
			}

			// in_word tracks whether the previous column had black; a blank column after black
			// closes the run at j - 1.
			if (in_word == 0 && has_black) {
				/* new number start */
				in_word = 1;
				start_pos = j;
			} else if (in_word == 1 && !has_black) {
				/* number end */
				in_word = 0;
				num_start[num_cnt] = start_pos;
				num_end[num_cnt] = j - 1;
				num_len[num_cnt] = num_end[num_cnt] - num_start[num_cnt] + 1;
				num_cnt++;
				
				WordPixelArea area = new WordPixelArea();
				area.x_start = start_pos;
				area.x_end = j - 1;
				area.y_start = text_area.y_start;
				area.y_end = text_area.y_end;
				
				// Each word's horizontalResize paints red above and below its kept rows within its
				// own columns, so later steps see only that band.
				area.horizontalResize(info);
				list.add(area);
			}
		}

		for (int i = 0; i < num_cnt; i++) {

			for (int j = text_area.y_start; j <= text_area.y_end; j++) {

				// Cyan is not Color.BLACK, so these boundary marks read as blank to every later
				// scan.
				if(num_start[i] > 0 && num_end[i] < text_area.x_end)
				{
					info.pixels[info.width * j + num_start[i] - 1] = Color.CYAN;
					info.pixels[info.width * j + num_end[i] + 1] = Color.CYAN;
				}
			}
		}

		Bitmap newBmp = Bitmap.createBitmap(info.width, info.height, Config.ARGB_8888);
		newBmp.setPixels(info.pixels, 0, info.width, 0, 0, info.width, info.height);
	}

	/**
	 * Copies the inclusive rectangle of area out of info's pixels into a new bitmap of the same
	 * size, painted marks included.
	 */
	private Bitmap getBitMap(BitMapInfo info, PixelArea area)
	{
		int width = area.x_end - area.x_start + 1;
		int height = area.y_end - area.y_start + 1;

		Bitmap newBmp = Bitmap.createBitmap(width, height,
				Config.ARGB_8888);
		int[] pixels_dst = new int[width * height];

		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				pixels_dst[j * width + i] = info.pixels[(area.y_start + j)
						* info.width + i + area.x_start];
			}
		}

		newBmp.setPixels(pixels_dst, 0, width, 0, 0, width, height);

		return newBmp;
	}
	
	/**
	 * Turns words into digit boxes in word order. A word counts as normal when its width lies
	 * between 0.4 and 0.85 of its height; at least two are needed, and the widest normal width
	 * becomes the step for cutting wider words. Words up to 0.85 of their height become one box;
	 * wider ones are cut from the left into boxes of that step, capped at 0.85 of the height, and
	 * the rest is kept if wide enough. Each box is narrowed vertically with horizontalResize.
	 */
	private Boolean get_nums_from_word(BitMapInfo info, List<WordPixelArea> word_area, List<NumPixelArea> num_area)
	{
		int max_width = 0;
		int total_width = 0;
		int avg_width = 0;
		int normal_cnt = 0;

		for (int i = 0; i < word_area.size(); i++)
		{
			int width = word_area.get(i).x_end - word_area.get(i).x_start + 1;
			int height = word_area.get(i).y_end - word_area.get(i).y_start + 1;
			BitmapParser2.logd("height" + height + ", width:" + width);
			if(MIN_DIGIT_X_Y_NOT_1_RATIO * height <= width && MAX_DIGIT_X_Y_RATIO * height >= width)
			{
				BitmapParser2.logd("normal height" + height + ", width:" + width);
				normal_cnt++;
				if(width > max_width)
				{
					max_width = width;
				}
				total_width += width;
			}
		}
		
		if(normal_cnt < 2)
		{
			BitmapParser2.logd("normal_cnt:" + normal_cnt + ", word_area.size:" + word_area.size());
			return false;
		}
		
		avg_width = total_width / normal_cnt;
		BitmapParser2.logd("avg_width:" + avg_width + ",max_width:" + max_width);


		for (int i = 0; i < word_area.size(); i++) {

			int width = word_area.get(i).x_end - word_area.get(i).x_start + 1;
			int height = word_area.get(i).y_end - word_area.get(i).y_start + 1;

			/* narrow enough to be a single digit */
			if (MAX_DIGIT_X_Y_RATIO * height >= width) {
				word_area.get(i).horizontalResize(info);

				NumPixelArea area = new NumPixelArea(word_area.get(i).x_start, word_area.get(i).x_end, word_area.get(i).y_start, word_area.get(i).y_end);
				
				num_area.add(area);
			}
			else
			{
				int pos = word_area.get(i).x_start;
				int real_max_width;

				// Height 40, widest normal word 28 (cap 34), word columns 100 to 169: boxes 100 to
				// 127 and 128 to 155 are cut, leaving 14 columns, which is within 34, so the loop
				// stops.
				while(true)
				{
					if((word_area.get(i).x_end - pos + 1) <= height * MAX_DIGIT_X_Y_RATIO)
					{
						break;
					}

					real_max_width = max_width;

					/* one normal character's width cannot larger than height * MAX_DIGIT_X_Y_RATIO */
					if(max_width > height * MAX_DIGIT_X_Y_RATIO)
					{
						real_max_width = (int)(height * MAX_DIGIT_X_Y_RATIO);
					}
					
					NumPixelArea area = new NumPixelArea(pos, pos + real_max_width - 1, word_area.get(i).y_start, word_area.get(i).y_end);
					area.horizontalResize(info);
					
					num_area.add(area);

					pos += real_max_width;
				}
				
				// The 14 leftover columns above become box 156 to 169, while a remainder of 3
				// columns at height 40 would be dropped as too thin.
				if((word_area.get(i).x_end - pos + 1) < height * MIN_DIGIT_X_Y_RATIO)
				{
					continue;
				}

				NumPixelArea area = new NumPixelArea(pos, word_area.get(i).x_end, word_area.get(i).y_start, word_area.get(i).y_end);
				area.horizontalResize(info);
				
				num_area.add(area);
			}
		}

		return true;
	}

	/**
	 * Computes the same grid ratios as doScanNum for each box in list and logs them row by row as
	 * brace-enclosed float literals with an f suffix, the form in which num_pixels_ratio is
	 * written.
	 */
	void getNumberPixelsRatio(BitMapInfo info, List<NumPixelArea> list, int rows, int columns)
	{
		BitmapParser2.logd("start getNumberPixelsRatio");
		for(int i = 0; i< list.size(); i++)
		{
			int num_width = list.get(i).x_end - list.get(i).x_start + 1;
		    int num_height = list.get(i).y_end - list.get(i).y_start + 1;

		    int width[] = new int [columns];
		    int ver_start[] = new int[columns];


		    int height[] = new int [rows];
		    int hor_start[] = new int[rows];

		    int total_cnt = 0;

		    int cnt[][] = new int[rows][columns];
		    float[][] ratio = new float[rows][columns];

		    /* get every block width and start pos */
		    for (int j = 0; j < columns; j++) {
		        width[j] = num_width / columns;
		    }
		    for (int j = 0; j < num_width % columns; j++) {
		        width[j]++;
		    }

		    ver_start[0] = list.get(i).x_start;
		    for (int j = 1; j < columns; j++)
		        ver_start[j] = ver_start[j - 1] + width[j - 1];


		    /* get every block height and start pos */
		    for (int j = 0; j < rows; j++) {
		        height[j] = num_height / rows;
		    }
		    for (int j = 0; j < num_height % rows; j++) {
		        height[j]++;
		    }

		    hor_start[0] = list.get(i).y_start;
		    for (int j = 1; j < rows; j++)
		        hor_start[j] = hor_start[j - 1] + height[j - 1];

		    /* get every block black cnt */
		    for (int j = 0; j < rows; j++) {

		        for (int k = 0; k < columns; k++) {

		            for (int m = hor_start[j]; m < hor_start[j] + height[j]; m++) {
		                for (int n = ver_start[k]; n < ver_start[k] + width[k]; n++) {

		                    /* left up pixel is 0, 0 */
		                    int pixel_index = m * info.width + n;

		                    if (info.pixels[pixel_index] == Color.BLACK) {
		                        cnt[j][k]++;
		                        total_cnt++;
		                    }
		                }

		            }
		        }
		    }


		    BitmapParser2.logd("QQQQQQQQQQQQQQQQ:" + "{");
		    for (int j = 0; j < rows; j++) {

		    	String val = "{";

		        for (int k = 0; k < columns; k++) {

		            // A box with no black pixels gives NaN in every cell.
		            ratio[j][k] = (float) cnt[j][k] / total_cnt;

		            val= val + ratio[j][k];

		            if(k != columns - 1)
		            {
		            	val += "f,";
		            }
		            else
		            {
		            	val += "f";
		            }
		        }
		        
		        val += "},";
		        
		        BitmapParser2.logd("QQQQQQQQQQQQQQQQ:" + "    " + val);
		    }
		    BitmapParser2.logd("QQQQQQQQQQQQQQQQ:" + "},");
		}
	}

	
	/**
	 * Same computation for ten bitmaps loaded from a fixed storage path, one per index 0 to 9,
	 * with the grid laid over the whole image; a missing file is logged and skipped.
	 */
	void getNumberPixels2Ratio(int rows, int columns)
	{
		for(int index = 0; index < 10; index++)
		{
			Bitmap bmp = getDiskBitmap("/storage/sdcard0/scanimage/dict/card4/card4_" + index + ".png");
			if(bmp == null){BitmapParser2.logd("directory not correct"); continue;}
			
			int num_height = bmp.getHeight();// 获取原始图片高度
			int num_width = bmp.getWidth();// 获取原始图片宽度
	
			int[] pixels = new int[num_width * num_height];
			bmp.getPixels(pixels, 0, num_width, 0, 0, num_width, num_height);
			
		    int width[] = new int [columns];
		    int ver_start[] = new int[columns];


		    int height[] = new int [rows];
		    int hor_start[] = new int[rows];

		    int total_cnt = 0;

		    int cnt[][] = new int[rows][columns];
		    float[][] ratio = new float[rows][columns];

		    /* get every block width and start pos */
		    for (int j = 0; j < columns; j++) {
		        width[j] = num_width / columns;
		    }
		    for (int j = 0; j < num_width % columns; j++) {
		        width[j]++;
		    }

		    ver_start[0] = 0;
		    for (int j = 1; j < columns; j++)
		        ver_start[j] = ver_start[j - 1] + width[j - 1];


		    /* get every block height and start pos */
		    for (int j = 0; j < rows; j++) {
		        height[j] = num_height / rows;
		    }
		    for (int j = 0; j < num_height % rows; j++) {
		        height[j]++;
		    }

		    hor_start[0] = 0;
		    for (int j = 1; j < rows; j++)
		        hor_start[j] = hor_start[j - 1] + height[j - 1];

		    /* get every block black cnt */
		    for (int j = 0; j < rows; j++) {

		        for (int k = 0; k < columns; k++) {

		            for (int m = hor_start[j]; m < hor_start[j] + height[j]; m++) {
		                for (int n = ver_start[k]; n < ver_start[k] + width[k]; n++) {

		                    /* left up pixel is 0, 0 */
		                    int pixel_index = m * num_width + n;

		                    if (pixels[pixel_index] == Color.BLACK) {
		                        cnt[j][k]++;
		                        total_cnt++;
		                    }
		                }

		            }
		        }
		    }


		    BitmapParser2.logd("QQQQQQQQQQQQQQQQ:" + "{");
		    for (int j = 0; j < rows; j++) {

		    	String val = "{";

		        for (int k = 0; k < columns; k++) {

		            ratio[j][k] = (float) cnt[j][k] / total_cnt;

		            val= val + ratio[j][k];

		            if(k != columns - 1)
		            {
		            	val += "f,";
		            }
		            else
		            {
		            	val += "f";
		            }
		        }
		        
		        val += "},";
		        
		        BitmapParser2.logd("QQQQQQQQQQQQQQQQ:" + "    " + val);
		    }
		    BitmapParser2.logd("QQQQQQQQQQQQQQQQ:" + "},");
		}
	}

	/**
	 * Same computation for a single bitmap at a fixed storage path; a missing file is logged and
	 * the method returns.
	 */
	void getNumberPixels3Ratio(int rows, int columns)
	{
		Bitmap bmp = getDiskBitmap("/storage/sdcard0/scanimage/dict/other/special_8_2.png");
			if(bmp == null){BitmapParser2.logd("directory not correct"); return;}
			
		int num_height = bmp.getHeight();// 获取原始图片高度
		int num_width = bmp.getWidth();// 获取原始图片宽度

			int[] pixels = new int[num_width * num_height];
			bmp.getPixels(pixels, 0, num_width, 0, 0, num_width, num_height);
			
		    int width[] = new int [columns];
		    int ver_start[] = new int[columns];


		    int height[] = new int [rows];
		    int hor_start[] = new int[rows];

		    int total_cnt = 0;

		    int cnt[][] = new int[rows][columns];
		    float[][] ratio = new float[rows][columns];

		    /* get every block width and start pos */
		    for (int j = 0; j < columns; j++) {
		        width[j] = num_width / columns;
		    }
		    for (int j = 0; j < num_width % columns; j++) {
		        width[j]++;
		    }

		    ver_start[0] = 0;
		    for (int j = 1; j < columns; j++)
		        ver_start[j] = ver_start[j - 1] + width[j - 1];


		    /* get every block height and start pos */
		    for (int j = 0; j < rows; j++) {
		        height[j] = num_height / rows;
		    }
		    for (int j = 0; j < num_height % rows; j++) {
		        height[j]++;
		    }

		    hor_start[0] = 0;
		    for (int j = 1; j < rows; j++)
		        hor_start[j] = hor_start[j - 1] + height[j - 1];

		    /* get every block black cnt */
		    for (int j = 0; j < rows; j++) {

		        for (int k = 0; k < columns; k++) {

		            for (int m = hor_start[j]; m < hor_start[j] + height[j]; m++) {
		                for (int n = ver_start[k]; n < ver_start[k] + width[k]; n++) {

		                    /* left up pixel is 0, 0 */
		                    int pixel_index = m * num_width + n;

		                    if (pixels[pixel_index] == Color.BLACK) {
		                        cnt[j][k]++;
		                        total_cnt++;
		                    }
		                }

		            }
		        }
		    }


		    BitmapParser2.logd("QQQQQQQQQQQQQQQQ:" + "{");
		    for (int j = 0; j < rows; j++) {

		    	String val = "{";

		        for (int k = 0; k < columns; k++) {

		            ratio[j][k] = (float) cnt[j][k] / total_cnt;

		            val= val + ratio[j][k];

		            if(k != columns - 1)
		            {
		            	val += "f,";
		            }
		            else
		            {
		            	val += "f";
		            }
		        }
		        
		        val += "},";
		        
		        BitmapParser2.logd("QQQQQQQQQQQQQQQQ:" + "    " + val);
		    }
		    BitmapParser2.logd("QQQQQQQQQQQQQQQQ:" + "},");
	}

}
