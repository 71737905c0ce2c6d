/*
 * Displays one variable, chosen by the "varId" intent extra, as a live value and a scrolling trend
 * chart. On creation it shows the label and current value, then sets up three series: the value
 * and the upper and lower normal limits. It fixes the axes from the variable's trend range and
 * adds the first point if the variable is already initialised. Each MitStateChange event for that
 * variable adds one point to every series and drops the oldest point once the history is full. A
 * Redrawer repaints the plot only between onResume and onPause, and it is released in onDestroy.
 */
package cn.ixnorex.hhc;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.util.PixelUtils;
import com.androidplot.util.Redrawer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * 指标趋势图显示页面的支持类
 * 
 *
 */
public class VarTrendActivity extends MyBaseActivity {
	/**
	 * The X axis spans 0 to HISTORY_SIZE, so up to 61 implicit indices are visible.
	 */
	private static final int HISTORY_SIZE = 60; // number of points to plot in
												// history

	// 图形显示
	private XYPlot mVarTrendPlot = null;
	private SimpleXYSeries mVarTrendSeries = null;
	private SimpleXYSeries mUpperRangeSeries = null;
	private SimpleXYSeries mLowerRangeSeries = null;
	/**
	 * Filled once in setPlotStyle; the same limits are appended as the flat red lines for every
	 * point.
	 */
	private MitVarTrendRange mVarRange = new MitVarTrendRange();
	private Redrawer mRedrawer;

	// 数值显示
	private TextView mVarValue;
	/**
	 * getInt returns 0 when the "varId" key is absent.
	 */
	private int mObservedVarId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.var_trend_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// 获取参数
		mObservedVarId = getIntent().getExtras().getInt("varId");

		// 创建视图
		mVarValue = (TextView) findViewById(R.id.var_value);
		TextView varLabel = (TextView) findViewById(R.id.var_label);

		varLabel.setText(HhcNative.getLabel(mObservedVarId));
		mVarValue.setText(HhcNative.getVarValue(mObservedVarId) + " "
				+ HhcNative.getVarUnit(mObservedVarId));

		// 趋势图显示参数设置
		mVarTrendPlot = (XYPlot) findViewById(R.id.aprHistoryPlot);
		setPlotStyle();
		// Redraws at most 100 times per second and does not start until onResume.
		mRedrawer = new Redrawer(Arrays.asList(new Plot[] { mVarTrendPlot }),
				100, false);

