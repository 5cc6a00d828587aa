/*
 * Extends PixelArea with steps for a text block: a size check, splitting the block into words by
 * runs of black columns, and splitting it into two stacked text lines. Each word found is trimmed
 * vertically with horizontalResize and appended to the caller's list. Both splitting steps also
 * write marker colors into the shared pixel array.
 */
package com.qualelio.mmcard.parse;

import android.graphics.Color;

import com.qualelio.android.stat.QualelioLog;

import java.util.List;

public class TextPixelArea extends PixelArea {
	
	public TextPixelArea(){
		super();
	}
	
	public TextPixelArea(int xstart, int xend, int ystart, int yend) {
		super(xstart, xend, ystart, yend);
	}
	
	/**
	 * Compares inclusive width and height against the minimums, logging and failing when either is
	 * below.
	 */
	public Boolean isValid(float MINTEXTWIDTH,float MINTEXTHEIGHT){
		if( (x_end-x_start+1 < MINTEXTWIDTH) || (y_end-y_start+1 < MINTEXTHEIGHT)){
			QualelioLog.getQualelioLog().loge("invalid text:x:"+(x_end-x_start+1)+" or y:"+(y_end-y_start+1)+"expect longer than x:"+MINTEXTWIDTH+" or y:"+MINTEXTHEIGHT);
			return false;
		}
		return true;
	}
	
