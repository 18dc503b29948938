/*
 * Stand-in for the AdMarvel SDK's banner view (com.admarvel.android.ads.AdMarvelView), usable from
 * a layout. With no ad server it answers each request with a placeholder banner, a solid 50dp bar
 * reading "Ad"; like an SDK answering from the network, the callbacks come later, on the main
 * thread. The static calls set up no ad networks; initialize reports each one given.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Map;

public class AdMarvelView extends View {

	public interface AdMarvelViewListener {
		void onClickAd(AdMarvelView adMarvelView, String clickUrl);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason reason);

		void onReceiveAd(AdMarvelView adMarvelView);

		void onRequestAd(AdMarvelView adMarvelView);

		void onExpand();

		void onClose();
	}

	private static final String LOGTAG = "AdMarvelView";

	private AdMarvelViewListener listener;
	private boolean hasAd = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdMarvelView(Context context) {
		super(context);
	}

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void setEnableClickRedirect(boolean enable) {
		Log.d(LOGTAG, "setEnableClickRedirect " + enable);
	}

	public void setDisableAnimation(boolean disable) {
		Log.d(LOGTAG, "setDisableAnimation " + disable);
	}

	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId, Activity activity) {
		Log.d(LOGTAG, "requestNewAd partner=" + partnerId + " site=" + siteId + " params=" + targetParams);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRequestAd(AdMarvelView.this);
				}
				hasAd = true;
				invalidate();
				if (listener != null) {
					listener.onReceiveAd(AdMarvelView.this);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
				resolveSize((int) (50 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!hasAd) {
			return;
		}
		canvas.drawColor(Color.rgb(0x33, 0x55, 0x99));
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}

	public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds,
			AdMarvelInitializeListener listener) {
		if (publisherIds == null || listener == null) {
			return;
		}
		for (AdMarvelUtils.SDKAdNetwork network : publisherIds.keySet()) {
			listener.onInitialized(network);
		}
	}

	public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
		Log.d(LOGTAG, "uninitialize " + publisherIds);
	}

	public static void resume(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
		Log.d(LOGTAG, "resume " + publisherIds);
	}

	public static void pause(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
		Log.d(LOGTAG, "pause " + publisherIds);
	}
}
