/*
 * Reads a string of digits from a bitmap through a fixed pipeline. getOneLineText and
 * getTwoLineText each wrap the bitmap in a BitMapInfo, run denoise, and hand one or two
 * TextPixelArea regions to getText. getText narrows each area, splits it into word areas and then
 * digit areas, and keeps the largest group of digits of similar height. It then sends each digit's
 * pixels through doScanNum to the static recoginzer, which Init must create first. Every failed
 * step returns an empty string, and callers pass that upward as the failure signal.
 */
package com.qualelio.mmcard.parse;

import android.graphics.Bitmap;

import com.qualelio.android.stat.QualelioLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BitmapParser2 extends BaseBitmapParser{
    private static final float MIN_TEXT_SPAN_RATIO_X = 0.4f;
    private static final float MIN_TEXT_SPAN_RATIO_Y = 0.3f;

    /**
     * Shared by every instance and assigned only by Init; both getters return an empty string
     * while it is null.
     */
    public static Recognizer recoginzer = null;
    public static int savedAreaCount=0;
    /**
     * Gates logd; while false, no log text reaches QualelioLog.
     */
    public static boolean showLog = false;
    private Bitmap bitMap;

    public BitmapParser2(Bitmap bitMap) {
    	this.bitMap = bitMap;
    }

    /**
     * A new Recognizer is stored before init runs, so recoginzer is non-null after any call,
     * whatever init returns.
     */
    public static boolean Init(String model_file, String format_file){
        recoginzer = new Recognizer();
        return recoginzer.init(model_file, format_file);
    }

    public static void logd(String content) {
        if(showLog)
            QualelioLog.getQualelioLog()

                    .logd(content);
    }
    
    
    /**
     * Returns the recognized digits of text_area, or an empty string on any rejection, narrowing
     * text_area in place through the clean and validity steps.
     */
    private String getText(BitMapInfo bitMapInfo, TextPixelArea text_area) {
    	
    	String text="";
        logd("getText text_area.x_start:" + text_area.x_start + ",text_area.x_end:" + text_area.x_end + ",text_area.y_start"+ text_area.y_start +", text_area.y_end"+text_area.y_end );
        // The margin passed to clean_x_axis is 6% of the full bitmap width, not of text_area: a
        // 500-pixel-wide bitmap gives 30. The x pass runs again after the y pass, on the narrowed
        // area.
        if(!PixelArea.clean_x_axis(bitMapInfo, bitMap.getWidth() * 0.06f, text_area)) {
            logd("invalid bitMap when clean_x_axis");
            return "";
        }
        bitMapInfo.saveBitmap("step5_clean_x");

        if(!PixelArea.clean_y_axis(bitMapInfo,0, text_area)) {
            logd("invalid bitMap when clean_y_axis");
            return "";
        }
        bitMapInfo.saveBitmap("step6_clean_y");

        if(!PixelArea.clean_x_axis(bitMapInfo, bitMap.getWidth() * 0.06f, text_area) ) {
            logd("invalid bitMap when clean_x_axis");
            return "";
        }

        bitMapInfo.saveBitmap("step7_clean_x");

        logd("bitMap width:" + bitMap.getWidth() + ",height:" + bitMap.getHeight());
        // The thresholds are 40% of text_area's width and 30% of its height, as left by the
        // cleaning passes above.
        if(!text_area.isValid((text_area.x_end-text_area.x_start+1)* MIN_TEXT_SPAN_RATIO_X, (text_area.y_end-text_area.y_start+1)* MIN_TEXT_SPAN_RATIO_Y)) {
            logd("text_area invalid");
            return "";
        }

        List<WordPixelArea> word_area_list = new ArrayList<WordPixelArea>();
        List<NumPixelArea> num_area_list = new ArrayList<NumPixelArea>();

        text_area.get_words_from_text(bitMapInfo, word_area_list);
        bitMapInfo.saveBitmap("step8_get_words");
        logd("word_area_list size1 is: " + word_area_list.size());


        // i advances only when an area is kept, because remove shifts the next area into slot i.
        for(int i=0; i<word_area_list.size();) {
            logd("x_start:" + word_area_list.get(i).x_start + ",x_end:" + word_area_list.get(i).x_end + ",y_start:" + word_area_list.get(i).y_start + ",y_end:" + word_area_list.get(i).y_end + "width:" + (word_area_list.get(i).x_end - word_area_list.get(i).x_start + 1) +"height:" + (word_area_list.get(i).y_end - word_area_list.get(i).y_start + 1));
            if(word_area_list.get(i).isValid()) {
                i++;
            }
            else {
                word_area_list.remove(i);
            }
        }
        logd("word_area_list size2 is: " + word_area_list.size());
        if(word_area_list.size() == 0) {
            logd("size of word_area_list is 0");
            return "";
        }
        if(!WordPixelArea.get_nums_from_word(bitMapInfo, word_area_list, num_area_list)) {
            logd("invalid num_area_list");
            return "";
        }
        logd("num_area_list size1 is: " + num_area_list.size());

        // Every digit area is saved and counted before the validity filter, so rejected areas
        // appear here too. savedAreaCount keeps counting across all calls.
        for(int i=0; i<num_area_list.size(); i++ ) {
        	NumPixelArea a=num_area_list.get(i);
        	logd("areas: "+a.x_start+","+a.x_end+","+a.y_start+","+a.y_end);
        	bitMapInfo.saveAreaBitmap("scan_" + i, num_area_list.get(i));
        	savedAreaCount++;
        }
        // Same remove-in-place filter as for word areas, now applied to digit areas.
        for(int i=0; i<num_area_list.size(); ) {
            if(num_area_list.get(i).isValid()) {
                i++;
            }
            else {
                num_area_list.remove(i);
            }
        }
        if(num_area_list.size() == 0) {
            logd("size of num_area_list is 0");
            return "";
        }

        // group number areas of similar height
        ArrayList<ArrayList<NumPixelArea>> total_list = new ArrayList<ArrayList<NumPixelArea>>();
        ArrayList<NumPixelArea> area_list = new ArrayList<NumPixelArea>();
        area_list.add(num_area_list.get(0));
        total_list.add(area_list);
        // Each area is compared only with the first member of each group and joins the first group
        // where the height ratio is in [0.6, 1.66]: height 20 against 30 gives 0.67 and joins,
        // while 15 against 30 gives 0.5 and starts a new group.
        for(int i=1; i<num_area_list.size(); ++i) {
            int height = num_area_list.get(i).y_end - num_area_list.get(i).y_start + 1;
            logd("num_area_list height:" + height + ", size of total_list" + total_list.size());
            boolean array_exist = false;
            for(int j=0; j<total_list.size(); ++j) {
                ArrayList<NumPixelArea> list = total_list.get(j);
                NumPixelArea area = list.get(0);
                int h = area.y_end - area.y_start + 1;
                if(((float)height / h) >= 0.6 && ((float)height / h) <= 1.66 ) {
                    list.add(num_area_list.get(i));
                    array_exist = true;
                    break;
                }
            }
            if(!array_exist) {
                ArrayList<NumPixelArea> new_area_list = new ArrayList<NumPixelArea>();
                new_area_list.add(num_area_list.get(i));
                total_list.add(new_area_list);
            }
        }


        int max_list_cnt=0;
        int max_list_index = 0;
        // Strict > keeps the earliest group when counts tie.
        for(int i=0; i<total_list.size(); ++i) {
            int cnt = total_list.get(i).size();
            logd("total_list element[" + i + "] count:" + cnt);
            if(cnt > max_list_cnt) {
                max_list_cnt = cnt;
                max_list_index = i;
            }
        }

        logd("num_area_list valid count:" + max_list_cnt + ", total count:" + num_area_list.size() + ", sizeof total_list:" + total_list.size());

        // The chosen group must hold at least 60% of the valid digit areas: with 10 areas it needs
        // 6.
        if( max_list_cnt >= (num_area_list.size() * 0.6)) {
            List<NumPixelArea> num_area_list1  = total_list.get(max_list_index);
            logd("num_area_list size2 is: " + num_area_list1.size());

            float total_confidence = 0;

            int scaned_cnt =0;
            int doubt_cnt=0;
            // A low-confidence digit is still appended to text, and only a second one aborts. Only
            // confident digits feed the average, so with 0.13, 0.12 and 0.10 the last one is the
            // doubt, and the average is 0.125, above 0.1216.
            for(int i=0; i<num_area_list1.size(); ++i) {
                NumScanResult result = new NumScanResult();
                if(!doScanNum(bitMapInfo, num_area_list1.get(i), result)) {
                    QualelioLog.getQualelioLog().loge("error occured when doScanNum");
                    return "";
                }
                text += result.value;

                final double CONFIDENCE_THRESH = 0.115;

                if(result.confidence < CONFIDENCE_THRESH) {
                    if(doubt_cnt >= 1) {
                        logd("scan result value:" + result.value + ", confidence:" + result.confidence + ", scan result one word not convincable, rescan");
                        return "";
                    }
                    else {
                        logd("scan result value:" + result.value + ", confidence:" + result.confidence + ", scan result one word not convincable");
                        doubt_cnt++;
                    }
                }

                else {
                    scaned_cnt++;
                    total_confidence += result.confidence;
                    logd("scan result value:" + result.value + ", confidence:" + result.confidence);
                }
            }

            // Guards the division below: a lone digit that was doubted leaves scaned_cnt at 0.
            if(scaned_cnt == 0) {
                logd("scan failed, scaned_cnt 0");
                return "";
            }

            final double AVG_CONFIDENCE_THRESH = 0.1216;
            float avg_confidence = total_confidence / scaned_cnt;
            if(avg_confidence <  AVG_CONFIDENCE_THRESH) {
                logd("scan result not convincable, avg_confidence is: " + avg_confidence + ", rescan");
                return "";
            }
            logd("scan result text is: " + text + ", avg_confidence is:" + avg_confidence);
        }
        else {
            logd("too many invalid area in num_area_list, valid count:" + max_list_cnt +", toal count" + num_area_list.size());
            return "";
        }
    	return text;
    }



    /**
     * Reads the whole bitmap as one area; results shorter than 8 characters are rejected.
     */
    @Override
    public String getOneLineText() {
        if(recoginzer == null) {
            logd("getOneLineText failed for BitmapParser not inited");
            return "";
        }

        BitMapInfo bitMapInfo = new BitMapInfo(bitMap);

        bitMapInfo.saveBitmap("step0_raw");

        if(!bitMapInfo.denoise()) {
            logd("releaseSounds failed");
            return "";
        }

        // Bounds are inclusive, so the area ends at width-1 and height-1.
        TextPixelArea text_area = new TextPixelArea(0, bitMap.getWidth()-1, 0, bitMap.getHeight()-1);

        String text = getText(bitMapInfo, text_area);


        if(text.length() < 8) {
            return "";
        }

        return text;
    }

    /**
     * Splits the whole bitmap into two areas and returns their texts joined by a newline, or an
     * empty string if either is shorter than its minimum of 9 and 14 characters.
     */
    @Override
    public String getTwoLineText() {
        if(recoginzer == null) {
            logd("getOneLineText failed for BitmapParser not inited");
            return "";
        }

        BitMapInfo bitMapInfo = new BitMapInfo(bitMap);

        bitMapInfo.saveBitmap("step0_raw");

        if(!bitMapInfo.denoise()) {
            logd("releaseSounds failed");
            return "";
        }

        TextPixelArea text_area = new TextPixelArea(0, bitMap.getWidth()-1, 0, bitMap.getHeight()-1);
        TextPixelArea text_area_mimi = new TextPixelArea();
        TextPixelArea text_area_pass = new TextPixelArea();

        if(!TextPixelArea.split_mimi_pass(bitMapInfo, text_area, text_area_mimi, text_area_pass)) {
            logd("invalid bitMap when split_mimi_pass");
            return "";
        }

        bitMapInfo.saveBitmap("step0_split_mimi_pass");

        if(!text_area_mimi.isValid() || !text_area_pass.isValid()) {
            logd("text_area_mimi or text_area_pass invalid");
            return "";
        }


        // Both areas are read from the same bitMapInfo, one after the other.
        String text_mimi = getText(bitMapInfo, text_area_mimi);
        String text_pass = getText(bitMapInfo, text_area_pass);
        
        logd("getTwoLineText mimi:" + text_mimi + ", pass:" + text_pass);
        if(text_mimi.length() < 9 || text_pass.length() < 14) {
            logd("getTwoLineText invalid result, mimi:" + text_mimi + ", pass:" + text_pass);
            return "";
        }


        return text_mimi + "\n" + text_pass;
    }

    /**
     * Copies the area's inclusive rectangle out of the row-major info.pixels into a compact
     * row-major array. For x_start 10, y_start 5 and info.width 100, local (i=2, j=3) reads index
     * 8*100+12 = 812. The recognizer fills result and reports success.
     */
    boolean doScanNum(BitMapInfo info, NumPixelArea area, NumScanResult result)
    {
        int num_width = area.x_end - area.x_start + 1;
        int num_height = area.y_end - area.y_start + 1;
        int[] pixels = new int[num_width * num_height];
        for(int j=0; j<num_height; ++j) {
            for(int i=0; i<num_width; ++i) {
                pixels[j*num_width + i] = info.pixels[(area.y_start+j)*info.width + (area.x_start + i)];
            }
        }

        return recoginzer.recognize(pixels, num_width, num_height, result);
    }

    /**
     * Appends content to a .txt file named after FileName in a fixed directory. A createNewFile
     * failure is ignored, opening the stream in append mode then creates or extends the file, and
     * a failure to open prints the trace and returns.
     */
    public void saveFile(String FileName, String content) {
        File f = new File("/storage/sdcard0/scanimage/" + FileName + ".txt");
        try {
            f.createNewFile();
        } catch (IOException e1) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f,true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Write, flush and close are each caught separately, so close still runs after a failed
        // write.
        try {
            fOut.write(content.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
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

}
