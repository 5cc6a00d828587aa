/*
 * Turns the trainer's row-major width by height pixels into eight features: for each quadrant
 * (top-left, top-right, bottom-left, bottom-right), the fraction of its columns and then of its
 * rows that hold a Color.BLACK pixel.
 */
package com.qualelio.mmcard.parse;

import android.graphics.Color;

import com.qualelio.android.stat.QualelioLog;

public class ShadowTrainer extends BaseTrainer {
	public ShadowTrainer(String name){
		super(name);
	}
	
	@Override
	public boolean init(){
		attr_count = 8;
		attrs = new double[attr_count];
		return true;
	}
	
	@Override
	public double[] train_to_array() {
		if( !isValid() ){
			QualelioLog.getQualelioLog().loge("trainer is not valid, check if already setMaterial");
			return null;
		}else{
			int[] x_start = {0, width/2, 0, width/2};
			int[] y_start = {0, 0, height/2, height/2};
			int[] x_cnt = {0, 0, 0, 0};
			int[] y_cnt = {0, 0, 0, 0};
			// Odd sizes give the extra column or row to the right or bottom quadrants; width 7
			// gives left width 3 from x 0 and right width 4 from x 3.
			int[] cur_width =  {width/2, width-width/2, width/2, width-width/2};
			int[] cur_height = {height/2, height/2, height-height/2, height-height/2};
			for(int i=0; i<4; ++i){
				for(int j=y_start[i];j<y_start[i]+cur_height[i]; ++j){
					for(int k=x_start[i]; k<x_start[i]+cur_width[i]; ++k){
						if( pixels[j*width+k] == Color.BLACK ){
							y_cnt[i]++;
							break;
						}
					}
				}
				for(int k=x_start[i]; k<x_start[i]+cur_width[i]; ++k){
					for(int j=y_start[i];j<y_start[i]+cur_height[i]; ++j){
						if( pixels[j*width+k] == Color.BLACK ){
							x_cnt[i]++;
							break;
						}
					}
				}
			}
			int k=0;
			for(int i=0; i<4; ++i){
				attrs[k++] = (double)x_cnt[i]/cur_width[i];
				attrs[k++] = (double)y_cnt[i]/cur_height[i];
			}
			// Returns the attrs field itself, so each call overwrites the array handed out before.
			return attrs;
		}
	}
	
	public static void main(String[] args) {
		
	}
}
