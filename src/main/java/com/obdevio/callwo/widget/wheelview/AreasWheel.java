/*
 * Compound view that pairs a province wheel with a city wheel. setProvences loads the province
 * list and picks the starting positions. A change listener on the province wheel then reloads the
 * city wheel with the chosen province's cities and centres it. Getters read the current text,
 * position or id from either wheel. setProvences must run before the province wheel is scrolled,
 * because the listener reads the provences list and acts only once the city adapter exists.
 */
package com.obdevio.callwo.widget.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.obdevio.callwo.R;
import com.obdevio.callwo.model.Provence;

import java.util.ArrayList;

public class AreasWheel extends LinearLayout {

	private Context context;
	private WheelView wv_province;
	private WheelView wv_city;

	// Scrolling flag
	private boolean scrolling = false;

	private OnWheelChangedListener provinceChangedListener;

	// Adapters
	private CityWheelAdapter cityWheelAdapter;
	private ProvinceWheelAdapter provinceWheelAdapter;
	private ArrayList<Provence> provences;
	public int screenheight;

	public AreasWheel(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public AreasWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public AreasWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	public ArrayList<Provence> getProvences() {
		return provences;
	}

	/**
	 * Adapters are created on the first call and refilled on later calls, so the wheels keep the
	 * same adapter objects.
	 */
	public void setProvences(ArrayList<Provence> provences, int provincePos,
			int cityPos) {
		this.provences = provences;

		if (provinceWheelAdapter == null) {
			provinceWheelAdapter = new ProvinceWheelAdapter(context, provences);
		} else {
			provinceWheelAdapter.setProvinces(provences);
		}
		wv_province.setAdapter(provinceWheelAdapter);
		if (provincePos >= 0 && provincePos < provences.size()) {
			wv_province.setCurrentItem(provincePos);

			if (cityWheelAdapter == null) {
				cityWheelAdapter = new CityWheelAdapter(context, provences
						.get(provincePos).getCities());
			} else {
				cityWheelAdapter.setCityList(provences.get(provincePos)
						.getCities());
			}

			wv_city.setAdapter(cityWheelAdapter);
			// An out-of-range city position centres the wheel: 9 cities give index 4 and 10 give
			// index 5.
			if (cityPos >= 0 && cityPos < provences.get(provincePos).getCities().size()) {
				wv_city.setCurrentItem(cityPos);
			} else {
				wv_city.setCurrentItem(provences.get(provincePos).getCities()
						.size() / 2);
			}

		} else {

			// A negative or out-of-range province position falls back to index 2, so the list
			// needs at least three provinces.
			wv_province.setCurrentItem(2);

			if (cityWheelAdapter == null) {
				cityWheelAdapter = new CityWheelAdapter(context, provences
						.get(2).getCities());
			} else {
				cityWheelAdapter.setCityList(provences.get(2).getCities());
			}
			wv_city.setAdapter(cityWheelAdapter);
			wv_city.setCurrentItem(provences.get(2).getCities().size() / 2);

		}
	}

	private void initView() {
		LayoutInflater.from(context).inflate(
				R.layout.province_city_selector_layout, this, true);

		wv_province = (WheelView) findViewById(R.id.wv_province);
		wv_province.setIsProvence(true);
		wv_city = (WheelView) findViewById(R.id.wv_city);
		// Both wheels show five rows at a time.
		wv_province.setVisibleItems(5);
		wv_province.setCurrentItem(1);
		wv_city.setVisibleItems(5);
		wv_city.setIsProvence(false);

		// 省份变化监听
		provinceChangedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Does nothing until setProvences has built the city adapter. After that, every
				// province change replaces the city list and selects its middle city.
				if (cityWheelAdapter != null) {
					cityWheelAdapter.setCityList(provences.get(newValue)
							.getCities());
					wv_city.setAdapter(cityWheelAdapter);
					wv_city.setCurrentItem(provences.get(newValue).getCities()
							.size() / 2);

				}
			}
		};

		wv_province.addChangingListener(provinceChangedListener);
	}


	/**
	 * 获取地区
	 *
	 * @return 省份与城市，以逗号分隔
	 */
	public String getArea() {
		// The two values are joined with a plain comma, so province A and city B give "A,B".
		return wv_province.getCurrentItemValue() + ","
				+ wv_city.getCurrentItemValue();
	}

	public String getProvince() {
		return wv_province.getCurrentItemValue();
	}

	public String getCity() {
		return wv_city.getCurrentItemValue();
	}

	public int getCityPosition() {
		return wv_city.getCurrentItem();
	}

	public int getProvencePosition() {
		return wv_province.getCurrentItem();
	}

	public String getProvinceId() {
		return wv_province.getCurrentItemId();
	}

	public String getCityId() {
		return wv_city.getCurrentItemId();
	}

	public void setCurrentArea(String area) {

	}

}