	/**
	 * Appends one WordPixelArea per run of black columns, left to right, each spanning the full
	 * text height before horizontalResize trims it and paints RED above and below. A single white
	 * column ends a word.
	 */
	public void get_words_from_text(BitMapInfo dst_info, List<WordPixelArea> word_areas ){
		int text_width = x_end-x_start+1;
		int text_height = y_end-y_start+1;
		QualelioLog.getQualelioLog().logd("get_words_from_bitmap width:"+text_width+", height:"+text_height);
		// At most one run starts per column, so text_width slots are enough.
		int[] num_len = new int[text_width];
		int[] num_start = new int[text_width];
		int[] num_end = new int[text_width];
		int num_cnt = 0;
		boolean black = false;
		int in_word = 0;
		int start_pos = -1;
		for(int i=x_start; i<=x_end; ++i){
			black = false;
			for(int j=y_start; j<=y_end; ++j){
				if( dst_info.pixels[j*dst_info.width+i] == Color.BLACK ){
					black = true;
					break;
				}
			}
			// A word still open at the last column closes here, ending at x_end when that column
			// is black, and the scan ends with it.
			if( i == x_end && in_word == 1){
				num_start[num_cnt] = start_pos;
				if (black) {
					num_end[num_cnt] = i;
				} else {
					num_end[num_cnt] = i-1;
				}
				num_len[num_cnt] = num_end[num_cnt] - num_start[num_cnt] + 1;
				num_cnt++;
				WordPixelArea temp = new WordPixelArea();
				temp.x_start = start_pos;
				if (black) {
					temp.x_end = i;
				} else {
					temp.x_end = i-1;
				}
				temp.y_start = y_start;
				temp.y_end = y_end;
				temp.horizontalResize(dst_info);
				word_areas.add(temp);
				break;
			}
			// When the last column is black with no run open, a run opens here and the loop ends,
			// so that column yields no word.
			if(in_word == 0 && black){
				in_word = 1;
				start_pos = i;
			}else if(in_word == 1 && !black){
				in_word = 0;
				num_start[num_cnt] = start_pos;
				num_end[num_cnt] = i-1;
				num_len[num_cnt] = num_end[num_cnt]-num_start[num_cnt]+1;
				num_cnt++;
				WordPixelArea temp = new WordPixelArea();
				temp.x_start = start_pos;
				temp.x_end = i-1;
				temp.y_start = y_start;
				temp.y_end = y_end;
				temp.horizontalResize(dst_info);
				word_areas.add(temp);
			}
		}
		// Words not touching the block's left or right edge get the column just outside each side
		// painted CYAN over the block height.
		for(int i=0; i<num_cnt; ++i){
			for(int j=y_start; j<=y_end; ++j){
				if( num_start[i]>x_start && num_end[i]<x_end ){
					dst_info.pixels[j*dst_info.width+num_start[i]-1] = Color.CYAN;
					dst_info.pixels[j*dst_info.width+num_end[i]+1] = Color.CYAN;
				}
			}
		}
	}
	
	
	/**
	 * Splits src_area into two stacked areas around its two tallest runs of black rows, with no
	 * gap bridging. dst_area1 gets the top part and dst_area2 the bottom, both with src_area's x
	 * span, and the boundary is the midpoint of the white band between the runs. Returns false
	 * when fewer than two runs exist or the runs overlap; in the overlap case the dst x bounds and
	 * dst_area1.y_start are already written.
	 */
	public static boolean split_mimi_pass(BitMapInfo src_info, 
									TextPixelArea src_area, 
									TextPixelArea dst_area1, 
									TextPixelArea dst_area2) {
		int src_height = src_info.height;
		int src_width = src_info.width;
		int max_word_start_1 = -1;
		int max_word_end_1 = -2;
		int max_word_start_2 = -1;
		int max_word_end_2 = -2;
		int max_start = -1;
		int[] pixels = src_info.pixels;
		boolean isBlack = false;
		for(int i=src_area.y_start; i<=src_area.y_end; ++i){
			isBlack = false;
			for(int j=src_area.x_start; j<=src_area.x_end; ++j){
				int p = pixels[i*src_info.width + j];
				if( p == Color.BLACK ){
					isBlack = true; 
					break;
				}
			}

			if(isBlack){//black
				if(i>=src_area.y_end){
					if( max_start == -1 ){
						max_start = i;
					}
					// On the last black row, the open run (or a one-row run) closes here; a new
					// longest run demotes the old one to second place.
					if( i-max_start > max_word_end_1-max_word_start_1 ){
						max_word_start_2 = max_word_start_1;
						max_word_end_2 = max_word_end_1;
						max_word_start_1 = max_start;
						max_word_end_1 = i;
					}else if( i-max_start > max_word_end_2-max_word_start_2 ){
						max_word_start_2 = max_start;
						max_word_end_2 = i;
					}
					break;
				}
				if( max_start == -1 ){
					max_start = i;
				}
			}else{// is not black
				if( max_start != -1 ){
					// A run strictly longer than the first takes its place and moves it to second;
					// ties keep the earlier run.
					if( i-max_start > max_word_end_1-max_word_start_1+1 ){
						max_word_start_2 = max_word_start_1;
						max_word_end_2 = max_word_end_1;
						max_word_start_1 = max_start;
						max_word_end_1 = i-1;
					}else if( i-max_start > max_word_end_2-max_word_start_2+1 ){
						max_word_start_2 = max_start;
						max_word_end_2 = i-1;
					}
					max_start = -1;
				}
			}
		}
		if( max_word_start_1<0 || max_word_end_1<0 || max_word_start_2<0 || max_word_end_2<0 ){
			QualelioLog.getQualelioLog().logd("invalid mimi_number and mimi_passwd area, max_word_start_1"
					+ max_word_start_1 + ", max_word_end_1" + max_word_end_1
					+", max_word_start_2"+max_word_start_2+", max_word_end_2"+max_word_end_2);
			return false;
		}
		dst_area1.x_start = src_area.x_start;
		dst_area1.x_end = src_area.x_end;
		dst_area2.x_start = src_area.x_start;
		dst_area2.x_end = src_area.x_end;
		
		dst_area1.y_start = src_area.y_start;
		// Example: runs 30..45 (longest) and 5..18 give (18+30)/2 = 24, so area1 is y_start..24
		// and area2 is 25..y_end.
		if( max_word_start_1>max_word_start_2 ){
			if( max_word_end_2 < max_word_start_1){
				dst_area1.y_end = (max_word_end_2+max_word_start_1)/2;
				dst_area2.y_start = (max_word_end_2+max_word_start_1)/2+1;
			}else{
				QualelioLog.getQualelioLog().logd("split failed1, max_word_start_1:"+max_word_start_1+", max_word_end_1" 
											+ max_word_end_1+",max_word_start_2"+max_word_start_2+",max_word_end_2"+max_word_end_2);
				return false;
			}

		}else{
			if( max_word_end_1 < max_word_start_2 ){
				dst_area1.y_end = (max_word_end_1+max_word_start_2)/2;
				dst_area2.y_start = (max_word_end_1+max_word_start_2)/2+1;
			}else{
				QualelioLog.getQualelioLog().logd("split failed2, max_word_start_1:"+max_word_start_1+", max_word_end_1" 
											+ max_word_end_1+",max_word_start_2"+max_word_start_2+",max_word_end_2"+max_word_end_2);
				return false;
			}
		}
		dst_area2.y_end = src_area.y_end;
		// Marks the first row of the lower area across the whole bitmap with Color.BLACK+1, one
		// step off black, so checks for equality with Color.BLACK skip it.
		for(int i=0;i< src_info.width;i++){
			src_info.pixels[dst_area2.y_start*src_width+i] = Color.BLACK+1;
		}
		
		QualelioLog.getQualelioLog().logd("split height:"+src_height+", width:"+src_width);
		QualelioLog.getQualelioLog().logd("split max_word_start_1:"+max_word_start_1+", max_word_end_1:"+max_word_end_1);
		QualelioLog.getQualelioLog().logd("split max_word_start_2:"+max_word_start_2+", max_word_end_2:"+max_word_end_2);
		QualelioLog.getQualelioLog().logd("split area_mimi.y_start:"+dst_area1.y_start+", area_mimi.y_end:"+dst_area1.y_end);
		QualelioLog.getQualelioLog().logd("split area_pass.y_start:"+dst_area2.y_start+", area_pass.y_end:"+dst_area2.y_end);
		return true;
	}
	
	public static void main(String[] args) {
		

	}

}
