/*
 * Holds one video's file path, display title and info text, and whether it is marked for deletion.
 */
package com.nornerix.wifiendoscope.bean;

public class Video {

	public String filepath;
	public String title;
	public String info;
	public boolean delstate = false;
	
	public Video(){
	}
	
	public Video(String path, String title, String info){
		this.filepath = path;
		this.title = title;
		this.info = info;
	}
}