		// An uninitialised variable gets no first point, so the chart stays empty until its first
		// state-change event.
		if (HhcNative.isVarInited(mObservedVarId)) {
			refreshVar(mObservedVarId);
		}
	}

	private void setPlotStyle()
	{
		mVarTrendSeries = new SimpleXYSeries("趋势");
		// Implicit X values are list indices, so after removeFirst every point shifts one step
		// left and the chart scrolls.
		mVarTrendSeries.useImplicitXVals();
		mUpperRangeSeries = new SimpleXYSeries("上限");
		mUpperRangeSeries.useImplicitXVals();
		mLowerRangeSeries = new SimpleXYSeries("下限");
		mLowerRangeSeries.useImplicitXVals();

		HhcNative.getVarTrendRange(mObservedVarId, mVarRange);
		// Pads the Y axis by 20% of the normal span on each side. For example, limits 10 and 60
		// give a span of 50 and a padding of 10, so the axis runs from 0 to 70.
		float lowerRange = (float) (mVarRange.lowerRange - (mVarRange.upperRange - mVarRange.lowerRange) * 0.2);
		// A range that starts at or above zero is not padded into negative values. For example,
		// limits 5 and 60 would give -6, which is clamped to 0.
		if (mVarRange.lowerRange >= 0 && lowerRange < 0) {
			lowerRange = 0;
		}
		float upperRange = (float) (mVarRange.upperRange + (mVarRange.upperRange - mVarRange.lowerRange) * 0.2);
		// Mirror rule for ranges at or below zero: the padded top does not cross above zero.
		if (mVarRange.upperRange <= 0 && upperRange > 0) {
			upperRange = 0;
		}
		mVarTrendPlot.setRangeBoundaries(lowerRange, upperRange,
				BoundaryMode.FIXED);
		mVarTrendPlot.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);

		// 变量趋势线样式
		LineAndPointFormatter varLineFormatter = new LineAndPointFormatter(
				Color.BLUE, null, null, null);
		varLineFormatter.getLinePaint().setStrokeWidth(5);
		mVarTrendPlot.addSeries(mVarTrendSeries, varLineFormatter);

		// 指标正常范围上下限样式
		LineAndPointFormatter varRangeFormatter = new LineAndPointFormatter(
				Color.RED, null, null, null);
		varRangeFormatter.getLinePaint().setStrokeWidth(2);
		mVarTrendPlot.addSeries(mUpperRangeSeries, varRangeFormatter);
		mVarTrendPlot.addSeries(mLowerRangeSeries, varRangeFormatter);

		mVarTrendPlot.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
		// With a 60-point history this places a domain tick every 10 points.
		mVarTrendPlot.setDomainStepValue(HISTORY_SIZE / 6);
		mVarTrendPlot.setDomainValueFormat(new DecimalFormat("#"));
		mVarTrendPlot.setTicksPerRangeLabel(1);
		// Placeholder format; refreshVar replaces it with the variable's own decimal format on
		// each point.
		mVarTrendPlot.setRangeValueFormat(new DecimalFormat("0.00"));

		// 设置网格显示
		DashPathEffect dashFx = new DashPathEffect(new float[] {
				PixelUtils.dpToPix(3), PixelUtils.dpToPix(3) }, 0);
		mVarTrendPlot.getGraphWidget().getDomainGridLinePaint()
				.setPathEffect(dashFx);
		mVarTrendPlot.getGraphWidget().getRangeGridLinePaint()
				.setPathEffect(dashFx);
		mVarTrendPlot.getGraphWidget().getRangeGridLinePaint()
				.setColor(Color.BLACK);
		mVarTrendPlot.getGraphWidget().getDomainGridLinePaint()
				.setColor(Color.BLACK);
		mVarTrendPlot.getGraphWidget().getRangeLabelPaint()
				.setColor(Color.BLACK);
		mVarTrendPlot.getGraphWidget().getDomainLabelPaint()
				.setColor(Color.BLACK);
		mVarTrendPlot.getGraphWidget().getDomainOriginLinePaint()
				.setColor(Color.BLACK);
		mVarTrendPlot.getGraphWidget().getRangeOriginLinePaint()
				.setColor(Color.BLACK);
		mVarTrendPlot.getGraphWidget().getDomainOriginLabelPaint()
				.setColor(Color.BLACK);
		mVarTrendPlot.getGraphWidget().getRangeOriginLabelPaint()
				.setColor(Color.BLACK);
	}

	@Override
	public void onResume() {
		super.onResume();
		mRedrawer.start();
		// A plain, non-sticky registration, so updates that happen while paused are not plotted.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		mRedrawer.pause();
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops the redraw thread for good; the pause in onPause only suspends it.
		mRedrawer.finish();
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void updateTrend(int updatedId) {
		if (updatedId == mObservedVarId) {
			// Trims only when the size is above HISTORY_SIZE, before refreshVar appends. For
			// example, 61 points become 60 and then 61 again, so each series holds at most 61
			// points, matching domain indices 0 to 60.
			if (mVarTrendSeries.size() > HISTORY_SIZE) {
				mVarTrendSeries.removeFirst();
			}
			if (mUpperRangeSeries.size() > HISTORY_SIZE) {
				mUpperRangeSeries.removeFirst();
			}
			if (mLowerRangeSeries.size() > HISTORY_SIZE) {
				mLowerRangeSeries.removeFirst();
			}

			refreshVar(updatedId);
		}
	}

	/**
	 * Receives state changes for every variable; updateTrend ignores any id other than the
	 * observed one.
	 */
	public void onEventMainThread(HhcNativeEvent.MitStateChange e) {
		updateTrend(e.mitId);
	}

	private void refreshVar(int updatedId) {
		String decimalFormat = HhcNative.getVarDecimalFormat(updatedId);
		mVarTrendPlot.setRangeValueFormat(new DecimalFormat(decimalFormat));

		String valueString = HhcNative.getVarValue(updatedId);
		// Parses the native value string, so a non-numeric string throws a NumberFormatException;
		// the raw string is still what the text view shows.
		float varValue = Float.valueOf(valueString);

		mVarTrendSeries.addLast(null, varValue);
		// The limit lines are appended in lockstep with the value, so all three series keep the
		// same length and trim together.
		mUpperRangeSeries.addLast(null, mVarRange.upperRange);
		mLowerRangeSeries.addLast(null, mVarRange.lowerRange);

		mVarValue.setText(valueString + " " + HhcNative.getVarUnit(updatedId));
	}
}
