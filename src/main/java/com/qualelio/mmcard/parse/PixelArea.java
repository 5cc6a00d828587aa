/*
 * Holds an inclusive pixel rectangle over a BitMapInfo's row-major pixel array and trims it to its
 * main band of ink. Each trimming method marks a row (or column) black when any pixel across the
 * other span equals Color.BLACK. It groups black lines into runs while bridging short white gaps,
 * keeps the longest run, paints the cut-off lines in a marker color and shrinks the bounds in
 * place. The marker colors are not Color.BLACK, so the scans here treat those lines as white
 * afterwards.
 */
package com.qualelio.mmcard.parse;

import android.graphics.Color;

public class PixelArea {
	/**
	 * Bounds are inclusive; a pixel sits at pixels[y*width + x].
	 */
	public int x_start;
	
	public int x_end;

	public int y_start;

	public int y_end;
	
	public PixelArea(){}

	public PixelArea(int xstart, int xend, int ystart, int yend) {
		this.x_start = xstart;
		this.x_end = xend;
		this.y_start = ystart;
		this.y_end = yend;
	}
	
	/**
	 * Needs end minus start above zero on both axes, so an area one pixel wide or one pixel tall
	 * fails.
	 */
	public Boolean isValid(){
		if(	x_end-x_start > 0 && 
			y_end-y_start > 0 ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Despite the name, trims y_start and y_end to the tallest run of black rows and paints the
	 * rows outside it RED across the x span; with no black row, the bounds and pixels stay as they
	 * were.
	 */
	public void horizontalResize(BitMapInfo src_info){
		// Start -1 and end -2 give a stored length of 0, so any real run beats it.
		int max_word_start = -1;
		int max_word_end = -2;
		int max_start = -1;
		// white_start is the first white row of the gap inside the open run, or -1 when no gap is
		// pending.
		int white_start = -1;
		int[] pixels = src_info.pixels;
		boolean isBlack = false;
		for(int i=y_start; i<=y_end; ++i){
			isBlack = false;
			for(int j=x_start; j<=x_end; ++j){
				int p = pixels[i*src_info.width + j];
				if( p == Color.BLACK ){
					isBlack = true; 
					break;
				}
			}
			
			if(isBlack){//black
				// On the last row, a black row closes the open run including itself and keeps it
				// if longer than the best; with no run open, the lone row is kept only if no run
				// was found yet.
				if(i>=y_end){
					if( max_start != -1 ){
						if( i-max_start > max_word_end-max_word_start ){
							max_word_start = max_start;
							max_word_end = i;
						}
					}else{//max_start == -1
						if( 1 > max_word_end-max_word_start ){
							max_word_start = i;
							max_word_end = i;//if single black line, take them as one word.
						}
					}
					break;
				}
				if( max_start == -1 ){
					max_start = i;
				}
				white_start = -1;
			}else{// is not black
				if(i>=y_end){
					if( max_start != -1 ){
						if( white_start == -1 ){
							if( i-max_start > max_word_end-max_word_start+1 ){
								max_word_start = max_start;
								max_word_end = i-1;//last point is not black 
							}
						}else{//white_start != -1
							if( white_start-max_start > max_word_end-max_word_start+1 ){
								max_word_start = max_start;
								max_word_end = white_start-1;//last point is not black
							}
						}
					}
					break;
				}
				if( max_start != -1 ){
					if(white_start == -1){
						white_start = i;
					}else{
						// The gap closes the run once it outlasts 15 percent of the height. For
						// height 20 the limit is 3, so four white rows are bridged and the fifth
						// ends the run at white_start-1. Ties keep the earlier run.
						if( i - white_start > (int)(0.15*(y_end-y_start+1)) ){// if this char is not in single line and not attached by previous and next chars
							if( white_start-max_start > max_word_end-max_word_start+1 ){
								max_word_start = max_start;
								max_word_end = white_start-1;
							}
							max_start = -1;
							white_start = -1;
						}
					}
				}
			}
		}
		BitmapParser2.logd("horizontalResize max_word_start:"+max_word_start+", max_word_end:"+max_word_end+"y_start:"+y_start+"y_end:"+y_end+"x_start:"+x_start+"x_end:"+x_end);
		if( max_word_start > -1 && max_word_end <= y_end ){
			for(int i=x_start; i<=x_end; ++i){
				for(int j=y_start; j<max_word_start; ++j){
					pixels[j*src_info.width + i] = Color.RED;
				}
			}

			for(int i=x_start; i<=x_end; ++i){
				for(int j=max_word_end+1; j<=y_end; ++j){
					pixels[j*src_info.width + i] = Color.RED;
				}
			}
			y_start = max_word_start;
			y_end = max_word_end;
		}else{
			BitmapParser2.logd("horizontalResize max_word_end - max_word_start + 1:" + (max_word_end - max_word_start + 1));
		}
	}
	
	
	/**
	 * Same scan as horizontalResize on pa, but a single white row is bridged and the second
	 * consecutive one closes the run; cut-off rows turn GREEN. Returns true and updates pa only
	 * when a run was found.
	 */
	public static boolean clean_y_axis(BitMapInfo src_info, float max_charactor_distance, PixelArea pa) {
		int max_word_start = -1;
		int max_word_end = -2;
		int max_start = -1;
		int white_start = -1;
		int[] pixels = src_info.pixels;
		boolean isBlack = false;
		for(int i=pa.y_start; i<=pa.y_end; ++i){
			isBlack = false;
			for(int j=pa.x_start; j<=pa.x_end; ++j){
				int p = pixels[i*src_info.width + j];
				if( p == Color.BLACK ){
					isBlack = true; 
					break;
				}
			}

			if(isBlack){//black
				if(i>=pa.y_end){
					if( max_start != -1 ){
						if( i-max_start > max_word_end-max_word_start ){
							max_word_start = max_start;
							max_word_end = i;
						}
					}else{//max_start == -1
						if( 1 > max_word_end-max_word_start ){
							max_word_start = i;
							max_word_end = i;//if single black line, take them as one word.
						}
					}
					break;
				}
				if( max_start == -1 ){
					max_start = i;
				}
				white_start = -1;
			}else{// is not black
				if(i>=pa.y_end){
					if( max_start != -1 ){
						if( white_start == -1 ){
							if( i-max_start > max_word_end-max_word_start+1 ){
								max_word_start = max_start;
								max_word_end = i-1;
							}
						}else{//white_start != -1
							if( white_start-max_start > max_word_end-max_word_start+1 ){
								max_word_start = max_start;
								max_word_end = white_start-1;
							}
						}
					}
					break;
				}
				if( max_start != -1 ){
					if(white_start == -1){
						white_start = i;
					}else{
						// Reached on the second consecutive white row: black rows 4-9 followed by
						// white rows 10 and 11 give the run 4..9.
						if( white_start-max_start > max_word_end-max_word_start+1 ){
							max_word_start = max_start;
							max_word_end = white_start-1;
						}
						max_start = -1;
						white_start = -1;
					}
				}else{
					if( white_start != -1 ){
						BitmapParser2.logd("inner error 22");
						return false;
					}
				}
			}
		}
		BitmapParser2.logd("clean_y_axis max_word_start:"+max_word_start+", max_word_end:"+max_word_end+"pixelArea.y_start:"+pa.y_start+"pixelArea.y_end:"+pa.y_end+"pixelArea.x_start:"+pa.x_start+"pixelArea.x_end:"+pa.x_end);
		if( max_word_start > -1 && max_word_end <= pa.y_end ){
			for(int i=pa.x_start; i<=pa.x_end; ++i){
				for(int j=pa.y_start; j<max_word_start; ++j){
					pixels[j*src_info.width + i] = Color.GREEN;
				}
			}

			for(int i=pa.x_start; i<=pa.x_end; ++i){
				for(int j=max_word_end+1; j<=pa.y_end; ++j){
					pixels[j*src_info.width + i] = Color.GREEN;
				}
			}
			pa.y_start = max_word_start;
			pa.y_end = max_word_end;
			return true;
		}else{
			BitmapParser2.logd("clean_y_axis max_word_end - max_word_start + 1:" + (max_word_end - max_word_start + 1));
			return false;
		}
	}
	
	/**
	 * Column counterpart of clean_y_axis: a gap closes after more than max_charactor_distance
	 * white columns, cut-off columns turn BLUE, and x_start and x_end shrink to the widest run.
	 * Returns false with pa unchanged when no black column exists.
	 */
	public static boolean clean_x_axis(BitMapInfo src_info, float max_charactor_distance, PixelArea pa) {
		int current_height = pa.y_end-pa.y_start+1;
		int current_width = pa.x_end-pa.x_start+1;
		int max_word_start = -1;
		int max_word_end = -2;
		int max_start = -1;
		int white_start = -1;
		int[] pixels = src_info.pixels;
		boolean isBlack = false;
		for(int i=pa.x_start; i<=pa.x_end; ++i){
			isBlack = false;
			for(int j=pa.y_start; j<=pa.y_end; ++j){
				int p = pixels[j*src_info.width + i];
				if( p == Color.BLACK ){
					isBlack = true; 
					break;
				}
			}

			if(isBlack){//black
				if(i>=pa.x_end){
					if( max_start != -1 ){
						if( i-max_start > max_word_end-max_word_start ){
							max_word_start = max_start;
							max_word_end = i;
						}
					}else{//max_start == -1
						if( 1 > max_word_end-max_word_start ){
							max_word_start = i;
							max_word_end = i;//if single black line, take them as one word.
						}
					}
					break;
				}
				if( max_start == -1 ){
					max_start = i;
				}
				white_start = -1;
			}else{// is not black
				if(i>=pa.x_end){
					if( max_start != -1 ){
						if( white_start == -1 ){
							if( i-max_start > max_word_end-max_word_start+1 ){
								max_word_start = max_start;
								max_word_end = i-1;//last point is not black 
							}
						}else{//white_start != -1
							if( white_start-max_start > max_word_end-max_word_start+1 ){
								max_word_start = max_start;
								max_word_end = white_start-1;//last point is not black
							}
						}
					}
					break;
				}
				if( max_start != -1 ){
					if(white_start == -1){
						white_start = i;
					}else{
						// Counted from the gap's first white column: with a distance of 2.5 the
						// fourth white column closes the run, so up to three are bridged.
						if( i - white_start > max_charactor_distance ){// if this char is not in single line and not attached by previous and next chars
							if( white_start-max_start > max_word_end-max_word_start+1 ){
								max_word_start = max_start;
								max_word_end = white_start-1;
							}
							max_start = -1;
							white_start = -1;
						}
					}
				}else{
					if( white_start != -1 ){
						BitmapParser2.logd("inner error 2");
						return false;
					}
				}
			}
		}
		BitmapParser2.logd("clean_x_axis width:"+current_width+", height:"+current_height+"max_word_start:"+max_word_start+", max_word_end:"+max_word_end);
		if( max_word_start > -1 && max_word_end <= pa.x_end ){
			for(int i=pa.y_start; i<=pa.y_end; ++i){
				for(int j=pa.x_start; j<max_word_start; ++j){
					pixels[i*src_info.width + j] = Color.BLUE;
				}
				for(int j=pa.x_end; j>max_word_end; --j){
					pixels[i*src_info.width + j] = Color.BLUE;
				}
			}
			pa.x_start = max_word_start;
			pa.x_end = max_word_end;
			return true;
		}else{
			BitmapParser2.logd("clean_x_axis width:"+current_width+", height:"+current_height+"max_word_start:"+max_word_start+", max_word_end:"+max_word_end);
			return false;
		}
	}
	
	public static void main(String[] args) {
		

	}

}
