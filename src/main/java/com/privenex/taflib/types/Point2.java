/*
 * Mutable integer pair that converts to and from android.graphics.Point and to and from text such
 * as "640x480".
 */
package com.privenex.taflib.types;

import android.graphics.Point;

import com.privenex.taflib.helpers.LangHelper;

public class Point2 {
	public int x;
	public int y;
	
	public static String PARSE_SEPARATOR = "x";
	
	public Point2(){
		x = 0;
		y = 0;
	}
	
	public Point2(int x, int y){
		this.x = x;
		this.y = y;
	}
	
	public Point2(Point2 aPoint){
		this.x = aPoint.x;
		this.y = aPoint.y;
	}
	
	public Point2(Point aPoint){
		this.x = aPoint.x;
		this.y = aPoint.y;
	}
	
	/**
	 * Takes a Point2 rather than Object, so it overloads equals and is not used by collections; a
	 * null argument throws NullPointerException.
	 */
	public boolean equals(Point2 aPoint){
        return this.x == aPoint.x && this.y == aPoint.y;
    }
	
	public boolean isZero(){
		return this.x == 0 && this.y ==0;
	}
	
	public static Point2 parse(String stringPoint, String separator){
		// split treats the separator as a regular expression. Example: "640x480" gives x=640,
		// y=480; with fewer than two parts it returns null, and parts after the second are
		// ignored.
		String values [] = stringPoint.split(separator);
		if ( values.length < 2 ) {
			return null;
		}
		
		int width = LangHelper.toInt(values[0]);
		int height = LangHelper.toInt(values[1]);
		return new Point2(width, height);

	}
	
	public static Point2 fromString(String stringPoint){
			
		return parse(stringPoint, Point2.PARSE_SEPARATOR);

	}
	
	@Override
	public String toString(){
		// Output can be read back by fromString as long as PARSE_SEPARATOR stays "x".
		return this.x + "x" + this.y;
	}
	
	public void from(Point aPoint){
		this.x = aPoint.x;
		this.y = aPoint.y;
	}
	
	public Point toPoint(){
		return new Point(x, y);
	}
}
