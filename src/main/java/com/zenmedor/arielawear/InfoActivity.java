/*
 * Shows a static Wear screen from the layout_more_device_tracker layout; it holds no state and
 * adds no behaviour to the base lifecycle callbacks.
 */
package com.zenmedor.arielawear;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;

import com.zenmedor.arielacore.common.Utils;

public class InfoActivity extends WearableActivity
{
	private static final String TAG = Utils.makeTAG(InfoActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_device_tracker);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
