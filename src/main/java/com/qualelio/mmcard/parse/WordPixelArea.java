/*
 * Extends PixelArea for a single word and cuts words into per-digit NumPixelArea pieces. The
 * reference glyph width comes from words whose width lies between 0.4 and 0.9 of their height.
 */
package com.qualelio.mmcard.parse;

import com.qualelio.android.stat.QualelioLog;

import java.util.List;

public class WordPixelArea extends PixelArea {
	
	public WordPixelArea(){
		super();
	}
	
	public WordPixelArea(int xstart, int xend, int ystart, int yend) {
		super(xstart, xend, ystart, yend);
	}
	
	@Override
	public Boolean isValid(){
		if(	x_end-x_start > 0 && 
			y_end-y_start > 0 &&
			!((y_end-y_start+1)*0.15f > (x_end-x_start+1)) ){
			return true;
		}else{
			QualelioLog.getQualelioLog().loge("invalid word,width:"+(x_end-x_start+1)+",height:"+(y_end-y_start+1));
			return false;
		}
	}
	public static Boolean get_nums_from_word(BitMapInfo src_info, 
								List<WordPixelArea> word_area, 
								List<NumPixelArea> num_area ){
		int normal_cnt = 0;
		int total_width = 0;
		int max_width = 0;

		int avg_width;
		for(int i=0;i<word_area.size();i++){
			int w_width = word_area.get(i).x_end-word_area.get(i).x_start+1;
			int h_height = word_area.get(i).y_end-word_area.get(i).y_start+1;
			BitmapParser2.logd("height"+h_height+", width:"+w_width);
			// Only words of normal digit shape count here; fewer than two makes the call fail
			// before any num_area entry is added.
			if( (h_height*(0.4f)<= w_width) && ((h_height*(0.9f)>= w_width)) ){
				BitmapParser2.logd("normal height"+h_height+", width:"+w_width);
				normal_cnt++;
				if( w_width > max_width ){
					max_width = w_width;
				}
				total_width+=w_width;
			}
		}
		if( normal_cnt < 2 ){
			BitmapParser2.logd("normal_cnt:"+normal_cnt+", word_area.size:"+word_area.size());
			return false;
		}
		avg_width = total_width/normal_cnt;
		BitmapParser2.logd("avg_width:"+avg_width+",max_width:"+max_width);
		for(int i=0; i<word_area.size(); ++i){
			int word_width = word_area.get(i).x_end-word_area.get(i).x_start+1;
			int word_height = word_area.get(i).y_end-word_area.get(i).y_start+1;
			
			// Narrow words become one NumPixelArea after vertical trimming, which also paints RED
			// into src_info.
			if( (word_height*(0.9f)) >= word_width ){
				word_area.get(i).horizontalResize(src_info);
				NumPixelArea temp = new NumPixelArea(word_area.get(i).x_start, 
													word_area.get(i).x_end, 
													word_area.get(i).y_start, 
													word_area.get(i).y_end);
				num_area.add(temp);
			}else{
				int start = word_area.get(i).x_start;
				int real_max_width = max_width;
				// Wider words are cut into pieces of max_width, capped at 0.9 of the height.
				// Example: height 30, max_width 20 and word 0..59 give 0..19 and 20..39, then
				// 40..59 as the remainder.
				while( (word_area.get(i).x_end-start+1) > (word_height*(0.9f)) ) {
					if(max_width > (word_height*(0.9f))){
						real_max_width = (int) (word_height*(0.9f));
					}
					NumPixelArea temp = new NumPixelArea(start, start + real_max_width-1, 
															word_area.get(i).y_start, 
															word_area.get(i).y_end);
					temp.horizontalResize(src_info);
					num_area.add(temp);
					start+= real_max_width;
				}
				// A remainder under 15 percent of the height fails the whole call, leaving the
				// pieces already added in num_area.
				if( (word_area.get(i).x_end-start+1) >= (word_height*0.15f)){
					NumPixelArea temp = new NumPixelArea(start, 
														word_area.get(i).x_end, 
														word_area.get(i).y_start, 
														word_area.get(i).y_end);
					temp.horizontalResize(src_info);
					num_area.add(temp);
				}else{
					BitmapParser2.logd("get_nums_from_word cut out unacceptable number");
					return false;
				}
			}
		}
		return true;
	}
	
	
	public static void main(String[] args) {
		

	}

}
