/*
 * Shows one cover page whose layout ID is passed in when the fragment is created. On the page
 * using cover_page_3, the start button opens MainActivity_ in Wi-Fi mode and closes the host
 * activity.
 */
package cn.ixnorex.hhc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CoverFragment extends Fragment {
	public static final String LAYOUT_RESOURCE_ID = "RESOURCE_ID";

	/**
	 * The layout ID is kept in the arguments Bundle rather than a field, so a fragment that the
	 * framework rebuilds from its arguments still inflates the same page.
	 */
	public static final CoverFragment newInstance(
			int layoutResourceId) {
		CoverFragment f = new CoverFragment();

		Bundle bundle = new Bundle(1); // 由于要传递的参数只有一个，因此为1
		bundle.putInt(LAYOUT_RESOURCE_ID, layoutResourceId);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutId = getArguments().getInt(LAYOUT_RESOURCE_ID);
		View w = inflater.inflate(layoutId, container, false);
		
		// Only this layout contains btn_start, so the other pages are returned without any
		// listener.
		if (layoutId == R.layout.cover_page_3) {
			w.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title passed on is the first entry of home_grid_texts.
					startActivity(new Intent(getActivity(), MainActivity_.class)
							.putExtra("title", getResources().getStringArray(R.array.home_grid_texts)[0])
							.putExtra("connectType", "wifi"));
					getActivity().overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
					// Finishing the host activity means pressing back from the main screen does
					// not return to the cover pages.
					getActivity().finish();
				}
			});
		}

		return w;
	}
}
