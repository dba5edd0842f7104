/*
 * Builds a sliding side menu from two ListViews, a common-use list and a settings list, whose
 * MenuListAdapters are tagged "common" and "setting". One shared click listener keeps a single
 * highlighted row across both lists, then switchToActivity closes the menu or acts on the entry.
 * The static sSelection remembers the highlighted row across menu instances: values of 100 and
 * above index the common list after subtracting 100, and lower values index the settings list. A
 * download count given before the adapters exist is stored and applied in onActivityCreated, and a
 * receiver shows an upgrade dialog once a settings click has started an upgrade check.
 */
package com.welleto.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welleto.market.AboutActivity;
import com.welleto.market.FeedBackActivity;
import com.welleto.market.MarketPreferenceActivity;
import com.welleto.market.NewGameActivity;
import com.welleto.market.TopActivity;
import com.welleto.market.ui.FreeWifiActivity;
import com.welleto.market.ui.Home;
import com.welleto.market.util.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.shenyingyong.market.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentHomeMenu extends Fragment {
	/**
	 * Acts only on the upgrade action, and only after mUpgrade has been created; the
	 * download-status action it is also registered for has no effect here.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((!TextUtils.isEmpty(action)) && (FragmentHomeMenu.this.mUpgrade != null)
					&& (action.equals("com.anzhuogamecenter.action.upgrade")))
				FragmentHomeMenu.this.mUpgrade.showUpgradeDialogView();
		}
	};
	/**
	 * Holds both adapters so the click listener can clear the selection in whichever list was not
	 * clicked.
	 */
	private List<MenuListAdapter> mAdapterList = new ArrayList();
	private MenuListAdapter mCommonUseAdapter;
	/**
	 * Normal and selected icons for the three common-use rows; both arrays hold the same
	 * drawables, so a row's icon does not change when it is selected.
	 */
	private int[] mCommonUseNormal = { R.drawable.slidebar_home, R.drawable.slidebar_manage, R.drawable.slidebar_wifi };
	private int[] mCommonUseSelected = { R.drawable.slidebar_home, R.drawable.slidebar_manage, R.drawable.slidebar_wifi };
	private ListView mCommonUseListView;
	private int mCount = 0;
	private boolean mIsMenuInitialized = false;
	private AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent,
				View view, int position,
				long id) {
			MenuListAdapter adapter = (MenuListAdapter) parent
					.getAdapter();
			Iterator iterator = FragmentHomeMenu.this.mAdapterList
					.iterator();
			// Clear the selection in every other menu list
			while (iterator.hasNext()) {
				MenuListAdapter item = (MenuListAdapter) iterator
						.next();
				if (!item.equals(adapter)) {
					item.resetSelectFlags();
					item.notifyDataSetChanged();
				}
			}
			// Clears the clicked list's previous highlight before marking the new row, so at most
			// one row shows as selected.
			if (adapter.getSelectedPosition() != -1)
				adapter.resetSelectFlags();
			adapter.setSelectedFlags(position);
			adapter.notifyDataSetChanged();
			FragmentHomeMenu.this.switchToActivity(adapter.getTag(),
					position);
		}
	};
	private MenuListAdapter mSettingAdapter;
	private int[] mSettingChecked = { R.drawable.slidebar_checkupdate, R.drawable.slidebar_setting,
			R.drawable.slidebar_feedback, R.drawable.slidebar_about };
	private ListView mSettingListView;
	private int[] mSettingNormal = { R.drawable.slidebar_checkupdate, R.drawable.slidebar_setting,
			R.drawable.slidebar_feedback, R.drawable.slidebar_about };
	private SlidingMenu mSlideMenu;
	private UpgradeCheckUtil mUpgrade;

	/**
	 * If the adapter does not exist yet, the count is parked in mCount for onActivityCreated. For
	 * example, calling updateDownloadCount(3) before the view is built stores 3, which is later
	 * passed to updateDLCount.
	 */
	public void updateDownloadCount(int count) {
		if (this.mCommonUseAdapter != null) {
			this.mIsMenuInitialized = true;
			this.mCommonUseAdapter.updateDLCount(count);
			this.mCommonUseAdapter.notifyDataSetChanged();
			return;
		}
		this.mIsMenuInitialized = false;
		this.mCount = count;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mCommonUseListView = ((ListView) getView().findViewById(
				R.id.common_used_list));
		this.mCommonUseAdapter = new MenuListAdapter(getActivity(),
				R.array.common_use_item, this.mCommonUseNormal,
				this.mCommonUseSelected);
		this.mCommonUseListView.setAdapter(this.mCommonUseAdapter);
		this.mAdapterList.add(this.mCommonUseAdapter);
		this.mCommonUseAdapter.setTag("common");
		// Replays a parked count; a count of 0 is not replayed.
		if ((!this.mIsMenuInitialized) && (this.mCount > 0))
			this.mCommonUseAdapter.updateDLCount(this.mCount);
		Utils.setListViewHeightBasedOnChildren(this.mCommonUseListView);
		this.mCommonUseListView.setOnItemClickListener(this.mListener);
		this.mSettingListView = ((ListView) getView().findViewById(
				R.id.setting_list));
		this.mSettingAdapter = new MenuListAdapter(getActivity(),
				R.array.menu_item, this.mSettingNormal, this.mSettingChecked);
		this.mSettingListView.setAdapter(this.mSettingAdapter);
		this.mAdapterList.add(this.mSettingAdapter);
		this.mSettingAdapter.setTag("setting");
		Utils.setListViewHeightBasedOnChildren(this.mSettingListView);
		this.mSettingListView.setOnItemClickListener(this.mListener);
		// Must run after both adapters are created, since initSelectFlag dereferences both of
		// them.
		initSelectFlag();
		registerUpdateReceiver();
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		// Recomputes the highlighted row from the hosting activity's type on every resume,
		// replacing any settings selection.
		sSelection = getSelection();
		initSelectFlag();
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Resets to common-use row 0, so a rebuilt menu starts on the home entry.
		sSelection = 100;
	}

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu_list, null);
	}

	public void onDestroy() {
		super.onDestroy();
		// The field is assigned at construction and never cleared, so this unregisters what
		// registerUpdateReceiver registered in onActivityCreated.
		if (this.mUpdateReceiver != null)
			getActivity().unregisterReceiver(this.mUpdateReceiver);
	}

	public void setSlideMenu(SlidingMenu menu) {
		this.mSlideMenu = menu;
	}

	private void initSelectFlag() {
		// For example, sSelection 101 clears the settings list and highlights common row 1, while
		// sSelection 2 clears the common list and highlights settings row 2.
		if (sSelection >= 100) {
			this.mSettingAdapter.resetSelectFlags();
			this.mCommonUseAdapter.setSelectedFlags(sSelection - 100);
		} else {
			this.mCommonUseAdapter.resetSelectFlags();
			this.mSettingAdapter.setSelectedFlags(sSelection);
		}
		this.mCommonUseAdapter.notifyDataSetChanged();
		this.mSettingAdapter.notifyDataSetChanged();
	}

	private int getSelection() {
		int index;
		// Maps the activity type to a common-use row: TopActivity and DownloadManageActivity both
		// give 1, NewGameActivity gives 2, and anything else gives 0. The result is offset by 100,
		// so TopActivity yields 101.
		if ((getActivity() instanceof FragmentHomePage))
			index = 0;
		else {
			index = 0;
			if ((getActivity() instanceof TopActivity))
				index = 1;
			else {
				index = 0;
				if ((getActivity() instanceof NewGameActivity))
					index = 2;
				else {
					index = 0;
					if ((getActivity() instanceof DownloadManageActivity))
						index = 1;
				}
			}
		}
		return index + 100;
	}

	private void registerUpdateReceiver() {
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("com.welleto.action.downloadstatus.update");
		updateFilter.addAction("com.anzhuogamecenter.action.upgrade");
		getActivity().registerReceiver(this.mUpdateReceiver,
				updateFilter);
	}

	private void switchToActivity(Object tag, int position) {
		// Settings entries leave the menu open, while common entries close it before navigating.
		if ((this.mSlideMenu != null) && (!tag.equals("setting")))
			this.mSlideMenu.toggle();
		if (tag.equals("setting")) {
			sSelection = position;
			switch (position) {
			case 0:
				// Kept in a field so the upgrade receiver can show its dialog later.
				this.mUpgrade = new UpgradeCheckUtil(getActivity());
				this.mUpgrade.checkUpgrade(false);
				break;
			case 1:
				getActivity().startActivity(new Intent(getActivity(),
						MarketPreferenceActivity.class));
				break;
			case 2:
				getActivity().startActivity(new Intent(getActivity(),
						FeedBackActivity.class));
				break;
			case 3:
				getActivity()
						.startActivity(
								new Intent(getActivity(), AboutActivity.class));
				break;
			}
		} else if (tag.equals("common")) {
			sSelection = position + 100;
			switch (position) {
			case 0:
				// Inside Home, only its page is switched. Otherwise CLEAR_TOP with SINGLE_TOP
				// brings back an existing Home instance instead of stacking a new one.
				if ((getActivity() instanceof Home)) {
					((Home) getActivity()).showHomePage();
				} else {
					Intent intent = new Intent(getActivity(), Home.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					getActivity().startActivity(intent);
				}
			// Case 0 falls through to here and stops.
			default:
				break;
			case 1:
				getActivity().startActivity(
						new Intent(getActivity(), DownloadManageActivity.class));
				break;
			case 2:
				getActivity().startActivity(
						new Intent(getActivity(), FreeWifiActivity.class));
			}
		}
	}
	
	// Selections at or above this offset belong to the common-use list
	public static final int DEFAULT_SELECTION_OFFSET = 100;

    /**
     * Static, so the highlighted row survives across menu instances and activities; it starts at
     * common-use row 0.
     */
    private static int sSelection = DEFAULT_SELECTION_OFFSET;
}
