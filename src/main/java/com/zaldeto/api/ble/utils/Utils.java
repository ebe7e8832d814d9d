/*
 * Helpers for scan results: one turns a decoded battery value into a percentage, and the other
 * orders devices by signal strength.
 */
package com.zaldeto.api.ble.utils;

import com.zaldeto.api.ble.ZALDETODevice;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utils {
	/**
	 * Maps 5.4 to 6.6 linearly onto 0 to 100, and clamps anything outside that range. For example,
	 * 6.0 gives (0.6 × 100) / 1.2 = 50.
	 */
	public static float getPower(float bettery){
		 float BattMaxLevel = 6.6f;
		 float	BattMinLevel = 5.4f;
	     float	Percent;
	     
	     if(bettery>BattMaxLevel)
	     {
	    	 Percent = 100;
	    	 return Percent;
	     }
	     
	     if(bettery<BattMinLevel)
	     {
	    	 Percent = 0;
	    	 return Percent;
	     }
	     else
	     {
	    	 Percent= (bettery - BattMinLevel)*100/(BattMaxLevel-BattMinLevel);
	    	 return Percent;
	     }
	}
	
	/**
	 * Sorts the given list in place, strongest RSSI first (-50 before -70), and returns the same
	 * list. Collections.sort is stable, so equal RSSIs keep their order.
	 */
	public static List<ZALDETODevice>  Rank(List<ZALDETODevice>  list){
		Comparator<ZALDETODevice>  comparator=new Comparator<ZALDETODevice>() {  
            @Override  
            public int compare(ZALDETODevice s1, ZALDETODevice s2) {  
                // 按Rssi从大到小排序  
                if (s1.getRssi() != s2.getRssi()) {  
                    return s2.getRssi() - s1.getRssi();  
                } else {  
                    return 0;  
                }  
            }  
        };  
        Collections.sort(list,comparator);
    return list;
	}
}
