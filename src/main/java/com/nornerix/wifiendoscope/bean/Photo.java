/*
 * Holds one photo's file path and whether it is marked for deletion.
 */
package com.nornerix.wifiendoscope.bean;

public class Photo {

	public String filepath;
	public boolean delstate = false;
	
	public Photo(){
	}
	
	public Photo(String path, boolean state){
		this.filepath = path;
		this.delstate = state;
	}
}
