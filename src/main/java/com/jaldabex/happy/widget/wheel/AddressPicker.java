/*
 * Shows a bottom dialog with two NumberPicker wheels for province and city over a caller-supplied
 * list. setSelectedItem preselects indices by name, and show builds the dialog and the wheels.
 * Changing the province refills the city wheel through fillCities, which uses the shared
 * selectedProvince and selectedCity indices. Confirm reads both wheels and reports the names, with
 * county always empty; cancel just dismisses.
 */
package com.jaldabex.happy.widget.wheel;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jaldabex.happy.R;

import java.util.ArrayList;

/**
 * 地址选择器: 省, 市两个滚轮, 切换省份时刷新城市
 * 数据见 ProvCityUtil (没有区县, 回调的county为"")
 */
public class AddressPicker implements View.OnClickListener {

	/** 选择地址回调接口 **/
	public interface OnAddressPickListener {
		public void onAddressPicked(String province, String city, String county);
	}

	/** 省份 **/
	public static class Province {
		private String id;
		private String name;
		private ArrayList<City> cities = new ArrayList<City>();

		public Province(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public ArrayList<City> getCities() {
			return cities;
		}

		public void setCities(ArrayList<City> cities) {
			// Null becomes an empty list, so getCities never returns null and fillCities can rely
			// on it.
			this.cities = cities == null ? new ArrayList<City>() : cities;
		}
	}

	/** 城市 **/
	public static class City {
		private String id;
		private String name;

		public City(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private Activity activity;
	private ArrayList<Province> provinces;
	private String titleText = "";
	private int selectedProvince = 0;
	private int selectedCity = 0;
	private OnAddressPickListener onAddressPickListener;

	private Dialog dialog;
	private NumberPicker npProvince;
	private NumberPicker npCity;

	public AddressPicker(Activity activity, ArrayList<Province> provinces) {
		this.activity = activity;
		// Null becomes an empty list, which makes show() return without a dialog.
		this.provinces = provinces == null ? new ArrayList<Province>() : provinces;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	/**
	 * 预先选中的省份和城市(按名称), 找不到时选第一个
	 */
	public void setSelectedItem(String provName, String cityName) {
		// Resets first: an unknown province leaves both indices at 0, and a known province with an
		// unknown city leaves the city at 0.
		selectedProvince = 0;
		selectedCity = 0;
		for (int i = 0; i < provinces.size(); i++) {
			Province province = provinces.get(i);
			if (province.getName().equals(provName)) {
				selectedProvince = i;
				ArrayList<City> cities = province.getCities();
				for (int j = 0; j < cities.size(); j++) {
					if (cities.get(j).getName().equals(cityName)) {
						selectedCity = j;
						break;
					}
				}
				break;
			}
		}
	}

	public void setOnAddressPickListener(OnAddressPickListener listener) {
		this.onAddressPickListener = listener;
	}

	public void show() {
		// No provinces means no valid wheel range, so nothing is shown.
		if (provinces.isEmpty()) {
			return;
		}
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(R.layout.dlg_address_picker, null);
		dialog.setContentView(view);
		((TextView) view.findViewById(R.id.address_picker_title)).setText(titleText);
		view.findViewById(R.id.address_picker_cancel).setOnClickListener(this);
		view.findViewById(R.id.address_picker_confirm).setOnClickListener(this);

		npProvince = (NumberPicker) view.findViewById(R.id.address_picker_province);
		npCity = (NumberPicker) view.findViewById(R.id.address_picker_city);
		// Blocks focus to the wheels' inner text fields, so values change only by scrolling, not
		// typing.
		npProvince.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		npCity.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		String[] provNames = new String[provinces.size()];
		for (int i = 0; i < provNames.length; i++) {
			provNames[i] = provinces.get(i).getName();
		}
		// Clears any earlier displayed array before the range is set, as fillCities does.
		npProvince.setDisplayedValues(null);
		npProvince.setMinValue(0);
		npProvince.setMaxValue(provNames.length - 1);
		npProvince.setDisplayedValues(provNames);
		npProvince.setValue(selectedProvince);
		npProvince.setWrapSelectorWheel(false);
		npProvince.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// 切换省份, 刷新城市
				selectedProvince = newVal;
				// A new province starts at its first city.
				selectedCity = 0;
				fillCities();
			}
		});
		// Runs after npProvince's value is set, since it reads selectedProvince to choose the
		// cities.
		fillCities();
		npCity.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				selectedCity = newVal;
			}
		});

		dialog.show();
		Window window = dialog.getWindow();
		if (window != null) {
			// Set after show() to dock the dialog at the bottom at full width.
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * 按选中的省份填充城市滚轮
	 */
	private void fillCities() {
		ArrayList<City> cities = provinces.get(selectedProvince).getCities();
		String[] cityNames;
		if (cities.isEmpty()) {
			// A province with no cities gets one blank entry, since the wheel needs at least one
			// value (max 0).
			cityNames = new String[] { "" };
		} else {
			cityNames = new String[cities.size()];
			for (int i = 0; i < cityNames.length; i++) {
				cityNames[i] = cities.get(i).getName();
			}
		}
		// Guards against a preselected index that lies beyond this province's cities.
		if (selectedCity >= cityNames.length) {
			selectedCity = 0;
		}
		// 先清掉旧的显示值, 否则新的最大值可能超过旧数组长度
		npCity.setDisplayedValues(null);
		npCity.setMinValue(0);
		// For example, 3 cities give the range 0..2.
		npCity.setMaxValue(cityNames.length - 1);
		npCity.setDisplayedValues(cityNames);
		npCity.setValue(selectedCity);
		npCity.setWrapSelectorWheel(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.address_picker_confirm:
			// Reads the wheels directly at confirm time rather than relying on the fields updated
			// by the listeners.
			selectedProvince = npProvince.getValue();
			selectedCity = npCity.getValue();
			Province province = provinces.get(selectedProvince);
			ArrayList<City> cities = province.getCities();
			// For a province without cities, the wheel shows the blank entry at 0 and cities is
			// empty, so the name is "".
			String cityName = selectedCity < cities.size() ? cities.get(selectedCity).getName() : "";
			// Dismisses before calling back, so the listener runs with the dialog already closing.
			dialog.dismiss();
			if (onAddressPickListener != null) {
				onAddressPickListener.onAddressPicked(province.getName(), cityName, "");
			}
			break;
		case R.id.address_picker_cancel:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}
}
