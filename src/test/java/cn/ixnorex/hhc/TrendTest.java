/*
 * Opens VarTrendActivity for the PV variable and checks the label, the value text, the plot's y
 * range and how the plot's series grow. The test shows that updates for other variables are
 * ignored, that each PV update adds one point to every series, and that the series stop at 61
 * points.
 */
package cn.ixnorex.hhc;

import static cn.ixnorex.hhc.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrendTest {

	/**
	 * The plot must hold three series, each with the given number of points. A series' title names
	 * it in a failure message.
	 */
	private static void assertPoints(XYPlot plot, int points) {
		assertEquals(3, plot.getSeriesSet().size());
		for (XYSeries series : plot.getSeriesSet()) {
			assertEquals(series.getTitle(), points, series.size());
		}
	}

	@Test
	public void plotsThePvTrend() throws Exception {
		TestSupport.awaitInitFinish();
		HhcNative.init();
		// The PV id is looked up by name rather than written as a number.
		int pv = HhcNative.getIdByString("VAR_PV");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VarTrendActivity.class)
				.putExtra("varId", pv);
		ActivityController<VarTrendActivity> controller = Robolectric.buildActivity(VarTrendActivity.class, intent)
				.setup();
		VarTrendActivity activity = controller.get();
		idle();

		assertEquals("PV", ((TextView) activity.findViewById(R.id.var_label)).getText().toString());
		assertEquals("12.345 kPa", ((TextView) activity.findViewById(R.id.var_value)).getText().toString());

		// The trend range 0..100 padded by 20 %, the lower bound kept from crossing zero.
		XYPlot plot = (XYPlot) activity.findViewById(R.id.aprHistoryPlot);
		// Bounds are computed explicitly before reading. For a range of 0 to 100, 20 % padding
		// gives 120 at the top and -20 at the bottom, and the bottom is clamped to 0.
		plot.calculateMinMaxVals();
		assertEquals(0f, plot.getCalculatedMinY().floatValue(), 0.001f);
		assertEquals(120f, plot.getCalculatedMaxY().floatValue(), 0.001f);
		assertPoints(plot, 1);

		// Updates of other variables are ignored; each PV update adds a point, up to 61.
		HhcNative.notifyMitUpdate(HhcNative.getIdByString("VAR_AO"));
		idle();
		assertPoints(plot, 1);
		HhcNative.notifyMitUpdate(pv);
		idle();
		assertPoints(plot, 2);
		// Seventy more updates after two points would make 72 points, but the series stop at 61.
		for (int i = 0; i < 70; i++) {
			HhcNative.notifyMitUpdate(pv);
		}
		idle();
		assertPoints(plot, 61);

		// Tearing the screen down ends its subscriptions before the next test.
		controller.pause().stop().destroy();
	}
}
