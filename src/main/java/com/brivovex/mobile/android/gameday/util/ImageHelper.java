/*
 * Loads an image URL asynchronously into an ImageView and stores the pending fetch's Future in the
 * view's tag. A new request first cancels the fetch still tagged on that view, so a reused view
 * only receives its latest image.
 */
package com.brivovex.mobile.android.gameday.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.OnResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public class ImageHelper {
	
	public static void setImage(ImageView aIv, String aImageUrl, Handler aHandler) {
		
		setImage(aIv,aImageUrl,aHandler,null);
	}
	
	public static void setImage(ImageView aIv, String aImageUrl, Handler aHandler, OnResponse aResponse) {
		Object future = aIv.getTag();
		if (future instanceof Future) {
			((Future) future).cancel(true);
		}
		
		// The fetch parameters carry the view itself, which the default response reads back on
		// success.
		Map params = new HashMap();
		params.put("url", aImageUrl);
		params.put("imageView", aIv);
		
		OnResponse response;
		if (aResponse == null) {
		
			// On success the default response casts the fetched data to Drawable and sets it on
			// the view. Failures are ignored, so the current image stays.
			response = new OnResponse() {

				public void failure(Exception aEx, Map aOrigParams) {
				}

				public void success(Object aData, Map aOrigParams) {

					ImageView iv = (ImageView) aOrigParams.get("imageView");
					iv.setImageDrawable((Drawable)aData);
				}
			};
		}
		else {
			response = aResponse;
		}
		
		response.setHandler(aHandler);
		LogHelper.d("ImageHelper", "ImageHelper url is :" + aImageUrl);
		Future f = DataFetcher.fetchData(DataSourceManager.Images, params, response, false, false, DataFetcher.CACHE_CLEAR_DATA_ONE_MINUTE);
		aIv.setTag(f);
	}
}
