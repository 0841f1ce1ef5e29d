/*
 * Plain data holder for one news entry: ids, image height and width, text fields, list position
 * and a header flag.
 */
package com.brivovex.mobile.android.gameday.models;

public class NewsItemModel {
	public String id;
    public String contentid;
    public int h;
    public int w;
    public String title;
    public String subhead;
    public String imgUrl;
    public String byline;
    public String date;
    public int position;
    public boolean isheader = false;
}
